/* Stand-in for the outside library's TmcBotpHelper: links between bills, over the host stand-in's link table. */
package kd.tmc.fbp.common.helper;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Links;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TmcBotpHelper {
    private TmcBotpHelper() {
    }

    public static void saveRelation(String sourceEntity, long sourceId, String targetEntity, long targetId) {
        Links.add(sourceEntity, sourceId, targetEntity, targetId);
    }

    /** Removes the link from the source bill to the target bill of that entity; nothing when there is none. */
    public static void deleteRation(String targetEntity, long sourceId, long targetId) {
        Links.remove(Links.find(null, sourceId, targetEntity, targetId));
    }

    /** The first bill of the target entity linked from the source bill, or null when nothing was pushed. */
    public static DynamicObject getTargetBill(String sourceEntity, Object sourcePk, String targetEntity, String fields) {
        for (DynamicObject link : Links.find(sourceEntity, DynamicObject.toLong(sourcePk), targetEntity, 0L)) {
            DynamicObject target = BusinessDataServiceHelper.loadSingle(link.getLong("targetid"), targetEntity, fields);
            if (target != null) {
                return target;
            }
        }
        return null;
    }

    /** Source id -> target entity -> the ids of the bills directly linked from it, for the given target entities. */
    public static Map<Long, Map<String, Set<Long>>> getDirtTargetBillIdMap(String sourceEntity, List<Long> sourceIds,
                                                                           Object ignored, Set<String> targetEntities) {
        Map<Long, Map<String, Set<Long>>> targets = new LinkedHashMap<>();
        for (Long sourceId : sourceIds) {
            for (String targetEntity : targetEntities) {
                for (DynamicObject link : Links.find(sourceEntity, sourceId, targetEntity, 0L)) {
                    targets.computeIfAbsent(sourceId, id -> new LinkedHashMap<>())
                            .computeIfAbsent(targetEntity, name -> new HashSet<>()).add(link.getLong("targetid"));
                }
            }
        }
        return targets;
    }
}
