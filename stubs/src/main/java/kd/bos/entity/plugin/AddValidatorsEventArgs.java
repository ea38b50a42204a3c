// Stand-in for the host platform (kd.bos): lets an operation plug-in add validators. Not the real library.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.AbstractValidator;

public class AddValidatorsEventArgs {

    private final List<AbstractValidator> validators = new ArrayList<>();

    public void addValidator(AbstractValidator validator) {
        validators.add(validator);
    }

    // Live list; the host runs these in order.
    public List<AbstractValidator> getValidators() {
        return validators;
    }
}
