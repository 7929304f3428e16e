// Stand-in for the platform's DynamicObjectType: the type of a row, backed by an entity of the schema.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import host.Schema;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements Serializable {

    private final Schema.Entity entity;

    public DynamicObjectType(Schema.Entity entity) {
        this.entity = entity;
    }

    public Schema.Entity entity() {
        return entity;
    }

    public String getName() {
        return entity.name;
    }

    public DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection(entity);
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }
}
