/*
 * Drives the sign-in screen: onCreateView applies the saved language and binds the views, then
 * onActivityCreated wires the listeners and starts a chain of two requests. The /links response is
 * stored as endpoint URLs in the "app_informations" preferences, and loadPhoneCodes then reads one
 * of those URLs to fill the country-code spinner before the form is revealed. attemptSignIn posts
 * the credentials to another stored URL; on success it saves the user data in "user_informations"
 * and opens the list or map screen. Every request goes through beginRequest, which arms a
 * two-minute watchdog thread that shares the timedOut, responded and requestInProgress flags with
 * the response callbacks.
 */
package app.signin;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import belvitra.localizer.R;
import belvitra.localizer.activities.EmailPasswordRecoveryActivity;
import belvitra.localizer.activities.MapsActivity;
import belvitra.localizer.activities.PhonePasswordRecoveryActivity;
import belvitra.localizer.activities.SignActivity;
import belvitra.localizer.activities.ViewListActivityNew;

import app.util.AppConfig;
import app.util.NetworkChecker;
import app.util.NetworkRequests;
import app.util.PasswordHash;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.google.android.gms.common.ConnectionResult;

/**
 * Fragmento para iniciar sesión.
 */
public class SignInFragment extends Fragment {

    /**
     * Played when a request starts; its listener disables the inputs when it ends. Its partner
     * expands the form and re-enables them when a response or error arrives.
     */
    private Animation reduceFormAnimation = null;
    private Animation expandFormAnimation = null;
    private LinearLayout signInForm;
    private Spinner countryCodeSpinner;
    private EditText emailField;
    private EditText passwordField;
    private Button signInButton;
    private TextView signUpNowView;
    private TextView forgotPasswordView;
    private TextView frenchView;
    private TextView englishView;
    private ProgressBar progressBar;
    /**
     * Filled by loadPhoneCodes and backs the spinner adapter. It is recreated only when /links
     * succeeds, so a later phone-code load appends to the current list.
     */
    ArrayList<String> phoneCodes;

    private NetworkChecker networkChecker;

    /**
     * Saved language code, read in onCreateView; only "en" and "fr" change the resources and the
     * highlighted language link.
     */
    private String locale = "";

    /**
     * A Java Thread can be started only once, so createTimeoutThread builds a fresh one before
     * each request.
     */
    private Thread timeoutThread;
    /**
     * 1000 * 60 * 2 = 120000 ms, the same two minutes that is passed to NetworkRequests as the
     * request timeout.
     */
    private int timeoutMillis = 1000 * 60 * 2;
    private boolean timedOut = false;
    /**
     * The Handler is bound to the looper of the thread that creates the fragment, so the timeout
     * message sent from the watchdog thread is handled there and the dialog can be shown from it.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Marks the request as expired, so a success that arrives later is ignored. It also
            // frees requestInProgress so the next beginRequest can arm a new watchdog.
            timedOut = true;
            requestInProgress = false;
            showTimeoutDialog();
        }
    };

    private final int PERMISSION_REQUEST_CODE = 202;
    private Dialog dialog = null;

    /**
     * Written by the callbacks and read by the watchdog thread, so it is declared volatile to make
     * the change visible across threads.
     */
    private volatile boolean responded = false;
    /**
     * Guards beginRequest against starting a second watchdog while one is running. It is cleared
     * by a response, by a failure, by the timeout or by onDestroy.
     */
    private boolean requestInProgress = false;

    public static int RESULT_REQUEST_CODE = 99;

    public NetworkRequests apiClient;

    private SharedPreferences appPreferences;
    private SharedPreferences userPreferences;

