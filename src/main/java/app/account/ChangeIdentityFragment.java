/*
 * Lets a user change their account identity. onCreateView applies the stored app language and
 * binds the form. onActivityCreated reads the user id argument and wires the button to
 * submitChange, which validates both names and posts them to a URL kept in preferences. A
 * background thread counts down timeoutMillis and, unless cancelled, messages timeoutHandler,
 * which sets timedOut, unlocks the form and shows a dialog. The waiting, cancelled and timedOut
 * flags are shared by the timer, the response callbacks and onPause. On success the identity
 * returned by the server is saved to user_informations and the account screen opens.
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
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.Header;

import belvitra.localizer.R;
import belvitra.localizer.activities.DashboardActivity;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeIdentityFragment extends Fragment
{
    /*----Common variables----*/
    public NetworkRequests apiClient;
    /**
     * App-wide settings from app_informations, loaded in onCreateView; they supply both the locale
     * and the request URL.
     */
    private SharedPreferences preferences;
    private String locale = "";
    /**
     * One value serves as the HTTP timeout and the local timer: 120000 ms is two minutes, which
     * the timer splits into 6000 sleeps of 20 ms.
     */
    private int timeoutMillis = 120000;
    /**
     * timedOut makes onSuccess ignore late replies; waiting is true only from startTimeout until
     * the timeout, a response or onPause clears it.
     */
    private boolean timedOut = false, waiting = false;
    /**
     * Volatile because the timer thread reads it while the main thread sets it to stop the
     * countdown and suppress the timeout message.
     */
    private volatile boolean cancelled = false;
    private NetworkChecker connectionChecker;
    /**
     * Replaced on every startTimeout, since a Thread object can only be started once.
     */
    private Thread timeoutThread;
    /**
     * Built without a Looper argument, so it is bound to the thread that constructs the fragment
     * and handleMessage runs there, where views may be touched.
     */
    private Handler timeoutHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            // Set first so that any reply arriving after this point is dropped by onSuccess.
            timedOut = true;
            waiting = false;
            restoreForm();
            showTimeoutDialog();
        }
    };

    /*----Fragment variables----*/
    private EditText firstNameInput, surnameInput;
    private Button validButton;
    private ProgressBar loadingBar;


    // Start timeout
    private void startTimeout()
    {
        // The guard keeps a second timer from starting while one is still counting.
        if (!waiting)
        {
            createTimeoutThread();
            // Cleared before start so the new thread does not inherit the cancel left by the
            // previous request.
            cancelled = false;
            timeoutThread.start();
            waiting = true;
            timedOut = false;
        }
    }


    // Re-enables the form and hides the loading bar
    private void restoreForm()
    {
        // Undoes the locking done in submitChange; used on timeout, failure, bad JSON and when
        // offline.
        loadingBar.setVisibility(View.GONE);
        firstNameInput.setEnabled(true);
        surnameInput.setEnabled(true);
        validButton.setEnabled(true);
    }


    // On pause event listener
    // Stop timeout
    @Override
    public void onPause()
    {
        // Only a running timer needs stopping; setting cancelled keeps the countdown from posting
        // a timeout dialog after the fragment leaves the screen. The HTTP request itself is left
        // running.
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
        // Replaces whatever sits in R.id.container, with the form animations; getActivity() is
        // dereferenced, so the fragment must still be attached.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.expand_form, R.anim.reduce_form);
        ft.replace(R.id.container, _class);
        ft.commit();

        // A null name leaves the shared screen marker as it was; onSuccess compares replies
        // against this marker.
        if (currentScreen != null)
            DashboardActivity.currentScreen = currentScreen;
    }


    // Create timeout thread
    public void createTimeoutThread()
    {
        timeoutThread = new Thread(new Runnable() { public void run()
        {
            // For the default timeout this is 6000 passes of 20 ms. Once cancelled, the remaining
            // passes skip the sleep and the loop ends at once; an interrupt only cuts the current
            // sleep short, and the flag is what stops the countdown.
            for (int i=0; i<timeoutMillis/20; i++)
                if (!cancelled)
                    try { Thread.sleep(20); } catch (InterruptedException e) { }

            // Checked again so that a cancel during the last sleep still suppresses the timeout
            // message.
            if (!cancelled)
            {
                Message msg = new Message();
                timeoutHandler.sendMessage(msg);
            }
        }});
    }


    // Checks identity sent
    // Then change identity
    public void submitChange(final int _userId)
    {
        View focusView = null;
        boolean cancel = false;

        // Clears errors left by an earlier attempt before validating again.
        firstNameInput.setError(null);
        surnameInput.setError(null);

        String firstname = firstNameInput.getText().toString().trim();
        String surname = surnameInput.getText().toString().trim();

        // Only the first failing rule is reported. The first name is checked before the surname,
        // first for being empty after trimming and then for containing an asterisk.
        if (firstname.trim().equals(""))
        {
            firstNameInput.setError(getString(R.string.error_empty_firsname));
            focusView = firstNameInput;
            cancel = true;
        }
        else if (firstname.contains("*"))
        {
            firstNameInput.setError(getString(R.string.error_no_allowed_character));
            focusView = firstNameInput;
            cancel = true;
        }
        else if (surname.trim().equals(""))
        {
            surnameInput.setError(getString(R.string.error_empty_surname));
            focusView = surnameInput;
            cancel = true;
        }
        else if (surname.contains("*"))
        {
            surnameInput.setError(getString(R.string.error_no_allowed_character));
            focusView = surnameInput;
            cancel = true;
        }

        // focusView is non-null whenever cancel is true, because every failing branch sets both.
        if (cancel)
            focusView.requestFocus();
        else
        {
            RequestParams params = new RequestParams();
            params.put("user_id", _userId);
            // Sent as surname, a space, then first name: first name Paul and surname Martin become
            // "Martin Paul".
            params.put("user_identity", surname + " " + firstname);

            // The form is locked before the connectivity check, so every later path unlocks it
            // again through restoreForm or the callbacks.
            firstNameInput.setEnabled(false);
            surnameInput.setEnabled(false);
            validButton.setEnabled(false);
            loadingBar.setVisibility(View.VISIBLE);

            // The timer starts only when a request is actually sent.
            if (connectionChecker.isConnected())
            {
                startTimeout();
                // The URL is read from app_informations under the key named by
                // R.string.change_identity_, with an empty string if it is absent.
                NetworkRequests.postData
                (
                        timeoutMillis,
                        preferences.getString(getString(R.string.change_identity_), ""),
                        params,
                        new JsonHttpResponseHandler()
                        {
                            // On success request
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONArray response)
                            {
                                // Once the local timer has fired, the reply is ignored completely
                                // and the form keeps the state the timeout handler gave it.
                                if (!timedOut)
                                {
                                    // Stops the countdown so that no timeout dialog follows this
                                    // reply.
                                    timeoutThread.interrupt();
                                    waiting = false;
                                    cancelled = true;

                                    // If the shared marker shows another screen, the reply is
                                    // dropped after the timer is stopped, so nothing is shown or
                                    // saved.
                                    if (!DashboardActivity.currentScreen.equals("account_change_identity"))
                                        return;

                                    try
                                    {
                                        // Expects an array whose first object carries message and,
                                        // on success, user_identity; an empty array or a missing
                                        // field ends in the catch below.
                                        JSONObject jsonObj = response.getJSONObject(0);
                                        String responseMessage = jsonObj.getString("message");

                                        if (responseMessage.equals("success"))
                                        {
                                            Toast.makeText
                                                    (
                                                            getActivity(),
                                                            getString(R.string.identity_changed),
                                                            Toast.LENGTH_SHORT
                                                    ).show();

                                            // Stores the identity the server returned, not the
                                            // typed text, under user_identity in
                                            // user_informations.
                                            saveSetting(jsonObj.getString("user_identity"), "user_identity");

                                            AccountFragment _class = new AccountFragment();
                                            // Sets the screen marker to my_account while replacing
                                            // this form with AccountFragment.
                                            openFragment(_class, "my_account");
                                        }
                                        else if (responseMessage.equals("failed"))
                                        {
                                            // A failed reply unlocks the form so the user can edit
                                            // and resend.
                                            loadingBar.setVisibility(View.GONE);
                                            firstNameInput.setEnabled(true);
                                            surnameInput.setEnabled(true);
                                            validButton.setEnabled(true);

                                            Toast.makeText
                                                    (
                                                            getActivity(),
                                                            getString(R.string.identity_cannot_changed),
                                                            Toast.LENGTH_SHORT
                                                    ).show();
                                        }
                                    }
                                    catch(JSONException e)
                                    {
                                        restoreForm();
                                        Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }


                            // On failure request
                            @Override
                            public void onFailure(int statuscode, Header[] headers, String response, Throwable error)
                            {
                                // Runs whether or not the timer has already fired, and stops it
                                // the same way onSuccess does.
                                timeoutThread.interrupt();
                                waiting = false;
                                cancelled = true;
                                restoreForm();
                                Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                            }
                        }
                );
            }
            else
            {
                // When offline, neither the request nor the timer starts, and the timeout dialog
                // is shown at once.
                restoreForm();
                showTimeoutDialog();
            }
        }
    }


    // Shows timeout dialog
    public void showTimeoutDialog()
    {
        // Skips the dialog when the fragment is detached, which can happen when the timeout
        // message arrives late.
        if (getActivity() == null)
            return;

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View _view = inflater.inflate(R.layout.timeout_dialog, null);
        TextView okButton = _view.findViewById(R.id.positive_button);

        final Dialog otpDialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        otpDialog.setContentView(_view);
        // Not cancelable, so only the OK button can close it.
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
        // Writes to user_informations, a different file from the app_informations settings held in
        // preferences; apply saves in the background.
        SharedPreferences _prefs = getActivity().getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        SharedPreferences.Editor _editor = _prefs.edit();

        _editor.putString(key, value);
        _editor.apply();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Set activity title
        getActivity().setTitle(getString(R.string.change_my_identity));

        // Instantiation of common variables
        connectionChecker = new NetworkChecker(getActivity());
        apiClient = new NetworkRequests();
        // Creates a thread without starting it; startTimeout builds a fresh one before each
        // request.
        createTimeoutThread();

        // Handles click on valid button
        final int userId = getArguments().getInt("user_id");

        // This runs after onCreateView, so validButton is already bound. user_id is read from the
        // arguments bundle, which must exist; getInt yields 0 when the key is missing.
        validButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                submitChange(userId);
            }
        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Get current app language
        preferences = getActivity().getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        // With the empty default, no case below matches and the resources stay as they are.
        locale = preferences.getString("locale", "");

        // Only "en" and "fr" change the resource configuration, and they do so before inflation so
        // the layout picks up the chosen language.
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
        View view = inflater.inflate(R.layout.fragment_change_identity, container, false);

        firstNameInput = view.findViewById(R.id.firstname);
        surnameInput = view.findViewById(R.id.surname);
        validButton = view.findViewById(R.id.valid);

        loadingBar = view.findViewById(R.id.loading);

        return view;
    }
}
