// Stand-in for the host platform (kd.bos): the data model of a host view over one record. A field that the
// head record does not hold is looked up in its entries (an entry whose rows hold it or whose registry
// reference names it) at the entry's current row. setValue turns a reference given as an id (or id text)
// into a record, and tells the view (propertyChanged) when the value changed. Not the real library.
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.DataProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class HostDataModel implements IDataModel {
    private final String entityName;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private Consumer<PropertyChangedArgs> changeListener;

    public HostDataModel(String entityName, DynamicObject dataEntity) {
        this.entityName = entityName;
        this.dataEntity = dataEntity != null ? dataEntity : new DynamicObject(entityName);
    }

    // Host use: swaps the record (no events).
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
    }

    // Host use: who hears value changes (the view).
    public void setChangeListener(Consumer<PropertyChangedArgs> changeListener) {
        this.changeListener = changeListener;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public Object getValue(String key) {
        if (isHeadField(key)) {
            return dataEntity.get(key);
        }
        String entry = entryOf(key);
        return entry == null ? dataEntity.get(key) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        String entry = isHeadField(key) ? null : entryOf(key);
        if (entry == null) {
            return dataEntity.get(key);
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex).get(key) : null;
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = isHeadField(key) ? null : entryOf(key);
        if (entry == null) {
            change(key, null, dataEntity, value);
        } else {
            setValue(key, value, getEntryCurrentRowIndex(entry));
        }
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        String entry = isHeadField(key) ? null : entryOf(key);
        if (entry == null) {
            change(key, null, dataEntity, value);
            return;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        if (rowIndex < 0 || rowIndex >= rows.size()) {
            throw new IndexOutOfBoundsException("no row " + rowIndex + " in entry " + entry);
        }
        change(key, entry, rows.get(rowIndex), value);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    // Adds an empty row and makes it the entry's current row; returns its index.
    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        int index = rows.size() - 1;
        currentRows.put(entryKey, index);
        return index;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public void setDataChanged(boolean changed) {
    }

    private boolean isHeadField(String key) {
        return key.contains(".") || dataEntity.containsProperty(key);
    }

    // The entry that holds the field, or null.
    private String entryOf(String key) {
        List<String> entries = new ArrayList<>();
        dataEntity.getValues().forEach((k, v) -> {
            if (v instanceof DynamicObjectCollection) {
                entries.add(k);
            }
        });
        for (String entry : entries) {
            if (Registry.refEntity(entityName, entry + "." + key) != null) {
                return entry;
            }
        }
        for (String entry : entries) {
            for (DynamicObject row : (DynamicObjectCollection) dataEntity.getValues().get(entry)) {
                if (row.containsProperty(key)) {
                    return entry;
                }
            }
        }
        return null;
    }

    private void change(String key, String entry, DynamicObject target, Object value) {
        String ref = Registry.refEntity(entityName, entry == null ? key : entry + "." + key);
        Object newValue = ref == null ? value : resolve(ref, value);
        Object oldValue = target.get(key);
        target.set(key, newValue);
        if (same(oldValue, newValue)) {
            return;
        }
        if (changeListener != null) {
            ChangeData change = new ChangeData(oldValue, newValue);
            changeListener.accept(new PropertyChangedArgs(new DataProperty(key, entry), new ChangeData[]{change}));
        }
    }

    // A reference given as an id (or id text) becomes the loaded record (a record holding only the id when
    // the store has none); "" becomes null.
    private static Object resolve(String refEntity, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        if (String.valueOf(value).trim().isEmpty()) {
            return null;
        }
        DynamicObject found = Store.loadOne(refEntity, value);
        if (found == null) {
            found = new DynamicObject(refEntity);
            found.set("id", value);
        }
        return found;
    }

    private static boolean same(Object a, Object b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        Object x = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        Object y = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (x == null || y == null) {
            return false;
        }
        return Objects.equals(x, y) || (a instanceof DynamicObject && b instanceof DynamicObject && Store.sameId(x, y));
    }
}
