// Stand-in for the host platform (kd.bos): a field of the data model changed. Not the real library.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.datamodel.DataProperty;

public class PropertyChangedArgs {
    private final DataProperty property;
    private final ChangeData[] changeSet;

    public PropertyChangedArgs(DataProperty property, ChangeData[] changeSet) {
        this.property = property;
        this.changeSet = changeSet;
    }

    public DataProperty getProperty() {
        return property;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }
}