    /**
     * Intenta inciar sesión.
     */
    private void attemptSignIn() {

        // Clears earlier errors so that only the first failing check below shows a message.
        emailField.setError(null);
        passwordField.setError(null);

        String login = emailField.getText().toString().trim();
        String password = passwordField.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // The checks run in order and stop at the first hit. For example, "abc*defgh" is rejected
        // for the asterisk before its length is checked, and "abc" is rejected as shorter than 8
        // characters.
        if (login.trim().equals("")) {
            emailField.setError(getString(R.string.error_empty_email));
            focusView = emailField;
            cancel = true;
        } else if (password.trim().equals("")) {
            passwordField.setError(getString(R.string.error_empty_password));
            focusView = passwordField;
            cancel = true;
        } else if (password.contains("*")) {
            passwordField.setError(getString(R.string.error_no_allowed_character));
            focusView = passwordField;
            cancel = true;
        } else if (password.length() < 8) {
            passwordField.setError(getString(R.string.error_too_short_password));
            focusView = passwordField;
            cancel = true;
        }

        // focusView is non-null here because every branch that sets cancel also sets it.
        if (cancel) {
            focusView.requestFocus();
        } else {
            // The spinner is visible only when the login field holds digits. If the selected code
            // is "33" and the typed number is "612345678", the login sent becomes "33612345678".
            // If the spinner is not GONE but has no selection, or is merely INVISIBLE, the login
            // is sent empty.
            if (countryCodeSpinner.getVisibility() == View.VISIBLE && countryCodeSpinner.getSelectedItem() != null) {
                login = countryCodeSpinner.getSelectedItem().toString().trim() + login;
            } else if (countryCodeSpinner.getVisibility() != View.GONE) {
                login = "";
            }

            signInForm.startAnimation(reduceFormAnimation);
            frenchView.setEnabled(false);
            englishView.setEnabled(false);

            RequestParams params = new RequestParams();
            params.put("locale", locale);
            params.put("user_login", login);
            params.put("user_password", password);

            // login is reassigned above, so it cannot be captured by the callback; this copy is
            // effectively final and is what gets saved on success.
            String _login = login;

            if(networkChecker.isConnected()){
                beginRequest();
                // The URL is read from the preferences under the key named by R.string.sign_in_,
                // which the /links step stored; it defaults to an empty string if that step never
                // ran.
                NetworkRequests.postData(1000*60*2, appPreferences.getString(getString(R.string.sign_in_), ""), params, new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

                        // When the watchdog has already fired, the late answer is dropped.
                        // Otherwise the watchdog is interrupted so it cannot show the timeout
                        // dialog.
                        if (timedOut) {
                            return;
                        } else {
                            timeoutThread.interrupt();
                        }
                        requestInProgress = false;
                        responded = true;

                        // The activity may have moved to another step, such as sign-up, while the
                        // request was running; the response is then ignored once the request state
                        // has been cleared.
                        if (!SignActivity.currentStep.equals("signin")) {
                            return;
                        }

                        try {
                            JSONObject signInResponse = response.getJSONObject(0);
                            String message = signInResponse.getString("message");

                            // A known error re-expands the form, puts the message on the field it
                            // concerns and re-enables the language links. A "message" value that
                            // matches none of the branches takes no action.
                            if (message.equals("account_not_exist")) {
                                signInForm.startAnimation(expandFormAnimation);
                                emailField.setError(SignInFragment.this.getString(R.string.error_account_not_exist));
                                frenchView.setEnabled(true);
                                englishView.setEnabled(true);

                                emailField.requestFocus();
                            } else if (message.equals("wrong_password")) {
                                signInForm.startAnimation(expandFormAnimation);
                                passwordField.setError(SignInFragment.this.getString(R.string.error_wrong_password));
                                frenchView.setEnabled(true);
                                englishView.setEnabled(true);

                                passwordField.requestFocus();
                            } else if (message.equals("success")) {
                                // Each getInt or getString call throws JSONException when its key
                                // is missing, and control then jumps to the catch block. Any
                                // values already saved stay in the preferences.
                                saveUserInt(signInResponse.getInt("user_id"), "user_id");
                                saveUserString(_login, "user_login");
                                saveUserString(signInResponse.getString("user_identity"), "user_identity");
                                saveUserString(signInResponse.getString("user_avatar"), "user_avatar");
                                saveUserString(signInResponse.getString("user_photo"), "user_photo");
                                saveUserString(signInResponse.getString("user_country_name"), "user_country_name");
                                saveUserInt(signInResponse.getInt("user_country_id"), "user_country_id");
                                saveUserInt(signInResponse.getInt("user_last_id_group_notification"), "user_last_id_group_notification");
                                // Only the result of PasswordHash.make is stored, not the typed
                                // password.
                                saveUserString(PasswordHash.make(password), "user_password");

                                // Screen choice: the list view when the saved display setting is
                                // "list_view"; otherwise the map when Play services report
                                // SUCCESS; otherwise a toast and the list view. Each branch
                                // finishes the host activity.
                                if (appPreferences.getString("default_display_view_setting", "").equals("list_view")) {
                                    SignInFragment.this.startActivity(new Intent(SignInFragment.this.getActivity(), ViewListActivityNew.class));
                                    SignInFragment.this.getActivity().finish();
                                } else if (isPlayServicesAvailable()) {
                                    SignInFragment.this.startActivity(new Intent(SignInFragment.this.getActivity(), MapsActivity.class));
                                    SignInFragment.this.getActivity().finish();
                                } else {
                                    Toast.makeText(SignInFragment.this.getActivity(), SignInFragment.this.getString(R.string.map_view_error), Toast.LENGTH_LONG).show();
                                    SignInFragment.this.startActivity(new Intent(SignInFragment.this.getActivity(), ViewListActivityNew.class));
                                    SignInFragment.this.getActivity().finish();
                                }
                            }
                        } catch (JSONException jsonException) {
                            Toast.makeText(SignInFragment.this.getActivity(), SignInFragment.this.getString(R.string.error), Toast.LENGTH_SHORT).show();
                            showSignInForm();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                        // The flags are cleared only when the watchdog has not fired, because the
                        // timeout handler has already cleared them in that case. The error toast
                        // and the form are shown either way.
                        if (!timedOut) {
                            timeoutThread.interrupt();
                            requestInProgress = false;
                            responded = true;
                        }
                        Toast.makeText(SignInFragment.this.getActivity(), SignInFragment.this.getString(R.string.error), Toast.LENGTH_SHORT).show();
                        showSignInForm();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject res) {
                        // Routes JSON error bodies into the String overload so both kinds of
                        // failure are handled the same way.
                        onFailure(statusCode, headers, (String) null, t);
                    }
                });
            }else{
                // With no connection, no request or watchdog is started; the form comes back at
                // once and the timeout dialog is shown.
                showSignInForm();
                showTimeoutDialog();
            }
        }
    }

    /**
     * Inicia el control del tiempo de espera de una petición si no hay otra en curso.
     */
    private void beginRequest() {
        // Order matters: responded must be false before the thread starts, or the thread would
        // finish without waiting. A call made while a request is already running changes nothing,
        // so the running watchdog goes on covering the new request.
        if (!requestInProgress) {
            createTimeoutThread();
            responded = false;
            timeoutThread.start();
            requestInProgress = true;
            timedOut = false;
        }
    }

    /**
     * Muestra el formulario y habilita los enlaces de idioma.
     */
    private void showSignInForm() {
        // Sets the progress bar to GONE now; the expand animation's listener later sets it to
        // INVISIBLE and re-enables the inputs.
        signInForm.setVisibility(View.VISIBLE);
        signInForm.startAnimation(expandFormAnimation);
        progressBar.setVisibility(View.GONE);
        frenchView.setEnabled(true);
        englishView.setEnabled(true);
    }

    /**
     * Comprueba si el dispositivo puede mostrar el mapa.
     *
     * @return Si está disponible la vista del mapa o no.
     */
    private boolean isPlayServicesAvailable() {
        // Only ConnectionResult.SUCCESS counts; any other status, such as missing or out-of-date
        // Play services, returns false.
        if (com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS) {
            return true;
        }

        return false;
    }

    @Override
    public void onDestroy() {
        // Interrupts the watchdog so it cannot post a timeout dialog after the fragment is gone.
        if (requestInProgress) {
            timeoutThread.interrupt();
            requestInProgress = false;
            responded = true;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE: {

                // The phone recovery screen opens only when the request code is 202 and the first
                // permission is granted; a denial or an empty result array does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openPhoneRecovery();
                }
            }
        }
    }

    public void openEmailRecovery() {
        Intent emailRecoveryIntent = new Intent(getActivity(), EmailPasswordRecoveryActivity.class);
        // Tells the recovery activity which recovery channel was chosen; the phone variant passes
        // "telephone".
        emailRecoveryIntent.putExtra("type", "email");
        startActivity(emailRecoveryIntent);
        getActivity().finish();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The views were bound in onCreateView, which runs first, so the listeners below can be
        // attached safely.
        SignActivity.hideToolbar();
        networkChecker = new NetworkChecker(getActivity());
        apiClient = new NetworkRequests();

        // Gives timeoutThread a value so that interrupt calls made before any request has run have
        // a thread to act on.
        createTimeoutThread();

        reduceFormAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.reduce_form);
        expandFormAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.expand_form);

        reduceFormAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Keeps the user from editing or resubmitting while a request runs, and shows the
                // progress bar.
                emailField.setEnabled(false);
                passwordField.setEnabled(false);
                signInButton.setEnabled(false);
                signUpNowView.setEnabled(false);
                forgotPasswordView.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        expandFormAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                emailField.setEnabled(true);
                passwordField.setEnabled(true);
                signInButton.setEnabled(true);
                signUpNowView.setEnabled(true);
                forgotPasswordView.setEnabled(true);
                // Uses INVISIBLE rather than GONE, so the bar keeps its space in the layout.
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        /**
         * Evento que se llama cuando se intenta iniciar sesión.
         */
        signInButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                attemptSignIn();
            }
        });

        countryCodeSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i,
                                       long l) {

                ((TextView) adapterView.getChildAt(0)).setTextColor(Color.WHITE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        emailField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().matches("[0-9]+")) {
                    countryCodeSpinner.setVisibility(View.VISIBLE);
                } else {
                    countryCodeSpinner.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        signUpNowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSignUpDialog();

            }
        });

        forgotPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPasswordRecoverDialog();

            }
        });

        // Highlights the link of the current language; an empty or other locale highlights
        // neither.
        if (locale.equals("fr")) {
            frenchView.setTypeface(null, Typeface.BOLD);
            frenchView.setTextColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.colorWhite));
        } else if (locale.equals("en")) {
            englishView.setTypeface(null, Typeface.BOLD);
            englishView.setTextColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.colorWhite));
        }

        frenchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the choice and replaces this fragment with a new one; its onCreateView
                // reads the new locale and updates the resource configuration before inflating.
                SharedPreferences.Editor appPreferencesEditor = appPreferences.edit();
                appPreferencesEditor.putString("locale", "fr");
                appPreferencesEditor.apply();

                Fragment frag = new SignInFragment();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

                transaction.replace(R.id.sign_container, frag);
                transaction.commit();
            }
        });

        englishView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor appPreferencesEditor = appPreferences.edit();
                appPreferencesEditor.putString("locale", "en");
                appPreferencesEditor.apply();

                Fragment frag = new SignInFragment();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

                transaction.replace(R.id.sign_container, frag);
                transaction.commit();
            }
        });

        appPreferences.getString("sign_in", "");

        // The form stays hidden behind the progress bar until the phone codes have loaded, or
        // until an error or timeout brings it back.
        signInForm.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        frenchView.setEnabled(false);
        englishView.setEnabled(false);

        if(networkChecker.isConnected()){
            beginRequest();
            RequestParams params = new RequestParams();

            params.put("message", "belvitra.localizer");

            // Fetches the endpoint table. The request sends the package identifier as "message",
            // and the response is expected to be a JSON array of objects.
            NetworkRequests.postData(1000*60*2, AppConfig.apiBaseUrl(getActivity()) + "/links", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    if (timedOut) {
                        return;
                    } else {
                        timeoutThread.interrupt();
                    }
                    requestInProgress = false;
                    responded = true;

                    if (!SignActivity.currentStep.equals("signin")) {
                        return;
                    }

                    try {
                        SharedPreferences.Editor appPreferencesEditor = appPreferences.edit();
                        // i <= length - 1 is the same as i < length; an empty array stores
                        // nothing. An entry with link_name "n" and link "/p" stores key "n" with
                        // the base URL followed by "/p".
                        for (int i = 0; i <= response.length() - 1; i++) {
                            JSONObject link = response.getJSONObject(i);
                            appPreferencesEditor.putString(link.getString("link_name"), AppConfig.apiBaseUrl(getActivity()) + link.getString("link"));
                        }

                        appPreferencesEditor.putBoolean("version_available", false);
                        // Starts a fresh list before the codes are loaded, so codes from an
                        // earlier load are not kept.
                        phoneCodes = new ArrayList<>();

                        // apply writes the map to memory at once, so loadPhoneCodes can read the
                        // new sign-in and phone-code URLs right away.
                        appPreferencesEditor.apply();
                        loadPhoneCodes();
                    } catch (JSONException jsonException) {
                        Toast.makeText(SignInFragment.this.getActivity(), SignInFragment.this.getString(R.string.error), Toast.LENGTH_SHORT).show();
                        showSignInForm();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    if (!timedOut) {
                        timeoutThread.interrupt();
                        requestInProgress = false;
                        responded = true;
                    }
                    Toast.makeText(SignInFragment.this.getActivity(), SignInFragment.this.getString(R.string.error), Toast.LENGTH_SHORT).show();
                    showSignInForm();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject res) {
                    onFailure(statusCode, headers, (String) null, t);
                }
            });
        }else{
            showTimeoutDialog();
        }
    }

    public void createTimeoutThread(){
        timeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // 120000 / 20 = 6000 sleeps of 20 ms. Once responded becomes true, the remaining
                // iterations skip the sleep and the loop ends quickly.
                int sleepLoops = timeoutMillis / 20;

                for (int i = 0; i < sleepLoops; i++) {
                    if(!responded){
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            // An interrupt means a response, failure or onDestroy has arrived, so
                            // the thread exits without sending a message.
                            return;
                        }
                    }
                }

                // The message is sent only when the whole wait passed with no response and no
                // interrupt; the handler then marks the request as timed out.
                if(!responded && !Thread.currentThread().isInterrupted()){
                    Message message = new Message();
                    timeoutHandler.sendMessage(message);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RESULT_REQUEST_CODE) {
            if (resultCode == getActivity().RESULT_OK) {
                // Relies on the dialog field, which only showPasswordRecoverDialog assigns.
                dialog.dismiss();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Obtiene el listado de indicativos telefónicos.
     */
    public void loadPhoneCodes() {

        if(networkChecker.isConnected()){
            beginRequest();
            // The URL comes from the preferences under the key named by
            // R.string.access_phone_code_, which the /links response must have stored.
            NetworkRequests.getJson(1000*60*2, appPreferences.getString(getString(R.string.access_phone_code_), ""), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    if (timedOut) {
                        return;
                    } else {
                        timeoutThread.interrupt();
                    }
                    requestInProgress = false;
                    responded = true;

                    if (!SignActivity.currentStep.equals("signin")) {
                        return;
                    }

                    try {
                        // Appends each "phone_code" in response order; the first one becomes the
                        // spinner's default selection.
                        for (int i = 0; i <= response.length() - 1; i++) {
                            JSONObject phoneCode = response.getJSONObject(i);
                            phoneCodes.add(phoneCode.getString("phone_code"));
                        }

                        ArrayAdapter<String> phoneCodesAdapter = new ArrayAdapter<>(SignInFragment.this.getActivity(), android.R.layout.simple_spinner_item, phoneCodes);
                        phoneCodesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        countryCodeSpinner.setAdapter(phoneCodesAdapter);

                        // This is the normal end of the startup chain: the form appears, the
                        // progress bar goes away and the language links are enabled.
                        signInForm.setVisibility(View.VISIBLE);
                        signInForm.startAnimation(expandFormAnimation);

                        progressBar.setVisibility(View.GONE);
                        frenchView.setEnabled(true);
                        englishView.setEnabled(true);

                    } catch (JSONException jsonException) {
                        Toast.makeText(SignInFragment.this.getActivity(), SignInFragment.this.getString(R.string.error), Toast.LENGTH_SHORT).show();
                        showSignInForm();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    if (!timedOut) {
                        timeoutThread.interrupt();
                        requestInProgress = false;
                        responded = true;
                    }
                    Toast.makeText(SignInFragment.this.getActivity(), SignInFragment.this.getString(R.string.error), Toast.LENGTH_SHORT).show();
                    showSignInForm();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject res) {
                    onFailure(statusCode, headers, (String) null, t);
                }
            });
        }else{
            showTimeoutDialog();
        }
    }

    public void openPhoneRecovery() {
        Intent phoneRecoveryIntent = new Intent(getActivity(), PhonePasswordRecoveryActivity.class);
        phoneRecoveryIntent.putExtra("type", "telephone");
        startActivity(phoneRecoveryIntent);
        getActivity().finish();
    }

    public void showPasswordRecoverDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_password_recover, null);

        TextView phoneTextView = dialogView.findViewById(R.id.phone);
        TextView emailTextView = dialogView.findViewById(R.id.email);

        // Stored in the field rather than a local so that onActivityResult can dismiss it.
        dialog = new Dialog(getActivity(),
                R.style.MaterialDialogSheet);
        dialog.setContentView(dialogView);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        dialog.show();

        phoneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                openPhoneRecovery();
            }
        });

        emailTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                openEmailRecovery();
            }
        });
    }

    /**
     * Muestra un listado de tipos de login posibles (teléfono móvil o correo electrónico).
     */
    public void showSignUpDialog() {

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_new_account_login_type, null);

        TextView phoneTextView = dialogView.findViewById(R.id.phone);
        TextView emailTextView = dialogView.findViewById(R.id.email);

        // This local shadows the dialog field, so onActivityResult never dismisses this dialog.
        final Dialog dialog = new Dialog(getActivity(),
                R.style.MaterialDialogSheet);
        dialog.setContentView(dialogView);

        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Only a choice of login type closes the dialog; tapping outside it does not.
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();

        phoneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the first sign-up step with the chosen login type in its arguments.
                Fragment frag = new SignUpStep1Fragment();

                Bundle b = new Bundle();
                b.putString("login_type", "telephone");
                frag.setArguments(b);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

                transaction.replace(R.id.sign_container, frag);
                transaction.commit();
                // Changing the step makes any sign-in response still in flight be ignored by the
                // callbacks above.
                SignActivity.currentStep = "signupstep1";

                dialog.dismiss();
            }
        });

        emailTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment frag = new SignUpStep1Fragment();

                Bundle b = new Bundle();
                b.putString("login_type", "email");
                frag.setArguments(b);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

                transaction.replace(R.id.sign_container, frag);
                transaction.commit();
                SignActivity.currentStep = "signupstep1";

                dialog.dismiss();
            }
        });
    }

    public void showTimeoutDialog() {
        // Returns early when the fragment is detached, for example when the timeout fires after
        // the user has left.
        if (getActivity() == null) {
            return;
        }
        View timeoutView = getActivity().getLayoutInflater().inflate(R.layout.timeout_dialog, null);

        TextView positiveButtonTextView = timeoutView.findViewById(R.id.positive_button);

        final Dialog dialog = new Dialog(getActivity(),
                R.style.MaterialDialogSheet);
        dialog.setContentView(timeoutView);
        // The dialog cannot be dismissed with the back button; only its button closes it.
        dialog.setCancelable(false);

        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        dialog.show();

        positiveButtonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    public void saveUserInt(int value, String userInformationKey) {
        // The preferences are fetched again on each call. apply saves the value in memory at once
        // and writes it to disk later.
        userPreferences = getActivity().getSharedPreferences("user_informations", Context.MODE_PRIVATE);

        SharedPreferences.Editor userPreferencesEditor = userPreferences.edit();

        userPreferencesEditor.putInt(userInformationKey, value);
        userPreferencesEditor.apply();
    }

    public void saveUserString(String value, String userInformationKey) {
        userPreferences = getActivity().getSharedPreferences("user_informations", Context.MODE_PRIVATE);

        SharedPreferences.Editor userPreferencesEditor = userPreferences.edit();

        userPreferencesEditor.putString(userInformationKey, value);
        userPreferencesEditor.apply();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {

        // "app_informations" holds the locale, the endpoint URLs and display settings;
        // "user_informations" holds the signed-in user's data.
        appPreferences = getActivity().getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        userPreferences = getActivity().getSharedPreferences("user_informations", Context.MODE_PRIVATE);

        //Se obtiene el idioma seleccionado por el usuario.
        locale = appPreferences.getString("locale", "");

        //Se carga el idioma seleccionado por el usuario.
        Configuration config = new Configuration();

        // Must run before inflate so that the layout's strings resolve in the chosen language; an
        // empty or other value keeps the device configuration.
        switch (locale) {
            case "en":
                config.locale = Locale.ENGLISH;
                getResources().updateConfiguration(config, null);
                break;
            case "fr":
                config.locale = Locale.FRENCH;
                getResources().updateConfiguration(config, null);
                break;
        }

        View view = inflater.inflate(R.layout.fragment_sign_in, container, false);

        signInForm = view.findViewById(R.id.sign_in_form);
        countryCodeSpinner = view.findViewById(R.id.country_code);
        emailField = view.findViewById(R.id.email);
        passwordField = view.findViewById(R.id.password);
        signInButton = view.findViewById(R.id.sign_in_button);
        signUpNowView = view.findViewById(R.id.sign_up_now);
        forgotPasswordView = view.findViewById(R.id.password_forgotten);
        progressBar = view.findViewById(R.id.loading);
        // Gives initial focus to the sign-up link rather than to the input fields.
        signUpNowView.requestFocus();
        frenchView = view.findViewById(R.id.french);
        englishView = view.findViewById(R.id.english);

        return view;
    }
}
