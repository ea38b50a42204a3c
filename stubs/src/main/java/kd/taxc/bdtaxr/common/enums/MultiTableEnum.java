// Stand-in for the tax base module (kd.taxc.bdtaxr): declaration models and their tables. Not the real library.
package kd.taxc.bdtaxr.common.enums;

public enum MultiTableEnum {
    TSD001("TSD001", "tpo_declare_main_tsd", "tpo_declare_detail_tsd");

    private final String model;
    private final String declareMainTable;
    private final String declareDetailTable;

    MultiTableEnum(String model, String declareMainTable, String declareDetailTable) {
        this.model = model;
        this.declareMainTable = declareMainTable;
        this.declareDetailTable = declareDetailTable;
    }

    public String getModel() {
        return model;
    }

    public String getDeclareMainTable() {
        return declareMainTable;
    }

    public String getDeclareDetailTable() {
        return declareDetailTable;
    }
}
