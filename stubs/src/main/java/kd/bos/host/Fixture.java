/* Part of the host platform's stand-in: reads a JSON fixture into the store. Integers become Long, numbers with a
 * fraction BigDecimal, "yyyy-MM-dd" (or "yyyy-MM-dd HH:mm:ss") strings Date, an object with an "entity" key a
 * reference, an array of objects an entry collection. The fixture's "operation" names what the runner runs, on
 * stored bills ("ids") and on new bills not yet stored ("bills", handed over as bill objects, as a form hands them). */
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class Fixture {
    public record Operation(String entity, String key, Object[] ids, OperateOption option) {
    }

    private Fixture() {
    }

    /** Empties the store, loads the fixture's data, and gives its operation (null when it names none). */
    public static Operation load(String json) {
        HostStore.reset();
        JsonObject fixture = JsonParser.parseString(json).getAsJsonObject();
        if (fixture.has("userid")) {
            HostStore.setCurrentUserId(fixture.get("userid").getAsLong());
        }
        if (fixture.has("data")) {
            for (Map.Entry<String, JsonElement> table : fixture.getAsJsonObject("data").entrySet()) {
                for (JsonElement record : table.getValue().getAsJsonArray()) {
                    HostStore.save(object(table.getKey(), record.getAsJsonObject()));
                }
            }
        }
        HostStore.commit();
        if (!fixture.has("operation")) {
            return null;
        }
        JsonObject operation = fixture.getAsJsonObject("operation");
        List<Object> ids = new ArrayList<>();
        String entity = operation.get("entity").getAsString();
        if (operation.has("ids")) {
            operation.getAsJsonArray("ids").forEach(id -> ids.add(value("id", id)));
        }
        if (operation.has("bills")) {
            operation.getAsJsonArray("bills").forEach(bill -> ids.add(HostStore.load(object(entity, bill.getAsJsonObject()), entity)));
        }
        OperateOption option = OperateOption.create();
        if (operation.has("variables")) {
            operation.getAsJsonObject("variables").entrySet()
                    .forEach(variable -> option.setVariableValue(variable.getKey(), variable.getValue().getAsString()));
        }
        return new Operation(entity, operation.get("key").getAsString(), ids.toArray(), option);
    }

    private static DynamicObject object(String entity, JsonObject json) {
        DynamicObject object = new DynamicObject(entity);
        for (Map.Entry<String, JsonElement> field : json.entrySet()) {
            if (!"entity".equals(field.getKey())) {
                object.set(field.getKey(), value(field.getKey(), field.getValue()));
            }
        }
        return object;
    }

    static Object value(String name, JsonElement json) {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        if (json.isJsonObject()) {
            JsonObject object = json.getAsJsonObject();
            return object(object.has("entity") ? object.get("entity").getAsString() : name, object);
        }
        if (json.isJsonArray()) {
            JsonArray array = json.getAsJsonArray();
            DynamicObjectCollection rows = new DynamicObjectCollection(name);
            for (JsonElement row : array) {
                rows.add(object(name, row.getAsJsonObject()));
            }
            return rows;
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            BigDecimal number = primitive.getAsBigDecimal();
            return primitive.getAsString().matches("-?\\d+") ? (Object) number.longValueExact() : number;
        }
        String text = primitive.getAsString();
        if (text.matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            return DynamicObject.parseDate(text);
        }
        return text;
    }
}
