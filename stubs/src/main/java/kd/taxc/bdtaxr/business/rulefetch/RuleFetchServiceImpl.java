// Stand-in for the tax base module (kd.taxc.bdtaxr): reads fetch details from the store entity
// tpo_rule_fetch_detail (fields mainid = a tpo_rule_fetch_main id, reportitem = the cell key,
// amount). Not the real library.
package kd.taxc.bdtaxr.business.rulefetch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.rulefetch.QueryRuleFetchParam;

public class RuleFetchServiceImpl {

    public static final String DETAIL_ENTITY = "tpo_rule_fetch_detail";

    public RuleFetchServiceImpl() {
    }

    // The detail of the main id for the cell key; null without a main id, a cell key or a match.
    public DynamicObject getFetchDetail(QueryRuleFetchParam param) {
        if (param == null || param.getRuleFetchMainId() == null || param.getCellKey() == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(DETAIL_ENTITY, "id,mainid,reportitem,amount", new QFilter[]{
                new QFilter("mainid", "=", param.getRuleFetchMainId()),
                new QFilter("reportitem", "=", param.getCellKey())});
    }
}
