// Stand-in for the platform's DataEntityPropertyCollection: the field names of an entity.
package kd.bos.dataentity.metadata.clr;

import host.Schema;

public class DataEntityPropertyCollection {

    private final Schema.Entity entity;

    public DataEntityPropertyCollection(Schema.Entity entity) {
        this.entity = entity;
    }

    public boolean containsKey(String name) {
        return entity.field(name) != null;
    }
}
