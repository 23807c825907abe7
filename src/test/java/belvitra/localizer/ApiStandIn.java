package belvitra.localizer;

import android.net.Uri;

import org.json.JSONArray;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import apistub.ApiServer;

/** Starts the API stand-in where the app's setting points, and makes calls to it as another client would. */
final class ApiStandIn {
    final ApiServer server;
    final String base;

    ApiStandIn() throws IOException {
        base = RuntimeEnvironment.getApplication().getString(R.string.api_base_url);
        server = new ApiServer(Uri.parse(base).getPort(), Paths.get("").toAbsolutePath()).start();
    }

    void stop() {
        server.stop();
    }

    /** A form POST to a link name, as the app sends it; returns the JSON array answered. */
    JSONArray call(String linkName, String... keyValues) throws Exception {
        return send("POST", linkName, keyValues);
    }

    /** A form PUT, as the app sends its add_*_ and send_message_ calls. */
    JSONArray put(String linkName, String... keyValues) throws Exception {
        return send("PUT", linkName, keyValues);
    }

    private JSONArray send(String method, String linkName, String... keyValues) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2)
            body.append(i == 0 ? "" : "&").append(URLEncoder.encode(keyValues[i], "UTF-8")).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/" + linkName).openConnection();
        c.setRequestMethod(method);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return new JSONArray(bytes.toString("UTF-8"));
        }
    }

    /** A signed-up user in the given country; returns its id. */
    int signedUpUser(int countryId, String login, String password, String avatar) throws Exception {
        int id = call("create_new_user_", "locale", "en", "user_country_id", String.valueOf(countryId)).getJSONObject(0).getInt("id");
        call("sign_up_", "user_id", String.valueOf(id), "user_identity", avatar, "user_avatar", avatar, "user_country_id", String.valueOf(countryId),
                "user_login", login, "user_password", password);
        return id;
    }
}
