// Stand-in for the tax base module (kd.taxc.bdtaxr): marks a declaration editor plug-in; the editor
// helper calls these where the framework would (see UnifiedDeclareReportEditHelper). Not the real library.
package kd.taxc.bdtaxr.formplugin.taxdeclare.helper;

public interface UnifiedDeclareReportEditAdapter {

    // Before a declaration loads; false stops the load.
    default boolean beforeOpenDeclarePage() {
        return true;
    }

    // Before a declaration saves; false stops the save.
    default boolean beforeSave() {
        return true;
    }

    // After a declaration saved.
    default void doAfterSuccessSave() {
    }
}
