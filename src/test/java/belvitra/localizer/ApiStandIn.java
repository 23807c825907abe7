package belvitra.localizer;

import android.Manifest;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

import apistub.ApiServer;
import belvitra.localizer.activities.InitActivity;
import belvitra.localizer.activities.ViewListActivityNew;

import static org.robolectric.Shadows.shadowOf;

/** Starts the API stand-in where the app's setting points, and makes calls to it as another client would. */
final class ApiStandIn {
    final ApiServer server;
    final String base;

    ApiStandIn() throws Exception {
        base = RuntimeEnvironment.getApplication().getString(R.string.api_base_url);
        server = new ApiServer(Uri.parse(base).getPort(), Paths.get("").toAbsolutePath()).start();
        // each test has new app folders; FileProvider keeps the folders of the first test that used it in a static cache
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        // the app's download directory is a constant, fixed by the first test of the run: this test's storage is put there, as on a phone,
        // and it starts empty, as after an install (the stand-in's media names start anew with each test)
        ShadowEnvironment.setExternalStorageDirectory(new java.io.File(app.util.AppConfig.APP_DIRECTORY).getParentFile().getParentFile().toPath());
        java.io.File[] downloaded = new java.io.File(app.util.AppConfig.DOWNLOAD_DIR_PATH).listFiles();
        if (downloaded != null) for (java.io.File f : downloaded) f.delete();
        // a new app process for each test: the map screen's static flags, which other screens set for it, start false again
        for (java.lang.reflect.Field f : belvitra.localizer.activities.MapsActivity.class.getFields())
            if (f.getType() == boolean.class && java.lang.reflect.Modifier.isStatic(f.getModifiers())) f.setBoolean(null, false);
    }

    /** Stops the stand-in; the newest app version it was given (a test's setting) goes with it. */
    void stop() {
        server.stop();
        System.clearProperty("apistub.version_code");
    }

    /** A form POST to a link name, as the app sends it; returns the JSON array answered. */
    JSONArray call(String linkName, String... keyValues) throws Exception {
        return send("POST", linkName, keyValues);
    }

    /** A form PUT, as the app sends its add_*_ and send_message_ calls. */
    JSONArray put(String linkName, String... keyValues) throws Exception {
        return send("PUT", linkName, keyValues);
    }

    /** A multipart PUT, as the app uploads media: form fields, then files (name, bytes) as JPEG parts. */
    JSONArray putFiles(String linkName, String[] keyValues, Object... files) throws Exception {
        String boundary = "apistandin" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < keyValues.length; i += 2)
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + keyValues[i] + "\"\r\n\r\n" + keyValues[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < files.length; i += 2) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + files[i] + "\"; filename=\"" + files[i] + ".jpg\"\r\n"
                    + "Content-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write((byte[]) files[i + 1]);
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/" + linkName).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = c.getOutputStream()) {
            body.writeTo(out);
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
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

    /** What the user does to open a screen and leave it again before its request is answered. */
    interface Leaving {
        void leave() throws Exception;
    }

    /**
     * Points the link at a server of its own that answers its call with an error only once the user has left the screen
     * that sent it, then lets that late failure arrive.
     */
    static void failsOnceLeft(String linkName, Leaving opensAndLeaves) throws Exception {
        CountDownLatch left = new CountDownLatch(1), answered = new CountDownLatch(1);
        HttpServer late = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        late.createContext("/", exchange -> {
            try { left.await(); } catch (InterruptedException e) { }
            exchange.sendResponseHeaders(500, 5);
            exchange.getResponseBody().write("error".getBytes());
            exchange.close();
            answered.countDown();
        });
        late.start();
        RuntimeEnvironment.getApplication().getSharedPreferences("app_informations", 0).edit()
                .putString(linkName, "http://127.0.0.1:" + late.getAddress().getPort() + "/").commit();
        opensAndLeaves.leave();
        left.countDown();
        answered.await();
        long end = System.currentTimeMillis() + 1000;
        Loopers.idleMainUntil(() -> System.currentTimeMillis() > end, 15000);
        late.stop(0);
    }

    /** A small solid JPEG picture, as the app uploads its photos. */
    static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    /** A signed-up user in the given country; returns its id. */
    int signedUpUser(int countryId, String login, String password, String avatar) throws Exception {
        int id = call("create_new_user_", "locale", "en", "user_country_id", String.valueOf(countryId)).getJSONObject(0).getInt("id");
        call("sign_up_", "user_id", String.valueOf(id), "user_identity", avatar, "user_avatar", avatar, "user_country_id", String.valueOf(countryId),
                "user_login", login, "user_password", password);
        return id;
    }

    /**
     * The user as the app stores it after its first launch (link table, chosen country, user, the permissions it asked
     * for granted), then InitActivity, up to the main list that it starts, once its first load has shown the small ads tab.
     * A null login is a user not signed in.
     */
    ViewListActivityNew openList(int userId, int countryId, String countryName, String login, boolean notFirstLaunch) throws Exception {
        storeFirstLaunch(userId, countryId, countryName, login, notFirstLaunch);
        ViewListActivityNew list = Screens.follow(Robolectric.buildActivity(InitActivity.class).setup().get(), ViewListActivityNew.class);
        Loopers.idleMainUntil(() -> list.findViewById(R.id.layout6).isShown(), 15000);
        return list;
    }

    /** What the app stores on its first launch: the link table, the chosen country, the user; the permissions it asked for granted. */
    void storeFirstLaunch(int userId, int countryId, String countryName, String login, boolean notFirstLaunch) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SharedPreferences.Editor app = RuntimeEnvironment.getApplication().getSharedPreferences("app_informations", 0).edit();
        JSONArray links = call("links", "message", "belvitra.localizer");
        for (int i = 0; i < links.length(); i++) {
            JSONObject l = links.getJSONObject(i);
            app.putString(l.getString("link_name"), base + l.getString("link"));
        }
        app.putBoolean("lk_updated", true);
        if (notFirstLaunch) app.putString("launch_state", "not_first_launch");
        app.commit();
        SharedPreferences.Editor user = RuntimeEnvironment.getApplication().getSharedPreferences("user_informations", 0).edit()
                .putInt("user_id", userId).putInt("user_country_id", countryId).putString("user_country_name", countryName);
        if (login != null) user.putString("user_login", login);
        user.commit();
    }
}
