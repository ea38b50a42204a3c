// Stand-in for the host platform (kd.bos): a field of a form's data model (the entry it sits in, if any). Not the real library.
package kd.bos.entity.datamodel;

public class DataProperty {
    private final String name;
    private final String entryKey;

    public DataProperty(String name) {
        this(name, null);
    }

    public DataProperty(String name, String entryKey) {
        this.name = name;
        this.entryKey = entryKey;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return entryKey == null ? name : entryKey + "." + name;
    }
}
