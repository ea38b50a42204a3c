// Stand-in for the host platform (kd.bos): an existing record was loaded into a form's data model. Not the real library.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class LoadDataEventArgs extends EventObject {
    private final DynamicObject dataEntity;

    public LoadDataEventArgs(Object source, DynamicObject dataEntity) {
        super(source);
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
