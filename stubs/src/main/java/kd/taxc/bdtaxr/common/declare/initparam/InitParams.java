// Stand-in for the tax base module (kd.taxc.bdtaxr): builds the business parameters of a
// declaration template type; registered in the host registry as initparams.<templatetype>. Not the real library.
package kd.taxc.bdtaxr.common.declare.initparam;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

public interface InitParams {

    // Default: no parameters (a new mutable map).
    default Map<String, String> buildBizParam(DeclareRequestModel requestModel) {
        return new HashMap<>();
    }
}
