// Stand-in for the platform's TX: starts a transaction of the in-memory store, joined or new.
package kd.bos.db.tx;

import host.Store;

public class TX {

    public static TXHandle required() {
        return new TXHandle(Store.begin(false));
    }

    public static TXHandle requiresNew() {
        return new TXHandle(Store.begin(true));
    }
}
