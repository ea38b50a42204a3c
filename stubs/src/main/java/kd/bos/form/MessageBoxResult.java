// Stand-in for the host platform (kd.bos): the answer given to a message box. Not the real library.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
