// Stand-in for the platform's ORM: new row ids.
package kd.bos.orm;

import kd.bos.db.DB;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entity) {
        return DB.genLongIds(entity, 1)[0];
    }

    public long[] genLongIds(String entity, int count) {
        return DB.genLongIds(entity, count);
    }
}
