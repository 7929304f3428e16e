// Stand-in for the sibling module's base-data helper: select lists built from an entity's metadata.
package kd.sit.sitbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import host.Schema;
import kd.bos.entity.EntityMetadataCache;

public class SITBaseDataHelper {
    private SITBaseDataHelper() {
    }

    /** Every property of the entity as a comma list; entry fields as "entry.field", nested entries too. */
    public static String getSelectProperties(String entityName) {
        List<String> out = new ArrayList<>();
        collect(EntityMetadataCache.getDataEntityType(entityName).entity(), "", out);
        return String.join(",", out);
    }

    private static void collect(Schema.Entity entity, String prefix, List<String> out) {
        for (Schema.Field f : entity.fields.values()) {
            out.add(prefix + f.name);
            if (f.kind == Schema.Kind.ENTRY) {
                collect(f.entry, prefix + f.name + ".", out);
            }
        }
    }
}
