/* The start: a short runner that plays the host's part. It reads a JSON fixture, loads its records into the
 * store, runs the fixture's operation through the operation engine as the registration joins it, and prints the
 * result (success, then each error and warning with its bill) and then every record of the store as JSON. */
package kd.bos.host;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;

public final class Runner {
    private Runner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Runner <fixture.json>");
            System.exit(2);
        }
        OperationResult result = run(Files.readString(Path.of(args[0]), StandardCharsets.UTF_8));
        System.out.println("result: " + (result.isSuccess() ? "success" : "failure")
                + (result.getMessage() == null ? "" : " (" + result.getMessage() + ")"));
        System.out.println("bills done: " + result.getSuccessPkIds());
        for (OperationResult.Info info : result.getInfos()) {
            System.out.println(info.level() + " [bill " + info.pkValue() + "]: " + info.message());
        }
        System.out.println("store:");
        System.out.println(new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(store()));
    }

    /** Loads the fixture and runs its operation. */
    public static OperationResult run(String json) {
        Fixture.Operation operation = Fixture.load(json);
        if (operation == null) {
            throw new IllegalArgumentException("the fixture names no operation");
        }
        return OperationEngine.execute(operation.entity(), operation.key(), operation.ids(), operation.option());
    }

    private static JsonObject store() {
        JsonObject store = new JsonObject();
        for (Map.Entry<String, TreeMap<Long, DynamicObject>> table : HostStore.tables().entrySet()) {
            JsonArray records = new JsonArray();
            table.getValue().values().forEach(record -> records.add(json(record)));
            if (!records.isEmpty()) {
                store.add(table.getKey(), records);
            }
        }
        return store;
    }

    private static JsonObject json(DynamicObject object) {
        JsonObject json = new JsonObject();
        object.values().forEach((key, value) -> json.add(key, json(value)));
        return json;
    }

    private static JsonElement json(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        if (value instanceof DynamicObjectCollection) {
            JsonArray rows = new JsonArray();
            ((DynamicObjectCollection) value).forEach(row -> rows.add(json(row)));
            return rows;
        }
        if (value instanceof DynamicObject) {
            DynamicObject reference = (DynamicObject) value;
            JsonObject json = json(reference);
            JsonObject withEntity = new JsonObject();
            withEntity.addProperty("entity", reference.getDataEntityType().getName());
            json.entrySet().forEach(field -> withEntity.add(field.getKey(), field.getValue()));
            return withEntity;
        }
        if (value instanceof Date) {
            return new JsonPrimitive(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value).replace(" 00:00:00", ""));
        }
        if (value instanceof BigDecimal) {
            return new JsonPrimitive((BigDecimal) value);
        }
        if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        return new JsonPrimitive(value.toString());
    }
}
