/* Stand-in for the host platform's DeleteServiceHelper: removes the matching records from the in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostStore;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject record : Query.records(entity, filters, null)) {
            HostStore.delete(entity, record.getPkValue());
            count++;
        }
        return count;
    }
}
