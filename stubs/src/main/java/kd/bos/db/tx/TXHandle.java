// Stand-in for the platform's TXHandle: marks a transaction for rollback and ends it.
package kd.bos.db.tx;

import host.Store;

public class TXHandle implements AutoCloseable {

    private final Store.Tx tx;
    private boolean closed;

    TXHandle(Store.Tx tx) {
        this.tx = tx;
    }

    public void markRollback() {
        tx.markRollback();
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            Store.end(tx);
        }
    }
}
