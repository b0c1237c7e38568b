/* Stand-in for the host platform's BFTrackerServiceHelper: the bills linked from given bills. */
package kd.bos.servicehelper.botp;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Links;

public class BFTrackerServiceHelper {
    private BFTrackerServiceHelper() {
    }

    public static Map<String, HashSet<Long>> findTargetBills(String sourceEntity, Long[] sourceIds) {
        Map<String, HashSet<Long>> targets = new LinkedHashMap<>();
        for (Long sourceId : sourceIds) {
            for (DynamicObject link : Links.find(sourceEntity, sourceId, null, 0L)) {
                targets.computeIfAbsent(link.getString("targetentity"), name -> new HashSet<>()).add(link.getLong("targetid"));
            }
        }
        return targets;
    }
}
