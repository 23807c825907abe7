package app.util;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

/**
 * to handle requests without getting into details and make easy managing resquests parameters
 */
public class NetworkRequests {

    /**
     *  Download a file from url
     */
    public static void getText(int timeoutMillis, String url, FileAsyncHttpResponseHandler responseHandler) {

        // Each helper builds a fresh AsyncHttpClient, so the timeout applies to that call only.
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(timeoutMillis);
        client.get(url, responseHandler);

    }



    ///////////  JSON  ///////////


    /**
     * @param url              The URL used to send the request to the server
     * @param responseHandler  Callback
     *
     *  Get data from Api
     *
     */
    public static void getJson(int timeoutMillis, String url, JsonHttpResponseHandler responseHandler) {

        // Same setup as getText, but the JSON handler type selects the get overload used.
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(timeoutMillis);
        client.get(url, responseHandler); //retrieve json object

    }


    /**
     *  Get data from Api, with the parameters in the query string
     */
    public static void getJson(int timeoutMillis, String url, RequestParams params, JsonHttpResponseHandler responseHandler) {

        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(timeoutMillis);
        client.get(url, params, responseHandler);

    }


    /**
     * @param url              The URL used to send the request to the server
     * @param params           The request parameters (e.g.: "name")
     * @param responseHandler  Callback
     *
     *  Sends Data to Api
     *
     */
    public static void postData(int timeoutMillis, String url, RequestParams params, JsonHttpResponseHandler responseHandler) {

        // Same setup as getJson, with params passed to post.
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(timeoutMillis);
        client.post(url, params, responseHandler); //send data to api
    }


    /**
     * @param url              The URL used to send the request to the server
     * @param params           The request parameters (e.g.: "name")
     * @param callback         File callback
     *
     * Sends a file to Api
     *
     */
    public static void postFile(int timeoutMillis, String url, RequestParams params, TextHttpResponseHandler callback) {

        // Differs from postData only in the callback type, which selects the post overload used.
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(timeoutMillis);
        client.post(url, params, callback); //send data to api
    }



    /**
     * @param url              The URL used to send the request to the server
     * @param params           The request parameters (e.g.: "name")
     * @param responseHandler  Callback
     *
     * Update data to Api
     *
     */
    public static void putData(int timeoutMillis, String url, RequestParams params, JsonHttpResponseHandler responseHandler) {

        // Same setup, sent with put.
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(timeoutMillis);
        client.put(url, params, responseHandler); //send data to api
    }


}
