/*
 * Edits an existing place: current values arrive as intent extras, two requests fetch localized
 * place types and phone codes from addresses kept in app preferences, and the form is filled and
 * unlocked once both have succeeded. Phones, emails and web sites are rows in three layouts, added
 * through dialogs and removed by each row's delete button. On finish the rows are joined with
 * semicolons and sent with the other fields; a success reply returns RESULT_OK with the new values
 * and closes the screen. Each request races a polling thread that posts to timeoutHandler, tied
 * together by the requestActive, requestDone and timedOut flags.
 */
package belvitra.localizer.fragments.fragments_place.fragments_edit_place;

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

public class EditPlaceActivity extends AppCompatActivity {

    private Button finishButton;
    private Spinner typeSpinner;
    private EditText nameInput;
    private EditText descriptionInput;
    private EditText fullDescriptionInput;
    private TextView descriptionCounter;
    private TextView nameCounter;
    private ImageButton addPhoneButton;
    private ImageButton addEmailButton;
    private ImageButton addWebSiteButton;
    private RelativeLayout phoneRow;
    private RelativeLayout emailRow;
    private RelativeLayout webSiteRow;
    private LinearLayout telephoneLayout;
    private LinearLayout emailLayout;
    private LinearLayout webSiteLayout;
    private TextView telLabel;
    private TextView emailLabel;
    private TextView siteLabel;
    private ProgressBar loadingProgress;
    private Toolbar toolbar;
    /**
     * Read only for "user_id" at submit; a missing key is sent as 0.
     */
    private SharedPreferences userPreferences;
    /**
     * Holds the "locale" value and, under keys taken from string resources, the addresses used by
     * the three requests.
     */
    private SharedPreferences appPreferences;
    private NetworkChecker connectionChecker;
    public NetworkRequests apiClient;
    /**
     * Backs the code spinner in the telephone dialog. It is created near the end of onCreate, just
     * before loadPhoneCodes fills it, and grows by one entry per object in that response.
     */
    ArrayList<String> phoneCodes;
    /**
     * Replaced by createTimeoutThread for each new timed request, since a Java Thread can be
     * started only once.
     */
    private Thread timeoutThread;
    /**
     * Rebuilt from the row layouts on every finish press: each row adds its text and a ";", so two
     * phones give "a;b;". The same strings go into the request and into the result intent.
     */
    private String telephones = "";
    private String emails = "";
    private String webSites = "";
    /**
     * Each startup load clears its own flag on success and fills the form only if the other flag
     * is already false, so whichever of the two succeeds last does the filling, in either order.
     */
    private boolean phoneCodesPending = false;
    private boolean typesPending = false;
    /**
     * Values from the launching intent. name and description are also compared with the edited
     * text after a successful save.
     */
    private String type = null;
    private String name = null;
    private String description = null;
    private String fullDescription = null;
    private String telephone = null;
    private String email = null;
    private String webSite = null;
    /**
     * Read from app preferences in onCreate; it picks the resource language, is sent with the
     * types request and chooses the label key in that response.
     */
    private String locale = "";
    /**
     * Length of the timeout poll. The request calls pass their own separate numbers to
     * NetworkRequests, which do not change this window.
     */
    private int timeoutMillis = 120000;
    /**
     * Set only by timeoutHandler; every response handler that checks it drops a reply arriving
     * after the timeout dialog has been shown.
     */
    private boolean timedOut = false;
    /**
     * Guards startRequestTimer, so a timed request started while another is running reuses the
     * running poll instead of creating a second thread.
     */
    private boolean requestActive = false;
    /**
     * Written on the main thread and read by the polling thread, hence volatile; true tells the
     * poll to stop sleeping and not post the timeout message.
     */
    private volatile boolean requestDone = false;
    /**
     * True while the edit is being sent; onBackPressed ignores back presses while it is set.
     */
    private boolean submitting = false;
    /**
     * Starts a fresh poll unless one is already active. At startup the types request in onCreate
     * starts it, so the call from loadPhoneCodes does nothing and one poll covers both loads; the
     * first success sets requestDone and ends it. requestDone is cleared before start so the new
     * thread does not see the previous request's completion.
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
     * Created on the main thread with the no-argument constructor, so it is bound to that thread's
     * looper and showTimeoutDialog runs where views may be touched. Any message means the poll ran
     * out: it marks the timeout, frees the timer for a later request and shows the dialog.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            timedOut = true;
            requestActive = false;
            showTimeoutDialog();
        }
    };
    /**
     * Rebuilds email rows from a semicolon list as passed in the intent. String.split drops
     * trailing empty strings, so "a;b;" gives two rows, not three. Each row gets a delete button
     * and a tap-to-edit dialog, and the empty-state label is hidden.
     */
    public void addEmailRows(String emails) {
        final String[] e = emails.split(";");
        for (int i = 0; i < e.length; i++) {
            final View row = getLayoutInflater().inflate(R.layout.email_adder_item, null);
            final TextView email = (TextView) row.findViewById(R.id.email);
            ImageButton delete = (ImageButton) row.findViewById(R.id.delete);
            email.setText(e[i]);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removing the last row brings the empty-state label back, mirroring the label
                    // being hidden whenever a row is added.
                    emailLayout.removeView(row);
                    if (emailLayout.getChildCount() == 0)
                        emailLabel.setVisibility(View.VISIBLE);
                }
            });
            // Tapping a row reopens the email dialog prefilled with the row's text; confirming
            // writes the trimmed input back into the same TextView, so the row keeps its position
            // in the layout and thus in the joined list.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final View dialog_view = getLayoutInflater().inflate(R.layout.add_email_dialog, null);
                    final TextView positiveButton = (TextView) dialog_view.findViewById(R.id.positive_button);
                    final TextView negativeButton = (TextView) dialog_view.findViewById(R.id.negative_button);
                    final EditText emailInput = (EditText) dialog_view.findViewById(R.id.email);
                    emailInput.setText(email.getText());
                    final Dialog dialog = new Dialog(EditPlaceActivity.this, R.style.MaterialDialogSheet);
                    dialog.setContentView(dialog_view);
                    dialog.setCancelable(true);
                    dialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
                    dialog.show();
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // An empty field leaves both the dialog and the row unchanged; only a
                            // non-empty entry closes the dialog.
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
        }
    }
    /**
     * Same split-and-inflate pass as addEmailRows, for phone numbers. These rows get only a delete
     * handler, so an existing number can be removed but not edited in place.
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
     * Same pass for web sites, with a tap-to-edit dialog like the email rows.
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
                    final Dialog dialog = new Dialog(EditPlaceActivity.this, R.style.MaterialDialogSheet);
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
    // Polls in 20 ms steps and posts a timeout message unless the request finished first
    public void createTimeoutThread() {
        // A new Thread is built on each call because a Thread object can run only once; onCreate
        // builds one up front, and startRequestTimer replaces it before starting.
        timeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The count is timeoutMillis / 20, so with 120000 it is 6000 iterations. Each
                // iteration sleeps only while requestDone is false, so once a callback sets it the
                // remaining iterations run without sleeping and the thread ends.
                int steps = timeoutMillis / 20;
                for (int i = 0; i < steps; i++) {
                    if (!requestDone) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {

                        }
                    }
                }
                if (!requestDone) {
                    // The message carries no data; timeoutHandler reacts to any message the same
                    // way.
                    Message message = new Message();
                    timeoutHandler.sendMessage(message);
                }
            }
        });
    }
    /**
     * Fetches the phone-code list for the telephone dialog. The three contact rows stay disabled
     * until this load and the types load have both succeeded. Without a connection it shows the
     * timeout dialog at once and the rows stay disabled.
     */
    public void loadPhoneCodes() {
        phoneCodesPending = true;
        phoneRow.setEnabled(false);
        emailRow.setEnabled(false);
        webSiteRow.setEnabled(false);
        RequestParams params = new RequestParams();
        if (connectionChecker.isConnected()) {
            startRequestTimer();
            // No parameters are sent; the address is read from app preferences under a key named
            // in string resources.
            NetworkRequests.postData(120000, appPreferences.getString(getString(R.string.access_phone_code_), ""), params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    if (timedOut)
                        return;
                    // Interrupting only cuts the current sleep short; the poll then finishes once
                    // it sees requestDone set just below.
                    timeoutThread.interrupt();
                    requestActive = false;
                    requestDone = true;
                    // A reply that arrives while the activity is finishing still stops the poll
                    // but touches no views and no lists.
                    if (isFinishing())
                        return;
                    try {
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject c = response.getJSONObject(i);
                            // Each array element must carry a "phone_code" string; a missing key
                            // throws JSONException, which skips the filling below and leaves
                            // phoneCodesPending set, so neither load fills the form.
                            phoneCodes.add(c.getString("phone_code"));
                        }
                        phoneCodesPending = false;
                        // Fills the form only if the types load has already finished; otherwise
                        // that load's success runs the same steps. The contact strings go through
                        // the add*Rows methods, which split them on semicolons.
                        if (!typesPending) {
                            loadingProgress.setVisibility(View.GONE);
                            nameInput.setText(name);
                            descriptionInput.setText(description);
                            fullDescriptionInput.setText(fullDescription);
                            if (!telephone.trim().equals(""))
                                addTelephoneRows(telephone);
                            if (!email.trim().equals(""))
                                addEmailRows(email);
                            if (!webSite.trim().equals(""))
                                addWebSiteRows(webSite);
                            typeSpinner.setEnabled(true);
                            nameInput.setEnabled(true);
                            descriptionInput.setEnabled(true);
                            fullDescriptionInput.setEnabled(true);
                            phoneRow.setEnabled(true);
                            emailRow.setEnabled(true);
                            webSiteRow.setEnabled(true);
                            finishButton.setEnabled(true);
                        }
                    } catch (JSONException e) {

                    }
                }
                // A failed request only shows a toast; it leaves the flags untouched, so the poll
                // keeps running.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Toast.makeText(EditPlaceActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // Offline, the timeout dialog is shown in place of the request.
            showTimeoutDialog();
        }
    }
    /**
     * Adds one email row after a format check by ImageUtils.isValidEmail on the trimmed input. A
     * rejected entry keeps the dialog open with an error on the field; an accepted one builds the
     * same delete and tap-to-edit row as addEmailRows.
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
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final View dialog_view = getLayoutInflater().inflate(R.layout.add_email_dialog, null);
                            final TextView positiveButton = (TextView) dialog_view.findViewById(R.id.positive_button);
                            final TextView negativeButton = (TextView) dialog_view.findViewById(R.id.negative_button);
                            final EditText emailInput = (EditText) dialog_view.findViewById(R.id.email);
                            emailInput.setText(email.getText());
                            final Dialog dialog = new Dialog(EditPlaceActivity.this, R.style.MaterialDialogSheet);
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
                    // The dialog is dismissed only after the row is added, so it stays up for
                    // every rejected or empty entry.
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
     * Builds a phone row from the selected code and the typed number. The local Spinner shadows
     * the phoneCodes field, which is why the adapter names the list as this.phoneCodes.
     */
    public void showAddTelephoneDialog() {
        final View dialog_view = getLayoutInflater().inflate(R.layout.add_telephone_dialog, null);
        final TextView positiveButton = (TextView) dialog_view.findViewById(R.id.positive_button);
        final TextView negativeButton = (TextView) dialog_view.findViewById(R.id.negative_button);
        final Spinner phoneCodes = (Spinner) dialog_view.findViewById(R.id.phone_code);
        final EditText telephoneInput = (EditText) dialog_view.findViewById(R.id.telephone);
        // The adapter wraps the list filled by loadPhoneCodes, so opening the dialog before that
        // load has answered shows an empty spinner.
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
                // The dialog closes before any check, so an empty number or a missing code
                // discards the entry instead of keeping the dialog for a retry.
                dialog.dismiss();
                if (telephoneInput.getText().toString().equals(""))
                    return;
                // No code selected, e.g. while the phone codes are still loading
                if (phoneCodes.getSelectedItem() == null || phoneCodes.getSelectedItem().toString().equals("null")) {
                    Toast.makeText(EditPlaceActivity.this, getString(R.string.select_phone_code), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Code and number are joined with nothing between: code "+1" and input " 555 "
                // give "+1555" after the trim.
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
     * Adds a web-site row with no format check; only an exactly empty field is refused and keeps
     * the dialog open. The row gets the same delete and tap-to-edit handlers as those from
     * addWebSiteRows.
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
                        final Dialog dialog = new Dialog(EditPlaceActivity.this, R.style.MaterialDialogSheet);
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
     * Shown when a request times out or there is no connection. It clears submitting so back
     * navigation works again, but it does not touch the finish button or the progress bar; the
     * offline submit path resets those itself before calling it.
     */
    public void showTimeoutDialog() {
        submitting = false;
        final View dialog_view = getLayoutInflater().inflate(R.layout.timeout_dialog, null);
        final TextView positiveButton = (TextView) dialog_view.findViewById(R.id.positive_button);
        final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
        dialog.setContentView(dialog_view);
        // Not cancelable, so only its button closes it.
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
     * While an edit is being sent, back presses, including the toolbar's up arrow that routes
     * here, are swallowed so the screen cannot close before the reply.
     */
    @Override
    public void onBackPressed() {
        if (!submitting)
            super.onBackPressed();
    }
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the window and the layout
        // inflated below.
        setTheme(R.style.PlaceTheme);
        super.onCreate(savedInstanceState);
        userPreferences = getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        appPreferences = getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        locale = appPreferences.getString("locale", "");
        Configuration configuration = new Configuration();
        // Only "fr" and "en" override the resource locale; any other stored value leaves the
        // device configuration as it is. This runs before setContentView so the layout and the
        // getString calls below use the chosen language.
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
        this.setContentView(R.layout.activity_edit_place);
        connectionChecker = new NetworkChecker(this);
        apiClient = new NetworkRequests();
        // Builds an unstarted thread up front; startRequestTimer below replaces it before starting
        // one.
        createTimeoutThread();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.edit_location));
        finishButton = (Button) findViewById(R.id.finish);
        typeSpinner = (Spinner) findViewById(R.id.type);
        nameInput = (EditText) findViewById(R.id.name);
        descriptionInput = (EditText) findViewById(R.id.description);
        fullDescriptionInput = (EditText) findViewById(R.id.full_description);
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
        descriptionCounter = (TextView) findViewById(R.id.counter);
        nameCounter = (TextView) findViewById(R.id.counter1);
        loadingProgress = (ProgressBar) findViewById(R.id.loading);
        Intent intent = getIntent();
        // A missing "id" extra becomes 0. placeId is final because the finish listener captures
        // it.
        final int placeId = intent.getIntExtra("id", 0);
        type = intent.getStringExtra("type");
        name = intent.getStringExtra("name");
        description = intent.getStringExtra("description");
        fullDescription = intent.getStringExtra("full_description");
        telephone = intent.getStringExtra("telephone");
        email = intent.getStringExtra("email");
        webSite = intent.getStringExtra("web_site");
        // The name and description fields stay locked until both loads succeed; phoneCodesPending
        // is raised later by loadPhoneCodes.
        loadingProgress.setVisibility(View.VISIBLE);
        typesPending = true;
        typeSpinner.setEnabled(false);
        nameInput.setEnabled(false);
        descriptionInput.setEnabled(false);
        fullDescriptionInput.setEnabled(false);
        final RequestParams params = new RequestParams();
        // The locale is the only parameter and also decides which key each returned type object is
        // read with.
        params.put("locale", locale);
        if (connectionChecker.isConnected()) {
        	startRequestTimer();
            NetworkRequests.postData(120000, appPreferences.getString(getString(R.string.access_type_location_), ""), params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    // A reply after the timeout dialog is dropped and the form stays locked; a
                    // reply in time stops the poll first.
                    if (timedOut)
                        return;
                    timeoutThread.interrupt();
                    requestActive = false;
                    requestDone = true;
                    if (isFinishing())
                        return;
                    List<String> types = new ArrayList<>();
                    types.add(getString(R.string.select));
                    try {
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject t = response.getJSONObject(i);
                            // The label key is the locale prefixed with an underscore, so "fr"
                            // reads "_fr".
                            String type = t.getString("_" + locale);
                            types.add(type);
                        }
                        ArrayAdapter<String> typesAdapter = new ArrayAdapter<String>(EditPlaceActivity.this, android.R.layout.simple_spinner_item, types);
                        typesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        typeSpinner.setAdapter(typesAdapter);
                        // Here type is the field from the intent again, the loop variable having
                        // gone out of scope. The placeholder sits at index 0, so the second
                        // returned label is at index 2, and the label equal to the intent's type
                        // is selected.
                        typeSpinner.setSelection(types.indexOf(type));
                        typesPending = false;
                        // Mirror of the check in loadPhoneCodes; whichever load succeeds second
                        // fills the form.
                        if (!phoneCodesPending) {
                            loadingProgress.setVisibility(View.GONE);
                            nameInput.setText(name);
                            descriptionInput.setText(description);
                            fullDescriptionInput.setText(fullDescription);
                            if (!telephone.trim().equals(""))
                                addTelephoneRows(telephone);
                            if (!email.trim().equals(""))
                                addEmailRows(email);
                            if (!webSite.trim().equals(""))
                                addWebSiteRows(webSite);
                            typeSpinner.setEnabled(true);
                            nameInput.setEnabled(true);
                            descriptionInput.setEnabled(true);
                            fullDescriptionInput.setEnabled(true);
                            phoneRow.setEnabled(true);
                            emailRow.setEnabled(true);
                            webSiteRow.setEnabled(true);
                            finishButton.setEnabled(true);
                        }
                    } catch (JSONException e) {
                        // A malformed reply hides the progress bar and shows a toast, but
                        // typesPending stays true, so the phone-code load will not fill the form
                        // either.
                        loadingProgress.setVisibility(View.GONE);
                        Toast.makeText(EditPlaceActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Toast.makeText(EditPlaceActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            showTimeoutDialog();
        }
        descriptionInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Caps the description at 100 characters. An overflow is cut to the first 100
                // characters at once. That setText fires this listener again, and that pass sets
                // the counter to 0.
                int leftChars = 100 - descriptionInput.getText().toString().length();
                if (leftChars < 0) {
                    descriptionInput.setText(descriptionInput.getText().toString().substring(0, 100));
                    descriptionInput.setSelection(descriptionInput.getText().length());
                } else {
                    descriptionCounter.setText("" + leftChars);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same cap as the description with a limit of 50: a 51-character text gives
                // leftChars -1, is cut to 50 with the caret at the end, and the nested call then
                // shows 0.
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
        // Validates, gathers the rows and sends the edit. The three joined strings are reset first
        // so a press after a rejected or failed attempt does not append to the previous lists.
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                telephones = "";
                emails = "";
                webSites = "";
                // Position 0 is the placeholder label that the types load adds first.
                if (typeSpinner.getSelectedItemPosition() == 0) {
                    Toast.makeText(EditPlaceActivity.this, getString(R.string.select_location_type), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the short description is required; the name and the full description may be
                // empty.
                if (descriptionInput.getText().toString().trim().equals("")) {
                    descriptionInput.setError(getString(R.string.error_empty_description));
                    return;
                }
                // Reads each row's text by position: each row must be a LinearLayout whose first
                // child is a LinearLayout holding the TextView first, the shape the three item
                // layouts have to keep or these casts throw.
                if (telephoneLayout.getChildCount() > 0) {
                    for (int i = 0; i < telephoneLayout.getChildCount(); i++) {
                        LinearLayout row = (LinearLayout) telephoneLayout.getChildAt(i);
                        LinearLayout topRow = (LinearLayout) row.getChildAt(0);
                        TextView telephone = (TextView) topRow.getChildAt(0);
                        String s = telephone.getText().toString();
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
                // At least one contact is needed. Each row adds a trailing ";", so any row makes
                // its string non-empty; with no rows in all three layouts the toast is shown.
                if (telephones.trim().equals("") && emails.trim().equals("") && webSites.trim().equals("")) {
                    Toast.makeText(EditPlaceActivity.this, getString(R.string.error_empty_phone_or_email), Toast.LENGTH_SHORT).show();
                    return;
                }
                int userId = userPreferences.getInt("user_id", 0);
                RequestParams params = new RequestParams();
                params.put("id", placeId);
                params.put("user_id", userId);
                // The type is sent as its displayed label in the current locale, not as a position
                // or an id.
                params.put("type", typeSpinner.getSelectedItem().toString().trim());
                params.put("name", nameInput.getText().toString().trim());
                params.put("description", descriptionInput.getText().toString().trim());
                params.put("full_description", fullDescriptionInput.getText().toString().trim());
                params.put("telephone", telephones);
                params.put("email", emails);
                params.put("web_site", webSites);
                // The button is disabled before the connection check so a second tap cannot start
                // another send; the offline branch enables it again.
                finishButton.setEnabled(false);
                loadingProgress.setVisibility(View.VISIBLE);
                if (connectionChecker.isConnected()) {
                    // Back navigation stays blocked until a failure or showTimeoutDialog clears
                    // this flag, or the activity finishes.
                    submitting = true;
                    startRequestTimer();
                    // The first argument goes to NetworkRequests on its own; the timeout dialog
                    // still follows the poll that startRequestTimer starts with timeoutMillis.
                    NetworkRequests.putData(500000, appPreferences.getString(getString(R.string.edit_location_), ""), params, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                            // A reply after the timeout dialog is ignored; that dialog has already
                            // cleared submitting, while the button stays disabled.
                            if (timedOut)
                                return;
                            timeoutThread.interrupt();
                            requestActive = false;
                            requestDone = true;
                            if (isFinishing())
                                return;
                            try {
                                // Expects an array whose first object has a "message" field.
                                // "success" returns the values and closes the activity, any other
                                // value gives the form back, and "failed" also shows an error.
                                JSONObject json = response.getJSONObject(0);
                                String message = json.getString("message");
                                if (message.equals("success")) {
                                    Intent intent = new Intent();
                                    intent.putExtra("type", typeSpinner.getSelectedItem().toString().trim());
                                    intent.putExtra("name", nameInput.getText().toString().trim());
                                    // The result's description is the full description when one
                                    // was entered, else the short one: short "Cafe" with an empty
                                    // full text returns "Cafe".
                                    String description = fullDescriptionInput.getText().toString().trim().equals("") ? descriptionInput.getText().toString() : fullDescriptionInput.getText().toString();
                                    intent.putExtra("description", description.trim());
                                    intent.putExtra("telephone", telephones);
                                    intent.putExtra("email", emails);
                                    intent.putExtra("web_site", webSites);
                                    setResult(Activity.RESULT_OK, intent);
                                    Toast.makeText(EditPlaceActivity.this, getString(R.string.location_changed), Toast.LENGTH_LONG).show();
                                    // When the trimmed name or short description differs from the
                                    // intent values,
                                    // ViewListActivityNew.horizontalAdvertisingSpotsReady is set;
                                    // an unchanged pair sets no flag at all.
                                    if (!descriptionInput.getText().toString().trim().equals(EditPlaceActivity.this.description) || !nameInput.getText().toString().trim().equals(EditPlaceActivity.this.name)) {
                                        // The MapsActivity flags are set only when the short
                                        // description differs from the one passed in.
                                        if (!descriptionInput.getText().toString().trim().equals(EditPlaceActivity.this.description)) {
                                            MapsActivity.reloadOnReturn = true;
                                            MapsActivity.keepCameraForLocation = true;
                                        }
                                        ViewListActivityNew.horizontalAdvertisingSpotsReady = true;
                                    }
                                    // finish hands the RESULT_OK intent set above back to the
                                    // caller.
                                    finish();
                                } else {
                                    if (message.equals("failed")) {
                                        Toast.makeText(EditPlaceActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                                    }
                                    // The poll was already stopped above, so only submitting, the
                                    // button and the progress bar need resetting.
                                    submitting = false;
                                    finishButton.setEnabled(true);
                                    loadingProgress.setVisibility(View.GONE);
                                }
                            } catch (JSONException e) {
                                Toast.makeText(EditPlaceActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                                submitting = false;
                                finishButton.setEnabled(true);
                                loadingProgress.setVisibility(View.GONE);
                            }
                        }
                        // This shows an error, stops the timer and lets the form be sent again.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            Toast.makeText(EditPlaceActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                            timeoutThread.interrupt();
                            requestActive = false;
                            requestDone = true;
                            submitting = false;
                            finishButton.setEnabled(true);
                            loadingProgress.setVisibility(View.GONE);
                        }
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            // Both failure forms that carry a JSON body delegate to the string
                            // overload, so they reset the same state and show the same toast.
                            onFailure(statusCode, headers, (String) null, throwable);
                        }
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                            onFailure(statusCode, headers, (String) null, throwable);
                        }
                    });
                } else {
                    // Offline: the form is given back before the timeout dialog; submitting was
                    // never set on this path.
                    finishButton.setEnabled(true);
                    loadingProgress.setVisibility(View.GONE);
                    showTimeoutDialog();
                }
            }
        });
        // Each contact type has two triggers, its row and its add button, both opening the same
        // dialog.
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
        // The list must exist before loadPhoneCodes runs, since its success appends to it; it is
        // created here, after the types request has already been sent.
        phoneCodes = new ArrayList<>();
        loadPhoneCodes();
    }
    @Override
    public void onDestroy() {
        // If a timed request is still running, marking it done makes the poll exit without
        // posting, so no timeout dialog is shown for a destroyed activity.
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
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
