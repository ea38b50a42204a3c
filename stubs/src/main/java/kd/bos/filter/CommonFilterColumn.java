// Stand-in for the host platform (kd.bos): a column of the common filter. Not the real library.
package kd.bos.filter;

public class CommonFilterColumn extends FilterColumn {
    private boolean mustInput;

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
