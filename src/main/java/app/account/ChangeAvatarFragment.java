/*
 * Lets the user replace or remove their avatar value by posting the user id and new value to an
 * address read from prefs, then returns to the account screen on success. The user id and current
 * avatar come from the fragment arguments; save validates the typed text and delete asks for
 * confirmation, and both then go through changeAvatar, which locks the form while a request is
 * pending. A watchdog thread and a main-thread handler share the checking, responded and timedOut
 * flags to show a timeout dialog when no reply comes. The error, failure, timeout and offline
 * paths re-enable the form, and on success the server's avatar value is stored in
 * user_informations before the fragment is replaced.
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
import androidx.fragment.app.FragmentTransaction;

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

public class ChangeAvatarFragment extends Fragment {

    private EditText avatarInput;
    private Button saveButton;
    private Button deleteButton;
    private ProgressBar loadingBar;

    public NetworkRequests apiClient;
    private NetworkChecker networkChecker;

    private SharedPreferences prefs;
    private String locale = "";

    private Thread timeoutThread;
    private int timeout = 120000;
    private boolean timedOut = false;
    /**
     * Runs on the main thread when the watchdog gives up: it flags the request as timed out so a
     * late success returns early, unlocks the form and shows the dialog.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            timedOut = true;
            checking = false;
            loadingBar.setVisibility(View.GONE);
            avatarInput.setEnabled(true);
            saveButton.setEnabled(true);
            deleteButton.setEnabled(true);
            showTimeoutDialog();
        }
    };

    /**
     * checking is true while a watchdog runs; responded is volatile because the watchdog thread
     * polls it while callbacks on the main thread set it.
     */
    private boolean checking = false;
    private volatile boolean responded = false;

    /**
     * Starts a fresh watchdog only when none is running, resetting responded first so the new
     * thread does not see an earlier reply and clearing timedOut so the coming success is handled.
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
     * Stops a running watchdog when the fragment goes away; responded makes its remaining loop
     * skip sleeping and keeps it from posting a timeout for a destroyed fragment.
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
     * Sends the new value and locks the input and both buttons until an outcome is known; both the
     * save path and the confirmed delete path call this, so one request serves both.
     */
    public void changeAvatar(int user_id, String new_user_avatar) {

        RequestParams params = new RequestParams();
        params.put("user_id", user_id);
        params.put("user_avatar", new_user_avatar);

        avatarInput.setEnabled(false);
        saveButton.setEnabled(false);
        deleteButton.setEnabled(false);
        loadingBar.setVisibility(View.VISIBLE);

        if (networkChecker.isConnected()) {
            final String link = prefs.getString(getString(R.string.change_avatar_), "");
            // The watchdog starts just before the request so both measure the same interval.
            startTimeout();
            NetworkRequests.postData(
                    timeout,
                    link,
                    params,
                    new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

                    // A reply after the timeout dialog appeared is ignored; the handler already
                    // unlocked the form.
                    if (timedOut) {
                        return;
                    }

                    // The interrupt ends the watchdog's current sleep and responded makes it exit
                    // without posting a timeout.
                    timeoutThread.interrupt();
                    checking = false;
                    responded = true;

                    // Acts only while the dashboard still shows this screen, so a late reply
                    // cannot navigate away from some other screen.
                    if (DashboardActivity.currentScreen.equals("account_change_avatar")) {
                        try {
                            // Reads message from the first object of the array; a success also
                            // carries user_avatar, and any parsing error lands in the catch below.
                            JSONObject obj = response.getJSONObject(0);
                            String msg = obj.getString("message");
                            if (msg.equals("success")) {

                                Toast.makeText(ChangeAvatarFragment.this.getActivity(), getString(R.string.avatar_changed), Toast.LENGTH_SHORT).show();
                                // The avatar returned by the server, not the typed text, is saved,
                                // so the account screen shows the server's value.
                                saveUserPreference(obj.getString("user_avatar"), "user_avatar");
                                Fragment requestedFragment = new AccountFragment();
                                String screenName = "my_account";
                                navigateTo(requestedFragment, screenName);

                            }
                            else if (msg.equals("failed")) {
                                // On failed the form is unlocked and kept on screen for another
                                // try.
                                loadingBar.setVisibility(View.GONE);
                                avatarInput.setEnabled(true);
                                saveButton.setEnabled(true);
                                deleteButton.setEnabled(true);
                                Toast.makeText(ChangeAvatarFragment.this.getActivity(), getString(R.string.avatar_cannot_be_changed), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            loadingBar.setVisibility(View.GONE);
                            avatarInput.setEnabled(true);
                            saveButton.setEnabled(true);
                            deleteButton.setEnabled(true);
                            Toast.makeText(ChangeAvatarFragment.this.getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                        }
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    // Stops the watchdog so no timeout dialog follows the error toast.
                    timeoutThread.interrupt();
                    checking = false;
                    responded = true;
                    Toast.makeText(ChangeAvatarFragment.this.getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                    loadingBar.setVisibility(View.GONE);
                    avatarInput.setEnabled(true);
                    saveButton.setEnabled(true);
                    deleteButton.setEnabled(true);
                }

            });

        } else {
            // Offline, nothing is sent; the form is unlocked and the timeout dialog is shown.
            loadingBar.setVisibility(View.GONE);
            avatarInput.setEnabled(true);
            saveButton.setEnabled(true);
            deleteButton.setEnabled(true);
            showTimeoutDialog();
        }

    }

    /**
     * Replaces the content of R.id.container with the given fragment and records screenName in the
     * dashboard's static currentScreen, which response callbacks compare against; a null name
     * leaves the recorded screen unchanged.
     */
    public void navigateTo(Fragment requestedFragment, String screenName) {
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.expand_form, R.anim.reduce_form)
                .replace(R.id.container, requestedFragment);
        fragmentTransaction.commit();

        if (screenName != null) {
            DashboardActivity.currentScreen = screenName;
        }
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

                // 120000 / 20 gives 6000 steps of 20 ms, about two minutes, matching the HTTP
                // timeout; once responded is set the remaining steps pass without sleeping.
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
     * Trims the typed value and rejects it when blank or when it contains an asterisk, putting the
     * error on the field and focusing it; only a valid value is sent, so " cat " goes out as cat
     * while a*b shows the not-allowed-character error.
     */
    public void validateAvatar(int user_id) {

        View name_view = null;
        boolean validation_error = false;

        // Clears any earlier error first so a corrected value does not keep the old message.
        avatarInput.setError(null);
        String value = avatarInput.getText().toString().trim();
        if (value.trim().equals("")) {
            validation_error = true;
            name_view = avatarInput;
            avatarInput.setError(getString(R.string.error_empty_avatar));
        }
        else if (value.contains("*")) {
            validation_error = true;
            name_view = avatarInput;
            avatarInput.setError(getString(R.string.error_no_allowed_character));
        }

        if (validation_error) {
            name_view.requestFocus();
        }
        else {
            String new_user_avatar = value;
            changeAvatar(user_id, new_user_avatar);
        }

    }

    /**
     * Asks before sending new_user_avatar; the dialog can be cancelled by back or an outside tap,
     * and only the positive button calls changeAvatar.
     */
    public void confirmDeleteAvatar(int user_id, String new_user_avatar) {

        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.delete_avatar_dialog, null);
        final TextView positive_button = dialogView.findViewById(R.id.positive_button);
        final TextView negative_button = dialogView.findViewById(R.id.negative_button);

        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        dialog.setContentView(dialogView);
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();

        positive_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                changeAvatar(user_id, new_user_avatar);
            }
        });

        negative_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Skips the dialog when detached, as the timeout message can arrive after the user left; the
     * dialog closes only through its button.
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

    /**
     * Writes one string under option in user_informations; apply updates the in-memory preferences
     * at once and writes to disk in the background, so the next screen reads the new value.
     */
    public void saveUserPreference(String value, String option) {
        SharedPreferences.Editor saver = getActivity().getSharedPreferences("user_informations", Context.MODE_PRIVATE).edit();
        saver.putString(option, value);
        saver.apply();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Applies the stored language to the resources before inflating so the form's strings come
        // out in French or English; other values leave the configuration unchanged.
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

        View root = inflater.inflate(R.layout.fragment_change_avatar, container, false);
        avatarInput = root.findViewById(R.id.avatar);
        saveButton = root.findViewById(R.id.valid);
        deleteButton = root.findViewById(R.id.delete_avatar);
        loadingBar = root.findViewById(R.id.loading);

        return root;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().setTitle(getString(R.string.change_my_avatar));

        networkChecker = new NetworkChecker(getActivity());
        apiClient = new NetworkRequests();
        createTimeoutThread();

        // The arguments must hold user_id and user_avatar; a missing bundle or avatar string
        // throws a NullPointerException here or at the trim below.
        Bundle bundle = this.getArguments();
        final int user_id = bundle.getInt("user_id");
        final String user_avatar = bundle.getString("user_avatar");

        // A blank current avatar disables the delete button; otherwise the current value is shown
        // as the input hint.
        if (user_avatar.trim().equals("")) {
            deleteButton.setEnabled(false);
        }
        else {
            avatarInput.setHint(bundle.getString("user_avatar"));
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAvatar(user_id);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete sends an empty avatar value through the same change request once
                // confirmed.
                confirmDeleteAvatar(user_id, "");
            }
        });

    }

}
