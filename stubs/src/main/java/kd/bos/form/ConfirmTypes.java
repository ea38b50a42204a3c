// Stand-in for the host platform (kd.bos): kinds of confirmation boxes. Not the real library.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete
}
