// Stand-in for the host platform (kd.bos): a record handed to a validator, with its place in the operation. Not the real library.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

    private final DynamicObject dataEntity;
    private final int dataEntityIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    // Index of the record in the array the operation was started with.
    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    // A record not saved yet has the pk 0, as a long pk reads before it is given one.
    public Object getBillPkId() {
        Object pk = dataEntity == null ? null : dataEntity.getPkValue();
        return pk == null && dataEntity != null ? Long.valueOf(0L) : pk;
    }

    @Override
    public String toString() {
        return "ExtendedDataEntity[" + dataEntityIndex + ", pk=" + getBillPkId() + "]";
    }
}
