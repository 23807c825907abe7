/*
 * Lets a signed-in user edit an event's type, name, description and its lists of telephones,
 * emails and web sites, then sends the change to a server and hands the new values back to the
 * caller. onCreate reads the current values from the starting intent, locks the form, and starts
 * two loads: event types for the spinner and phone codes for the telephone dialog. Whichever of
 * the two finishes second fills the form and unlocks it. Contacts exist only as inflated rows in
 * three layouts until the finish button reads them back, joins each kind into a ';'-terminated
 * string and sends everything in one request. Each request is watched by a countdown thread that
 * reports back through a main-thread Handler, and any response arriving after the timeout is
 * ignored.
 */
package belvitra.localizer.fragments.fragments_event.fragments_edit_event;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import belvitra.localizer.R;
import belvitra.localizer.activities.MapsActivity;
import belvitra.localizer.activities.ViewListActivityNew;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.ImageUtils;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

/**
 * Its state lives in fields shared by UI listeners, network callbacks and the countdown thread.
 * The countdown thread reads responseReceived, and that field is volatile so the thread sees
 * writes made on the main thread.
 */
public class EditEventActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private Button finishButton;
    /**
     * Entry 0 of its adapter is the localized "select" placeholder, so position 0 means no type is
     * chosen; the finish handler rejects that position.
     */
    private Spinner typeSpinner;
    private EditText nameInput,
                     descriptionInput;
    /**
     * counterView shows how many of the 50 allowed name characters remain, and each label is a
     * placeholder that is visible only while its layout has no rows.
     */
    private TextView counterView,
                     telephoneLabel,
                     emailLabel,
                     webSiteLabel;
    /**
     * These buttons open the same add dialogs as tapping the matching row.
     */
    private ImageButton addPhoneButton,
                        addEmailButton,
                        addWebSiteButton;
    /**
     * Tapping a row opens its add dialog. The rows are disabled while the loads run and while an
     * edit is being sent, and a disabled view ignores the tap.
     */
    private RelativeLayout phoneRow,
                           emailRow,
                           webSiteRow;
    /**
     * The inflated rows in these containers are the only record of the contact lists until the
     * finish handler joins them into strings.
     */
    private LinearLayout telephoneLayout,
                         emailLayout,
                         webSiteLayout;
    /**
     * Visible from onCreate until both loads finish, and again while an edit is being sent.
     */
    private ProgressBar loadingBar;

    /**
     * userPreferences supplies user_id, and appPreferences supplies the locale and the endpoint
     * strings, which are looked up under keys taken from string resources.
     */
    private SharedPreferences userPreferences,
                              appPreferences;

    private NetworkChecker networkChecker;
    public NetworkRequests httpClient;

    /**
     * Filled in response order by loadPhoneCodes. The telephone dialog wraps this same list in its
     * spinner adapter.
     */
    ArrayList<String> phoneCodes;
    /**
     * Built only when finish is tapped, as the text of each row followed by ';'. For example, rows
     * "a" and "b" give "a;b;". The same strings are sent to the server and put into the result
     * intent.
     */
    private String telephones = "",
                   emails =     "",
                   webSites =   "";

    /**
     * Values of the event as the caller passed them. They prefill the form, and after a successful
     * save the new type and name are compared with eventType and eventName.
     */
    private String eventType =         null,
                   eventName =         null,
                   eventDescription =  null,
                   initialTelephone =  null,
                   initialEmail =      null,
                   initialWebSite =    null;

    // The form is unlocked only once both the phone codes and the event types have loaded
    private boolean phoneCodesLoading = false,
                    typeLoading =       false;

    /**
     * Read from app preferences. "en" or "fr" switches the resources in onCreate; the same value
     * is sent with the type request and selects the JSON key that holds each type's name.
     */
    private String locale = "";

    /**
     * A new Thread is made for each countdown because a Java Thread can be started only once.
     */
    private Thread timeoutThread;
    /**
     * The thread turns this into 120000 / 20 = 6000 sleeps of 20 ms, which is about two minutes
     * plus scheduling delay.
     */
    private int timeoutMillis = 120000;
    /**
     * Set on the main thread when the countdown fires. Each success handler returns at once while
     * it is true, so a response that arrives after the timeout dialog changes nothing.
     */
    private boolean timedOut = false;

    /**
     * Built on the main thread with no looper argument, so it binds to that thread's looper and
     * handleMessage runs where views and dialogs may be touched. The countdown thread only sends
     * it an empty message.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            timedOut = true;
            // Clearing requestPending lets the next startRequestTimer call begin a fresh
            // countdown.
            requestPending = false;
            showTimeoutDialog();
        }
    };

    /**
     * True while a countdown runs. startRequestTimer does nothing while it is set, so a request
     * started during another request's countdown shares that countdown instead of getting its own.
     */
    private boolean requestPending = false;

    /**
     * Once true, the countdown loop stops sleeping, runs through its remaining steps at once and
     * sends no timeout message.
     */
    private volatile boolean responseReceived = false;

    /**
     * While true, Back and the toolbar home arrow are swallowed. It is set just before the edit
     * request is sent.
     */
    private boolean isSubmitting = false;

    /**
     * Starts the countdown for a request that is about to be sent. responseReceived is cleared
     * before the thread starts so the new thread does not see a true left over from the previous
     * request and finish early.
     */
    private void startRequestTimer() {
        if (!requestPending) {
            prepareTimeoutThread();
            responseReceived = false;
            timeoutThread.start();
            requestPending = true;
            timedOut = false;
        }
    }

    /**
     * Ends the countdown and unlocks the form after an edit that did not go through. The joined
     * lists are cleared because the next tap builds them again from the rows.
     */
    private void unlockFormAfterFailedEdit() {
        // The interrupt only cuts the current 20 ms sleep short. Setting responseReceived is what
        // lets the thread finish without posting a timeout.
        timeoutThread.interrupt();
        requestPending = false;
        responseReceived = true;
        isSubmitting = false;
        telephones = "";
        emails = "";
        webSites = "";
        // Re-enables exactly the controls that the finish handler disabled before sending.
        loadingBar.setVisibility(View.GONE);
        typeSpinner.setEnabled(true);
        nameInput.setEnabled(true);
        descriptionInput.setEnabled(true);
        phoneRow.setEnabled(true);
        emailRow.setEnabled(true);
        webSiteRow.setEnabled(true);
        finishButton.setEnabled(true);
    }

    /**
     * Rebuilds telephone rows from a ';'-separated string in the form the intent supplies.
     * String.split drops trailing empty pieces, so "a;b;" yields the two rows "a" and "b", while
     * "a;;b" also gives an empty middle row. Telephone rows get only a delete handler and no
     * tap-to-edit. The callers first check that the trimmed string is not empty.
     */
    public void populateTelephones(String telephones) {
        String[] telephoneArray = telephones.split(";");
        for (int i = 0; i < telephoneArray.length; i ++) {
            final View row = getLayoutInflater().inflate(R.layout.telephone_adder_item, null);
            final TextView telephoneTextView = row.findViewById(R.id.telephone);
            final ImageButton deleteTelephoneButton = row.findViewById(R.id.delete);
            telephoneTextView.setText(telephoneArray[i]);
            deleteTelephoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removing the last row brings the placeholder label back. The deleted text
                    // cannot be recovered, because the row was its only record.
                    telephoneLayout.removeView(row);
                    if (telephoneLayout.getChildCount() == 0) {
                        telephoneLabel.setVisibility(View.VISIBLE);
                    }
                }
            });
            // Hides the placeholder once any row exists; repeating this on each pass has no
            // further effect.
            telephoneLabel.setVisibility(View.GONE);
            telephoneLayout.addView(row);
        }
    }

    /**
     * Splits the string the same way as populateTelephones. Each email row can also be tapped to
     * open an edit dialog prefilled with its text. An edit replaces the row's text in place, so
     * the entry keeps its position in the joined list.
     */
    public void populateEmails(String emails) {
        String[] emailArray = emails.split(";");
        for (int i = 0; i < emailArray.length; i ++) {
            final View row = getLayoutInflater().inflate(R.layout.email_adder_item, null);
            final TextView emailTextView = row.findViewById(R.id.email);
            final ImageButton deleteEmailButton = row.findViewById(R.id.delete);
            emailTextView.setText(emailArray[i]);
            deleteEmailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    emailLayout.removeView(row);
                    if (emailLayout.getChildCount() == 0) {
                        emailLabel.setVisibility(View.VISIBLE);
                    }
                }
            });
            // A fresh dialog is inflated on every tap. The edited value is written back into this
            // row's TextView, which is where the finish handler reads it.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final View addEmailDialogLayout = getLayoutInflater().inflate(R.layout.add_email_dialog, null);
                    TextView positiveButtonTextView = addEmailDialogLayout.findViewById(R.id.positive_button);
                    TextView negativeButtonTextView = addEmailDialogLayout.findViewById(R.id.negative_button);
                    final EditText emailInput = addEmailDialogLayout.findViewById(R.id.email);
                    emailInput.setText(emailTextView.getText());
                    final Dialog addEmailDialog = new Dialog(EditEventActivity.this, R.style.MaterialDialogSheet);
                    addEmailDialog.setContentView(addEmailDialogLayout);
                    addEmailDialog.setCancelable(true);
                    addEmailDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    addEmailDialog.show();
                    positiveButtonTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // An empty field does nothing and keeps the dialog open.
                            if (emailInput.getText().toString().equals("")) {

                            }
                            else {
                                // The trimmed text replaces the row's text, and the dialog closes
                                // only in this branch.
                                String email = emailInput.getText().toString().trim();
                                emailTextView.setText(email);
                                addEmailDialog.dismiss();
                            }
                        }
                    });
                    negativeButtonTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            addEmailDialog.dismiss();
                        }
                    });
                }
            });
            emailLabel.setVisibility(View.GONE);
            emailLayout.addView(row);
        }
    }

    /**
     * Splits the string the same way as populateTelephones, and each web site row gets delete and
     * tap-to-edit handlers like the email rows.
     */
    public void populateWebSites(String webSites) {
        String[] webSiteArray = webSites.split(";");
        for (int i = 0; i < webSiteArray.length; i ++) {
            final View row = getLayoutInflater().inflate(R.layout.web_site_adder_item, null);
            final TextView webSiteTextView = row.findViewById(R.id.web_site);
            final ImageButton deleteWebSiteButton = row.findViewById(R.id.delete);
            webSiteTextView.setText(webSiteArray[i]);
            deleteWebSiteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    webSiteLayout.removeView(row);
                    if (webSiteLayout.getChildCount() == 0) {
                        webSiteLabel.setVisibility(View.VISIBLE);
                    }
                }
            });
            // Opens a new dialog prefilled with this row's text on each tap, and writes an
            // accepted edit back into the same row.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final View addWebSiteDialogLayout = getLayoutInflater().inflate(R.layout.add_web_site_dialog, null);
                    TextView positiveButtonTextView = addWebSiteDialogLayout.findViewById(R.id.positive_button);
                    TextView negativeButtonTextView = addWebSiteDialogLayout.findViewById(R.id.negative_button);
                    final EditText webSiteInput = addWebSiteDialogLayout.findViewById(R.id.web_site);
                    webSiteInput.setText(webSiteTextView.getText());
                    final Dialog addWebSiteDialog = new Dialog(EditEventActivity.this, R.style.MaterialDialogSheet);
                    addWebSiteDialog.setContentView(addWebSiteDialogLayout);
                    addWebSiteDialog.setCancelable(true);
                    addWebSiteDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    addWebSiteDialog.show();
                    positiveButtonTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // An empty field does nothing and keeps the dialog open; any other
                            // text is trimmed and replaces the row's text.
                            if (webSiteInput.getText().toString().equals("")) {

                            }
                            else {
                                String webSite = webSiteInput.getText().toString().trim();
                                webSiteTextView.setText(webSite);
                                addWebSiteDialog.dismiss();
                            }
                        }
                    });
                    negativeButtonTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            addWebSiteDialog.dismiss();
                        }
                    });
                }
            });
            webSiteLabel.setVisibility(View.GONE);
            webSiteLayout.addView(row);
        }
    }

    // Waits in 20 ms steps and reports a timeout unless a response arrived meanwhile
    public void prepareTimeoutThread() {
        // Only builds the thread; startRequestTimer starts it. Calling this from onCreate means
        // timeoutThread holds a Thread from the start, so the interrupt calls in the handlers
        // always have an object to act on.
        timeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // With the default timeoutMillis this gives 6000 steps.
                int timeSpan = timeoutMillis / 20;
                // When responseReceived turns true, the loop keeps counting but skips the sleep,
                // so the remaining steps finish almost at once.
                for (int i = 0; i < timeSpan; i ++) {
                    if (!responseReceived) {
                        try {
                            Thread.sleep(20);
                        }
                        catch (InterruptedException exception) {

                        }
                    }
                }
                // Checked again after the loop so that a response arriving during the last sleep
                // still suppresses the message.
                if (!responseReceived) {
                    Message message = new Message();
                    timeoutHandler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Fetches phone codes from the endpoint stored in app preferences and appends each
     * "phone_code" value to phoneCodes. On success it clears phoneCodesLoading, and if the type
     * load has already finished it fills and unlocks the form. The type handler contains the same
     * block, and only the second of the two handlers to succeed runs it. Without a connection
     * nothing is sent and this method shows no dialog.
     */
    public void loadPhoneCodes() {
        phoneCodesLoading = true;
        // The contact rows stay disabled until both loads are done, so tapping them does nothing
        // before then.
        phoneRow.setEnabled(false);
        emailRow.setEnabled(false);
        webSiteRow.setEnabled(false);

        RequestParams parameters = new RequestParams();

        if (networkChecker.isConnected()) {
            startRequestTimer();
            // The first argument is passed to NetworkRequests unchanged. The local countdown still
            // uses timeoutMillis.
            NetworkRequests.postData(
                    120000,
                    appPreferences.getString(getString(R.string.access_phone_code_), ""),
                    parameters,
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode,
                                      Header[] headers,
                                      String responseString,
                                      Throwable throwable) {
                            // Only a toast is shown. The flags, the countdown and the locked form
                            // stay as they are, and because responseReceived is not set, the
                            // countdown can still end in the timeout dialog.
                            Toast.makeText(
                                    EditEventActivity.this,
                                    getString(R.string.error),
                                    Toast.LENGTH_SHORT
                            ).show();
                        }

                        @Override
                        public void onSuccess(int statusCode,
                                      Header[] headers,
                                      JSONArray response) {

                            if (timedOut) {
                                return;
                            }

                            // The countdown is stopped before the isFinishing check, so an
                            // activity that is closing also gets no timeout dialog.
                            timeoutThread.interrupt();
                            requestPending = false;
                            responseReceived = true;

                            if (isFinishing())
                                return;

                            try {
                                // An element without "phone_code" throws JSONException and ends
                                // the loop. The codes read so far are kept, but phoneCodesLoading
                                // stays true, so this handler does not unlock the form.
                                for (int i = 0; i < response.length(); i ++) {
                                    JSONObject codeObject =
                                            response.getJSONObject(i);
                                    phoneCodes.add(
                                            codeObject.getString("phone_code")
                                    );
                                }
                                phoneCodesLoading = false;
                                // If the type load is still running, its own handler will find
                                // phoneCodesLoading false and do the filling instead.
                                if (!typeLoading) {
                                    loadingBar.setVisibility(View.GONE);
                                    nameInput.setText(eventName);
                                    descriptionInput.setText(eventDescription);
                                    // The intent must carry the telephone, email and web_site
                                    // extras, because a null value here throws
                                    // NullPointerException on trim.
                                    if (!initialTelephone.trim().equals("")) {
                                        populateTelephones(initialTelephone);
                                    }
                                    if (!initialEmail.trim().equals("")) {
                                        populateEmails(initialEmail);
                                    }
                                    if (!initialWebSite.trim().equals("")) {
                                        populateWebSites(initialWebSite);
                                    }
                                    typeSpinner.setEnabled(true);
                                    nameInput.setEnabled(true);
                                    descriptionInput.setEnabled(true);
                                    phoneRow.setEnabled(true);
                                    emailRow.setEnabled(true);
                                    webSiteRow.setEnabled(true);
                                    finishButton.setEnabled(true);
                                }
                            }
                            catch (JSONException exception) {

                            }
                        }
                    }
            );
        }
    }

    /**
     * Opens an empty dialog for a new email. A valid entry becomes a new row at the end of
     * emailLayout, with delete and tap-to-edit handlers like the rows from populateEmails. An
     * empty field leaves the dialog open, and text that ImageUtils.isValidEmail rejects after
     * trimming shows an error on the field instead.
     */
    public void showAddEmailDialog() {
        final View addEmailDialogLayout = getLayoutInflater().inflate(R.layout.add_email_dialog, null);
        TextView positiveButtonTextView = addEmailDialogLayout.findViewById(R.id.positive_button);
        TextView negativeButtonTextView = addEmailDialogLayout.findViewById(R.id.negative_button);
        final EditText emailInput = addEmailDialogLayout.findViewById(R.id.email);
        final Dialog addEmailDialog = new Dialog(EditEventActivity.this, R.style.MaterialDialogSheet);
        addEmailDialog.setContentView(addEmailDialogLayout);
        addEmailDialog.setCancelable(true);
        addEmailDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        addEmailDialog.show();
        positiveButtonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (emailInput.getText().toString().equals("")) {

                }
                else if (!ImageUtils.isValidEmail(emailInput.getText().toString().trim())) {
                    // The dialog stays open with the error shown, so the user can correct the
                    // entry.
                    emailInput.setError(getString(R.string.error_format_email));
                }
                else {
                    // The value is trimmed before it is checked, shown and later joined.
                    final String email = emailInput.getText().toString().trim();
                    final View row = getLayoutInflater().inflate(R.layout.email_adder_item, null);
                    final TextView emailTextView = row.findViewById(R.id.email);
                    final ImageButton deleteEmailButton = row.findViewById(R.id.delete);
                    emailTextView.setText(email);
                    deleteEmailButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            emailLayout.removeView(row);
                            if (emailLayout.getChildCount() == 0) {
                                emailLabel.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // These locals shadow the add dialog's names. They belong to a new
                            // dialog that edits only this row.
                            final View addEmailDialogLayout = getLayoutInflater().inflate(R.layout.add_email_dialog, null);
                            TextView positiveButtonTextView = addEmailDialogLayout.findViewById(R.id.positive_button);
                            TextView negativeButtonTextView = addEmailDialogLayout.findViewById(R.id.negative_button);
                            final EditText emailInput = addEmailDialogLayout.findViewById(R.id.email);
                            emailInput.setText(emailTextView.getText());
                            final Dialog addEmailDialog = new Dialog(EditEventActivity.this, R.style.MaterialDialogSheet);
                            addEmailDialog.setContentView(addEmailDialogLayout);
                            addEmailDialog.setCancelable(true);
                            addEmailDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                            addEmailDialog.show();
                            positiveButtonTextView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (emailInput.getText().toString().equals("")) {

                                    }
                                    else {
                                        String email = emailInput.getText().toString().trim();
                                        emailTextView.setText(email);
                                        addEmailDialog.dismiss();
                                    }
                                }
                            });
                            negativeButtonTextView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    addEmailDialog.dismiss();
                                }
                            });
                        }
                    });
                    // Hides the placeholder before the row is added, and the add dialog is
                    // dismissed only after that, so a rejected entry never closes it.
                    emailLabel.setVisibility(View.GONE);
                    emailLayout.addView(row);
                    addEmailDialog.dismiss();
                }
            }
        });
        negativeButtonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addEmailDialog.dismiss();
            }
        });
    }

    /**
     * Opens a dialog with a phone code spinner over phoneCodes and a number field. The selected
     * code and the trimmed number are joined with nothing in between, so code "+1" and number
     * "5550100" give "+15550100". Rows added here can only be deleted, not edited.
     */
    public void showAddTelephoneDialog() {
        final View addTelephoneDialogLayout = getLayoutInflater().inflate(R.layout.add_telephone_dialog, null);
        TextView positiveButtonTextView = addTelephoneDialogLayout.findViewById(R.id.positive_button);
        TextView negativeButtonTextView = addTelephoneDialogLayout.findViewById(R.id.negative_button);
        final Spinner phoneCodeSpinner = addTelephoneDialogLayout.findViewById(R.id.phone_code);
        final EditText telephoneInput = addTelephoneDialogLayout.findViewById(R.id.telephone);
        // The adapter wraps phoneCodes itself, so the spinner shows whatever the list holds at the
        // moment the dialog opens.
        ArrayAdapter<String> phoneCodeAdapter = new ArrayAdapter<> (this, android.R.layout.simple_spinner_item, phoneCodes);
        phoneCodeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        phoneCodeSpinner.setAdapter(phoneCodeAdapter);
        final Dialog addTelephoneDialog = new Dialog(EditEventActivity.this, R.style.MaterialDialogSheet);
        addTelephoneDialog.setContentView(addTelephoneDialogLayout);
        addTelephoneDialog.setCancelable(true);
        addTelephoneDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        addTelephoneDialog.show();
        positiveButtonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the checks, so an empty number or a missing code
                // closes it without adding anything. A missing code also shows a toast.
                addTelephoneDialog.dismiss();
                if (telephoneInput.getText().toString().equals("")) {

                }
                else if (phoneCodeSpinner.getSelectedItem() == null ||
                        phoneCodeSpinner.getSelectedItem().toString().equals("null")) {
                    Toast.makeText(EditEventActivity.this, getString(R.string.select_phone_code), Toast.LENGTH_SHORT).show();
                }
                else {
                    // This combined text becomes the row text, and the finish handler joins it
                    // unchanged.
                    String telephone = phoneCodeSpinner.getSelectedItem().toString() +
                            telephoneInput.getText().toString().trim();
                    final View row = getLayoutInflater().inflate(R.layout.telephone_adder_item, null);
                    final TextView telephoneTextView = row.findViewById(R.id.telephone);
                    final ImageButton deleteTelephoneButton = row.findViewById(R.id.delete);
                    telephoneTextView.setText(telephone);
                    deleteTelephoneButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            telephoneLayout.removeView(row);
                            if (telephoneLayout.getChildCount() == 0) {
                                telephoneLabel.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    telephoneLabel.setVisibility(View.GONE);
                    telephoneLayout.addView(row);
                }
            }
        });
        negativeButtonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addTelephoneDialog.dismiss();
            }
        });
    }

    /**
     * Works like showAddEmailDialog but makes no format check. Any non-empty text is trimmed and
     * appended as a new web site row that can be edited or deleted.
     */
    public void showAddWebSiteDialog() {
        final View addWebSiteDialogLayout = getLayoutInflater().inflate(R.layout.add_web_site_dialog, null);
        TextView positiveButtonTextView = addWebSiteDialogLayout.findViewById(R.id.positive_button);
        TextView negativeButtonTextView = addWebSiteDialogLayout.findViewById(R.id.negative_button);
        final EditText webSiteInput = addWebSiteDialogLayout.findViewById(R.id.web_site);
        final Dialog addWebSiteDialog = new Dialog(EditEventActivity.this, R.style.MaterialDialogSheet);
        addWebSiteDialog.setContentView(addWebSiteDialogLayout);
        addWebSiteDialog.setCancelable(true);
        addWebSiteDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        addWebSiteDialog.show();
        positiveButtonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webSiteInput.getText().toString().equals("")) {

                }
                else {
                    // Trimmed once here; the row's edit dialog trims its own input again.
                    String webSite = webSiteInput.getText().toString().trim();
                    final View row = getLayoutInflater().inflate(R.layout.web_site_adder_item, null);
                    final TextView webSiteTextView = row.findViewById(R.id.web_site);
                    final ImageButton deleteWebSiteButton = row.findViewById(R.id.delete);
                    webSiteTextView.setText(webSite);
                    deleteWebSiteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            webSiteLayout.removeView(row);
                            if (webSiteLayout.getChildCount() == 0) {
                                webSiteLabel.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final View addWebSiteDialogLayout = getLayoutInflater().inflate(R.layout.add_web_site_dialog, null);
                            TextView positiveButtonTextView = addWebSiteDialogLayout.findViewById(R.id.positive_button);
                            TextView negativeButtonTextView = addWebSiteDialogLayout.findViewById(R.id.negative_button);
                            final EditText webSiteInput = addWebSiteDialogLayout.findViewById(R.id.web_site);
                            webSiteInput.setText(webSiteTextView.getText());
                            final Dialog addWebSiteDialog = new Dialog(EditEventActivity.this, R.style.MaterialDialogSheet);
                            addWebSiteDialog.setContentView(addWebSiteDialogLayout);
                            addWebSiteDialog.setCancelable(true);
                            addWebSiteDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                            addWebSiteDialog.show();
                            positiveButtonTextView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (webSiteInput.getText().toString().equals("")) {

                                    }
                                    else {
                                        String webSite = webSiteInput.getText().toString().trim();
                                        webSiteTextView.setText(webSite);
                                        addWebSiteDialog.dismiss();
                                    }
                                }
                            });
                            negativeButtonTextView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    addWebSiteDialog.dismiss();
                                }
                            });
                        }
                    });
                    webSiteLabel.setVisibility(View.GONE);
                    webSiteLayout.addView(row);
                    addWebSiteDialog.dismiss();
                }
            }
        });
        negativeButtonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addWebSiteDialog.dismiss();
            }
        });
    }

    /**
     * Shows a dialog that cannot be cancelled and closes only with its button. It is used when a
     * countdown fires and when there is no connection at start or at submit. Clearing isSubmitting
     * here lets Back work again after a timed-out edit, while the form controls stay as they were.
     */
    public void showTimeoutDialog() {
        isSubmitting = false;
        final View timeoutDialogLayout = getLayoutInflater().inflate(R.layout.timeout_dialog, null);
        TextView positiveButtonTextView = timeoutDialogLayout.findViewById(R.id.positive_button);
        final Dialog timeoutDialog = new Dialog(EditEventActivity.this, R.style.MaterialDialogSheet);
        timeoutDialog.setContentView(timeoutDialogLayout);
        timeoutDialog.setCancelable(false);
        timeoutDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        timeoutDialog.show();
        positiveButtonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing the dialog leaves the activity open. The user can then leave with Back
                // or the toolbar arrow.
                timeoutDialog.dismiss();

            }
        });
    }

    /**
     * Back is swallowed while an edit is being sent, so the activity stays until the request
     * succeeds, fails or times out. The toolbar's home arrow also goes through here.
     */
    @Override
    public void onBackPressed() {
        if (!isSubmitting) {
            super.onBackPressed();
        }
    }

    /**
     * Applies the saved language, binds the views, reads the event from the intent and starts the
     * type load. It then wires every listener and finally starts the phone code load. The form is
     * disabled first and is re-enabled only by whichever load finishes last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so that the window and views are created
        // with it.
        setTheme(R.style.EventTheme);

        super.onCreate(savedInstanceState);

        userPreferences = getSharedPreferences("user_informations", MODE_PRIVATE);
        appPreferences = getSharedPreferences("app_informations", MODE_PRIVATE);
        locale = appPreferences.getString("locale", "");

        Configuration configuration = new Configuration();

        // Only "en" and "fr" change the configuration, and any other saved value keeps the device
        // language. This runs before setContentView so the inflated layout and the getString calls
        // use the chosen strings.
        switch (locale) {
            case "en":
                configuration.locale = Locale.ENGLISH;
                getResources().updateConfiguration(configuration, null);
                break;

            case "fr":
                configuration.locale = Locale.FRENCH;
                getResources().updateConfiguration(configuration, null);
                break;
        }

        setContentView(R.layout.activity_edit_event);

        httpClient = new NetworkRequests();
        networkChecker =    new NetworkChecker(EditEventActivity.this);

        // Gives timeoutThread a value before any handler or onDestroy can call interrupt on it.
        prepareTimeoutThread();

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar exists here because setSupportActionBar was just called with the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.edit_event));

        finishButton =  findViewById(R.id.finish);
        typeSpinner =   findViewById(R.id.type);
        nameInput =     findViewById(R.id.name);
        counterView =           findViewById(R.id.counter);
        descriptionInput =    findViewById(R.id.description);
        phoneRow =              findViewById(R.id.line1);
        emailRow =              findViewById(R.id.line2);
        webSiteRow =            findViewById(R.id.line3);
        telephoneLayout =       findViewById(R.id.telephone_layout);
        emailLayout =           findViewById(R.id.email_layout);
        webSiteLayout =         findViewById(R.id.web_site_layout);
        telephoneLabel =        findViewById(R.id.tel_label);
        emailLabel =            findViewById(R.id.email_label);
        webSiteLabel =          findViewById(R.id.site_label);
        addPhoneButton =        findViewById(R.id.add_phone);
        addEmailButton =        findViewById(R.id.add_email);
        addWebSiteButton =      findViewById(R.id.add_web_site);
        loadingBar =            findViewById(R.id.loading);

        Intent creator =    getIntent();
        // A missing id yields 0, and that value is sent unchanged as the event id.
        final int eventId = creator.getIntExtra("id", 0);
        eventType =         creator.getStringExtra("type");
        eventName =         creator.getStringExtra("name");
        eventDescription =  creator.getStringExtra("description");
        initialTelephone =  creator.getStringExtra("telephone");
        initialEmail =      creator.getStringExtra("email");
        initialWebSite =    creator.getStringExtra("web_site");

        // The type spinner, name and description are locked here, and the contact rows are locked
        // in loadPhoneCodes.
        loadingBar.setVisibility(View.VISIBLE);
        typeLoading = true;
        typeSpinner.setEnabled(false);
        nameInput.setEnabled(false);
        descriptionInput.setEnabled(false);

        RequestParams parameters = new RequestParams();
        // The same locale later selects the JSON key that holds each type's name.
        parameters.put("locale", locale);

        if (networkChecker.isConnected()) {
            startRequestTimer();
            NetworkRequests.postData(
                    120000,
                    appPreferences.getString(getString(R.string.access_type_event_), ""),
                    parameters,
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode,
                                      Header[] headers,
                                      String responseString,
                                      Throwable throwable) {
                            Toast.makeText(
                                    EditEventActivity.this,
                                    getString(R.string.error),
                                    Toast.LENGTH_SHORT
                            ).show();
                        }

                        @Override
                        public void onSuccess(int statusCode,
                                      Header[] headers,
                                      JSONArray response) {

                            if (timedOut) {
                                return;
                            }

                            timeoutThread.interrupt();
                            requestPending = false;
                            responseReceived = true;

                            if (isFinishing())
                                return;

                            final ArrayList<String> types = new ArrayList<>();
                            // The placeholder goes first, so response element i appears at spinner
                            // position i + 1 and position 0 stays the no-type choice that the
                            // finish handler rejects.
                            types.add(getString(R.string.select));
                            try {
                                for (int i = 0; i < response.length(); i ++) {
                                    JSONObject type =
                                            response.getJSONObject(i);
                                    // The key is "_" followed by the locale, for example "_en" for
                                    // English. The name in that language is what the spinner shows
                                    // and what is later sent as "type".
                                    String name = type.getString("_" + locale);
                                    types.add(name);
                                }
                                // The adapter wraps the local types list, which is built once per
                                // successful response.
                                final ArrayAdapter<String> typeAdapter = new ArrayAdapter<> (
                                        EditEventActivity.this,
                                        android.R.layout.simple_spinner_item,
                                        types
                                );
                                typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                typeSpinner.setAdapter(typeAdapter);
                                // The event's current type is found by its displayed text, and
                                // indexOf returns -1 when that text is not in the list.
                                typeSpinner.setSelection(types.indexOf(eventType));
                                typeLoading = false;
                                if (!phoneCodesLoading) {
                                    // Reached only when the phone code load has already succeeded;
                                    // otherwise the phone code handler does this work.
                                    loadingBar.setVisibility(View.GONE);
                                    nameInput.setText(eventName);
                                    descriptionInput.setText(eventDescription);
                                    if (!initialTelephone.trim().equals("")) {
                                        populateTelephones(initialTelephone);
                                    }
                                    if (!initialEmail.trim().equals("")) {
                                        populateEmails(initialEmail);
                                    }
                                    if (!initialWebSite.trim().equals("")) {
                                        populateWebSites(initialWebSite);
                                    }
                                    typeSpinner.setEnabled(true);
                                    nameInput.setEnabled(true);
                                    descriptionInput.setEnabled(true);
                                    phoneRow.setEnabled(true);
                                    emailRow.setEnabled(true);
                                    webSiteRow.setEnabled(true);
                                    finishButton.setEnabled(true);
                                }
                            }
                            catch (JSONException exception) {

                            }
                        }
                    }
            );
        }
        else {
            // Without a connection the type request is never sent, so the loading bar stays and
            // the form stays locked behind the timeout dialog.
            showTimeoutDialog();
        }

        // Validates the form, collects the contact rows into the three joined strings and sends
        // the edit. The checks run in the order type, name, description, then contacts, and the
        // first failure shows its error and stops.
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (typeSpinner.getSelectedItemPosition() == 0) {
                    Toast.makeText(EditEventActivity.this, getString(R.string.select_location_type), Toast.LENGTH_LONG).show();
                    return;
                }

                if (nameInput.getText().toString().trim().equals("")) {
                    nameInput.setError(getString(R.string.error_empty_event_name));
                    return;
                }

                if (descriptionInput.getText().toString().trim().equals("")) {
                    descriptionInput.setError(getString(R.string.error_empty_description));
                    return;
                }

                // Each row holds its text view two nested layouts deep
                if (telephoneLayout.getChildCount() > 0) {
                    for (int i = 0; i < telephoneLayout.getChildCount(); i ++) {
                        View row = telephoneLayout.getChildAt(i);
                        // If an adder item layout changes shape, these casts throw
                        // ClassCastException. The row root and its first child must stay
                        // LinearLayouts, with the TextView as the first child.
                        LinearLayout topRow = (LinearLayout) ((LinearLayout) row).getChildAt(0);
                        TextView telephoneTextView = (TextView) topRow.getChildAt(0);
                        String telephone = telephoneTextView.getText().toString();
                        // Each entry is followed by ';', so rows "a" and "b" give "a;b;", which is
                        // the form the populate methods split back into rows.
                        telephones = telephones + telephone + ";";
                    }
                }
                if (emailLayout.getChildCount() > 0) {
                    for (int i = 0; i < emailLayout.getChildCount(); i ++) {
                        View row = emailLayout.getChildAt(i);
                        LinearLayout topRow = (LinearLayout) ((LinearLayout) row).getChildAt(0);
                        TextView emailTextView = (TextView) topRow.getChildAt(0);
                        String email = emailTextView.getText().toString();
                        emails = emails + email + ";";
                    }
                }
                if (webSiteLayout.getChildCount() > 0) {
                    for (int i = 0; i < webSiteLayout.getChildCount(); i ++) {
                        View row = webSiteLayout.getChildAt(i);
                        LinearLayout topRow = (LinearLayout) ((LinearLayout) row).getChildAt(0);
                        TextView webSiteTextView = (TextView) topRow.getChildAt(0);
                        String webSite = webSiteTextView.getText().toString();
                        webSites = webSites + webSite + ";";
                    }
                }

                // At least one contact of any kind is required; the three kinds are not required
                // individually.
                if (telephones.trim().equals("") &&
                        emails.trim().equals("") &&
                        webSites.trim().equals("")) {
                    Toast.makeText(EditEventActivity.this, getString(R.string.error_empty_phone_or_email), Toast.LENGTH_SHORT).show();
                    return;
                }

                loadingBar.setVisibility(View.VISIBLE);

                // user_id defaults to 0 when absent, and 0 is treated as no signed-in user, so the
                // edit is not sent.
                int userId = userPreferences.getInt("user_id", 0);
                if (userId == 0) {
                    Toast.makeText(EditEventActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
                else {
                    // Disabling the finish button along with the form stops a second tap from
                    // sending the same edit again while this one runs.
                    typeSpinner.setEnabled(false);
                    nameInput.setEnabled(false);
                    descriptionInput.setEnabled(false);
                    phoneRow.setEnabled(false);
                    emailRow.setEnabled(false);
                    webSiteRow.setEnabled(false);
                    finishButton.setEnabled(false);

                    RequestParams parameters = new RequestParams();
                    // The three contact values are the ';'-terminated strings, sent as joined.
                    parameters.put("id", eventId);
                    parameters.put("user_id", userId);
                    parameters.put("type", typeSpinner.getSelectedItem().toString().trim());
                    parameters.put("name", nameInput.getText().toString().trim());
                    parameters.put("description", descriptionInput.getText().toString().trim());
                    parameters.put("telephone", telephones);
                    parameters.put("email", emails);
                    parameters.put("web_site", webSites);


                    if (networkChecker.isConnected()) {
                        // isSubmitting blocks Back until the timeout dialog appears, the edit
                        // fails or the activity finishes.
                        isSubmitting = true;
                        startRequestTimer();
                        // The first argument is passed to NetworkRequests unchanged, and the local
                        // countdown still fires after timeoutMillis.
                        NetworkRequests.putData(
                            500000,
                            appPreferences.getString(getString(R.string.edit_event_), ""),
                            parameters,
                            new JsonHttpResponseHandler() {
                                @Override
                                public void onFailure(int statusCode,
                                              Header[] headers,
                                              String responseString,
                                              Throwable throwable) {
                                    Toast.makeText(
                                            EditEventActivity.this,
                                            getString(R.string.error),
                                            Toast.LENGTH_SHORT
                                    ).show();
                                    // After a timeout, the dialog has already reset isSubmitting
                                    // and requestPending, so the form is left alone. A finishing
                                    // activity is not touched either.
                                    if (!timedOut && !isFinishing()) {
                                        unlockFormAfterFailedEdit();
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode,
                                              Header[] headers,
                                              Throwable throwable,
                                              JSONObject errorResponse) {
                                    // A JSON error body is turned into a string and routed through
                                    // the other overload, so both kinds of failure share the toast
                                    // and the unlock. A null body is passed on as null.
                                    onFailure(statusCode, headers, errorResponse == null ? null : errorResponse.toString(), throwable);
                                }

                                @Override
                                public void onSuccess(int statusCode,
                                              Header[] headers,
                                              JSONArray response) {

                                    if (timedOut) {
                                        return;
                                    }

                                    timeoutThread.interrupt();
                                    requestPending = false;
                                    responseReceived = true;

                                    if (isFinishing())
                                        return;

                                    try {
                                        // Only the "message" field of the first array element is
                                        // read.
                                        JSONObject messageObject =
                                                response.getJSONObject(0);
                                        String message = messageObject.getString("message");

                                        // Any message other than "success" or "failed" matches no
                                        // case, so the form stays locked with the loading bar
                                        // shown.
                                        switch (message) {
                                            case "success":

                                                loadingBar.setVisibility(View.GONE);

                                                Intent result = new Intent();
                                                // The result carries the trimmed fields and the
                                                // joined strings as they were sent, not the intent's
                                                // original values.
                                                result.putExtra("type", typeSpinner.getSelectedItem().toString().trim());
                                                result.putExtra("name", nameInput.getText().toString().trim());
                                                result.putExtra("description", descriptionInput.getText().toString().trim());
                                                result.putExtra("telephone", telephones);
                                                result.putExtra("email", emails);
                                                result.putExtra("web_site", webSites);
                                                setResult(Activity.RESULT_OK, result);

                                                Toast.makeText(
                                                        EditEventActivity.this,
                                                        getString(R.string.event_changed),
                                                        Toast.LENGTH_LONG
                                                ).show();

                                                // The three static flags are raised only when the
                                                // type or the name differs from the intent's values.
                                                // A change limited to the description or the
                                                // contacts leaves them as they were.
                                                if (!typeSpinner.getSelectedItem().toString().trim().equals(eventType) ||
                                                        !nameInput.getText().toString().trim().equals(eventName)) {
                                                    MapsActivity.reloadOnReturn = true;
                                                    ViewListActivityNew.eventRefreshPending = true;
                                                    MapsActivity.keepCameraForEvent = true;
                                                }

                                                // Finishing after setResult delivers the result
                                                // intent to the activity that started this one for a
                                                // result.
                                                EditEventActivity.this.finish();

                                                break;

                                            case "failed":
                                                // The form is unlocked before the toast, and the
                                                // joined strings are cleared so the next tap
                                                // rebuilds them from the rows.
                                                unlockFormAfterFailedEdit();
                                                Toast.makeText(
                                                        EditEventActivity.this,
                                                        getString(R.string.error),
                                                        Toast.LENGTH_SHORT
                                                ).show();
                                                break;
                                        }
                                    }
                                    catch (JSONException exception) {
                                        // A malformed reply, such as an empty array or a missing
                                        // "message", is handled like "failed": org.json throws
                                        // JSONException for both.
                                        unlockFormAfterFailedEdit();
                                        Toast.makeText(
                                                EditEventActivity.this,
                                                getString(R.string.error),
                                                Toast.LENGTH_SHORT
                                        ).show();
                                    }
                                }
                            }
                        );
                    }
                    else {
                        // Without a connection the timeout dialog shows at once, while the form
                        // stays locked and the loading bar stays visible from the steps above.
                        showTimeoutDialog();
                    }
                }
            }
        });

        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // The name is capped at 50 characters, and the excess is cut from the end, not at
                // the cursor. A paste that reaches 53 characters is cut back to 50 at once, and
                // setText re-enters this listener, so the counter then shows 0.
                int count = 50 - nameInput.getText().toString().length();
                if (count < 0) {

                    nameInput.setText(nameInput.getText().toString().substring(0, 50));
                    // setText puts the cursor back at the start, so it is moved to the end of the
                    // cut text.
                    nameInput.setSelection(nameInput.getText().length());

                }
                else {
                    // The number is concatenated with "" so setText receives text; a bare int
                    // would be read as a string resource id.
                    counterView.setText(count + "");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Tapping a row or its plus button opens the same dialog, but disabling the row stops only
        // the row's own taps.
        phoneRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddTelephoneDialog();
            }
        });

        emailRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddEmailDialog();
            }
        });

        webSiteRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddWebSiteDialog();
            }
        });

        addPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddTelephoneDialog();
            }
        });

        addEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddEmailDialog();
            }
        });

        addWebSiteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddWebSiteDialog();
            }
        });

        // The list has to exist before loadPhoneCodes runs, because its success handler appends to
        // it.
        phoneCodes = new ArrayList<String>();
        loadPhoneCodes();
    }

    /**
     * Stops a running countdown so it cannot post a timeout dialog for a destroyed activity. It is
     * the responseReceived flag, not the interrupt, that makes the thread finish quietly.
     */
    @Override
    public void onDestroy() {

        if (requestPending) {
            timeoutThread.interrupt();
            requestPending = false;
            responseReceived = true;
        }
        super.onDestroy();
    }


    /**
     * The toolbar's home arrow is routed through onBackPressed, so it is blocked while an edit is
     * being sent. super is still called, and its result is returned for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
