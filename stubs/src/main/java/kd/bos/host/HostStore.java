/* Part of the host platform's stand-in: the in-memory store (entity name -> id -> record). Entities that share one
 * table (declared in the registration file) keep one record set. Loading gives copies, with each referenced object
 * refreshed from the store when that record is there; saving merges into the stored record. Writes are journaled
 * so that an operation can go back to its start; work inside TX.requiresNew() is not journaled, so it is kept. */
package kd.bos.host;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.UnaryOperator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.CommitListener;

public final class HostStore {
    private static final Map<String, TreeMap<Long, DynamicObject>> TABLES = new TreeMap<>();
    /** The journal of the running operations: one undo entry per write, as {table, id, previous record}. */
    private static final List<Object[]> JOURNAL = new ArrayList<>();
    private static final List<CommitListener> LISTENERS = new ArrayList<>();
    private static final Deque<Boolean> INDEPENDENT = new ArrayDeque<>();
    private static long nextId = 1_000_000L;
    private static long userId;

    private HostStore() {
    }

    public static void reset() {
        TABLES.clear();
        JOURNAL.clear();
        LISTENERS.clear();
        INDEPENDENT.clear();
        nextId = 1_000_000L;
        userId = 0L;
    }

    public static long nextId() {
        return nextId++;
    }

    static void seenId(long id) {
        nextId = Math.max(nextId, id + 1);
    }

    public static long currentUserId() {
        return userId;
    }

    static void setCurrentUserId(long id) {
        userId = id;
    }

