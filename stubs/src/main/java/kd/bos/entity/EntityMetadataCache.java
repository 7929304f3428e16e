// Stand-in for the platform's EntityMetadataCache: the types of the schema's entities.
package kd.bos.entity;

import host.Schema;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String name) {
        return new MainEntityType(Schema.entity(name));
    }
}
