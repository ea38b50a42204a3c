// Stand-in for the tax base module (kd.taxc.bdtaxr): base of the formula plug-ins that give
// formulas (keyed by formula key) for a template's dynamic rows. Not the real library.
package kd.taxc.bdtaxr.common.refactor.template.plugin;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

public abstract class AbstractDynamicCustomFormulaPlugin {

    public AbstractDynamicCustomFormulaPlugin() {
    }

    public abstract Map<String, FormulaVo> queryByDeclareRequestModel(DeclareRequestModel requestModel,
                                                                      List<DynamicRowModel> dynList);
}
