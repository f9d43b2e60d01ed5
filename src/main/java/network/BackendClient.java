/*
 * Builds an RxJava Single that posts a JSON body to the backend_url resource plus the path on the
 * io scheduler, reads the whole answer, and delivers the code and body on the main thread. Any
 * code other than 200 becomes an IOException carrying the code, path and body, so subscribers
 * receive it as the error.
 */
package network;

import android.util.Pair;

import com.blankj.utilcode.util.ThreadUtils;
import com.bravano.vvportal.BaseApplication;
import com.tongjidx.aJs7UK4.R;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

/**
 * Calls the backend: posts a JSON body and answers with the HTTP code and the body, on the main
 * thread. A refused call fails with the backend's error.
 */
public class BackendClient {
    /**
     * Nothing is sent until someone subscribes, and each subscription makes a new request.
     */
    public static Single<Pair<Integer, String>> post(String path, JSONObject body) {
        return Single.fromCallable(() -> call(path, body))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.from(ThreadUtils::runOnUiThread));
    }

    private static Pair<Integer, String> call(String path, JSONObject body) throws IOException {
        // The path is appended as given; for example, "/token" becomes backend_url followed by
        // "/token".
        URL url = new URL(BaseApplication.instance.getString(R.string.backend_url) + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = connection.getResponseCode();
        // For codes of 400 and above the body comes from the error stream, where getInputStream
        // would throw.
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        String answer;
        // The "\\A" delimiter makes next return the whole stream as one token; an empty body gives
        // "".
        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            answer = scanner.hasNext() ? scanner.next() : "";
        }
        // Only 200 passes; a 403 on /token/replace, for example, fails with "HTTP 403
        // /token/replace: " followed by the body.
        if (code != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + code + " " + path + ": " + answer);
        }
        return new Pair<>(code, answer);
    }
}
