/* Stand-in for the host platform's MetadataServiceHelper: an entity's type, known by its name. */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.EntityType;

public class MetadataServiceHelper {
    private MetadataServiceHelper() {
    }

    public static EntityType getDataEntityType(String entity) {
        return new EntityType(entity);
    }
}
