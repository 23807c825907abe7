/*
 * Fetches an HTML page from an address kept in prefs, sending the stored language code, and shows
 * it in a WebView. onCreateView must run first, since it loads prefs, applies the language and
 * binds the views that onActivityCreated uses to start the request. A watchdog thread and a
 * main-thread handler share the checking, responded and timedOut flags with the response callbacks
 * to show a timeout dialog when no reply arrives, and onDestroy stops a watchdog that is still
 * running.
 */
package app.account;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import belvitra.localizer.R;
import belvitra.localizer.activities.DashboardActivity;
import belvitra.localizer.activities.SignActivity;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import app.util.NetworkChecker;
import app.util.NetworkRequests;

import java.util.Locale;

public class CpuFragment extends Fragment {

    private ProgressBar loadingBar;
    private WebView contentView;

    public NetworkRequests apiClient;
    private NetworkChecker networkChecker;

    private SharedPreferences prefs;
    private String locale = "";

    private Thread timeoutThread;
    private boolean checking = false;
    /**
     * responded is volatile because the watchdog thread polls it while the callbacks set it on the
     * main thread.
     */
    private volatile boolean responded = false;
    /**
     * Milliseconds for both the HTTP call and the watchdog: 120000 / 20 gives 6000 sleeps of 20
     * ms.
     */
    private int timeout = 120000;
    private boolean timedOut = false;
    /**
     * Built on the main thread, so the timeout runs where a dialog can be shown; timedOut makes a
     * late success return early.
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
     * Starts a fresh watchdog only when none runs, resetting responded so the new thread does not
     * see an earlier reply.
     */
    private void startTimeout() {
        if (!checking) {
            createTimeoutThread();
            responded = false;
            timeoutThread.start();
            checking = true;
            timedOut = false;
        }
    }

    /**
     * Stops a running watchdog when the fragment goes away so it cannot post a timeout for a
     * destroyed fragment.
     */
    @Override
    public void onDestroy() {
        if (checking) {
            timeoutThread.interrupt();
            checking = false;
            responded = true;
        }
        super.onDestroy();
    }

    /**
     * Builds a new, unstarted watchdog; startTimeout calls this before each start because a Thread
     * runs only once.
     */
    public void createTimeoutThread() {
        // Posts a timeout message unless a response arrives before the loop ends
        timeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Once responded is set the remaining steps pass without sleeping; an interrupt
                // only cuts the current sleep short.
                int max_time = timeout/20;
                for(int i = 0; i < max_time; i++) {
                    if (!responded) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException ex) {}
                    }
                }
                if (!responded) {
                    Message message = new Message();
                    timeoutHandler.sendMessage(message);
                }

            }
        });
    }

    /**
     * Skips the dialog when detached; otherwise it closes only through its button.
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

        // Applies the stored language before inflating; the same code is later sent to the server.
        prefs = getActivity().getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        locale = prefs.getString("locale", "");
        Configuration conf = new Configuration();
        switch(locale) {
            case "en":
                conf.locale = Locale.ENGLISH;
                getResources().updateConfiguration(conf, null);
                break;

            case "fr":
                conf.locale = Locale.FRENCH;
                getResources().updateConfiguration(conf, null);
                break;
        }

        View root = inflater.inflate(R.layout.fragment_cpu, container, false);
        contentView = root.findViewById(R.id.content);
        loadingBar = root.findViewById(R.id.loading);

        return root;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().setTitle(getString(R.string.cpu));

        apiClient = new NetworkRequests();
        networkChecker = new NetworkChecker(getActivity());
        createTimeoutThread();

        RequestParams params = new RequestParams();
        // Sending the language code lets the server return the page in the language the resources
        // were set to.
        params.put("locale", locale);

        // Offline, no request is made and the timeout dialog is shown instead.
        if (networkChecker.isConnected()) {
            startTimeout();
            String link = prefs.getString(getString(R.string.load_cpu_), "");
            NetworkRequests.postFile(timeout, link, params, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String res) {

                    // A reply after the timeout dialog appeared is dropped.
                    if (timedOut) {
                        return;
                    }

                    // The interrupt ends the watchdog's current sleep and responded makes it exit
                    // without posting.
                    timeoutThread.interrupt();
                    checking = false;
                    responded = true;

                    // Shows the page if either the dashboard's current screen or SignActivity's
                    // current step is cpu; otherwise the reply is discarded.
                    if (DashboardActivity.currentScreen.equals("cpu") || SignActivity.currentStep.equals("cpu")) {
                        loadingBar.setVisibility(View.GONE);
                        // Renders the response text as UTF-8 HTML with a placeholder base address
                        // and an empty history entry.
                        contentView.loadDataWithBaseURL("fake://not/needed", res, "text/html", "utf-8", "");
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    // Stops the watchdog so no timeout dialog follows the error toast.
                    timeoutThread.interrupt();
                    checking = false;
                    responded = true;
                    loadingBar.setVisibility(View.GONE);
                    Toast.makeText(CpuFragment.this.getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            });
        }
        else {
           showTimeoutDialog();
        }

    }

}
