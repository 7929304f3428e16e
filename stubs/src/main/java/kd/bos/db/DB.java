// Stand-in for the platform's DB: new row ids.
package kd.bos.db;

import host.Store;

public class DB {

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }
}
