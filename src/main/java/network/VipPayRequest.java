/*
 * Builds the JSON body for the VIP pay call from the series and company fields and returns
 * BackendClient's Single for /vip/pay; nothing is sent until the caller subscribes.
 */
package network;

import android.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

import io.reactivex.Single;

/**
 * The backend's VIP pay call for a series.
 */
public class VipPayRequest {
    public static Single<Pair<Integer, String>> create(boolean autoRenew, int seriesId, String seriesIdentifier,
                                                       int companyId, String companyIdf)
            throws UnsupportedEncodingException, JSONException {
        JSONObject body = new JSONObject();
        body.put("auto_renew", autoRenew);
        body.put("series_id", seriesId);
        // With org.json, putting a null value removes the key, so a null seriesIdentifier or
        // companyIdf leaves that key out of the body.
        body.put("series_identifier", seriesIdentifier);
        body.put("company_id", companyId);
        body.put("company_idf", companyIdf);
        return BackendClient.post("/vip/pay", body);
    }
}
