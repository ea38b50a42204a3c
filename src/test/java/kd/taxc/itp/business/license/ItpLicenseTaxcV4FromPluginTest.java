package kd.taxc.itp.business.license;

import kd.taxc.itp.Fixture;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.HostView;

class ItpLicenseTaxcV4FromPluginTest {

    @BeforeEach
    void setUp() {
        Fixture.reset();
    }

    @Test
    void theLicenceControlFormOpens() {
        HostView view = Host.openForm("itp_license_form");
        assertFalse(view.isOpenCancelled());
        assertInstanceOf(ItpLicenseTaxcV4FromPlugin.class, view.getPlugins().get(0));
        assertTrue(view.getErrorNotifications().isEmpty() && view.getMessages().isEmpty());
    }
}
