/* Part of the host platform's stand-in: the application's operation metadata, read from the registration file
 * kd/tmc/ifm/operations.json. Each row names, for an entity and an operation key, the validators and the op
 * service that the engine runs, or the target entity of a push; "shared" rows name entities that share one table. */
package kd.bos.host;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class Registration {
    public static final String FILE = "kd/tmc/ifm/operations.json";

    /** A push row may also carry its conversion rule: "map" (target field -> source path, when the source has a
     * value) and "set" (values for the fields still empty). */
    public record Row(String entity, String key, List<String> validators, String service, String target,
                      Map<String, String> map, Map<String, JsonElement> set) {
    }

    private static final Map<String, String> TABLES = new HashMap<>();
    private static final List<Row> ROWS = new ArrayList<>();

    static {
        try (Reader reader = new InputStreamReader(Registration.class.getClassLoader().getResourceAsStream(FILE),
                StandardCharsets.UTF_8)) {
            for (JsonElement element : JsonParser.parseReader(reader).getAsJsonArray()) {
                JsonObject row = element.getAsJsonObject();
                if (row.has("shared")) {
                    JsonArray names = row.getAsJsonArray("shared");
                    for (JsonElement name : names) {
                        TABLES.put(name.getAsString(), names.get(names.size() - 1).getAsString());
                    }
                    continue;
                }
                List<String> validators = new ArrayList<>();
                if (row.has("validators")) {
                    row.getAsJsonArray("validators").forEach(name -> validators.add(name.getAsString()));
                }
                Map<String, String> map = new LinkedHashMap<>();
                Map<String, JsonElement> set = new LinkedHashMap<>();
                if (row.has("map")) {
                    row.getAsJsonObject("map").entrySet().forEach(field -> map.put(field.getKey(), field.getValue().getAsString()));
                }
                if (row.has("set")) {
                    row.getAsJsonObject("set").entrySet().forEach(field -> set.put(field.getKey(), field.getValue()));
                }
                ROWS.add(new Row(row.get("entity").getAsString(), row.get("key").getAsString(), validators,
                        row.has("service") ? row.get("service").getAsString() : null,
                        row.has("target") ? row.get("target").getAsString() : null, map, set));
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the registration file " + FILE, e);
        }
    }

    private Registration() {
    }

    /** The table an entity is kept in: the last name of its shared pair, or its own name. */
    public static String table(String entity) {
        return TABLES.getOrDefault(entity, entity);
    }

    /** The row registered for the entity (or another entity of its table) and key, or null. */
    public static Row row(String entity, String key) {
        Row shared = null;
        for (Row row : ROWS) {
            if (row.key().equals(key) && row.entity().equals(entity)) {
                return row;
            }
            if (row.key().equals(key) && table(row.entity()).equals(table(entity))) {
                shared = row;
            }
        }
        return shared;
    }
}
