// Stand-in for the host platform (kd.bos): a control of a form, known by its key. Not the real library.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {

    public Control(String key, IFormView view) {
    }
}
