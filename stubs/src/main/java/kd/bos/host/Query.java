/* Part of the host platform's stand-in: reading the in-memory store with filters, order and a top count. */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    /** Copies of the records that match every filter, in the given order ("a desc, b"), else in id order. */
    public static List<DynamicObject> records(String entity, QFilter[] filters, String orderBy) {
        List<Object[]> matches = new ArrayList<>();
        for (DynamicObject record : HostStore.all(entity)) {
            if (QFilter.testAll(filters, record, null)) {
                matches.add(new Object[]{record, null});
            }
        }
        sort(matches, orderBy);
        List<DynamicObject> records = new ArrayList<>();
        matches.forEach(match -> records.add((DynamicObject) match[0]));
        return records;
    }

    /** Flat rows keyed by the selected names as written; a reference gives its id; one row per entry row when the
     * selection or a filter names an entry collection, the filters then read that row. */
    @SuppressWarnings("unchecked")
    public static DynamicObjectCollection rows(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        List<String> selected = new ArrayList<>();
        for (String field : (fields == null ? "id" : fields).split(",")) {
            if (!field.trim().isEmpty()) {
                selected.add(field.trim());
            }
        }
        Set<String> roots = new LinkedHashSet<>();
        selected.forEach(field -> roots.add(field.split("\\.")[0]));
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    filter.collectRoots(roots);
                }
            }
        }
        List<Object[]> matches = new ArrayList<>();
        for (DynamicObject record : HostStore.all(entity)) {
            String entry = roots.stream().filter(root -> record.values().get(root) instanceof DynamicObjectCollection)
                    .findFirst().orElse(null);
            List<Map<String, DynamicObject>> pins = new ArrayList<>();
            if (entry == null || record.getDynamicObjectCollection(entry).isEmpty()) {
                pins.add(null);
            } else {
                record.getDynamicObjectCollection(entry).forEach(row -> pins.add(Collections.singletonMap(entry, row)));
            }
            for (Map<String, DynamicObject> pin : pins) {
                if (QFilter.testAll(filters, record, pin)) {
                    matches.add(new Object[]{record, pin});
                }
            }
        }
        sort(matches, orderBy);
        DynamicObjectCollection rows = new DynamicObjectCollection(entity);
        for (Object[] match : matches) {
            if (top >= 0 && rows.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(entity);
            for (String field : selected) {
                Object value = first((DynamicObject) match[0], field, (Map<String, DynamicObject>) match[1]);
                row.set(field, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            rows.add(row);
        }
        return rows;
    }

    private static Object first(DynamicObject record, String path, Map<String, DynamicObject> pin) {
        List<Object> found = new ArrayList<>();
        QFilter.resolve(record, path, pin, found);
        return found.isEmpty() ? null : found.get(0);
    }

    @SuppressWarnings("unchecked")
    private static void sort(List<Object[]> matches, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<Object[]> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<Object[]> one = (a, b) -> QFilter.order(
                    first((DynamicObject) a[0], words[0], (Map<String, DynamicObject>) a[1]),
                    first((DynamicObject) b[0], words[0], (Map<String, DynamicObject>) b[1]));
            one = desc ? one.reversed() : one;
            order = order == null ? one : order.thenComparing(one);
        }
        matches.sort(order);
    }
}
