/*
 * Tests the accrual and declaration comparison list. It checks the list's hidden field and filter
 * defaults from its custom params, the list filter that keeps comparison tables and drops accrual
 * drafts, and the custom params passed to a comparison table opened from the list.
 */
package kd.taxc.itp.formplugin.jtysbthan;

import static kd.taxc.itp.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

class AccrualDeclareThanMultiQueryListPluginTest {

    @BeforeEach
    void setUp() {
        // Drafts are reset with account set type "1", which the list's accountsettype param
        // matches. The current org is the fixture's org.
        resetDrafts("1");
        RequestContext.set(1L, org);
    }

    @Test
    void listShowsComparisonTablesWithFilterDefaultsAndOpensOneWithItsParams() {
        // An itp app parameter saved for the org before the list opens.
        saved("bos_app_param", "app", "itp", "org", org, "key", "jtsdshjsbd", "value", "tsbd");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setCustomParams(Map.of("accountsettype", "1", "billstatus", "C", "nolimit", "false"));
        HostView list = Host.openList("itp_accrualdec_than_list", parameter);
        assertFalse(list.isVisible("comparisontype"));
        List<FilterColumn> columns = list.initFilterContainer("taxsystem.name", "accountsettype", "billstatus").getCommonFilterColumns();
        // The defaults for taxation system name, account set type and bill status, in the order
        // the columns were initialised. The taxation system column must be filled in.
        assertEquals(List.of("1", "1", "C"), columns.stream().map(FilterColumn::getDefaultValue).toList());
        assertTrue(((CommonFilterColumn) columns.get(0)).isMustInput());

        DynamicObject table = table("hjbd", "no", 0L);
        DynamicObject draft = draft("sdsjt_bd", "2024-01-01", "2024-03-31", "D1", "A");
        // The first filter of the list: a comparison table passes it and an sdsjt_bd draft does
        // not.
        QFilter shown = parameter.getListFilterParameter().getQFilters().get(0);
        assertTrue(shown.test(table));
        assertFalse(shown.test(draft));

        HostView opened = list.openBill(table.getPkValue());
        Map<String, Object> params = opened.getFormShowParameter().getCustomParams();
        // The opened bill receives these custom params in this order: id, org, template type,
        // period bounds, taxation system, account set type, comparison type, status and comment.
        assertEquals(List.of(table.getPkValue(), org, "jtysbbd_bd", "2023-01-01", "2023-12-31", tax, "1", "hjbd", "C", "r"),
                List.of(params.get("id"), params.get("org"), params.get("templatetype"), params.get("skssqq"), params.get("skssqz"),
                        params.get("taxationsys"), params.get("zt_type"), params.get("comparisontype"), params.get("papers_status"),
                        params.get("comment")));
        assertEquals("BD-hjbd", opened.getModel().getDataEntity().getString("billno"));
    }
}
