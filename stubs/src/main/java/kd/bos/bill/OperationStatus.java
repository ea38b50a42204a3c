// Stand-in for the host platform (kd.bos): the status a bill opens in. Not the real library.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
