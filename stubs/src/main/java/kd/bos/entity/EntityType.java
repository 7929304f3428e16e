// Stand-in for the platform's EntityType: an entity or entry type of the schema.
package kd.bos.entity;

import host.Schema;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

    public EntityType(Schema.Entity entity) {
        super(entity);
    }
}
