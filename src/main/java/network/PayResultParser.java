/*
 * Turns the backend's pay answer into a PayResponse. A body without a popup object gives a
 * response with null popupData. Any JSON error gives null, and that includes a popup missing its
 * id or title.
 */
package network;

import android.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

import model.PayResponse;
import model.PopupData;

/**
 * Reads the backend's answer to the VIP pay call: {"popup":{"id":n,"title":t}}.
 */
public class PayResultParser {
    public static PayResponse parse(Pair answer) {
        try {
            // The Pair is raw, so its second element is turned into a String with String.valueOf
            // before parsing.
            JSONObject popup = new JSONObject(String.valueOf(answer.second)).optJSONObject("popup");
            PayResponse response = new PayResponse();
            if (popup != null) {
                response.popupData = new PopupData();
                response.popupData.id = popup.getInt("id");
                response.popupData.title = popup.getString("title");
            }
            return response;
        } catch (JSONException e) {
            // Callers must handle null separately from a response whose popupData is null.
            return null;
        }
    }
}
