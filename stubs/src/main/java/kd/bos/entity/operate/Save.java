// Stand-in for the host platform (kd.bos): the save operation of a form. Not the real library.
package kd.bos.entity.operate;

public class Save extends FormOperate {

    public Save(String operateKey) {
        super(operateKey);
    }
}
