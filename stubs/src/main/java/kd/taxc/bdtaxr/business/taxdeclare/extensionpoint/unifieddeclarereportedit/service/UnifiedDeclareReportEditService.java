// Stand-in for the tax base module (kd.taxc.bdtaxr): the declaration editor's extension service. Not the real library.
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit.service;

public interface UnifiedDeclareReportEditService {

    // The template type of the open declaration form, e.g. "sdsjt_bd".
    String getTemplateType();
}
