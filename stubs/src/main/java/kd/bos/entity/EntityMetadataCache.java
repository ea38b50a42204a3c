// Stand-in for the host platform (kd.bos): entity types by name. Not the real library.
package kd.bos.entity;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entity) {
        return new MainEntityType(entity);
    }
}
