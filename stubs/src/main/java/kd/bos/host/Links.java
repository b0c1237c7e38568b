/* Part of the host platform's stand-in: the links between bills (push and track), kept as host_link records
 * {sourceentity, sourceid, targetentity, targetid} in the store, entity names as their shared table's. */
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public final class Links {
    public static final String ENTITY = "host_link";

    private Links() {
    }

    public static void add(String sourceEntity, long sourceId, String targetEntity, long targetId) {
        if (!find(sourceEntity, sourceId, targetEntity, targetId).isEmpty()) {
            return;
        }
        DynamicObject link = new DynamicObject(ENTITY);
        link.set("sourceentity", Registration.table(sourceEntity));
        link.set("sourceid", sourceId);
        link.set("targetentity", Registration.table(targetEntity));
        link.set("targetid", targetId);
        HostStore.save(link);
    }

    /** The links that match; a null entity or a 0 id matches any. */
    public static List<DynamicObject> find(String sourceEntity, long sourceId, String targetEntity, long targetId) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject link : HostStore.all(ENTITY)) {
            if ((sourceEntity == null || Registration.table(sourceEntity).equals(Registration.table(link.getString("sourceentity"))))
                    && (sourceId == 0L || link.getLong("sourceid") == sourceId)
                    && (targetEntity == null || Registration.table(targetEntity).equals(Registration.table(link.getString("targetentity"))))
                    && (targetId == 0L || link.getLong("targetid") == targetId)) {
                found.add(link);
            }
        }
        return found;
    }

    public static void remove(List<DynamicObject> links) {
        links.forEach(link -> HostStore.delete(ENTITY, link.getPkValue()));
    }
}
