/*
 * Shows an about screen that asks the server whether a newer build exists and, if one does, shows
 * its name and size with a download button. onCreateView loads prefs, applies the stored language
 * and binds the views; onActivityCreated, which needs those, then posts a fixed version code to an
 * address read from prefs. A watchdog thread started by startTimeout polls the volatile responded
 * flag in 20 ms steps and, if no reply came before its loop ends, messages timeoutHandler on the
 * main thread, which sets timedOut and shows a dialog. The response callbacks set responded and
 * clear checking, and a success arriving after timedOut is set is ignored.
 */
package app.account;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import belvitra.localizer.R;
import belvitra.localizer.activities.DashboardActivity;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import app.util.NetworkChecker;
import app.util.NetworkRequests;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AboutFragment extends Fragment {

    private ProgressBar loadingBar;
    private LinearLayout updateLayout;
    /**
     * Receives either the update-available message or the up-to-date message, depending on the
     * server's answer.
     */
    private TextView updateText;
    private TextView updateButton;

    public NetworkRequests apiClient;
    private NetworkChecker networkChecker;

    private SharedPreferences prefs;
    private String locale = "";

    /**
     * Byte count from the server's version_size, shown to the user through formatSize as
     * megabytes.
     */
    private long updateSize;

    /**
     * Milliseconds used both as the HTTP timeout and by the watchdog: 120000 / 20 gives 6000
     * sleeps of 20 ms, about two minutes.
     */
    private int timeout = 120000;
    private Thread checkThread;
    private boolean timedOut = false;
    /**
     * Built while the fragment is created on the main thread, so handleMessage runs there and may
     * touch views and show a dialog.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            timedOut = true;
            checking = false;
            showTimeoutDialog();
        }
    };

    /**
     * Set from version_link when the server reports a new version.
     */
    private String updateLink = "";
    /**
     * checking keeps a second watchdog from starting while one runs; responded is volatile because
     * the watchdog thread reads it while the callbacks write it.
     */
    private boolean checking = false;
    private volatile boolean responded = false;

    /**
     * Starts a fresh watchdog only when none is running; responded is reset before the start so
     * the new thread does not see an earlier reply, and timedOut is cleared so the coming success
     * is handled.
     */
    private void startTimeout() {
        if (!checking) {
            createTimeoutThread();
            responded = false;
            checkThread.start();
            checking = true;
            timedOut = false;
        }
    }

    /**
     * Builds the watchdog without starting it; a Thread can run only once, so startTimeout calls
     * this again before each start.
     */
    public void createTimeoutThread() {
        // Posts a timeout message unless a response arrives before the loop ends
        checkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Once responded is set the loop keeps counting without sleeping and ends quickly;
                // an interrupt only cuts the current sleep short.
                int max_time = timeout/20;
                for(int i = 0; i < max_time; i++) {
                    if (!responded) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException ex) {}
                    }
                }
                // Only a request still unanswered after every step reaches the handler.
                if (!responded) {
                    Message message = new Message();
                    timeoutHandler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Divides bytes by 1000000 and cuts the decimal text to four characters, dropping a trailing
     * point: 12345678 gives 12.345678 shown as 12.3, 123456789 gives 123.456789 cut to 123. then
     * 123, and 5000000 gives 5.0, short enough to stay as is.
     */
    public String formatSize(long size) {
        String formatedSize = "";
        double mSize = (double) size / 1000000;
        int string_length = Double.toString(mSize).length();
        formatedSize = Double.toString(mSize);
        if (string_length > 4) {
            formatedSize = formatedSize.substring(0,4);
            if (formatedSize.endsWith(".")) {
                formatedSize = formatedSize.substring(0, formatedSize.length() - 1);
            }
        }
        return formatedSize;
    }

    /**
     * Returns without a dialog when the fragment is detached, since the timeout message can arrive
     * after the user left; the dialog ignores back and outside taps and closes only through its
     * button.
     */
    public void showTimeoutDialog() {
        if (getActivity() == null) {
            return;
        }
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.timeout_dialog, null);
        final TextView positive_button = dialogView.findViewById(R.id.positive_button);

        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        dialog.setContentView(dialogView);
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();

        positive_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Applies the stored language to the resources before inflating so the layout's strings
        // come out in French or English; any other value leaves the configuration as it is.
        prefs = getActivity().getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        locale = prefs.getString("locale", "");
        Configuration conf = new Configuration();
        switch(locale) {
            case "fr":
                conf.locale = Locale.FRENCH;
                getResources().updateConfiguration(conf, null);
                break;

            case "en":
                conf.locale = Locale.ENGLISH;
                getResources().updateConfiguration(conf, null);
                break;
        }

        View root = inflater.inflate(R.layout.fragment_about, container, false);

        updateLayout = root.findViewById(R.id.check_update_layout);
        loadingBar = root.findViewById(R.id.loading);
        updateText = root.findViewById(R.id.update_text);
        updateButton = root.findViewById(R.id.update);

        return root;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().setTitle(getString(R.string.about));
        DashboardActivity.hideToolbar();

        networkChecker = new NetworkChecker(getActivity());
        apiClient = new NetworkRequests();
        // startTimeout builds a new thread again before starting, so this one only fills the field
        // early.
        createTimeoutThread();

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("https://downloads.example/app.apk");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                startActivity(intent);
            }
        });

        // The app's own version code is sent so the server can compare it with its latest build.
        RequestParams params = new RequestParams();
        params.put("version_code",
                528);

        loadingBar.setVisibility(View.VISIBLE);

        // Without a connection no request is sent.
        if (networkChecker.isConnected()) {
            final String link = prefs.getString(getString(R.string.check_update_), "");
            startTimeout();
            NetworkRequests.postData(
                    timeout,
                    link,
                    params,
                    new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

                    // A reply after the watchdog fired is dropped, since the timeout dialog is
                    // already showing.
                    if (timedOut) {
                        return;
                    }

                    // The interrupt ends the watchdog's current sleep, and responded makes the
                    // rest of its loop skip sleeping and its final check skip the message.
                    checkThread.interrupt();
                    checking = false;
                    responded = true;

                    // Touches the views only while the dashboard still reports this screen as
                    // current, since the user may have moved on during the request.
                    if (DashboardActivity.currentScreen.equals("about")) {
                        try {

                            // Expects an array whose first object holds new_version_available as
                            // yes or no; a missing key or empty array throws JSONException and
                            // lands in the catch.
                            JSONObject obj = response.getJSONObject(0);
                            String newVersionAvailable = obj.getString("new_version_available");
                            if (newVersionAvailable.equals("yes")) {
                                updateSize = obj.getLong("version_size");
                                updateLink = obj.getString("version_link");
                                // The template's vers_name placeholder takes the version name,
                                // then a second pass over the shown text replaces size with the
                                // formatted megabytes.
                                updateText.setText(getString(R.string.update_available_message).replace("vers_name",
                                        obj.getString("version_name")));
                                updateText.setText(updateText.getText().toString().replace("size", formatSize(updateSize)));
                                updateButton.setVisibility(View.VISIBLE);
                            }
                            else if (newVersionAvailable.equals("no")) {

                                updateText.setText(getString(R.string.your_app_is_updated));
                            }

                            loadingBar.setVisibility(View.GONE);

                        } catch (JSONException e) {
                            loadingBar.setVisibility(View.GONE);
                            Toast.makeText(AboutFragment.this.getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                        }
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    // Setting responded lets the watchdog finish without posting a timeout after
                    // the error is already reported.
                    responded = true;
                    checking = false;
                    loadingBar.setVisibility(View.GONE);
                    Toast.makeText(AboutFragment.this.getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                }

            });
        }
    }

}
