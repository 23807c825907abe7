/*
 * Lets a user edit an opportunity's type, name, description and lists of telephones, emails and
 * web sites, then sends the changes to a server and hands them back to the caller as the activity
 * result. onCreate reads the original values from the intent, locks the form and starts two
 * requests, one for localized type names and one for phone codes; whichever succeeds second fills
 * the form and unlocks it. Contact rows are child views of three LinearLayouts, and the finish
 * button reads them back into ';'-joined strings. A single watchdog thread plus shared flags
 * decides when a response counts as timed out.
 */
package belvitra.localizer.fragments.fragments_opportunity.fragments_edit_opportunity;

import android.app.ActionBar;
import android.app.Activity;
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
import android.view.MenuItem;
import android.view.View;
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
import androidx.core.content.ContextCompat;

import belvitra.localizer.R;
import belvitra.localizer.activities.MapsActivity;
import belvitra.localizer.activities.ViewListActivityNew;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits an existing opportunity passed in through intent extras (type, name, description and
 * contacts) and sends the changes to the server. Written from its caller OpportunityDetailsFragment
 * and its twin EditPlaceActivity.
 */
public class EditOpportunityActivity extends AppCompatActivity {

    private Button finishButton;
    private Spinner typeSpinner;
    private EditText nameInput;
    private EditText descriptionInput;
    private TextView nameCounter;
    private ImageButton addPhoneButton;
    private ImageButton addEmailButton;
    private ImageButton addWebSiteButton;
    /**
     * Tappable rows that open the add dialogs; loadPhoneCodes disables all three, and they are
     * enabled again only by whichever startup callback fills the form.
     */
    private RelativeLayout phoneRow;
    private RelativeLayout emailRow;
    private RelativeLayout webSiteRow;
    /**
     * Containers whose children are the contact rows. The finish handler reads each child as row,
     * then its first child LinearLayout, then that one's first child TextView, so the row layouts
     * must keep that shape or the casts there fail.
     */
    private LinearLayout telephoneLayout;
    private LinearLayout emailLayout;
    private LinearLayout webSiteLayout;
    /**
     * Placeholder labels shown only while their container is empty: every added row hides the
     * label, and a delete that leaves the container with no children shows it again.
     */
    private TextView telLabel;
    private TextView emailLabel;
    private TextView siteLabel;
    private ProgressBar loadingProgress;
    private Toolbar toolbar;
    /**
     * User preferences supply user_id for the save; app preferences supply the locale and the
     * request URLs, which are looked up by string-resource keys.
     */
    private SharedPreferences userPreferences;
    private SharedPreferences appPreferences;
    private NetworkChecker connectionChecker;
    /**
     * Phone codes from the server, appended by loadPhoneCodes and shown by the telephone dialog's
     * spinner adapter, which wraps this same list rather than a copy.
     */
    ArrayList<String> phoneCodes;
    /**
     * Replaced on every startRequestTimer call, because a Java Thread can be started only once.
     */
    private Thread timeoutThread;
    /**
     * Built by the finish handler as ';'-joined values of the current rows, then sent to the
     * server and put in the result intent.
     */
    private String telephones = "";
    private String emails = "";
    private String webSites = "";
    /**
     * Set while the phone-code and type requests are outstanding; each success callback clears its
     * own flag and fills the form only if the other is already clear.
     */
    private boolean phoneCodesPending = false;
    private boolean typesPending = false;
    /**
     * Original values from the intent, used to fill the form and, after a save, to tell whether
     * name or description changed.
     */
    private String type = null;
    private String name = null;
    private String description = null;
    private String telephone = null;
    private String email = null;
    private String webSite = null;
    private String locale = "";
    /**
     * Watchdog length in milliseconds, waited out in 20 ms sleeps, so 120000 gives 6000 steps.
     */
    private int timeoutMillis = 120000;
    /**
     * Set by the timeout handler; callbacks that see it return at once, so a response arriving
     * after the timeout dialog is dropped.
     */
    private boolean timedOut = false;
    /**
     * True while a watchdog is running; startRequestTimer refuses to start a second one while it
     * is set.
     */
    private boolean requestActive = false;
    /**
     * Volatile because the watchdog thread polls it while the main thread sets it in callbacks and
     * onDestroy.
     */
    private volatile boolean requestDone = false;
    /**
     * True while a save is in flight; onBackPressed ignores presses while it is set, and
     * showTimeoutDialog and the failure paths clear it.
     */
    private boolean submitting = false;
    /**
     * Starts a fresh watchdog and resets requestDone and timedOut. If one is already active the
     * call does nothing, so a second request made meanwhile runs under the first one's timer.
     */
    private void startRequestTimer() {
        if (!requestActive) {
            createTimeoutThread();
            requestDone = false;
            timeoutThread.start();
            requestActive = true;
            timedOut = false;
        }
    }
    /**
     * Created with no Looper argument, so it is bound to the thread that creates the activity, the
     * main thread, and showTimeoutDialog runs where UI work is allowed.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Marks the timeout before showing the dialog, so any response still in flight returns
            // early in its callback.
            timedOut = true;
            requestActive = false;
            showTimeoutDialog();
        }
    };
    /**
     * Rebuilds one editable email row per ';'-separated entry of the saved string, each with a
     * delete button and a tap-to-edit dialog.
     */
    public void addEmailRows(String emails) {
        // String.split drops trailing empty strings, so the saved form "a;b;" gives two rows; an
        // empty piece in the middle, as in "a;;b", still gives a row with empty text.
        final String[] e = emails.split(";");
        for (int i = 0; i < e.length; i++) {
            final View row = getLayoutInflater().inflate(R.layout.email_adder_item, null);
            final TextView email = (TextView) row.findViewById(R.id.email);
            ImageButton delete = (ImageButton) row.findViewById(R.id.delete);
            email.setText(e[i]);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removing the row from the container is the whole delete; the finish handler
                    // reads rows from the layout, so no other list needs updating.
                    emailLayout.removeView(row);
                    if (emailLayout.getChildCount() == 0)
                        emailLabel.setVisibility(View.VISIBLE);
                }
            });
            // Tapping a row opens a dialog prefilled with its text; confirming only rewrites the
            // row's TextView, which the finish handler then reads.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final View dialog_view = getLayoutInflater().inflate(R.layout.add_email_dialog, null);
                    final TextView positiveButton = (TextView) dialog_view.findViewById(R.id.positive_button);
                    final TextView negativeButton = (TextView) dialog_view.findViewById(R.id.negative_button);
                    final EditText emailInput = (EditText) dialog_view.findViewById(R.id.email);
                    emailInput.setText(email.getText());
                    final Dialog dialog = new Dialog(EditOpportunityActivity.this, R.style.MaterialDialogSheet);
                    dialog.setContentView(dialog_view);
                    dialog.setCancelable(true);
                    dialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
                    dialog.show();
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only an exactly empty field is rejected; spaces-only input passes
                            // this check and is trimmed to an empty string below.
                            if (emailInput.getText().toString().equals(""))
                                return;
                            String e = emailInput.getText().toString().trim();
                            email.setText(e);
                            dialog.dismiss();
                        }
                    });
                    negativeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                }
            });
            // Hidden on each pass, so any non-empty split result leaves the placeholder hidden.
            emailLabel.setVisibility(View.GONE);
            emailLayout.addView(row);
        }
    }
    /**
     * Same splitting as addEmailRows, but telephone rows get only a delete button and no
     * tap-to-edit dialog.
     */
    public void addTelephoneRows(String telephones) {
        final String[] t = telephones.split(";");
        for (int i = 0; i < t.length; i++) {
            final View row = getLayoutInflater().inflate(R.layout.telephone_adder_item, null);
            final TextView telephone = (TextView) row.findViewById(R.id.telephone);
            ImageButton delete = (ImageButton) row.findViewById(R.id.delete);
            telephone.setText(t[i]);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    telephoneLayout.removeView(row);
                    if (telephoneLayout.getChildCount() == 0)
                        telLabel.setVisibility(View.VISIBLE);
                }
            });
            telLabel.setVisibility(View.GONE);
            telephoneLayout.addView(row);
        }
    }
    /**
     * Same splitting and row wiring as addEmailRows, using the web site row layout and dialog.
     */
    public void addWebSiteRows(String webSites) {
        final String[] w = webSites.split(";");
        for (int i = 0; i < w.length; i++) {
            final View row = getLayoutInflater().inflate(R.layout.web_site_adder_item, null);
            final TextView webSite = (TextView) row.findViewById(R.id.web_site);
            ImageButton delete = (ImageButton) row.findViewById(R.id.delete);
            webSite.setText(w[i]);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    webSiteLayout.removeView(row);
                    if (webSiteLayout.getChildCount() == 0)
                        siteLabel.setVisibility(View.VISIBLE);
                }
            });
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final View dialog_view = getLayoutInflater().inflate(R.layout.add_web_site_dialog, null);
                    final TextView positiveButton = (TextView) dialog_view.findViewById(R.id.positive_button);
                    final TextView negativeButton = (TextView) dialog_view.findViewById(R.id.negative_button);
                    final EditText webSiteInput = (EditText) dialog_view.findViewById(R.id.web_site);
                    webSiteInput.setText(webSite.getText());
                    final Dialog dialog = new Dialog(EditOpportunityActivity.this, R.style.MaterialDialogSheet);
                    dialog.setContentView(dialog_view);
                    dialog.setCancelable(true);
                    dialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
                    dialog.show();
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (webSiteInput.getText().toString().equals(""))
                                return;
                            String w = webSiteInput.getText().toString().trim();
                            webSite.setText(w);
                            dialog.dismiss();
                        }
                    });
                    negativeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                }
            });
            siteLabel.setVisibility(View.GONE);
            webSiteLayout.addView(row);
        }
    }
    /**
     * Builds, but does not start, the watchdog; startRequestTimer starts it.
     */
    public void createTimeoutThread() {
        timeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // With 120000 ms this loops 6000 times. Once requestDone is true the remaining
                // iterations skip the sleep, so the thread ends almost at once.
                int steps = timeoutMillis / 20;
                for (int i = 0; i < steps; i++) {
                    if (!requestDone) {
                        try {
                            // InterruptedException is swallowed here, so interrupt() only cuts the
                            // current sleep short; it is requestDone that actually ends the wait.
                            Thread.sleep(20);
                        } catch (InterruptedException e) {

                        }
                    }
                }
                // Posts an empty message when the time runs out with no response; the handler
                // never reads the message contents.
                if (!requestDone) {
                    Message message = new Message();
                    timeoutHandler.sendMessage(message);
                }
            }
        });
    }
    /**
     * Requests the phone-code list and locks the three contact rows until the form is filled. It
     * is the second startup request, made at the end of onCreate after the type request.
     */
    public void loadPhoneCodes() {
        phoneCodesPending = true;
        phoneRow.setEnabled(false);
        emailRow.setEnabled(false);
        webSiteRow.setEnabled(false);
        RequestParams params = new RequestParams();
        if (connectionChecker.isConnected()) {
            // If the type request's watchdog is still active, this call starts nothing and the
            // phone-code request shares that timer.
            startRequestTimer();
            NetworkRequests.postData(120000, appPreferences.getString(getString(R.string.access_phone_code_), ""), params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    if (timedOut)
                        return;
                    // Because the timer is shared, whichever request answers first marks it done
                    // and stops the watchdog.
                    timeoutThread.interrupt();
                    requestActive = false;
                    requestDone = true;
                    // Flags are cleared before this check, so the watchdog stops even when the
                    // activity is already closing.
                    if (isFinishing())
                        return;
                    try {
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject c = response.getJSONObject(i);
                            // Each element must carry a "phone_code" field; a missing one throws
                            // and the rest of this callback is skipped by the empty catch.
                            phoneCodes.add(c.getString("phone_code"));
                        }
                        phoneCodesPending = false;
                        // Fills the form only if the type list has already arrived; otherwise the
                        // type callback in onCreate does this same work once it succeeds.
                        if (!typesPending) {
                            loadingProgress.setVisibility(View.GONE);
                            nameInput.setText(name);
                            descriptionInput.setText(description);
                            // Each contact string from the intent is turned into rows only when it
                            // is non-blank after trimming.
                            if (!telephone.trim().equals(""))
                                addTelephoneRows(telephone);
                            if (!email.trim().equals(""))
                                addEmailRows(email);
                            if (!webSite.trim().equals(""))
                                addWebSiteRows(webSite);
                            typeSpinner.setEnabled(true);
                            nameInput.setEnabled(true);
                            descriptionInput.setEnabled(true);
                            phoneRow.setEnabled(true);
                            emailRow.setEnabled(true);
                            webSiteRow.setEnabled(true);
                            finishButton.setEnabled(true);
                        }
                    } catch (JSONException e) {

                    }
                }
                // Shows a toast only; it leaves phoneCodesPending and the watchdog flags as they
                // were.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Toast.makeText(EditOpportunityActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // Offline, the timeout dialog is shown, and phoneCodesPending stays true, so the type
            // callback will not unlock the form.
            showTimeoutDialog();
        }
    }
    /**
     * Opens an empty email dialog and, on confirm, appends a new row built the same way as
     * addEmailRows builds one.
     */
    public void showAddEmailDialog() {
        final View dialog_view = getLayoutInflater().inflate(R.layout.add_email_dialog, null);
        final TextView positiveButton = (TextView) dialog_view.findViewById(R.id.positive_button);
        final TextView negativeButton = (TextView) dialog_view.findViewById(R.id.negative_button);
        final EditText emailInput = (EditText) dialog_view.findViewById(R.id.email);
        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.setContentView(dialog_view);
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        dialog.show();
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (emailInput.getText().toString().equals(""))
                    return;
                // The trimmed text must pass ImageUtils.isValidEmail; otherwise the dialog stays
                // open with an error on the field.
                if (ImageUtils.isValidEmail(emailInput.getText().toString().trim())) {
                    String e = emailInput.getText().toString().trim();
                    final View row = getLayoutInflater().inflate(R.layout.email_adder_item, null);
                    final TextView email = (TextView) row.findViewById(R.id.email);
                    ImageButton delete = (ImageButton) row.findViewById(R.id.delete);
                    email.setText(e);
                    delete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            emailLayout.removeView(row);
                            if (emailLayout.getChildCount() == 0)
                                emailLabel.setVisibility(View.VISIBLE);
                        }
                    });
                    // New rows get the same tap-to-edit dialog as saved rows; that edit dialog
                    // rejects only empty input and runs no format check.
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final View dialog_view = getLayoutInflater().inflate(R.layout.add_email_dialog, null);
                            final TextView positiveButton = (TextView) dialog_view.findViewById(R.id.positive_button);
                            final TextView negativeButton = (TextView) dialog_view.findViewById(R.id.negative_button);
                            final EditText emailInput = (EditText) dialog_view.findViewById(R.id.email);
                            emailInput.setText(email.getText());
                            final Dialog dialog = new Dialog(EditOpportunityActivity.this, R.style.MaterialDialogSheet);
                            dialog.setContentView(dialog_view);
                            dialog.setCancelable(true);
                            dialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
                            dialog.show();
                            positiveButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (emailInput.getText().toString().equals(""))
                                        return;
                                    String e = emailInput.getText().toString().trim();
                                    email.setText(e);
                                    dialog.dismiss();
                                }
                            });
                            negativeButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                        }
                    });
                    emailLabel.setVisibility(View.GONE);
                    emailLayout.addView(row);
                    // Dismissed only after the row is added, so an invalid entry keeps the dialog
                    // open.
                    dialog.dismiss();
                } else {
                    emailInput.setError(getString(R.string.error_format_email));
                }
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
    /**
     * Telephone entry takes a phone code from a spinner plus a typed number and stores them joined
     * as one row.
     */
    public void showAddTelephoneDialog() {
        final View dialog_view = getLayoutInflater().inflate(R.layout.add_telephone_dialog, null);
        final TextView positiveButton = (TextView) dialog_view.findViewById(R.id.positive_button);
        final TextView negativeButton = (TextView) dialog_view.findViewById(R.id.negative_button);
        final Spinner phoneCodes = (Spinner) dialog_view.findViewById(R.id.phone_code);
        final EditText telephoneInput = (EditText) dialog_view.findViewById(R.id.telephone);
        // The local Spinner named phoneCodes shadows the field, hence this.phoneCodes for the
        // server list; before that list is filled the spinner has no items.
        ArrayAdapter<String> phoneCodesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, this.phoneCodes);
        phoneCodesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        phoneCodes.setAdapter(phoneCodesAdapter);
        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.setContentView(dialog_view);
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        dialog.show();
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (telephoneInput.getText().toString().equals(""))
                    return;
                // Rejects both no selection and an entry whose text is the literal "null".
                if (phoneCodes.getSelectedItem() == null || phoneCodes.getSelectedItem().toString().equals("null")) {
                    Toast.makeText(EditOpportunityActivity.this, getString(R.string.select_phone_code), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The code and the number are joined with no separator, e.g. "+33" and "612345678"
                // give "+33612345678".
                String t = phoneCodes.getSelectedItem().toString() + telephoneInput.getText().toString().trim();
                final View row = getLayoutInflater().inflate(R.layout.telephone_adder_item, null);
                final TextView telephone = (TextView) row.findViewById(R.id.telephone);
                ImageButton delete = (ImageButton) row.findViewById(R.id.delete);
                telephone.setText(t);
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        telephoneLayout.removeView(row);
                        if (telephoneLayout.getChildCount() == 0)
                            telLabel.setVisibility(View.VISIBLE);
                    }
                });
                telLabel.setVisibility(View.GONE);
                telephoneLayout.addView(row);
                dialog.dismiss();
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
    /**
     * Web site entry: any non-empty text is accepted and trimmed, with no format check, and the
     * new row gets the tap-to-edit dialog.
     */
    public void showAddWebSiteDialog() {
        final View dialog_view = getLayoutInflater().inflate(R.layout.add_web_site_dialog, null);
        final TextView positiveButton = (TextView) dialog_view.findViewById(R.id.positive_button);
        final TextView negativeButton = (TextView) dialog_view.findViewById(R.id.negative_button);
        final EditText webSiteInput = (EditText) dialog_view.findViewById(R.id.web_site);
        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.setContentView(dialog_view);
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        dialog.show();
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webSiteInput.getText().toString().equals(""))
                    return;
                String w = webSiteInput.getText().toString().trim();
                final View row = getLayoutInflater().inflate(R.layout.web_site_adder_item, null);
                final TextView webSite = (TextView) row.findViewById(R.id.web_site);
                ImageButton delete = (ImageButton) row.findViewById(R.id.delete);
                webSite.setText(w);
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        webSiteLayout.removeView(row);
                        if (webSiteLayout.getChildCount() == 0)
                            siteLabel.setVisibility(View.VISIBLE);
                    }
                });
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final View dialog_view = getLayoutInflater().inflate(R.layout.add_web_site_dialog, null);
                        final TextView positiveButton = (TextView) dialog_view.findViewById(R.id.positive_button);
                        final TextView negativeButton = (TextView) dialog_view.findViewById(R.id.negative_button);
                        final EditText webSiteInput = (EditText) dialog_view.findViewById(R.id.web_site);
                        webSiteInput.setText(webSite.getText());
                        final Dialog dialog = new Dialog(EditOpportunityActivity.this, R.style.MaterialDialogSheet);
                        dialog.setContentView(dialog_view);
                        dialog.setCancelable(true);
                        dialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
                        dialog.show();
                        positiveButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (webSiteInput.getText().toString().equals(""))
                                    return;
                                String w = webSiteInput.getText().toString().trim();
                                webSite.setText(w);
                                dialog.dismiss();
                            }
                        });
                        negativeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                    }
                });
                siteLabel.setVisibility(View.GONE);
                webSiteLayout.addView(row);
                dialog.dismiss();
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
    /**
     * Serves both for a real timeout and for having no connection. It clears submitting so back
     * presses work again.
     */
    public void showTimeoutDialog() {
        submitting = false;
        final View dialog_view = getLayoutInflater().inflate(R.layout.timeout_dialog, null);
        final TextView positiveButton = (TextView) dialog_view.findViewById(R.id.positive_button);
        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.setContentView(dialog_view);
        // Not cancelable, so only the dialog's button closes it.
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        dialog.show();
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
    /**
     * While a save is in flight, back presses are swallowed so the activity is not left
     * mid-request.
     */
    @Override
    public void onBackPressed() {
        if (!submitting)
            super.onBackPressed();
    }
    /**
     * Order matters: the theme is set before super.onCreate, and the locale is set before
     * setContentView so inflated layouts use the chosen language. Startup requests are sent before
     * the listeners are wired.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.OpportunityTheme);
        super.onCreate(savedInstanceState);
        userPreferences = getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        appPreferences = getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        // The same stored locale also picks the type-name key in the type response and is sent as
        // a request parameter.
        locale = appPreferences.getString("locale", "");
        Configuration configuration = new Configuration();
        // Only "fr" and "en" change the configuration; any other value, including the empty
        // default, keeps the device locale.
        switch (locale) {
            case "fr":
                configuration.locale = Locale.FRENCH;
                getResources().updateConfiguration(configuration, null);
                break;
            case "en":
                configuration.locale = Locale.ENGLISH;
                getResources().updateConfiguration(configuration, null);
                break;
        }
        this.setContentView(R.layout.activity_edit_opportunity);
        connectionChecker = new NetworkChecker(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorRed));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.edit_opportunity));
        finishButton = (Button) findViewById(R.id.finish);
        typeSpinner = (Spinner) findViewById(R.id.type);
        nameInput = (EditText) findViewById(R.id.name);
        descriptionInput = (EditText) findViewById(R.id.description);
        phoneRow = (RelativeLayout) findViewById(R.id.line1);
        emailRow = (RelativeLayout) findViewById(R.id.line2);
        webSiteRow = (RelativeLayout) findViewById(R.id.line3);
        telephoneLayout = (LinearLayout) findViewById(R.id.telephone_layout);
        emailLayout = (LinearLayout) findViewById(R.id.email_layout);
        webSiteLayout = (LinearLayout) findViewById(R.id.web_site_layout);
        telLabel = (TextView) findViewById(R.id.tel_label);
        emailLabel = (TextView) findViewById(R.id.email_label);
        siteLabel = (TextView) findViewById(R.id.site_label);
        addPhoneButton = (ImageButton) findViewById(R.id.add_phone);
        addEmailButton = (ImageButton) findViewById(R.id.add_email);
        addWebSiteButton = (ImageButton) findViewById(R.id.add_web_site);
        nameCounter = (TextView) findViewById(R.id.counter);
        loadingProgress = (ProgressBar) findViewById(R.id.loading);
        Intent intent = getIntent();
        // Defaults to 0 when the extra is missing; it is final so the finish listener can send it.
        final int opportunityId = intent.getIntExtra("id", 0);
        type = intent.getStringExtra("type");
        name = intent.getStringExtra("name");
        description = intent.getStringExtra("description");
        telephone = intent.getStringExtra("telephone");
        email = intent.getStringExtra("email");
        webSite = intent.getStringExtra("web_site");
        // The form stays disabled and the progress bar visible until both startup requests
        // succeed.
        loadingProgress.setVisibility(View.VISIBLE);
        typesPending = true;
        typeSpinner.setEnabled(false);
        nameInput.setEnabled(false);
        descriptionInput.setEnabled(false);
        final RequestParams params = new RequestParams();
        params.put("locale", locale);
        if (connectionChecker.isConnected()) {
        	startRequestTimer();
            // Type-name request; its callbacks use the same timedOut / requestDone protocol as the
            // other requests.
            NetworkRequests.postData(120000, appPreferences.getString(getString(R.string.access_type_opportunity_), ""), params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    if (timedOut)
                        return;
                    timeoutThread.interrupt();
                    requestActive = false;
                    requestDone = true;
                    if (isFinishing())
                        return;
                    // Index 0 holds the "select" prompt; the finish handler treats position 0 as
                    // no type chosen.
                    List<String> types = new ArrayList<>();
                    types.add(getString(R.string.select));
                    try {
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject t = response.getJSONObject(i);
                            // The name is read from the key "_" plus the locale, e.g. "_fr" for
                            // locale "fr"; a missing key throws and lands in the catch below.
                            String type = t.getString("_" + locale);
                            types.add(type);
                        }
                        ArrayAdapter<String> typesAdapter = new ArrayAdapter<String>(EditOpportunityActivity.this, android.R.layout.simple_spinner_item, types);
                        typesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        typeSpinner.setAdapter(typesAdapter);
                        // The loop variable is out of scope here, so this is the field from the
                        // intent. indexOf needs an exact string match and gives -1 when the name
                        // is absent from the list.
                        typeSpinner.setSelection(types.indexOf(type));
                        typesPending = false;
                        // Fills the form only if the phone codes have already arrived; otherwise
                        // loadPhoneCodes' callback does it.
                        if (!phoneCodesPending) {
                            loadingProgress.setVisibility(View.GONE);
                            nameInput.setText(name);
                            descriptionInput.setText(description);
                            if (!telephone.trim().equals(""))
                                addTelephoneRows(telephone);
                            if (!email.trim().equals(""))
                                addEmailRows(email);
                            if (!webSite.trim().equals(""))
                                addWebSiteRows(webSite);
                            typeSpinner.setEnabled(true);
                            nameInput.setEnabled(true);
                            descriptionInput.setEnabled(true);
                            phoneRow.setEnabled(true);
                            emailRow.setEnabled(true);
                            webSiteRow.setEnabled(true);
                            finishButton.setEnabled(true);
                        }
                    } catch (JSONException e) {
                        // Hides the progress bar and shows a toast, but typesPending stays true
                        // and the form stays locked.
                        loadingProgress.setVisibility(View.GONE);
                        Toast.makeText(EditOpportunityActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    if (timedOut)
                        return;
                    timeoutThread.interrupt();
                    requestActive = false;
                    requestDone = true;
                    if (isFinishing())
                        return;
                    loadingProgress.setVisibility(View.GONE);
                    Toast.makeText(EditOpportunityActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
                // JSON error bodies get the same handling as plain-text failures by delegating to
                // the String overload.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    onFailure(statusCode, headers, (String) null, throwable);
                }
            });
        } else {
            // Offline, typesPending stays true, so the phone-code callback will not unlock the
            // form.
            showTimeoutDialog();
        }
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Enforces 50 characters: typing a 51st gives leftChars -1, the text is cut back
                // to 50 and the cursor moved to the end; that setText fires this method again with
                // leftChars 0, which updates the counter.
                int leftChars = 50 - nameInput.getText().toString().length();
                if (leftChars < 0) {
                    nameInput.setText(nameInput.getText().toString().substring(0, 50));
                    nameInput.setSelection(nameInput.getText().length());
                } else {
                    nameCounter.setText("" + leftChars);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared on every tap so a rejected attempt does not leave values behind for the
                // next one.
                telephones = "";
                emails = "";
                webSites = "";
                if (typeSpinner.getSelectedItemPosition() == 0) {
                    Toast.makeText(EditOpportunityActivity.this, getString(R.string.select_opportunity_type), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the description is required here; the name may be empty.
                if (descriptionInput.getText().toString().trim().equals("")) {
                    descriptionInput.setError(getString(R.string.error_empty_description));
                    return;
                }
                if (telephoneLayout.getChildCount() > 0) {
                    for (int i = 0; i < telephoneLayout.getChildCount(); i++) {
                        // Each child is assumed to be a LinearLayout whose first child is a
                        // LinearLayout holding the value TextView first.
                        LinearLayout row = (LinearLayout) telephoneLayout.getChildAt(i);
                        LinearLayout topRow = (LinearLayout) row.getChildAt(0);
                        TextView telephone = (TextView) topRow.getChildAt(0);
                        String s = telephone.getText().toString();
                        // Every value gets a trailing ';', e.g. two phones give "+331;+332;", the
                        // same form addTelephoneRows splits back.
                        telephones += s + ";";
                    }
                }
                if(emailLayout.getChildCount() > 0) {
                    for (int i = 0; i < emailLayout.getChildCount(); i++) {
                        LinearLayout row = (LinearLayout) emailLayout.getChildAt(i);
                        LinearLayout topRow = (LinearLayout) row.getChildAt(0);
                        TextView email = (TextView) topRow.getChildAt(0);
                        String e = email.getText().toString();
                        emails += e + ";";
                    }
                }
                if(webSiteLayout.getChildCount() > 0) {
                    for (int i = 0; i < webSiteLayout.getChildCount(); i++) {
                        LinearLayout row = (LinearLayout) webSiteLayout.getChildAt(i);
                        LinearLayout topRow = (LinearLayout) row.getChildAt(0);
                        TextView webSite = (TextView) topRow.getChildAt(0);
                        String w = webSite.getText().toString();
                        webSites += w + ";";
                    }
                }
                // At least one contact is required. Since every row adds a ';', even a row with
                // empty text makes its string non-empty and passes.
                if (telephones.trim().equals("") && emails.trim().equals("") && webSites.trim().equals("")) {
                    Toast.makeText(EditOpportunityActivity.this, getString(R.string.error_empty_phone_or_email), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Defaults to 0 when no user_id is stored.
                int userId = userPreferences.getInt("user_id", 0);
                RequestParams params = new RequestParams();
                params.put("id", opportunityId);
                params.put("user_id", userId);
                params.put("type", typeSpinner.getSelectedItem().toString().trim());
                params.put("name", nameInput.getText().toString().trim());
                params.put("description", descriptionInput.getText().toString().trim());
                params.put("telephone", telephones);
                params.put("email", emails);
                params.put("web_site", webSites);
                // Disabled before sending so repeated taps cannot start another save; the failure
                // paths enable it again.
                finishButton.setEnabled(false);
                loadingProgress.setVisibility(View.VISIBLE);
                if (connectionChecker.isConnected()) {
                    // Set only on the connected path, so back is blocked only while a request is
                    // actually sent.
                    submitting = true;
                    startRequestTimer();
                    // The 500000 here goes to the request itself; the watchdog still uses
                    // timeoutMillis, so the timeout dialog can appear after about 120 s.
                    NetworkRequests.putData(500000, appPreferences.getString(getString(R.string.edit_opportunity_), ""), params, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                            if (timedOut)
                                return;
                            timeoutThread.interrupt();
                            requestActive = false;
                            requestDone = true;
                            if (isFinishing())
                                return;
                            try {
                                // The server is expected to return an array whose first object has
                                // a "message" field; only "success" and "failed" are acted on.
                                JSONObject json = response.getJSONObject(0);
                                String message = json.getString("message");
                                if (message.equals("success")) {
                                    Intent intent = new Intent();
                                    intent.putExtra("type", typeSpinner.getSelectedItem().toString().trim());
                                    intent.putExtra("name", nameInput.getText().toString().trim());
                                    intent.putExtra("description", descriptionInput.getText().toString().trim());
                                    intent.putExtra("telephone", telephones);
                                    intent.putExtra("email", emails);
                                    intent.putExtra("web_site", webSites);
                                    // The result extras mirror the values just sent, in the same
                                    // ';'-joined form.
                                    setResult(Activity.RESULT_OK, intent);
                                    Toast.makeText(EditOpportunityActivity.this, getString(R.string.opportunity_changed), Toast.LENGTH_LONG).show();
                                    // Compares the trimmed inputs with the originals from the
                                    // intent. Changing only the name sets just the list flag;
                                    // changing the description also sets both MapsActivity flags.
                                    if (!descriptionInput.getText().toString().trim().equals(EditOpportunityActivity.this.description) || !nameInput.getText().toString().trim().equals(EditOpportunityActivity.this.name)) {
                                        if (!descriptionInput.getText().toString().trim().equals(EditOpportunityActivity.this.description)) {
                                            MapsActivity.reloadOnReturn = true;
                                            MapsActivity.keepCameraForOpportunity = true;
                                        }
                                        ViewListActivityNew.horizontalProductsReady = true;
                                    }
                                    finish();
                                } else if (message.equals("failed")) {
                                    submitting = false;
                                    finishButton.setEnabled(true);
                                    loadingProgress.setVisibility(View.GONE);
                                    Toast.makeText(EditOpportunityActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {

                            }
                        }
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            if (timedOut)
                                return;
                            timeoutThread.interrupt();
                            requestActive = false;
                            requestDone = true;
                            // Cleared before the isFinishing check so the back-press block ends
                            // whatever happens next.
                            submitting = false;
                            if (isFinishing())
                                return;
                            finishButton.setEnabled(true);
                            loadingProgress.setVisibility(View.GONE);
                            Toast.makeText(EditOpportunityActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                        }
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            onFailure(statusCode, headers, (String) null, throwable);
                        }
                    });
                } else {
                    // Offline: the save never starts, so the button and progress bar are restored
                    // straight away.
                    finishButton.setEnabled(true);
                    loadingProgress.setVisibility(View.GONE);
                    showTimeoutDialog();
                }
            }
        });
        // The three rows and the three add buttons open the same three dialogs.
        phoneRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddTelephoneDialog();
            }
        });
        emailRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddEmailDialog();
            }
        });
        webSiteRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddWebSiteDialog();
            }
        });
        addPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddTelephoneDialog();
            }
        });
        addEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddEmailDialog();
            }
        });
        addWebSiteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddWebSiteDialog();
            }
        });
        // Created before loadPhoneCodes runs, because its callback appends here and the telephone
        // dialog adapter wraps this list.
        phoneCodes = new ArrayList<>();
        loadPhoneCodes();
    }
    @Override
    public void onDestroy() {
        // Setting requestDone ends the watchdog's loop so it posts no timeout message to a
        // destroyed activity.
        if (requestActive) {
            timeoutThread.interrupt();
            requestActive = false;
            requestDone = true;
        }
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow goes through onBackPressed, so it is blocked during a
                // save just like the back key.
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
