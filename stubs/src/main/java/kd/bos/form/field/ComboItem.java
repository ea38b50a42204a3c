// Stand-in for the host platform (kd.bos): an item of a drop-down. Not the real library.
package kd.bos.form.field;

public class ComboItem {
}
