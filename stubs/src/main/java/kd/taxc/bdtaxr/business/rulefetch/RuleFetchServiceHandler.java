// Stand-in for the tax base module (kd.taxc.bdtaxr): finds the rule-fetch main record of a fetch
// run in the store entity tpo_rule_fetch_main (fields templateid, org, skssqq, skssqz as dates).
// Not the real library.
package kd.taxc.bdtaxr.business.rulefetch;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class RuleFetchServiceHandler {

    public static final String MAIN_ENTITY = "tpo_rule_fetch_main";

    // The id of the record for the dto's org and period (and template, when the dto has one);
    // null when there is none.
    public static Long getRuleFetchMainId(RuleFetchMainDto dto) {
        if (dto == null || dto.getOrgId() == null) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", dto.getOrgId()));
        if (dto.getTemplateId() != null) {
            filters.add(new QFilter("templateid", "=", dto.getTemplateId()));
        }
        if (dto.getSkssqq() != null) {
            filters.add(new QFilter("skssqq", "=", DateUtils.stringToDate2(dto.getSkssqq())));
        }
        if (dto.getSkssqz() != null) {
            filters.add(new QFilter("skssqz", "=", DateUtils.stringToDate2(dto.getSkssqz())));
        }
        DynamicObject main = QueryServiceHelper.queryOne(MAIN_ENTITY, "id", filters.toArray(new QFilter[0]));
        return main == null ? null : main.getLong("id");
    }
}
