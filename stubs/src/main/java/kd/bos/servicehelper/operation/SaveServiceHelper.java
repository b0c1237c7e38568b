/* Stand-in for the host platform's SaveServiceHelper: merges bills into the in-memory store (a fresh id for a
 * bill that has none, set on the bill). */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostStore;

public class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] bills) {
        Object[] pks = new Object[bills.length];
        for (int i = 0; i < bills.length; i++) {
            HostStore.save(bills[i]);
            pks[i] = bills[i].getPkValue();
        }
        return pks;
    }

    public static void update(DynamicObject... bills) {
        save(bills);
    }
}