    private static TreeMap<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(Registration.table(entity), name -> new TreeMap<>());
    }

    /** A copy of the stored record, carrying the entity name asked for, or null. */
    public static DynamicObject get(String entity, Object id) {
        DynamicObject record = table(entity).get(DynamicObject.toLong(id));
        return record == null ? null : load(record, entity);
    }

    /** Copies of all records of an entity, in id order. */
    public static List<DynamicObject> all(String entity) {
        List<DynamicObject> records = new ArrayList<>();
        table(entity).values().forEach(record -> records.add(load(record, entity)));
        return records;
    }

    /** The stored records themselves, for the host's own reading (never handed to plug-ins). */
    static Map<String, TreeMap<Long, DynamicObject>> tables() {
        return TABLES;
    }

    /** A copy of the record, carrying the entity name given, with each referenced object refreshed from the store. */
    static DynamicObject load(DynamicObject record, String entity) {
        DynamicObject copy = new DynamicObject(entity);
        record.values().forEach((key, value) -> copy.values().put(key, refreshed(value, 3)));
        return copy;
    }

    private static Object refreshed(Object value, int depth) {
        if (value instanceof DynamicObject) {
            DynamicObject reference = (DynamicObject) value;
            String entity = reference.getDataEntityType().getName();
            DynamicObject stored = stored(entity, reference.getPkValue());
            DynamicObject source = stored != null && depth > 0 ? stored : reference;
            DynamicObject copy = new DynamicObject(entity);
            source.values().forEach((key, inner) -> copy.values().put(key, depth > 0 ? refreshed(inner, depth - 1) : inner));
            return copy;
        }
        if (value instanceof DynamicObjectCollection) {
            return copyRows((DynamicObjectCollection) value, inner -> refreshed(inner, depth));
        }
        return DynamicObject.copyValue(value);
    }

    /** Copies entry rows, each row value passed through the given copy. */
    private static DynamicObjectCollection copyRows(DynamicObjectCollection rows, UnaryOperator<Object> copyValue) {
        DynamicObjectCollection copy = new DynamicObjectCollection(rows.getRowType());
        for (DynamicObject row : rows) {
            DynamicObject rowCopy = new DynamicObject(row.getDataEntityType().getName());
            row.values().forEach((key, inner) -> rowCopy.values().put(key, copyValue.apply(inner)));
            copy.add(rowCopy);
        }
        return copy;
    }

    /** The stored record itself, or null. */
    private static DynamicObject stored(String entity, Object id) {
        TreeMap<Long, DynamicObject> table = TABLES.get(Registration.table(entity));
        return table == null ? null : table.get(DynamicObject.toLong(id));
    }

    /** Saves the object: merges its values into the stored record, or adds it with a fresh id when it has none. */
    public static void save(DynamicObject object) {
        String entity = object.getDataEntityType().getName();
        if (DynamicObject.toLong(object.getPkValue()) == 0L) {
            object.set("id", nextId());
        }
        long id = DynamicObject.toLong(object.getPkValue());
        seenId(id);
        giveRowIds(object);
        TreeMap<Long, DynamicObject> table = table(entity);
        DynamicObject previous = table.get(id);
        journal(entity, id, previous);
        DynamicObject merged = previous == null ? new DynamicObject(Registration.table(entity)) : previous.copy();
        object.values().forEach((key, value) -> merged.values().put(key, stored(value)));
        table.put(id, merged);
    }

    /** A reference to a stored record is kept as its id alone (loading refreshes it); anything else is copied. */
    private static Object stored(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject reference = (DynamicObject) value;
            String entity = reference.getDataEntityType().getName();
            if (stored(entity, reference.getPkValue()) != null) {
                DynamicObject bare = new DynamicObject(entity);
                bare.set("id", reference.getPkValue());
                return bare;
            }
        }
        if (value instanceof DynamicObjectCollection) {
            return copyRows((DynamicObjectCollection) value, HostStore::stored);
        }
        return DynamicObject.copyValue(value);
    }

    private static void giveRowIds(DynamicObject object) {
        for (Object value : object.values().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (DynamicObject.toLong(row.getPkValue()) == 0L) {
                        row.set("id", nextId());
                    }
                    seenId(DynamicObject.toLong(row.getPkValue()));
                    giveRowIds(row);
                }
            }
        }
    }

    /** The platform's reference check: the entities (by table) whose records refer to the record in a header field
     * or an entry row, apart from the record itself and the entities named in ignored. */
    public static List<String> referencing(String entity, Object id, Collection<String> ignored) {
        String target = Registration.table(entity);
        long key = DynamicObject.toLong(id);
        List<String> names = new ArrayList<>();
        TABLES.forEach((table, records) -> {
            if (ignored.stream().noneMatch(name -> Registration.table(name).equals(table)) && records.values().stream()
                    .anyMatch(record -> !(table.equals(target) && record.getLong("id") == key) && refersTo(record, target, key))) {
                names.add(table);
            }
        });
        return names;
    }

    private static boolean refersTo(DynamicObject record, String table, long id) {
        for (Object value : record.values().values()) {
            if (value instanceof DynamicObjectCollection rows ? rows.stream().anyMatch(row -> refersTo(row, table, id))
                    : value instanceof DynamicObject reference && DynamicObject.toLong(reference.getPkValue()) == id
                    && Registration.table(reference.getDataEntityType().getName()).equals(table)) {
                return true;
            }
        }
        return false;
    }

    public static void delete(String entity, Object id) {
        long key = DynamicObject.toLong(id);
        TreeMap<Long, DynamicObject> table = table(entity);
        if (table.containsKey(key)) {
            journal(entity, key, table.get(key));
            table.remove(key);
        }
    }

    private static void journal(String entity, long id, DynamicObject previous) {
        if (INDEPENDENT.isEmpty()) {
            JOURNAL.add(new Object[]{Registration.table(entity), id, previous});
        }
    }

    /** A savepoint: where the journal and the listeners stand now. */
    static int[] savepoint() {
        return new int[]{JOURNAL.size(), LISTENERS.size()};
    }

    /** Goes back to the savepoint: undoes the writes since, and hands back the listeners added since, to be told. */
    static List<CommitListener> rollback(int[] savepoint) {
        for (int i = JOURNAL.size() - 1; i >= savepoint[0]; i--) {
            Object[] undo = JOURNAL.remove(i);
            TreeMap<Long, DynamicObject> table = TABLES.computeIfAbsent((String) undo[0], name -> new TreeMap<>());
            if (undo[2] == null) {
                table.remove((Long) undo[1]);
            } else {
                table.put((Long) undo[1], (DynamicObject) undo[2]);
            }
        }
        List<CommitListener> added = new ArrayList<>(LISTENERS.subList(savepoint[1], LISTENERS.size()));
        LISTENERS.subList(savepoint[1], LISTENERS.size()).clear();
        return added;
    }

    /** The outermost operation committed: nothing is left to undo. */
    static void commit() {
        JOURNAL.clear();
        LISTENERS.clear();
    }

    public static void addCommitListener(CommitListener listener) {
        LISTENERS.add(listener);
    }

    public static void beginIndependent() {
        INDEPENDENT.push(Boolean.TRUE);
    }

    public static void endIndependent() {
        INDEPENDENT.poll();
    }
}
