/*
 * Checks the tax-org checks in ItpTaxOrgCommonBusiness. Org A is a valid tax org of system CHN. B
 * is an enabled tax org with no user permission. C is a disabled tax org with a permission row for
 * another item. check returns true when it refuses an org and posts an error on the view.
 */
package kd.taxc.itp.business.taxorg;

import kd.taxc.itp.Fixture;
import static kd.taxc.itp.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.HostView;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ItpTaxOrgCommonBusinessTest {
    private DynamicObject chn;
    private Long a;

    @BeforeEach
    void setUp() {
        Fixture.reset();
        chn = taxationsys(1L, "CHN");
        // Org A is created through the fixture as a tax org of CHN, and the other orgs are
        // compared against it.
        a = (Long) taxOrg("A", chn).getPkValue();
    }

    @Test
    void anOrgIsUsableWhenItIsAnEnabledTaxOrgThatTheUserMayUse() {
        Long noPerm = (Long) saved("bos_org", "number", "B").getPkValue();
        saved("tctb_org_entity", "org", noPerm, "taxationsys", chn.getPkValue(), "enable", "1");
        Long off = (Long) saved("bos_org", "number", "C").getPkValue();
        saved("tctb_org_entity", "org", off, "taxationsys", chn.getPkValue(), "enable", "0");
        saved("perm_userorg", "user", 1L, "org", off, "permitem", "other");
        HostView view = Host.openForm("itp_org_check");
        // false here means the org passed, so check reports refusal and not usability.
        assertFalse(ItpTaxOrgCommonBusiness.check(view, String.valueOf(a), "itp", "CATEGORY"));
        assertTrue(ItpTaxOrgCommonBusiness.check(view, String.valueOf(noPerm), "itp", "CATEGORY"));
        assertTrue(ItpTaxOrgCommonBusiness.check(view, String.valueOf(off), "itp", "CATEGORY"));
        // One notification per refused org, in call order: the permission message for B, then the
        // tax-org message for C.
        assertEquals(List.of("当前用户没有该组织的权限。", "该组织不是可用的税务组织。"), view.getErrorNotifications());
        // For system 1 the default org is A, even when asked with B.
        assertEquals(a, ItpTaxOrgCommonBusiness.getParameterSettingValueDefaultOrgId(noPerm, 1L));
        // System 2 has no default org.
        assertNull(ItpTaxOrgCommonBusiness.getParameterSettingValueDefaultOrgId(a, 2L));
        // C is excluded because its tax-org row is disabled, and B is included even without a
        // permission row.
        assertEquals(List.of(a, noPerm), ItpTaxOrgCommonBusiness.queryValidTaxOrg((Long) chn.getPkValue()));
    }
}
