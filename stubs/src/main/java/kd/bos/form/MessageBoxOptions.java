// Stand-in for the host platform (kd.bos): buttons of a message box. Not the real library.
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel, YesNo, YesNoCancel
}
