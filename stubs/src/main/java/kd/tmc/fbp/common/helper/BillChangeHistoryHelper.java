/* Stand-in for the outside library's BillChangeHistoryHelper: the text form of a bill version kept in
 * fcs_changehistory.billinfo_tag. A plain working replacement (JSON of the bill's values, references kept as
 * entity and id, entry rows nested), called members only. */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class BillChangeHistoryHelper {

    /** The bill's values as text. */
    public static String serializeBillInfo(DynamicObject bill) {
        return toJson(bill).toString();
    }

    /** Rebuilds the bill kept in the history row's billinfo_tag; null when there is none. */
    public static DynamicObject deserializeBillInfo(DynamicObject historyRow) {
        String text = historyRow.getString("billinfo_tag");
        if (text == null || text.isEmpty()) {
            return null;
        }
        return fromJson(JsonParser.parseString(text).getAsJsonObject());
    }

    private static JsonObject toJson(DynamicObject object) {
        JsonObject values = new JsonObject();
        for (Map.Entry<String, Object> entry : object.getDataEntityType().getProperties().entrySet()) {
            Object value = entry.getValue();
            if (value == null) {
                continue;
            }
            JsonObject typed = new JsonObject();
            if (value instanceof DynamicObjectCollection) {
                JsonArray rows = new JsonArray();
                ((DynamicObjectCollection) value).forEach(row -> rows.add(toJson(row)));
                typed.add("rows", rows);
            } else if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                typed.addProperty("ref", ref.getDataEntityType().getName());
                typed.addProperty("id", DynamicObject.toLong(ref.getPkValue()));
            } else if (value instanceof Date) {
                typed.addProperty("date", ((Date) value).getTime());
            } else if (value instanceof BigDecimal) {
                typed.addProperty("dec", ((BigDecimal) value).toPlainString());
            } else if (value instanceof Boolean) {
                typed.addProperty("bool", (Boolean) value);
            } else if (value instanceof Number) {
                typed.addProperty("long", ((Number) value).longValue());
            } else {
                typed.addProperty("str", value.toString());
            }
            values.add(entry.getKey(), typed);
        }
        JsonObject json = new JsonObject();
        json.addProperty("entity", object.getDataEntityType().getName());
        json.add("values", values);
        return json;
    }

    private static DynamicObject fromJson(JsonObject json) {
        DynamicObject object = new DynamicObject(json.get("entity").getAsString());
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("values").entrySet()) {
            JsonObject typed = entry.getValue().getAsJsonObject();
            String key = entry.getKey();
            if (typed.has("rows")) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(key);
                typed.getAsJsonArray("rows").forEach(row -> rows.add(fromJson(row.getAsJsonObject())));
            } else if (typed.has("ref")) {
                DynamicObject ref = new DynamicObject(typed.get("ref").getAsString());
                ref.set("id", typed.get("id").getAsLong());
                object.set(key, ref);
            } else if (typed.has("date")) {
                object.set(key, new Date(typed.get("date").getAsLong()));
            } else if (typed.has("dec")) {
                object.set(key, new BigDecimal(typed.get("dec").getAsString()));
            } else if (typed.has("bool")) {
                object.set(key, typed.get("bool").getAsBoolean());
            } else if (typed.has("long")) {
                object.set(key, typed.get("long").getAsLong());
            } else {
                object.set(key, typed.get("str").getAsString());
            }
        }
        return object;
    }
}
