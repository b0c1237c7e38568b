/* Stand-in for the host platform's TXHandle: closing it commits the new transaction it was opened for. */
package kd.bos.db.tx;

import kd.bos.host.HostStore;

public class TXHandle implements AutoCloseable {
    @Override
    public void close() {
        HostStore.endIndependent();
    }
}
