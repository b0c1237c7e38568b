/* Stand-in for the host platform's entity type of a data entity: its name and the properties it holds. */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class EntityType {
    private final String name;
    private final Set<String> selected = new LinkedHashSet<>();
    private final DynamicObject owner;

    public EntityType(String name) {
        this(name, null);
    }

    EntityType(String name, DynamicObject owner) {
        this.name = name;
        this.owner = owner;
    }

    public String getName() {
        return name;
    }

    /** The properties of the object: its values' keys plus the properties loaded for it. */
    public Map<String, Object> getProperties() {
        Map<String, Object> properties = new LinkedHashMap<>();
        if (owner != null) {
            owner.values().forEach(properties::put);
        }
        for (String property : selected) {
            properties.putIfAbsent(property, null);
        }
        return properties;
    }

    /** Host side: declares the properties named in a selection ("a,b.c" declares a and b). */
    public void select(String fields) {
        if (fields == null) {
            return;
        }
        for (String field : fields.split(",")) {
            String top = field.trim().split("\\.")[0];
            if (!top.isEmpty()) {
                selected.add(top);
            }
        }
    }

    Set<String> selected() {
        return selected;
    }
}
