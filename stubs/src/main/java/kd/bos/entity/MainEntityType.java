// Stand-in for the platform's MainEntityType: an entity of the schema with its entries.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import host.Schema;

public class MainEntityType extends EntityType {

    public MainEntityType(Schema.Entity entity) {
        super(entity);
    }

    /** The entry types of the entity by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new HashMap<>();
        for (Schema.Field f : entity().fields.values()) {
            if (f.kind == Schema.Kind.ENTRY) {
                all.put(f.name, new EntityType(f.entry));
            }
        }
        return all;
    }
}
