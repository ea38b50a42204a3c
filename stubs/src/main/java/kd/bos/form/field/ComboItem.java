// Stand-in for the host platform (kd.bos): an item of a drop-down. Not the real library.
package kd.bos.form.field;

public class ComboItem {
    private String caption;
    private String value;

    public ComboItem() {
    }

    public ComboItem(String caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
