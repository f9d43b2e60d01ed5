/*
 * Parses text with Gson and wraps the top-level JSON object; any other top-level value fails in
 * getAsJsonObject.
 */
package json;

public class JsonParser {
    public static JsonObjectWrapper parse(String json) {
        return new JsonObjectWrapper(com.google.gson.JsonParser.parseString(json).getAsJsonObject());
    }
}
