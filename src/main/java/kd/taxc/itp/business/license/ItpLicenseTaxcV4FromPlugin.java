/*
 * Form plugin for the shared control table; preOpenForm adds nothing and only delegates to the
 * inherited license plugin.
 */
package kd.taxc.itp.business.license;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.taxc.bdtaxr.formplugin.license.LicenseTaxcV4FromPlugin;

/**
 * @Description 公共控制表插件
 */
public class ItpLicenseTaxcV4FromPlugin extends LicenseTaxcV4FromPlugin {

  @Override
  public void preOpenForm(PreOpenFormEventArgs e) {
   super.preOpenForm(e);
  }
}
