// Stand-in for the host platform (kd.bos): an operation invoked on a form or list, known by its key. Not the real library.
package kd.bos.entity.operate;

public class FormOperate {

    private final String operateKey;

    public FormOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + operateKey + "]";
    }
}
