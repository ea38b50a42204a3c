/*
 * Checks buildDraftLightTree, which lists the provision tabs of a draft as nodes with text, id and
 * parentid. setUp saves thirteen tabs named T01 to T13 and three fetch items; the tests vary the
 * taxation system, the flags map, saved draft tabs and the custom event of the request for draft
 * 77.
 */
package kd.taxc.itp.business.papers;

import static kd.taxc.itp.Fixture.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.itp.Fixture;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ItpDeclareReportTabBussinessTest {

    private final Map<String, DynamicObject> tabs = new HashMap<>();

    @BeforeEach
    void setUp() {
        Fixture.reset();
        // Numbers run downward so DGYE0003 is saved before DGYE0002 takes it as parent; each name
        // is "T" plus the last two digits.
        for (String number : List.of("DGYE0013", "DGYE0012", "DGYE0011", "DGYE0010", "DGYE0009", "DGYE0008",
                "DGYE0007", "DGYE0006", "DGYE0005", "DGYE0004", "DGYE0003", "DGYE0002", "DGYE0001")) {
            tabs.put(number, saved("tpo_provision_tab", "number", number, "name", "T" + number.substring(6),
                    "parent", number.equals("DGYE0002") ? tabs.get("DGYE0003") : null));
        }
        saved("itp_fetchitem", "number", "ITEM-30102", "enable", "1");
        saved("itp_fetchitem", "number", "ITEM-3010104", "enable", "1");
        saved("itp_fetchitem", "number", "ITEM-30103", "enable", "0");
    }

    private static DeclareRequestModel request(long taxationsys, String customEvent) {
        DeclareRequestModel model = new DeclareRequestModel();
        model.setId(77L);
        model.setTaxationsys(taxationsys);
        model.setCustomEvent(customEvent);
        return model;
    }

    private static List<String> texts(List<Map<String, String>> nodes) {
        return nodes.stream().map(n -> n.get("text")).collect(Collectors.toList());
    }

    @Test
    void draftTreeHoldsSharedTabsThenTheEnabledSelectableOnes() {
        Map<String, String> flags = Map.of("xsdysdswqrdg", "0", "itpXssedmdg", "1");
        List<Map<String, String>> nodes = ItpDeclareReportTabBussiness.buildDraftLightTree(request(1L, null), flags);
        // System 1 yields nine nodes: T01–T04 and T11–T13 first, then the selectable T05 and T08.
        assertEquals(List.of("T01", "T02", "T03", "T04", "T11", "T12", "T13", "T05", "T08"), texts(nodes));
        // T02, the second node, points at T03 as its parent.
        assertEquals(String.valueOf(tabs.get("DGYE0003").getPkValue()), nodes.get(1).get("parentid"));
        assertEquals(String.valueOf(tabs.get("DGYE0002").getPkValue()), nodes.get(1).get("id"));
    }

    @Test
    void selectableTabsNeedTheChineseTaxationSystemAndEachFlagDropsItsTab() {
        Map<String, String> flags = Map.of("itpXssedmdg", "0", "itpXsxwqyy", "0");
        // System 2 with these two flags at "0" gives six nodes, T10 placed after T03.
        assertEquals(List.of("T01", "T02", "T03", "T10", "T04", "T11"),
                texts(ItpDeclareReportTabBussiness.buildDraftLightTree(request(2L, null), flags)));
    }

    @Test
    void savedTabsAreReusedUntilARecalc() {
        // Draft 77 has two saved tabs; the row of draft 78 must not leak in.
        saved("itp_draft_tab", "draftid", 77L, "taxationsys", 1L, "tab", tabs.get("DGYE0003"));
        saved("itp_draft_tab", "draftid", 77L, "taxationsys", 1L, "tab", tabs.get("DGYE0007"));
        saved("itp_draft_tab", "draftid", 78L, "taxationsys", 1L, "tab", tabs.get("DGYE0004"));
        // Without an event the saved tabs are returned as they are, with an empty flags map.
        assertEquals(List.of("T03", "T07"),
                texts(ItpDeclareReportTabBussiness.buildDraftLightTree(request(1L, null), Map.of())));
        // A "recalc" event ignores the saved tabs and builds the tree anew, ten nodes with an
        // empty flags map.
        assertEquals(10, ItpDeclareReportTabBussiness.buildDraftLightTree(request(1L, "recalc"), Map.of()).size());
    }
}
