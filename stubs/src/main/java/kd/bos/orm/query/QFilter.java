/* Stand-in for the host platform's QFilter: (property, compare, value) conditions evaluated over the in-memory
 * store. and/or change the filter itself and return it; chained parts fold left to right. A referenced object
 * compares by its id, numbers by value, a Boolean equals "1"/"0"; a path through an entry collection matches
 * when one entry row matches (or the pinned row, when a query reads one row per entry row). */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {
    private final String property;
    private final String compare;
    private final Object value;
    private final List<Object[]> chain = new ArrayList<>();

    public QFilter(String property, String compare, Object value) {
        this.property = property;
        this.compare = compare.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter other) {
        chain.add(new Object[]{Boolean.TRUE, other});
        return this;
    }

    public QFilter and(String property, String compare, Object value) {
        return and(new QFilter(property, compare, value));
    }

    public QFilter or(QFilter other) {
        chain.add(new Object[]{Boolean.FALSE, other});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Host side: the first path segment of every property this filter names. */
    public void collectRoots(Collection<String> roots) {
        roots.add(property.split("\\.")[0]);
        chain.forEach(part -> ((QFilter) part[1]).collectRoots(roots));
    }

    /** Host side: whether the record matches; pinned maps an entry collection name to the one row to read. */
    public boolean test(DynamicObject record, Map<String, DynamicObject> pinned) {
        boolean result = testSelf(record, pinned);
        for (Object[] part : chain) {
            boolean other = ((QFilter) part[1]).test(record, pinned);
            result = (Boolean) part[0] ? result && other : result || other;
        }
        return result;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject record, Map<String, DynamicObject> pinned) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(record, pinned)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject record, Map<String, DynamicObject> pinned) {
        List<Object> found = new ArrayList<>();
        resolve(record, property, pinned, found);
        for (Object actual : found) {
            if (matches(actual)) {
                return true;
            }
        }
        return false;
    }

    /** Host side: the values at a path; entry collections fan out unless a row is pinned. */
    public static void resolve(DynamicObject object, String path, Map<String, DynamicObject> pinned, List<Object> out) {
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        Object value = object.values().get(head);
        if (value instanceof DynamicObjectCollection) {
            DynamicObject pin = pinned == null ? null : pinned.get(head);
            Collection<DynamicObject> rows = pin != null ? Collections.singletonList(pin) : (DynamicObjectCollection) value;
            for (DynamicObject row : rows) {
                if (dot < 0) {
                    out.add(row.getPkValue());
                } else {
                    resolve(row, path.substring(dot + 1), null, out);
                }
            }
            return;
        }
        if (dot < 0) {
            out.add(value);
        } else if (value instanceof DynamicObject) {
            resolve((DynamicObject) value, path.substring(dot + 1), null, out);
        } else if (value instanceof Number && "id".equals(path.substring(dot + 1))) {
            out.add(value);
        } else {
            out.add(null);
        }
    }

    private boolean matches(Object actual) {
        switch (compare) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case "in":
                return values(value).stream().anyMatch(v -> same(actual, v));
            case "not in":
                return values(value).stream().noneMatch(v -> same(actual, v));
            case ">":
                return order(actual, value) > 0;
            case ">=":
                return order(actual, value) >= 0;
            case "<":
                return order(actual, value) < 0;
            case "<=":
                return order(actual, value) <= 0;
            // Operators such as "like", "is null" and "is not null" throw here in this stub,
            // unlike the host platform's QFilter, which accepts them.
            default:
                throw new IllegalArgumentException("compare not supported: " + compare);
        }
    }

    private static Collection<?> values(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().toList();
        }
        return Collections.singletonList(value);
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return value;
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String) {
            try {
                return new BigDecimal(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    static boolean same(Object actual, Object expected) {
        Object a = plain(actual);
        Object b = plain(expected);
        if (a == null || b == null) {
            // an empty field reads as 0 against a number, as "" against a text
            Object other = a == null ? b : a;
            return other == null || "".equals(other) || "0".equals(other)
                    || (number(other) != null && number(other).signum() == 0 && other instanceof Number);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y) == 0;
        }
        return a.toString().equals(b.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int order(Object actual, Object expected) {
        Object a = plain(actual);
        Object b = plain(expected);
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return ((Comparable) a.toString()).compareTo(b.toString());
    }

    @Override
    public String toString() {
        return property + " " + compare + " " + value + (chain.isEmpty() ? "" : " ...");
    }
}
