// Stand-in for the host platform (kd.bos): how a shown form opens. Not the real library.
package kd.bos.form;

public class OpenStyle {
    public void setShowType(ShowType showType) {
    }
}
