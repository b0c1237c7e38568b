/* Stand-in for the host platform's DB: hands out fresh ids from the in-memory store's sequence. */
package kd.bos.db;

import kd.bos.host.HostStore;

public class DB {
    private DB() {
    }

    public static long genLongId(String entity) {
        return HostStore.nextId();
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = HostStore.nextId();
        }
        return ids;
    }
}
