/*
 * Sends a JsonRequest as a JSON POST and reports the outcome to a ResultCallback2. A 2xx reply is
 * parsed into respType and passed to onSuccess; any other reply is parsed as a String and passed
 * to onError. The caller's RequestConfigurer runs after the fixed length and content type are set,
 * and before the body is written. IOException, JSONException and JsonConversionException all end
 * as onError with the exception's message, so the method does not throw them.
 */
package app.auth;

import com.google.android.gms.internal.firebase_auth_api.u8_2;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONException;

/**
 * Posts json to http server and parses the json result.
 */
public final class JsonHttpClient {

    public static void postJson(
            String urlString, JsonRequest request,
            ResultCallback2 callback, Type respType,
            RequestConfigurer configurer) {
        try {
            URL url = new URL(urlString);
            HttpURLConnection urlConnection =
                    (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            String contents = request.toJson();
            byte[] outputBytes =
                    contents.getBytes(Charset.defaultCharset());
            // The byte count, not the string length, sets the fixed streaming length; a multi-byte
            // character adds more than one.
            int length = outputBytes.length;
            // Streaming mode can avoid buffering the whole request.
            urlConnection.setFixedLengthStreamingMode(length);
            urlConnection.setRequestProperty(
                    "Content-Type", "application/json");
            // Runs before getOutputStream, while request properties can still be changed.
            configurer.configure(urlConnection);
            // The buffer is sized to the body, and try-with-resources closes the stream so the
            // body is flushed before the response code is read.
            try (
                    OutputStream os =
                            new BufferedOutputStream(
                                    urlConnection.getOutputStream(),
                                    length)) {
                os.write(outputBytes, 0, outputBytes.length);
            }

            int responseCode = urlConnection.getResponseCode();
            InputStream is;
            if (isSuccessCode(responseCode)) {
                is = urlConnection.getInputStream();
            } else {
                // Gets error output.
                is = urlConnection.getErrorStream();
                // An error reply may have no body; then the code alone is reported through the
                // catch, for example onError("HTTP 500").
                if (is == null) {
                    throw new IOException("HTTP " + responseCode);
                }
            }
            StringBuilder sb = new StringBuilder();
            String inputString;
            // Consumes from input stream and builds the result body.
            try (BufferedReader br =
                         new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
                // readLine drops the line terminators, so a multi-line body is joined into one
                // string.
                while ((inputString = br.readLine()) != null) {
                    sb.append(inputString);
                }
            }
            String result = sb.toString();
            if (!isSuccessCode(responseCode)) {
                // The output result is in string
                String respMsg = (String) JsonResponseParser.parse(result, String.class);
                callback.onError(respMsg);
                return;
            }
            // Use the result type to parse the result.
            Object resp = JsonResponseParser.parse(result, respType);
            // The parsed object is cast to JsonResponse, so respType has to describe a
            // JsonResponse type.
            callback.onSuccess((JsonResponse) resp);
        } catch (IOException | JSONException | JsonConversionException err) {
            callback.onError(err.getMessage());
        }
    }

    /**
     * Accepts 200 to 299 only, since HTTP_OK is 200 and HTTP_MULT_CHOICE is 300: 204 passes, 304
     * does not.
     */
    private static final boolean isSuccessCode(int code) {
        return code >= HttpURLConnection.HTTP_OK
                && code < HttpURLConnection.HTTP_MULT_CHOICE;
    }
}
