// Stand-in for the platform's entity metadata: the entity schema read from the resource folder schema/ (see README).
package host;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public final class Schema {

    /** The kinds of field an entity may have. */
    public enum Kind { STRING, LONG, INT, DECIMAL, BOOLEAN, DATE, TEXT, REF, MULTI, ENTRY }

    /** One field; refEntity names the referenced entity of REF and MULTI, entry the rows of ENTRY and MULTI. */
    public static final class Field implements Serializable {
        public final String name;
        public final Kind kind;
        public final String refEntity;
        public final Entity entry;

        Field(String name, Kind kind, String refEntity, Entity entry) {
            this.name = name;
            this.kind = kind;
            this.refEntity = refEntity;
            this.entry = entry;
        }

        public boolean isCollection() {
            return kind == Kind.ENTRY || kind == Kind.MULTI;
        }
    }

    /** An entity or an entry: its fields by lower-case name. */
    public static final class Entity implements Serializable {
        public final String name;
        public final Map<String, Field> fields = new LinkedHashMap<>();

        Entity(String name) {
            this.name = name;
            fields.put("id", new Field("id", Kind.LONG, null, null));
        }

        public Field field(String name) {
            return fields.get(name.toLowerCase(Locale.ROOT));
        }
    }

    private static Map<String, Entity> entities;

    private Schema() {
    }

    /** The named entity; an entity that the schema lacks is an error. */
    public static Entity entity(String name) {
        Entity entity = all().get(name.toLowerCase(Locale.ROOT));
        if (entity == null) {
            throw new IllegalArgumentException("entity not in the schema: " + name);
        }
        return entity;
    }

    private static synchronized Map<String, Entity> all() {
        if (entities == null) {
            entities = new LinkedHashMap<>();
            try {
                Enumeration<URL> dirs = Schema.class.getClassLoader().getResources("schema");
                while (dirs.hasMoreElements()) {
                    File[] files = new File(dirs.nextElement().toURI()).listFiles((d, n) -> n.endsWith(".json"));
                    for (File file : files == null ? new File[0] : files) {
                        JSONObject json = JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                        for (String name : json.keySet()) {
                            Entity entity = entities.computeIfAbsent(name.toLowerCase(Locale.ROOT), Entity::new);
                            addFields(entity, json.getJSONObject(name));
                        }
                    }
                }
            } catch (IOException | URISyntaxException e) {
                throw new IllegalStateException("schema cannot be read", e);
            }
        }
        return entities;
    }

    private static void addFields(Entity entity, JSONObject fields) {
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            String name = e.getKey().toLowerCase(Locale.ROOT);
            Object type = e.getValue();
            Field field;
            if (type instanceof JSONObject) {
                Field old = entity.field(name);
                Entity entry = old != null && old.entry != null ? old.entry : new Entity(name);
                entry.fields.putIfAbsent("seq", new Field("seq", Kind.INT, null, null));
                addFields(entry, (JSONObject) type);
                field = new Field(name, Kind.ENTRY, null, entry);
            } else {
                String t = type.toString();
                if (t.startsWith("ref:")) {
                    field = new Field(name, Kind.REF, t.substring(4), null);
                } else if (t.startsWith("multi:")) {
                    Entity rows = new Entity(name);
                    rows.fields.put("fbasedataid", new Field("fbasedataid", Kind.REF, t.substring(6), null));
                    field = new Field(name, Kind.MULTI, t.substring(6), rows);
                } else {
                    field = new Field(name, Kind.valueOf(t.toUpperCase(Locale.ROOT)), null, null);
                }
            }
            entity.fields.put(name, field);
        }
    }
}
