// Stand-in for the host platform (kd.bos): where a shown form opens. Not the real library.
package kd.bos.form;

public enum ShowType {
    Modal, NonModal, MainNewTabPage, InCurrentForm, InContainer, Floating
}
