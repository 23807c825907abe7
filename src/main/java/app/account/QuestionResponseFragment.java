/*
 * Fetches the FAQ from the server as soon as the fragment's activity is created and shows it as a
 * list. The request sends the stored locale, and each object in the reply array supplies one
 * question and answer to FaqAdapter. A watchdog thread started by startRequest posts to
 * timeoutHandler after timeoutMillis unless a callback stops it first. The handler hides the
 * loading bar and shows a dialog, and the shared flags keep a late reply from being shown.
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import belvitra.localizer.R;
import belvitra.localizer.activities.DashboardActivity;

import app.adapters.FaqAdapter;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionResponseFragment extends ListFragment {
    public NetworkRequests apiClient;
    private SharedPreferences appPrefs, userPrefs;
    private String localeCode = "";
    private ProgressBar loadingBar;

    /**
     * Parallel lists: index i of answers belongs to index i of questions, since both are appended
     * in the same loop pass.
     */
    private ArrayList<String> questions = new ArrayList<>();
    private ArrayList<String> answers = new ArrayList<>();

    // Network check
    private NetworkChecker networkChecker;

    // Timeout variables
    private Thread timeoutThread;
    /**
     * Same value as the 120000 ms timeout passed to postData.
     */
    private int timeoutMillis = 120000;
    private boolean responded = false;
    /**
     * Created on the fragment's thread with no explicit looper, so handleMessage runs there and
     * may touch loadingBar. Setting responded makes a later onSuccess return before changing the
     * list.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            responded = true;
            requestRunning = false;
            loadingBar.setVisibility(View.GONE);

            showTimeoutDialog();
        }
    };
    /**
     * Both flags are volatile because the watchdog thread reads timedOut while the UI thread
     * writes them.
     */
    private volatile boolean requestRunning = false, timedOut = false;

    /**
     * A Thread can be started only once, so each request builds a new watchdog; the guard prevents
     * starting a second one.
     */
    private void startRequest() {
        if (!requestRunning) {
            createTimeoutThread();
            timedOut = false;
            timeoutThread.start();

            requestRunning = true;
            responded = false;
        }
    }

    /**
     * Setting timedOut lets the watchdog end without sending a message after the fragment is gone.
     */
    @Override
    public void onDestroy() {
        // Stop a running timeout
        if(requestRunning) {
            timeoutThread.interrupt();

            requestRunning = false;
            timedOut = true;
        }

        super.onDestroy();
    }

    public void createTimeoutThread() {
        timeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // 120000 / 20 = 6,000 passes of 20 ms. Once timedOut is true the rest
                // skip the sleep, so the loop ends at once and no message is sent.
                for (int i = 0, length = timeoutMillis / 20; i < length; i++) {
                    if (!timedOut) {
                        try {
                            Thread.sleep(20L);
                        } catch (InterruptedException interruptedException) {
                            // Do nothing
                        }
                    }
                }

                if (!timedOut) {
                    Message message = new Message();
                    timeoutHandler.sendMessage(message);
                }
            }
        });
    }

    public void showTimeoutDialog() {
        // Without an activity there is no context for the dialog, so nothing is shown.
        if (getActivity() == null) {
            return;
        }
        // Show timeout dialog
        View view = getActivity().getLayoutInflater().inflate(R.layout.timeout_dialog, null);

        TextView dialog_positive = view.findViewById(R.id.positive_button);

        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.show();

        dialog_positive.setOnClickListener(view1 -> dialog.dismiss());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(getString(R.string.question_response));

        // Check the connection
        networkChecker = new NetworkChecker(getActivity());
        apiClient = new NetworkRequests();

        // Gives timeoutThread a value before any callback can interrupt it.
        createTimeoutThread();

        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
        // localeCode was read in onCreateView, which runs first, so it holds the stored locale or
        // "".
        params.put("locale", localeCode);

        // Shown before the request and hidden once the request has finished.
        loadingBar.setVisibility(View.VISIBLE);
        if (networkChecker.isConnected()) {
            // Timeout related
            startRequest();

            NetworkRequests.postData(120000, appPrefs.getString(getString(R.string.access_faq_), ""), params, new com.loopj.android.http.JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray response) {
                    // TIMEOUT RELATED (If server responds after timeout, do nothing)
                    if (responded) return;

                    // Timeout related
                    timeoutThread.interrupt();
                    requestRunning = false;
                    timedOut = true;

                    // If user changed the screen midway, do nothing
                    if (!DashboardActivity.currentScreen.equals("faq")) return;

                    try {
                        // An entry without "question" or "answer" throws, leaving earlier entries
                        // in the lists with no adapter set and the loading bar still visible.
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject questionData = response.getJSONObject(i);

                            String question = questionData.getString("question");
                            String answer = questionData.getString("answer");

                            questions.add(question);
                            answers.add(answer);
                        }

                        FaqAdapter faqAdapter = new FaqAdapter(QuestionResponseFragment.this.getActivity(), questions, answers);
                        QuestionResponseFragment.this.setListAdapter(faqAdapter);

                        loadingBar.setVisibility(View.GONE);
                    } catch (JSONException e) {
                        // Do nothing
                    }
                }

                // Unlike onSuccess this does not check responded, so after a timeout the bar is
                // hidden again and a second message appears.
                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString, Throwable throwable) {
                    // Timeout related
                    timeoutThread.interrupt();
                    requestRunning = false;
                    timedOut = true;
                    loadingBar.setVisibility(View.GONE);

                    Toast.makeText(QuestionResponseFragment.this.getActivity(), QuestionResponseFragment.this.getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // Offline, no request is sent; the timeout dialog stands in for the failure message.
            loadingBar.setVisibility(View.GONE);
            showTimeoutDialog();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        appPrefs = getActivity().getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        userPrefs = getActivity().getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        localeCode = appPrefs.getString("locale", "");

        // Set the default locale
        Configuration configuration = new Configuration();

        // Only "en" and "fr" change the resources; other values, including the "" default, leave
        // the configuration as it is.
        switch (localeCode) {
            case "en":
                Locale english = Locale.ENGLISH;
                configuration.locale = english;
                getResources().updateConfiguration(configuration, null);
                break;

            case "fr":
                Locale french = Locale.FRENCH;
                configuration.locale = french;
                getResources().updateConfiguration(configuration, null);
                break;
        }

        final View view = inflater.inflate(R.layout.fragment_question_response, container, false);

        // Found here because onActivityCreated, the callbacks and the timeout handler all toggle
        // it later.
        loadingBar = view.findViewById(R.id.loading);

        return view;
    }
}
