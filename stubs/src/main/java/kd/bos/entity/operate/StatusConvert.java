// Stand-in for the host platform (kd.bos): a status change operation (enable, disable, ...). Not the real library.
package kd.bos.entity.operate;

public class StatusConvert extends FormOperate {

    public StatusConvert(String operateKey) {
        super(operateKey);
    }
}
