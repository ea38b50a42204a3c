// Stand-in for the tax base module (kd.taxc.bdtaxr): marks a declaration editor plug-in. Not the real library.
package kd.taxc.bdtaxr.formplugin.taxdeclare.helper;

public interface UnifiedDeclareReportEditAdapter {
}
