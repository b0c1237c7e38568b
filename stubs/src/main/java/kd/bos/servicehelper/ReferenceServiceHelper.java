/* Stand-in for the host platform's reference check, as plug-ins call it: the entities whose records refer to a
 * record (searched in the in-memory store), apart from the entities to ignore. */
package kd.bos.servicehelper;

import java.util.Collection;
import java.util.List;

import kd.bos.host.HostStore;

public class ReferenceServiceHelper {
    private ReferenceServiceHelper() {
    }

    public static List<String> getRefEntityNames(String entity, Object pk, Collection<String> ignoreEntities) {
        return HostStore.referencing(entity, pk, ignoreEntities);
    }
}
