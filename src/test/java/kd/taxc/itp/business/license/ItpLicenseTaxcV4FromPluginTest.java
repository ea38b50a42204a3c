/*
 * Opens the licence control form on an empty store and checks that the open is cancelled with a
 * message naming the org, first the current org 1 set by reset and then one passed as a custom
 * parameter.
 */
package kd.taxc.itp.business.license;

import kd.taxc.itp.Fixture;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.HostView;

class ItpLicenseTaxcV4FromPluginTest {

    @BeforeEach
    void setUp() {
        Fixture.reset();
    }

    @Test
    void theLicenceControlFormDoesNotOpenForAnUnlicensedOrg() {
        HostView view = Host.openForm("itp_license_form");
        assertTrue(view.isOpenCancelled());
        assertEquals(List.of("No licence: org 1 is not licensed for app itp (the licence server is not available)."), view.getMessages());
        FormShowParameter parameter = new FormShowParameter();
        // The orgid custom parameter, given as text, takes the place of the current org in the
        // message.
        parameter.setCustomParam("orgid", "7");
        view = Host.openForm("itp_license_form", parameter);
        assertTrue(view.isOpenCancelled());
        assertEquals(List.of("No licence: org 7 is not licensed for app itp (the licence server is not available)."), view.getMessages());
    }
}
