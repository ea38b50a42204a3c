// Stand-in for the host platform (kd.bos): hears before a reference field's picker opens. Not the real library.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
