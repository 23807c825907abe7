/*
 * Lets a user set a new password. onCreateView applies the stored language and binds the two
 * inputs. onActivityCreated stores the user id and wires the button to submitPassword, which
 * checks the inputs and posts the password. While the request runs, a background thread counts
 * down timeoutMillis and, unless cancelled, messages timeoutHandler on the fragment's thread to
 * unlock the form and show a dialog. The flags waiting, cancelled and timedOut are shared by the
 * timer, the callbacks and onPause. On success, the result of PasswordHash.make for the new
 * password is saved locally and the account screen opens.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.util.NetworkChecker;
import app.util.NetworkRequests;
import app.util.PasswordHash;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.Header;

import belvitra.localizer.R;
import belvitra.localizer.activities.DashboardActivity;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordFragment extends Fragment
{
    /*----Common variables----*/
    public NetworkRequests apiClient;
    /**
     * preferences holds app_informations, which supplies the locale and the URL. userPreferences
     * is set only when saveSetting runs.
     */
    private SharedPreferences preferences, userPreferences;
    private String locale = "";
    /**
     * The same value bounds the HTTP request and the local countdown: 120000 ms, which is 6000
     * sleeps of 20 ms.
     */
    private int timeoutMillis = 120000;
    private boolean timedOut = false, waiting = false;
    /**
     * Volatile because the timer thread polls it while the main thread sets it to end the
     * countdown quietly.
     */
    private volatile boolean cancelled = false;
    private NetworkChecker connectionChecker;
    private Thread timeoutThread;
    /**
     * Filled from the arguments in onActivityCreated and sent as user_id.
     */
    private int userId;
    /**
     * Bound to the thread that creates the fragment, so handleMessage can update views directly.
     */
    private Handler timeoutHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            // Set before anything else so a reply arriving afterwards is skipped by onSuccess.
            timedOut = true;
            waiting = false;
            loadingBar.setVisibility(View.GONE);
            passwordInput.setEnabled(true);
            confirmInput.setEnabled(true);
            validButton.setEnabled(true);
            showTimeoutDialog();
        }
    };

    /*----Fragment variables----*/
    private EditText passwordInput, confirmInput;
    private Button validButton;
    private ProgressBar loadingBar;


    // Start timeout
    private void startTimeout()
    {
        // Only one countdown may run at a time; a call while waiting does nothing.
        if (!waiting)
        {
            // A fresh thread is needed because a finished Thread cannot be restarted.
            createTimeoutThread();
            // Reset so the new countdown is not stopped by the previous request's cancel.
            cancelled = false;
            timeoutThread.start();
            waiting = true;
            timedOut = false;
        }
    }


    // On pause event listener
    // Stop timeout
    @Override
    public void onPause()
    {
        // Stops only a running timer, so no timeout dialog appears once the fragment is paused;
        // the request itself continues.
        if (waiting)
        {
            timeoutThread.interrupt();
            waiting = false;
            cancelled = true;
        }

        super.onPause();
    }


    // Opens a fragment
    public void openFragment(Fragment _class, String currentScreen)
    {
        // Needs an attached fragment, since getActivity() is dereferenced to reach the fragment
        // manager.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.expand_form, R.anim.reduce_form);
        ft.replace(R.id.container, _class);
        ft.commit();

        // onSuccess checks this shared marker to decide whether a reply still belongs on screen.
        if (currentScreen != null)
            DashboardActivity.currentScreen = currentScreen;
    }


    // Create timeout thread
    public void createTimeoutThread()
    {
        timeoutThread = new Thread(new Runnable() { public void run()
        {
            // Sleeps in 20 ms steps, 6000 steps for two minutes. After a cancel, the remaining
            // steps skip sleeping; an interrupt only wakes the current sleep, which is swallowed.
            for (int i=0; i<timeoutMillis/20; i++)
                if (!cancelled)
                    try { Thread.sleep(20); } catch (InterruptedException e) { }

            // Rechecked so a cancel during the final sleep still prevents the message.
            if (!cancelled)
            {
                Message msg = new Message();
                timeoutHandler.sendMessage(msg);
            }
        }});
    }


    // Shows timeout dialog
    public void showTimeoutDialog()
    {
        // No dialog is built if the fragment has been detached by the time the timeout fires.
        if (getActivity() == null)
            return;

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View _view = inflater.inflate(R.layout.timeout_dialog, null);
        TextView okButton = _view.findViewById(R.id.positive_button);

        final Dialog otpDialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        otpDialog.setContentView(_view);
        // Back-press cannot close it; only the OK button dismisses it.
        otpDialog.setCancelable(false);
        otpDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        otpDialog.show();

        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                otpDialog.dismiss();
            }
        });
    }


    // Saves data into shared preferences
    public void saveSetting(String value, String key)
    {
        // Keeps the user_informations file in userPreferences, separate from app_informations;
        // apply writes asynchronously.
        userPreferences = getActivity().getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        SharedPreferences.Editor _editor = userPreferences.edit();

        _editor.putString(key, value);
        _editor.apply();
    }


    // Checks password and its confirmation
    // Then change password
    public void submitPassword()
    {
        // Both inputs are trimmed, so leading or trailing spaces never become part of the password
        // sent or saved.
        final String password = passwordInput.getText().toString().trim();
        String confirmPassword = confirmInput.getText().toString().trim();

        // The checks run in order: empty password, empty confirmation, then equality. Only one
        // error is shown, and a mismatch puts it on the password field.
        if (password.trim().equals(""))
            passwordInput.setError(getString(R.string.error_empty_password));
        else if (confirmPassword.trim().equals(""))
            confirmInput.setError(getString(R.string.error_empty_password));
        else if (password.equals(confirmPassword))
        {
            if (password.equals(confirmPassword))
            {
                // The form is locked before the connectivity check; each later path unlocks it.
                loadingBar.setVisibility(View.VISIBLE);
                passwordInput.setEnabled(false);
                confirmInput.setEnabled(false);
                validButton.setEnabled(false);

                RequestParams params = new RequestParams();
                params.put("user_id", userId);
                // The trimmed password is sent as typed under user_password, with userId as
                // user_id.
                params.put("user_password", password);

                if (connectionChecker.isConnected())
                {
                    // The countdown starts only when the request is really sent.
                    startTimeout();
                    NetworkRequests.postData
                    (
                            timeoutMillis,
                            preferences.getString(getString(R.string.change_password_), ""),
                            params,
                            new JsonHttpResponseHandler()
                            {
                                // On success request
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONArray response)
                                {
                                    // After a timeout, the reply is ignored and the form stays as
                                    // the timeout handler left it.
                                    if (!timedOut)
                                    {
                                        // Cancelling here keeps the countdown from also showing
                                        // the timeout dialog.
                                        timeoutThread.interrupt();
                                        waiting = false;
                                        cancelled = true;

                                        // If the shared marker no longer names this screen, the
                                        // reply is dropped without a toast or a save.
                                        if (!DashboardActivity.currentScreen.equals("account_change_password"))
                                            return;

                                        try
                                        {
                                            // Reads message from the first object of the array; an
                                            // empty array or a missing field goes to the catch.
                                            JSONObject jsonObj = response.getJSONObject(0);
                                            String responseMessage = jsonObj.getString("message");

                                            if (responseMessage.equals("success"))
                                            {
                                                Toast.makeText
                                                        (
                                                                getActivity(),
                                                                getString(R.string.password_changed),
                                                                Toast.LENGTH_SHORT
                                                        ).show();

                                                // What is saved is the result of PasswordHash.make
                                                // for the password, stored under user_password in
                                                // user_informations.
                                                saveSetting(PasswordHash.make(password), "user_password");

                                                AccountFragment _class = new AccountFragment();
                                                // Sets the marker to my_account while swapping in
                                                // AccountFragment.
                                                openFragment(_class, "my_account");
                                            }
                                            else if (responseMessage.equals("failed"))
                                            {
                                                // On a failed reply the inputs unlock and the error
                                                // appears under the confirmation field.
                                                loadingBar.setVisibility(View.GONE);
                                                passwordInput.setEnabled(true);
                                                confirmInput.setEnabled(true);
                                                validButton.setEnabled(true);

                                                confirmInput.setError(getString(R.string.error_changing));
                                            }
                                        }
                                        catch(JSONException e)
                                        {
                                            // A malformed reply is reported in the same way as a
                                            // failed one.
                                            loadingBar.setVisibility(View.GONE);
                                            passwordInput.setEnabled(true);
                                            confirmInput.setEnabled(true);
                                            validButton.setEnabled(true);
                                            confirmInput.setError(getString(R.string.error_changing));
                                        }
                                    }
                                }


                                // On failure request
                                @Override
                                public void onFailure(int statuscode, Header[] headers, String response, Throwable error)
                                {
                                    // Runs even if the timer has already fired, and stops it just
                                    // as a success does.
                                    timeoutThread.interrupt();
                                    waiting = false;
                                    cancelled = true;
                                    loadingBar.setVisibility(View.GONE);
                                    passwordInput.setEnabled(true);
                                    confirmInput.setEnabled(true);
                                    validButton.setEnabled(true);
                                    Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                                }
                            }
                    );
                }
                else
                {
                    // When offline, no request or timer starts; the form unlocks and the timeout
                    // dialog appears at once.
                    loadingBar.setVisibility(View.GONE);
                    passwordInput.setEnabled(true);
                    confirmInput.setEnabled(true);
                    validButton.setEnabled(true);
                    showTimeoutDialog();
                }
            }
        }
        else
            passwordInput.setError(getString(R.string.error_confirm_password));
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Set activity title
        getActivity().setTitle(getString(R.string.change_my_password));

        // Instantiation of common variables
        connectionChecker = new NetworkChecker(getActivity());
        apiClient = new NetworkRequests();
        // Creates an unstarted thread; startTimeout replaces it before each request.
        createTimeoutThread();

        // Handles click on valid button
        userId = getArguments().getInt("user_id");

        // By now onCreateView has bound validButton. userId comes from the arguments bundle, which
        // must be present; getInt gives 0 for a missing key.
        validButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                submitPassword();
            }
        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Get current app language
        preferences = getActivity().getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        // An empty default means no case below matches, so the current resources are kept.
        locale = preferences.getString("locale", "");

        // Only "en" and "fr" update the configuration, and they do so before inflation so the
        // layout text follows the chosen language.
        final Configuration conf = new Configuration();

        // Choice app language
        switch(locale)
        {
            case "en":
                conf.locale = Locale.ENGLISH;
                getResources().updateConfiguration(conf, null);
                break;

            case "fr":
                conf.locale = Locale.FRENCH;
                getResources().updateConfiguration(conf, null);
                break;
        }

        // Layout design
        View view = inflater.inflate(R.layout.fragment_change_password, container, false);

        passwordInput = view.findViewById(R.id.password);
        confirmInput = view.findViewById(R.id.confirm_password);
        validButton = view.findViewById(R.id.valid);

        loadingBar = view.findViewById(R.id.loading);

        return view;
    }
}
