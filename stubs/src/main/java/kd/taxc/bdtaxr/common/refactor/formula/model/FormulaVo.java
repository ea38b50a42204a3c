// Stand-in for the tax base module (kd.taxc.bdtaxr): a cell formula of a declaration template. Not the real library.
package kd.taxc.bdtaxr.common.refactor.formula.model;

public class FormulaVo {

    private String formulaType;
    private String formulaKey;
    private String formula;

    public FormulaVo() {
    }

    public void setFormulaType(String formulaType) {
        this.formulaType = formulaType;
    }

    public void setFormulaKey(String formulaKey) {
        this.formulaKey = formulaKey;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    @Override
    public String toString() {
        return formulaKey + "[" + formulaType + "]=" + formula;
    }
}
