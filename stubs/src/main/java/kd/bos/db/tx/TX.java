/* Stand-in for the host platform's TX: transactions over the in-memory store. A new transaction's work is kept
 * whatever becomes of the transaction around it; commit listeners hear of the rollback of the operation that
 * registered them. */
package kd.bos.db.tx;

import kd.bos.host.HostStore;

public class TX {
    private TX() {
    }

    public static TXHandle requiresNew() {
        HostStore.beginIndependent();
        return new TXHandle();
    }

    public static void addCommitListener(CommitListener listener) {
        HostStore.addCommitListener(listener);
    }
}
