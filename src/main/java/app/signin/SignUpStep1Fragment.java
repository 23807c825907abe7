/*
 * Shows the first sign-up form: it loads a country list from a URL kept in app preferences, fills
 * a spinner with it, checks the name fields and then passes the entered identity, avatar and
 * chosen country to an email or phone validation activity, chosen by SignActivity.loginType.
 * onCreateView applies the stored locale and binds the views; onActivityCreated then wires the
 * listeners and calls loadCountries, which keeps the form disabled until the list arrives. A
 * background timer thread runs alongside that request, and the shared flags requestPending,
 * requestCancelled and timedOut decide whether the response or the timeout dialog wins.
 */
package app.signin;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.account.CpuFragment;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

import belvitra.localizer.R;
import belvitra.localizer.activities.EmailValidationActivity;
import belvitra.localizer.activities.PhoneValidationActivity;
import belvitra.localizer.activities.SignActivity;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUpStep1Fragment extends Fragment {

    private EditText firstNameInput;
    private EditText surnameInput;
    private EditText usernameInput;
    private EditText emailInput;
    private EditText passwordInput;
    private EditText confirmPasswordInput;
    private Button signUpButton;
    private Spinner countrySpinner;
    private TextView cpuNoticeView;

    /**
     * countryNames and countryIds are parallel lists filled in the same loop, so index i in both
     * describes one country and matches spinner position i.
     */
    private ArrayList<String> countryNames;
    private ArrayList<Integer> countryIds;

    private NetworkChecker networkHelper;
    public NetworkRequests apiClient;

    private SharedPreferences appPreferences;
    private SharedPreferences userPreferences;

    private ProgressBar loadingProgress;

    /**
     * One value serves three purposes: choosing the resource locale, the request parameter, and
     * the JSON key each country name is read from.
     */
    private String locale = "";

    private Thread timeoutThread;
    /**
     * Used both as the HTTP timeout passed to postData and as the length of the local timer:
     * 120000 / 20 gives 6000 sleeps of 20 ms, about two minutes.
     */
    private int timeoutMillis = 120000;
    private boolean timedOut = false;
    /**
     * new Handler() binds to the looper of the thread that constructs the fragment, so
     * handleMessage runs there. Clearing requestPending lets a later startTimeout start a fresh
     * timer.
     */
    private Handler timeoutHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            timedOut = true;
            requestPending = false;
            showTimeoutDialog();
        }
    };
    /**
     * Guards startTimeout so that only one timer thread runs at a time.
     */
    private boolean requestPending = false;
    /**
     * Volatile because the UI side writes it while the timer thread polls it in its loop.
     */
    private volatile boolean requestCancelled = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        networkHelper = new NetworkChecker(getActivity());

        countryNames = new ArrayList<String>();
        countryIds = new ArrayList<Integer>();

        apiClient = new NetworkRequests();

        // Gives timeoutThread a value before any network callback can call interrupt on it;
        // startTimeout replaces it with a new thread anyway.
        createTimeoutThread();

        // Overwrites the static login type that submitForm switches on; without arguments the
        // earlier value is kept.
        if (getArguments() != null) SignActivity.loginType = getArguments().getString("login_type");

        SignActivity.toolbar.setVisibility(View.VISIBLE);
        getActivity().setTitle(getString(R.string.sign_up));

        loadCountries();

        cpuNoticeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CpuFragment cpuFragment = new CpuFragment();

                // Recording the "cpu" step also makes a countries response that is still in flight
                // be dropped by the currentStep check in loadCountries.
                replaceSignFragment(cpuFragment, "cpu");
            }
        });

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click check uses the activity's static checker rather than this fragment's
                // networkHelper field.
                NetworkChecker networkHelper = SignActivity.networkHelper;
                if (networkHelper.isConnected()) {
                    submitForm();
                }
                else{
                    Toast.makeText(getActivity(), getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The avatar field mirrors "surname firstname" while the user types.
        this.firstNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // For example, surname "Doe" and first name "Jane" give "Doe Jane". Each keystroke
                // in either name field overwrites whatever was typed into the avatar field by
                // hand.
                String s_avatar = surnameInput.getText().toString().trim() + " " + firstNameInput.getText().toString().trim();
                usernameInput.setText(s_avatar);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        this.surnameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String s_avatar = surnameInput.getText().toString().trim() + " " + firstNameInput.getText().toString().trim();
                usernameInput.setText(s_avatar);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        appPreferences =  getActivity().getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        userPreferences =  getActivity().getSharedPreferences("user_informations", Context.MODE_PRIVATE);

        locale = appPreferences.getString("locale", "");
        Configuration conf = new Configuration();

        // Only "en" and "fr" change the resources; any other stored value leaves the current
        // configuration in place.
        switch (locale) {
            case "en":
                conf.locale = Locale.ENGLISH;

                getResources().updateConfiguration(conf, null);
                break;
            case "fr":
                conf.locale = Locale.FRENCH;
                getResources().updateConfiguration(conf, null);
                break;
        }

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_sign_up_step_1,
                container, false);

        this.firstNameInput = root.findViewById(R.id.firstname);
        this.surnameInput = root.findViewById(R.id.surname);
        this.usernameInput = root.findViewById(R.id.avatar);
        this.emailInput = root.findViewById(R.id.email);
        this.countrySpinner = root.findViewById(R.id.country);
        this.passwordInput = root.findViewById(R.id.password);
        this.confirmPasswordInput = root.findViewById(R.id.confirm_password);
        this.signUpButton = root.findViewById(R.id.sign_up_button);
        this.loadingProgress = root.findViewById(R.id.loading);
        this.cpuNoticeView = root.findViewById(R.id.cpu_notice);

        return root;
    }

    /**
     * Swaps the content of sign_container with the form animations. commit is asynchronous, but
     * currentStep is updated at once; a null step leaves the recorded step unchanged.
     */
    public void replaceSignFragment(Fragment targetFragment, String step){
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();

        fragmentTransaction.setCustomAnimations(R.anim.expand_form, R.anim.reduce_form)
                .replace(R.id.sign_container, targetFragment);

        fragmentTransaction.commit();

        if(step != null){
            SignActivity.currentStep = step;
        }
    }

    private void submitForm() {
        // Reset errors.
        firstNameInput.setError(null);
        surnameInput.setError(null);
        usernameInput.setError(null);
        emailInput.setError(null);
        passwordInput.setError(null);

        // Store values at the time of the sign-up attempt.
        String firstname = firstNameInput.getText().toString().trim();
        String surname = surnameInput.getText().toString().trim();
        String username = usernameInput.getText().toString().trim();

        // Both lookups depend on loadCountries having filled the lists, since the spinner position
        // indexes them directly.
        String country_name = countryNames.get(countrySpinner.getSelectedItemPosition()).trim();
        int country_id = countryIds.get(countrySpinner.getSelectedItemPosition()).intValue();

        boolean cancel = false;
        View focusView = null;

        // Check the name fields and the avatar.
        if (firstname.trim().equals("")) {
            this.firstNameInput.setError(getString(R.string.error_empty_firsname));
            focusView = firstNameInput;
            cancel = true;
        }
        else if(firstname.contains("*")){
            this.firstNameInput.setError(getString(R.string.error_no_allowed_character));
            focusView = firstNameInput;
            cancel = true;
        }
        else if (surname.trim().equals("")){
            this.surnameInput.setError(getString(R.string.error_empty_surname));
            focusView = surnameInput;
            cancel = true;
        }
        else if(surname.contains("*")){
            this.surnameInput.setError(getString(R.string.error_no_allowed_character));
            focusView = surnameInput;
            cancel = true;
        }
        else if(username.contains("*")){
            this.usernameInput.setError(getString(R.string.error_no_allowed_character));
            focusView = usernameInput;
            cancel = true;
        }


        // On success the spinner, name fields and notice are disabled before leaving. A loginType
        // other than the two cases starts no activity.
        if (cancel) {
            // There was an error; don't continue and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            loadingProgress.setVisibility(View.VISIBLE);
            this.firstNameInput.setEnabled(false);
            this.surnameInput.setEnabled(false);
            this.usernameInput.setEnabled(false);
            this.countrySpinner.setEnabled(false);
            this.cpuNoticeView.setEnabled(false);

            switch(SignActivity.loginType){
                case "telephone":
                    // The identity is built as "surname firstname", the same order the avatar
                    // field defaults to.
                    startPhoneValidation(surname+ " " +firstname, username, country_name, country_id);

                    break;
                case "email":
                    startEmailValidation(surname+ " " +firstname, username, country_name, country_id);
                    break;
            }
        }
    }

    /**
     * Does nothing while a timer is pending. A new thread is built because a started Thread cannot
     * be started again, and requestCancelled is reset first so the new thread does not exit at
     * once.
     */
    private void startTimeout(){
        if(!requestPending){
            createTimeoutThread();
            requestCancelled = false;
            timeoutThread.start();
            requestPending = true;
            timedOut = false;
        }

    }

    @Override
    public void onDestroy() {
        // Stops a running timer so the timeout dialog isn't shown once onDestroy has run.
        if(requestPending){
            timeoutThread.interrupt();
            requestPending = false;
            requestCancelled = true;
        }

        super.onDestroy();
    }

    /**
     * Only builds the thread; startTimeout starts it.
     */
    public void createTimeoutThread(){
        timeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Waits in 20 ms steps; the handler fires unless the request was answered or cancelled.
                int pulseCount = timeoutMillis / 20;

                // Once requestCancelled is true, the remaining iterations skip the sleep, so the
                // loop ends quickly. An interrupt only cuts the current sleep short, and the
                // exception is swallowed.
                for (int i = 0; i < pulseCount; i++) {
                    if(!requestCancelled){
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {

                        }
                    }
                }

                // A last check, so a request answered during the final sleep posts no timeout
                // message.
                if(!requestCancelled){
                    Message msg = new Message();
                    timeoutHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Uses the views bound in onCreateView, so they must already be set. Everything stays disabled
     * until the country list arrives.
     */
    public void loadCountries(){
        // Every input and the button are disabled here; only the success path below enables them
        // again.
        loadingProgress.setVisibility(View.VISIBLE);
        this.firstNameInput.setEnabled(false);
        this.surnameInput.setEnabled(false);
        this.usernameInput.setEnabled(false);
        this.countrySpinner.setEnabled(false);
        this.emailInput.setEnabled(false);
        this.passwordInput.setEnabled(false);
        this.confirmPasswordInput.setEnabled(false);
        this.signUpButton.setEnabled(false);
        this.cpuNoticeView.setEnabled(false);

        RequestParams params = new RequestParams();
        params.put("locale", locale);

        // The countries URL is read from preferences under a key named by a string resource.
        String url = appPreferences.getString(getString(R.string.get_countries_), "");

        // With no connection, no request is sent and the timeout dialog is shown directly, leaving
        // the form disabled.
        if(networkHelper.isConnected()){
            startTimeout();
            NetworkRequests.postData(timeoutMillis, url, params, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                    // After a timeout, the handler has already cleared requestPending, so the
                    // timer is stopped only when it is still running. The toast is shown in both
                    // cases.
                    if(!timedOut){
                        timeoutThread.interrupt();
                        requestPending = false;
                        requestCancelled = true;
                    }
                    if(getActivity() == null){
                        return;
                    }
                    loadingProgress.setVisibility(View.INVISIBLE);
                    Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                    // Routes failures with a JSON error body to the string overload above, so both
                    // share one path.
                    onFailure(statusCode, headers, (String) null, e);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    // A response arriving after the timeout dialog was raised is ignored, so the
                    // two outcomes never both act.
                    if(timedOut){
                        return;
                    }

                    timeoutThread.interrupt();
                    requestPending = false;
                    requestCancelled = true;

                    // Another step may have replaced this one while the request was in flight, or
                    // the screen may have gone. In that case the response is dropped.
                    if(getActivity() == null || !SignActivity.currentStep.equals("signupstep1")){
                        return;
                    }

                    try {
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject jObject = response.getJSONObject(i);
                            // The name field is chosen by locale: with "fr" the key is "_fr". A
                            // missing key throws JSONException, which the catch below handles.
                            String country_name = jObject.getString("_" +locale);
                            countryNames.add(country_name);
                            int country_id = jObject.getInt("id");

                            countryIds.add(Integer.valueOf(country_id));
                        }

                        // The adapter wraps countryNames itself, so spinner positions line up with
                        // countryIds.
                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, countryNames);
                        dataAdapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
                        countrySpinner.setAdapter (dataAdapter);

                        loadingProgress.setVisibility(View.INVISIBLE);
                        firstNameInput.setEnabled(true);
                        surnameInput.setEnabled(true);
                        usernameInput.setEnabled(true);
                        countrySpinner.setEnabled(true);
                        emailInput.setEnabled(true);
                        passwordInput.setEnabled(true);
                        confirmPasswordInput.setEnabled(true);
                        signUpButton.setEnabled(true);
                        cpuNoticeView.setEnabled(true);
                    } catch (JSONException e) {
                        // The form stays disabled, since it cannot be sent without the countries.
                        loadingProgress.setVisibility(View.INVISIBLE);
                        Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }
        else{
            showTimeoutDialog();
        }
    }

    /**
     * Passes the identity, avatar and country to the validation screen, then finishes the host
     * activity, so this fragment goes with it.
     */
    public void startEmailValidation(String identity, String avatar, String country_name, int country_id){
        Intent emailValidationActivity = new Intent(getActivity(), EmailValidationActivity.class);
        emailValidationActivity.putExtra("user_identity", identity);
        emailValidationActivity.putExtra("user_avatar", avatar);
        emailValidationActivity.putExtra("user_country_name", country_name);
        emailValidationActivity.putExtra("user_country_id", country_id);
        startActivity(emailValidationActivity);
        getActivity().finish();
    }

    /**
     * Carries the same four extras as startEmailValidation, under the same keys.
     */
    public void startPhoneValidation(String identity, String avatar, String country_name, int country_id){
        Intent phoneValidationActivity = new Intent(getActivity(), PhoneValidationActivity.class);
        phoneValidationActivity.putExtra("user_identity", identity);
        phoneValidationActivity.putExtra("user_avatar", avatar);
        phoneValidationActivity.putExtra("user_country_name", country_name);
        phoneValidationActivity.putExtra("user_country_id", country_id);
        startActivity(phoneValidationActivity);
        getActivity().finish();
    }

    public void showTimeoutDialog(){
        // Returns early when the fragment is detached, as happens when a timer or failure fires
        // after the screen has gone.
        if(getActivity() == null) {
            return;
        }
        View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.timeout_dialog, null);

        TextView positiveButton = dialogLayout.findViewById(R.id.positive_button);

        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);

        dialog.setContentView(dialogLayout);
        // Non-cancelable, so only the positive button closes it; the button just dismisses the
        // dialog and starts no retry.
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        dialog.show();

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }
}
