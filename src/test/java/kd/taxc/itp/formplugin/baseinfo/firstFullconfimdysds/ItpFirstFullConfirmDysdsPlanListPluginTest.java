/*
 * Checks the plan list: the taxation-system filter defaults to the system numbered CHN. A new plan
 * takes the first enabled system among the filtered values, together with billStatus "addNew".
 * With no enabled filtered system, or when an existing plan is opened, no params are passed.
 */
package kd.taxc.itp.formplugin.baseinfo.firstFullconfimdysds;

import kd.taxc.itp.Fixture;
import static kd.taxc.itp.Fixture.id;
import static kd.taxc.itp.Fixture.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.filter.FilterColumn;
import kd.bos.host.Host;
import kd.bos.host.HostView;

class ItpFirstFullConfirmDysdsPlanListPluginTest {
    /**
     * Entity id of the plan list and bill.
     */
    private static final String PLAN = "itp_firstsum_dysds_plan";

    @BeforeEach
    void setUp() {
        Fixture.reset();
    }

    // The plan list: the taxation-system filter defaults to China's; a new plan takes the first valid
    // filtered system.
    @Test
    void filterDefaultsToChinaAndNewPlanTakesTheFilteredSystem() {
        Long chn = id(saved("bd_taxationsys", "number", "CHN", "name", "China", "enable", "1"));
        Long off = id(saved("bd_taxationsys", "number", "X", "name", "Off", "enable", "0"));
        Long hk = id(saved("bd_taxationsys", "number", "HK", "name", "HK", "enable", "1"));
        HostView list = Host.openList(PLAN);

        List<FilterColumn> columns = list.initFilterContainer("taxationsys.name", "number").getCommonFilterColumns();
        // The default is the China system's id as a string.
        assertEquals(List.of(String.valueOf(chn)), columns.get(0).getDefaultValues());
        // The second filter column has no default.
        assertTrue(columns.get(1).getDefaultValues().isEmpty());

        list.getControlFilters().setFilter("taxationsys.id", "", String.valueOf(off), String.valueOf(hk));
        // The empty string and the disabled system are skipped, so HK is the first valid value.
        assertEquals(Map.of("taxationsys", hk, "billStatus", "addNew"), list.showBill(null).getCustomParams());
    }

    // No China system: no default. Only invalid systems filtered, or an existing plan opened: no params.
    @Test
    void noDefaultWithoutChinaAndNoParamsWithoutAValidSystemOrForAnExistingPlan() {
        Long hk = id(saved("bd_taxationsys", "number", "HK", "name", "HK", "enable", "1"));
        Long off = id(saved("bd_taxationsys", "number", "X", "name", "Off", "enable", "0"));
        HostView list = Host.openList(PLAN);
        // With no system numbered CHN the column has no default.
        assertTrue(list.initFilterContainer("taxationsys.name").getCommonFilterColumns().get(0).getDefaultValues().isEmpty());

        list.getControlFilters().setFilter("taxationsys.id", off);
        // A filter holding only a disabled system passes no params.
        assertTrue(list.showBill(null).getCustomParams().isEmpty());
        list.getControlFilters().setFilter("taxationsys.id", hk);
        // Opening an existing plan passes no params even with a valid system filtered.
        assertTrue(list.showBill(id(saved("itp_firstsum_dysds_plan", "number", "P"))).getCustomParams().isEmpty());
    }
}
