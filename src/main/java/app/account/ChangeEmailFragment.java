/*
 * Lets the user replace their login email after typing it twice. The click handler checks that
 * both trimmed fields are filled and match, then locks the form and posts the address. On success
 * it stores the login the server returns and opens the account screen. A watchdog thread shares
 * responseReceived with the callbacks: if no reply arrives within timeoutMillis it messages
 * timeoutHandler, which sets timedOut, unlocks the form and shows a dialog. Replies are ignored
 * after a timeout and acted on only while DashboardActivity.currentScreen is
 * "account_change_email_step1".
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.util.NetworkChecker;
import app.util.NetworkRequests;

import belvitra.localizer.R;
import belvitra.localizer.activities.DashboardActivity;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Locale;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeEmailFragment extends Fragment {

    private EditText emailField;
    private EditText confirmEmailField;

    private Button submitButton;
    private ProgressBar loadingBar;

    private SharedPreferences appPrefs;
    public NetworkRequests apiClient;

    private NetworkChecker networkChecker;

    /**
     * Read in onCreateView, where it picks the resource language, and sent with the request.
     */
    private String locale = "";

    // Variables of timeout

    private Thread timeoutThread;
    /**
     * The watchdog waits 120000 / 20 = 6000 sleeps of 20 ms, about two minutes.
     */
    private int timeoutMillis = 120000;
    private boolean timedOut = false;
    /**
     * Handler without a Looper argument, so it runs on the thread that constructs the fragment and
     * may touch views. Setting timedOut makes later callbacks return early.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            timedOut = true;
            requestRunning = false;
            unlockForm();
            showTimeoutDialog();
        }
    };

    /**
     * Restores every input. Called by each path that ends without leaving the screen.
     */
    private void unlockForm() {

        loadingBar.setVisibility(View.GONE);
        emailField.setEnabled(true);
        confirmEmailField.setEnabled(true);
        submitButton.setEnabled(true);
    }

    // Variables of timeout

    private boolean requestRunning = false;
    /**
     * Volatile because the watchdog thread polls it while callbacks and onDestroy set it.
     */
    private volatile boolean responseReceived = false;

    public ChangeEmailFragment() {

        // Required empty public constructor
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        getActivity().setTitle(getString(R.string.change_email));

        networkChecker = new NetworkChecker(getActivity());
        apiClient = new NetworkRequests();

        // Creates an unstarted thread so timeoutThread is non-null. startTimeout replaces it
        // before each request.
        createTimeoutThread();

        // A final local, captured by the click listener below. Bundle.getInt gives 0 if "user_id"
        // is missing.
        final int userId = getArguments().getInt("user_id");

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final String email = emailField.getText().toString().trim();
                String confirmEmail = confirmEmailField.getText().toString().trim();

                // The values are already trimmed, so blank input counts as empty. The first field
                // is checked first, so only one error shows per tap.
                if (email.trim().equals("")) {

                    emailField.setError(getString(R.string.error_empty_email));

                    return;
                } else if (confirmEmail.trim().equals("")) {

                    confirmEmailField.setError(getString(R.string.error_empty_email));

                    return;
                }

                // A mismatch puts the error on the first field and sends nothing.
                if (!email.equals(confirmEmail)) {

                    emailField.setError(getString(R.string.error_confirm_email));

                    return;
                } else if (email.equals(confirmEmail)) {

                    // The form is locked before the request so a second tap cannot send again.
                    // Each non-navigating outcome unlocks it.
                    loadingBar.setVisibility(View.VISIBLE);

                    emailField.setEnabled(false);
                    confirmEmailField.setEnabled(false);
                    submitButton.setEnabled(false);

                    RequestParams params = new RequestParams();

                    params.put("user_id", userId);
                    params.put("user_login", email);
                    params.put("locale", locale);

                    if (networkChecker.isConnected()) {

                        startTimeout();

                        // The watchdog still counts timeoutMillis, not this 500000 argument.
                        NetworkRequests.postData(500000, appPrefs.getString(getString(R.string.change_email_step1_), ""), params, new JsonHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONArray array) {

                                // A reply after the timeout is dropped because the form was
                                // already unlocked and the dialog shown.
                                if (timedOut) {

                                    return;
                                }

                                // The interrupt ends the watchdog's current sleep, and
                                // responseReceived stops the rest of its waiting and its timeout
                                // message.
                                timeoutThread.interrupt();
                                requestRunning = false;
                                responseReceived = true;

                                // The watchdog is stopped first, so the wait ends even if the user
                                // has moved to another screen.
                                if (!DashboardActivity.currentScreen.equals("account_change_email_step1")) {

                                    return;
                                }

                                try {

                                    JSONObject mObject = array.getJSONObject(0);

                                    String message = mObject.getString("message");

                                    // "login_already_exist" unlocks the form without setting an
                                    // error or showing a toast.
                                    if (message.equals("login_already_exist")) {

                                        loadingBar.setVisibility(View.GONE);
                                        emailField.setEnabled(true);
                                        confirmEmailField.setEnabled(true);
                                        submitButton.setEnabled(true);
                                    } else if (message.equals("success")) {

                                        // The stored login is the one in the reply, not the typed
                                        // field.
                                        saveString(mObject.getString("user_login"), "user_login");

                                        AccountFragment accountFragment = new AccountFragment();

                                        Toast.makeText(
                                                getActivity(),
                                                getString(R.string.email_changed),
                                                Toast.LENGTH_SHORT
                                        ).show();

                                        // The fragment is replaced, so the form is left locked.
                                        showFragment(accountFragment, "my_account");
                                    } else if (message.equals("failed")) {

                                        // "failed" marks the field with an error and unlocks the
                                        // form.
                                        emailField.setError(getString(R.string.error_change_email));
                                        unlockForm();
                                    }
                                } catch (JSONException e) {

                                    unlockForm();
                                    Toast.makeText(
                                            getActivity(),
                                            getString(R.string.error),
                                            Toast.LENGTH_SHORT
                                    ).show();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {

                                // A failure after a timeout returns silently, so no second error
                                // appears after the dialog.
                                if (timedOut) {

                                    return;
                                }

                                timeoutThread.interrupt();
                                requestRunning = false;
                                responseReceived = true;
                                unlockForm();

                                Toast.makeText(
                                        getActivity(),
                                        getString(R.string.error),
                                        Toast.LENGTH_SHORT
                                ).show();
                            }
                        });
                    } else {

                        // When offline no callback will run, so the form is unlocked here before
                        // the dialog.
                        unlockForm();
                        showTimeoutDialog();
                    }
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        appPrefs = getActivity().getSharedPreferences("app_informations", Context.MODE_PRIVATE);

        locale = appPrefs.getString("locale", "");

        Configuration config = new Configuration();

        // Only "fr" and "en" change the configuration. It is applied before inflate so the layout
        // uses that language.
        switch (locale) {

            case "fr" :

                config.locale = Locale.FRENCH;
                getResources().updateConfiguration(config, null);
                break;
            case "en" :

                config.locale = Locale.ENGLISH;
                getResources().updateConfiguration(config, null);
                break;
        }

        View rootView = inflater.inflate(R.layout.fragment_change_email, container, false);

        emailField = rootView.findViewById(R.id.email);
        confirmEmailField = rootView.findViewById(R.id.confirm_email);

        submitButton = rootView.findViewById(R.id.valid);
        loadingBar = rootView.findViewById(R.id.loading);

        return rootView;
    }

    private void startTimeout() {

        // While a request is outstanding, a second call keeps the running watchdog.
        if (!requestRunning) {

            // A fresh Thread, since one that has run cannot be started again.
            createTimeoutThread();

            // Reset before the start so the new watchdog actually waits.
            responseReceived = false;
            timeoutThread.start();

            requestRunning = true;
            timedOut = false;
        }
    }

    @Override
    public void onDestroy() {

        // Setting responseReceived keeps the watchdog from messaging timeoutHandler after the
        // fragment is destroyed.
        if (requestRunning) {

            timeoutThread.interrupt();
            requestRunning = false;
            responseReceived = true; // We stop a running thread...
        }

        super.onDestroy();
    }

    /**
     * Replaces R.id.container with the given fragment and records its screen name, which the
     * callbacks compare against.
     */
    public void showFragment(Fragment fragment, String screen) {

        androidx.fragment.app.FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(
                R.anim.expand_form,
                R.anim.reduce_form
        );
        fragmentTransaction
                .replace(R.id.container, fragment);
        fragmentTransaction.commit();

        if(screen != null) {

            DashboardActivity.currentScreen = screen;
        }
    }

    public void createTimeoutThread() {

        timeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // 120000 / 20 = 6000 iterations. After responseReceived turns true they skip the
                // sleep and end quickly.
                int cycles = timeoutMillis / 20;

                for (int i = 0; i < cycles; i++) {

                    if (!responseReceived) {

                        try {

                            // An interrupt only cuts this sleep short, and the loop then rechecks
                            // responseReceived.
                            Thread.sleep(20);
                        } catch (InterruptedException e) {

                        }
                    }
                }

                // Reached after all cycles. The message is posted only if no reply was recorded.
                if (!responseReceived) {

                    Message completeMessage = new Message();
                    timeoutHandler.sendMessage(completeMessage);
                }
            }
        });
    }

    public void showTimeoutDialog() {

        // A detached fragment has no activity, so no dialog is shown.
        if (getActivity() == null) {

            return;
        }

        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.timeout_dialog, null);
        TextView okButton = dialogView.findViewById(R.id.positive_button);

        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);

        dialog.setContentView(dialogView);
        // Only the OK button can close the dialog.
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });
    }

    /**
     * Writes into "user_informations". apply saves in the background without blocking.
     */
    public void saveString(String value, String key){

        SharedPreferences prefs = getActivity().getSharedPreferences("user_informations", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(key, value);

        editor.apply();
    }
}
