/*
 * Wraps a Gson JsonObject so that a missing key or a JSON null reads as 0 for ints and as null for
 * strings, instead of failing.
 */
package json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A JSON object whose absent or null keys read as 0 and null.
 */
public class JsonObjectWrapper {
    private final JsonObject jsonObject;

    JsonObjectWrapper(JsonObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public int getInt(String key) {
        JsonElement value = jsonObject.get(key);
        // Present values still go through getAsInt, so the string "5" reads as 5, and an object or
        // array is not turned into 0.
        return value == null || value.isJsonNull() ? 0 : value.getAsInt();
    }

    public String getString(String key) {
        JsonElement value = jsonObject.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
