// Stand-in for the host platform (kd.bos): the data model of a form: one record with its entries. setValue tells the
// form's plug-ins (propertyChanged); a field not on the head is looked up in the entries, at the
// entry's current row. Not the real library.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    DynamicObject getDataEntity();

    Object getValue(String key);

    Object getValue(String key, int rowIndex);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    void deleteEntryData(String entryKey);

    int createNewEntryRow(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setDataChanged(boolean changed);
}
