/*
 * Prepares and guards an operation on a share-plan record: it names the header and entry fields
 * (rule and org entries with their subfields) to load before the operation runs. It also registers
 * the validator that checks the loaded records.
 */
package kd.taxc.itp.opplugin.baseinfo.sharedplan;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class ItpJtThanSharePlanOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        addKeys(e.getFieldKeys());
    }

    /**
     * The entry keys are listed together with their seq, rule and org subfields, so both entries
     * arrive with their row values filled in.
     */
    private void addKeys(List<String> keys) {
        keys.add("id");
        keys.add("number");
        keys.add("name");
        keys.add("status");
        keys.add("creator");
        keys.add("modifier");
        keys.add("enable");
        keys.add("createtime");
        keys.add("modifytime");
        keys.add("masterid");
        keys.add("ruleentity");
        keys.add("orgentity");
        keys.add("ruleentity.seq");
        keys.add("ruleentity.rule");
        keys.add("orgentity.seq");
        keys.add("orgentity.org");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The share-plan validator is added to the operation's list, so it runs over every record
        // the operation processes.
        e.getValidators().add(new ItpJtThanSharePlanValidator());
    }
}
