/*
 * Collects the contact step of adding an online shop: the user builds lists of telephone numbers,
 * email addresses and web sites in three containers through pop-up dialogs. Pressing finish joins
 * each list into a semicolon-terminated string, stores the non-empty ones on
 * AddOnlineShopActivity's static fields and starts the upload of the whole shop. On start, phone
 * codes are fetched from a server to fill the dialing-code spinner, and the three rows are
 * re-enabled only after that reply parses. Both requests run against a watchdog thread that sleeps
 * in 20 ms steps and, unless cancelled, posts to a main-thread Handler that marks the timeout and
 * shows a dialog. Each response callback checks timedOut to drop late replies, and cancels the
 * watchdog when a reply arrives in time.
 */
package app.onlineshop;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import androidx.fragment.app.Fragment;

import app.util.AppConfig;
import app.util.ImageUtils;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

import belvitra.localizer.R;
import belvitra.localizer.activities.activities_add_operation.AddOnlineShopActivity;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment of AddOnlineShopActivity that reads and writes that activity's static fields
 * (onlineShopType, placeOnlineShopId, currentStep, shopImage and the shop* values) directly
 * instead of receiving arguments.
 */
public class AddOnlineContactFragment extends Fragment {
    /**
     * Holds "locale" and the endpoint URLs, looked up with keys taken from string resources;
     * userPreferences supplies "user_id" for both requests.
     */
    private SharedPreferences appPreferences;
    private SharedPreferences userPreferences;
    /**
     * Only instantiated here; both requests go through static NetworkRequests methods.
     */
    public NetworkRequests apiClient;
    private NetworkChecker networkState;
    /**
     * Replaced by a fresh Thread in each startTimeout call, because a Java Thread can be started
     * only once.
     */
    private Thread timeoutThread;
    private TextView contactErrorView;
    private LinearLayout telephoneLayout;
    private LinearLayout emailLayout;
    private LinearLayout webSiteLayout;
    private TextView telephoneLabel;
    private TextView emailLabel;
    private TextView webSiteLabel;
    private RelativeLayout phoneRow;
    private RelativeLayout emailRow;
    private RelativeLayout webSiteRow;
    private Button finishButton;
    private ImageButton addPhoneButton;
    private ImageButton addEmailButton;
    private ImageButton addWebSiteButton;
    private ProgressBar loadingBar;
    private ProgressBar uploadingBar;
    /**
     * Filled by the phone-code response and handed as-is to the spinner adapter in
     * showAddPhoneDialog, so codes that arrive later appear in dialogs opened afterwards.
     */
    ArrayList<String> phoneCodes;
    /**
     * Accumulated by the finish handler as "value;" per item; for example, two numbers give
     * "+33111;+33222;".
     */
    private String telephoneData = "";
    private String emailData = "";
    private String webSiteData = "";
    /**
     * Read from appPreferences in onCreateView; only "en" and "fr" change the resource
     * configuration.
     */
    private String locale = "";
    /**
     * Total watchdog time in milliseconds; 120000 / 20 gives 6000 sleep steps. submitOnlineShop
     * raises it to 500000 before the upload.
     */
    private int timeoutMillis = 120000;
    /**
     * Set only by the Handler when the watchdog fires; response callbacks test it so a reply that
     * comes after the timeout dialog is ignored.
     */
    private boolean timedOut = false;
    /**
     * A Handler built with no arguments binds to the looper of the thread that creates the
     * fragment, so handleMessage and the dialog it opens run on the UI thread even though the
     * watchdog thread sends the message.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Marking timedOut before showing the dialog makes any later onSuccess return at once,
            // and makes onFailure skip stopping a thread that has already finished.
            timedOut = true;
            timerRunning = false;
            showTimeoutDialog();
        }
    };

    /**
     * Touched only on the UI thread (startTimeout, onDestroy, callbacks, Handler), so it needs no
     * volatile, unlike timerCancelled.
     */
    private boolean timerRunning = false;
    /**
     * Volatile because the watchdog thread reads it in its loop while the UI thread sets it;
     * without that, the thread might not see the cancel and could still post a timeout.
     */
    private volatile boolean timerCancelled = false;

    /**
     * Does nothing while a watchdog is already running, so a second call before the first one
     * stops keeps the old thread and its old timeoutMillis.
     */
    private void startTimeout() {
        if(!timerRunning) {
            // A new thread is needed on every start, since the previous one, finished or not,
            // cannot be restarted.
            createTimeoutThread();
            // Cleared before start() so the new thread does not read the true value left by an
            // earlier cancel and skip straight to the end without posting.
            timerCancelled = false;
            timeoutThread.start();
            timerRunning = true;
            timedOut = false;
        }
    }

    /**
     * Stops a running watchdog so it does not post a timeout to a fragment that is being
     * destroyed; showTimeoutDialog also returns when the activity is gone.
     */
    @Override
    public void onDestroy() {
        // Interrupting wakes the thread from its current sleep; with timerCancelled set, the
        // remaining loop steps skip sleeping and the final check posts nothing.
        if(timerRunning) {
            timeoutThread.interrupt();
            timerRunning = false;
            timerCancelled = true;
        }
        super.onDestroy();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both preference files are private to the app; the keys used are "locale" and "user_id"
        // plus the endpoint keys from string resources.
        appPreferences =
                getActivity().getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        userPreferences =
                getActivity().getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        // With the "" default or any value other than "en" or "fr", the switch does nothing and
        // the resources keep their current configuration.
        locale = appPreferences.getString("locale","");
        Configuration conf = new Configuration();
        // updateConfiguration runs before the layout is inflated, so text resolved during
        // inflation already uses the chosen language.
        switch (locale) {
            case "en":
                conf.locale = Locale.ENGLISH;
                getResources().updateConfiguration(conf, null);

                break;
            case "fr":
                conf.locale = Locale.FRENCH;
                getResources().updateConfiguration(conf, null);
          }
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_add_contact, container, false);
        phoneRow = (RelativeLayout) view.findViewById(R.id.line1);
        emailRow = (RelativeLayout) view.findViewById(R.id.line2);
        webSiteRow = (RelativeLayout) view.findViewById(R.id.line3);
        telephoneLayout = (LinearLayout) view.findViewById(R.id.telephone_layout);
        emailLayout = (LinearLayout) view.findViewById(R.id.email_layout);
        webSiteLayout = (LinearLayout) view.findViewById(R.id.web_site_layout);
        telephoneLabel = (TextView) view.findViewById(R.id.tel_label);
        emailLabel = (TextView) view.findViewById(R.id.email_label);
        webSiteLabel = (TextView) view.findViewById(R.id.site_label);
        addPhoneButton = (ImageButton) view.findViewById(R.id.add_phone);
        addEmailButton = (ImageButton) view.findViewById(R.id.add_email);
        addWebSiteButton = (ImageButton) view.findViewById(R.id.add_web_site);
        finishButton = (Button) view.findViewById(R.id.finish);
        // The finish button gets its background here in code rather than from the layout.
        finishButton.setBackgroundResource(R.drawable.red_vin_button);
        contactErrorView = (TextView) view.findViewById(R.id.contact_error);
        loadingBar = (ProgressBar) view.findViewById(R.id.loading);
        uploadingBar = (ProgressBar) view.findViewById(R.id.uploading);
        return view;
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setTitleText is a static call on the host activity, so the title changes whenever this
        // step's view is created.
        AddOnlineShopActivity.setTitleText(getString(R.string.contact));
        networkState = new NetworkChecker(getActivity());
        apiClient = new NetworkRequests();
        // Creates a thread that is never started here; startTimeout replaces it with a new thread
        // before any use.
        createTimeoutThread();
        // Must exist before loadPhoneCodes, whose success callback appends to it, and before any
        // phone dialog builds its adapter over it.
        phoneCodes = new ArrayList<String>();
        // The rows are disabled inside this call and re-enabled only after a parsed reply, so the
        // user cannot open the phone dialog with an empty code list during a normal load.
        loadPhoneCodes();
        // Clicking finish reads back the text of every added item, joins it, and either shows the
        // error line or stores the values and starts the upload.
        finishButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(telephoneLayout.getChildCount() > 0) {
                            // Each added item is a LinearLayout whose child 0 is a LinearLayout
                            // whose child 0 is the TextView; if the item layouts change that
                            // nesting, these casts throw ClassCastException.
                            for(int position = 0; position < telephoneLayout.getChildCount(); position++){
                                LinearLayout phoneItem = (LinearLayout) telephoneLayout.getChildAt(position);
                                LinearLayout phoneTextHolder = (LinearLayout) phoneItem.getChildAt(0);
                                TextView telephoneText = (TextView) phoneTextHolder.getChildAt(0);
                                String tel = telephoneText.getText().toString();
                                // A trailing ";" goes after every entry, last one included, so the
                                // server side must allow an empty final piece.
                                telephoneData = telephoneData + tel + ";";
                            }
                        }
                        if(emailLayout.getChildCount() > 0) {
                            for(int position = 0; position < emailLayout.getChildCount(); position++){
                                LinearLayout emailItem = (LinearLayout) emailLayout.getChildAt(position);
                                LinearLayout emailTextHolder = (LinearLayout) emailItem.getChildAt(0);
                                TextView emailTextView = (TextView) emailTextHolder.getChildAt(0);
                                String email = emailTextView.getText().toString();
                                emailData = emailData + email + ";";
                            }

                        }
                        if(webSiteLayout.getChildCount() > 0) {
                            for(int position = 0; position < webSiteLayout.getChildCount(); position++){
                                LinearLayout webSiteItem = (LinearLayout) webSiteLayout.getChildAt(position);
                                LinearLayout webSiteTextHolder = (LinearLayout) webSiteItem.getChildAt(0);
                                TextView webSiteTextView = (TextView) webSiteTextHolder.getChildAt(0);
                                String webSite = webSiteTextView.getText().toString();
                                webSiteData = webSiteData + webSite + ";";
                            }

                        }
                        // The error shows only when all three joined strings are blank, so a
                        // single phone, email or site is enough to go on.
                        if(telephoneData.trim().equals("") && emailData.trim().equals("") && webSiteData.trim().equals("")) {
                            contactErrorView.setVisibility(View.VISIBLE);
                        } else {
                            // Each non-empty joined string goes into an AddOnlineShopActivity
                            // static field. shopTelephones, shopEmails and shopWebSites are sent
                            // later as "telephone", "email" and "web_site".
                            if(!telephoneData.trim().equals("")) {
                                AddOnlineShopActivity.shopTelephones = telephoneData;
                            }
                            if(!emailData.trim().equals("")) {
                                AddOnlineShopActivity.shopEmails = emailData;
                            }
                            if(!webSiteData.trim().equals("")) {
                                AddOnlineShopActivity.shopWebSites = webSiteData;
                            }
                            // Disabling the finish button and rows keeps a second tap from
                            // starting another upload while this one runs; the add buttons stay
                            // enabled.
                            finishButton.setEnabled(false);
                            phoneRow.setEnabled(false);
                            emailRow.setEnabled(false);
                            webSiteRow.setEnabled(false);
                            submitOnlineShop();
                        }
                    }
                }
        );
        // The row and the matching image button open the same dialog, so either target adds an
        // item.
        phoneRow.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAddPhoneDialog();
                    }
                }
        );
        emailRow.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAddEmailDialog();
                    }
                }
        );
        webSiteRow.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAddWebSiteDialog();
                    }
                }
        );
        addPhoneButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAddPhoneDialog();
                    }
                }
        );
        addEmailButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAddEmailDialog();
                    }
                }
        );
        addWebSiteButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAddWebSiteDialog();
                    }
                }
        );
    }

    /**
     * Each sleep step lasts 20 ms, and the loop always runs timeoutMillis / 20 steps; a cancel
     * only makes the remaining steps skip sleeping, so the thread ends quickly instead of breaking
     * out.
     */
    public void createTimeoutThread() {
        timeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // timeoutMillis is read when the thread runs, so setting it before startTimeout,
                // as submitOnlineShop does, controls that run: 500000 / 20 gives 25000 steps.
                int iterations = timeoutMillis/20;
                for(int i = 0; i < iterations; i++) {
                    if(!timerCancelled) {
                        try {
                            // An interrupt here is swallowed; if timerCancelled was not set, the
                            // loop simply goes on sleeping, so interrupt alone does not stop the
                            // watchdog.
                            Thread.sleep(20);
                        } catch (InterruptedException ex) {

                        }
                    }
                }
                // Posting only when not cancelled is what lets a reply that arrives in time stop
                // the timeout dialog from showing.
                if(!timerCancelled) {
                    Message message = new Message();
                    // sendMessage queues this on the Handler's looper, so the timeout work runs on
                    // the UI thread and not on this background thread.
                    timeoutHandler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Fetches the list of phone codes for the spinner, with the rows disabled and the loading bar
     * shown until a reply is parsed.
     */
    public void loadPhoneCodes() {
        phoneRow.setEnabled(false);
        emailRow.setEnabled(false);
        webSiteRow.setEnabled(false);
        loadingBar.setVisibility(View.VISIBLE);
        RequestParams params = new RequestParams();
        // A shop tied to a place sends that place's id; every other type sends a fixed country
        // value instead.
        if(AddOnlineShopActivity.onlineShopType.equals("place_online_shop")) {
            params.put("id_of_place_adder", AddOnlineShopActivity.placeOnlineShopId);
        } else {
            params.put("country", "user_country_name");
        }
        // With no stored user the default 0 is sent as user_id.
        params.put("user_id", userPreferences.getInt("user_id", 0));
        // When offline, no request is made; the timeout dialog shows and the rows stay disabled.
        if(networkState.isConnected()){
            startTimeout();
            // The endpoint URL is read from appPreferences under a key stored in a string
            // resource; an empty default is passed when nothing is stored.
            NetworkRequests.postData(timeoutMillis, appPreferences.getString(getString(R.string.access_phone_code_), ""), params, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                    // The timer is stopped and a toast appears. The rows stay disabled.
                    if (!timedOut) {
                        timeoutThread.interrupt();
                        timerRunning = false;
                        timerCancelled = true;
                    }
                    Toast.makeText(AddOnlineContactFragment.this.getActivity(), AddOnlineContactFragment.this.getString(R.string.error), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    // A reply after the timeout fired is dropped, so the list and the rows are
                    // left as the timeout left them.
                    if (timedOut) {
                        return;
                    }
                    timeoutThread.interrupt();
                    timerRunning = false;
                    timerCancelled = true;
                    // If the user has moved on to another step, the timer is still stopped but the
                    // list and views are not touched.
                    if(!AddOnlineShopActivity.currentStep.equals("shop_online_contact")) {
                        return;
                    }
                    try {
                        // Each element must be an object with a "phone_code" string; one bad
                        // element throws JSONException, which skips the lines that hide the
                        // loading bar and re-enable the rows.
                        for(int i=0; i< response.length(); i++) {
                            JSONObject objet = response.getJSONObject(i);
                            phoneCodes.add(objet.getString("phone_code"));
                        }
                        // Reached only when every element parsed, which is the only way the rows
                        // become enabled again after loading.
                        loadingBar.setVisibility(View.INVISIBLE);
                        phoneRow.setEnabled(true);
                        emailRow.setEnabled(true);
                        webSiteRow.setEnabled(true);
                    } catch (JSONException e) {
                    }
                }
            });
        } else {
            // Offline is reported with the same dialog as a timeout.
            showTimeoutDialog();
        }
    }

    /**
     * Opens a dialog to add one phone number made of a spinner code plus typed digits, and appends
     * a deletable item for it to telephoneLayout.
     */
    public void showAddPhoneDialog() {
        View promptView = getActivity().getLayoutInflater().inflate(R.layout.add_telephone_dialog, null);
        TextView positiveButton = (TextView) promptView.findViewById(R.id.positive_button);
        TextView negativeButton = (TextView) promptView.findViewById(R.id.negative_button);
        Spinner phoneCodeSpinner = (Spinner) promptView.findViewById(R.id.phone_code);
        final EditText telephone = (EditText) promptView.findViewById(R.id.telephone);
        // The adapter wraps phoneCodes, so the spinner lists whatever codes have been loaded by
        // the time the dialog opens.
        ArrayAdapter<String> phoneCodesadapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, phoneCodes);
        phoneCodesadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        phoneCodeSpinner.setAdapter(phoneCodesadapter);
        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        dialog.setContentView(promptView);
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
        positiveButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismissing first means every path below, including the empty and no-code
                        // cases, closes the dialog.
                        dialog.dismiss();
                        if(telephone.getText().toString().equals("")) {
                            return;
                        }
                        // Covers an empty list (no selection) and an entry whose text is the
                        // literal "null".
                        if(phoneCodeSpinner.getSelectedItem() == null || phoneCodeSpinner.getSelectedItem().toString().equals("null")) {
                            Toast.makeText(getActivity(), getString(R.string.select_phone_code), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The code is used as-is and only the typed part is trimmed; for example
                        // "+33" and " 612345678 " give "+33612345678".
                        final String telNo = phoneCodeSpinner.getSelectedItem().toString() + telephone.getText().toString().trim();
                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        final View telephoneItem = inflater.inflate(R.layout.telephone_adder_item, null);
                        final TextView telephoneText = (TextView) telephoneItem.findViewById(R.id.telephone);
                        ImageButton deletebutton = (ImageButton) telephoneItem.findViewById(R.id.delete);
                        telephoneText.setText(telNo);
                        deletebutton.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // When the last item is removed, the placeholder label
                                        // shows again; adding an item hides it.
                                        telephoneLayout.removeView(telephoneItem);
                                        if(telephoneLayout.getChildCount() == 0) {
                                            telephoneLabel.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                        telephoneLabel.setVisibility(View.GONE);
                        telephoneLayout.addView(telephoneItem);
                    }
                });
        negativeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                }
        );
    }

    /**
     * Like the phone dialog, but the dialog stays open on empty or invalid input, and each added
     * item can be tapped to edit it in a second dialog.
     */
    public void showAddEmailDialog() {
        View promptView = getActivity().getLayoutInflater().inflate(R.layout.add_email_dialog, null);
        TextView positiveButton = (TextView) promptView.findViewById(R.id.positive_button);
        TextView negativeButton = (TextView) promptView.findViewById(R.id.negative_button);
        final EditText email = (EditText) promptView.findViewById(R.id.email);
        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        dialog.setContentView(promptView);
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
        positiveButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Empty input is ignored without closing the dialog or showing an error.
                        if(email.getText().toString().equals("")) {
                            return;
                        }
                        // The trimmed text is checked with ImageUtils.isValidEmail; on failure the
                        // error is shown on the field and the dialog stays open.
                        if(!ImageUtils.isValidEmail(email.getText().toString().trim())) {
                            email.setError(getString(R.string.error_format_email));
                            return;
                        }
                        final String emailText = email.getText().toString().trim();
                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        final View emailItem = inflater.inflate(R.layout.email_adder_item, null);
                        final TextView emailView = emailItem.findViewById(R.id.email);
                        ImageButton deletebutton = (ImageButton) emailItem.findViewById(R.id.delete);
                        emailView.setText(emailText);
                        deletebutton.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        emailLayout.removeView(emailItem);
                                        if(emailLayout.getChildCount() == 0) {
                                            emailLabel.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                        // Tapping an added item opens the same layout as an edit dialog pre-filled
                        // with the item's text.
                        emailItem.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        View promptView =  getActivity().getLayoutInflater().inflate(R.layout.add_email_dialog, null);
                                        TextView positiveButton = (TextView) promptView.findViewById(R.id.positive_button);
                                        TextView negativeButton = (TextView) promptView.findViewById(R.id.negative_button);
                                        final EditText emailEditor = (EditText) promptView.findViewById(R.id.email);
                                        // The current text was checked when added, so this check
                                        // normally passes; if it fails, the error goes on the
                                        // item's view and no dialog opens.
                                        if(!ImageUtils.isValidEmail(emailView.getText().toString().trim())) {
                                            emailView.setError(getString(R.string.error_format_email));
                                            return;
                                        }
                                        emailEditor.setText(emailView.getText().toString().trim());
                                        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
                                        dialog.setContentView(promptView);
                                        dialog.setCancelable(true);
                                        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                                        dialog.show();
                                        positiveButton.setOnClickListener(
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // Empty edits are ignored and the dialog stays open.
                                                        // Text failing isValidEmail shows an error and the
                                                        // dialog stays open. Any other text replaces the
                                                        // item's text after trimming.
                                                        if(emailEditor.getText().toString().equals("")) {
                                                            return;
                                                        }
                                                        if(!ImageUtils.isValidEmail(emailEditor.getText().toString().trim())) {
                                                            emailEditor.setError(getString(R.string.error_format_email));
                                                            return;
                                                        }
                                                        emailView.setText(emailEditor.getText().toString().trim());
                                                        dialog.dismiss();
                                                    }
                                                });
                                        negativeButton.setOnClickListener(
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        dialog.dismiss();
                                                    }
                                                }
                                        );
                                    }
                                });
                        // The label is hidden and the item is appended before the add dialog
                        // closes.
                        emailLabel.setVisibility(View.GONE);
                        emailLayout.addView(emailItem);
                        dialog.dismiss();
                    }
                });
        negativeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                }
        );
    }

    /**
     * Adds web sites the same way as emails, but with no format check: any non-empty text is
     * accepted when added or edited.
     */
    public void showAddWebSiteDialog() {
        View promptView = getActivity().getLayoutInflater().inflate(R.layout.add_web_site_dialog, null);
        TextView positiveButton = (TextView) promptView.findViewById(R.id.positive_button);
        TextView negativeButton = (TextView) promptView.findViewById(R.id.negative_button);
        final EditText webSite = (EditText) promptView.findViewById(R.id.web_site);
        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        dialog.setContentView(promptView);
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
        positiveButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only a completely empty field is refused, and the dialog stays open;
                        // text with spaces is trimmed and then accepted.
                        if(webSite.getText().toString().equals("")) {
                            return;
                        }
                        final String webSiteText = webSite.getText().toString().trim();
                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        final View webSiteItem = inflater.inflate(R.layout.web_site_adder_item, null);
                        final TextView webSiteView = webSiteItem.findViewById(R.id.web_site);
                        ImageButton deletebutton = (ImageButton) webSiteItem.findViewById(R.id.delete);
                        webSiteView.setText(webSiteText);
                        deletebutton.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        webSiteLayout.removeView(webSiteItem);
                                        if(webSiteLayout.getChildCount() == 0) {
                                            webSiteLabel.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                        webSiteItem.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
                                        View promptView =  getActivity().getLayoutInflater().inflate(R.layout.add_web_site_dialog, null);
                                        TextView positiveButton = (TextView) promptView.findViewById(R.id.positive_button);
                                        TextView negativeButton = (TextView) promptView.findViewById(R.id.negative_button);
                                        final EditText webSiteEditor = (EditText) promptView.findViewById(R.id.web_site);
                                        // Pre-filled from the item's current text; saving trims
                                        // the edited text and writes it back into that same item
                                        // view.
                                        webSiteEditor.setText(webSiteView.getText());
                                        dialog.setContentView(promptView);
                                        dialog.setCancelable(true);
                                        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                                        dialog.show();
                                        positiveButton.setOnClickListener(
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        if(webSiteEditor.getText().toString().equals("")) {
                                                            return;
                                                        }
                                                        webSiteView.setText(webSiteEditor.getText().toString().trim());
                                                        dialog.dismiss();
                                                    }
                                                });
                                        negativeButton.setOnClickListener(
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        dialog.dismiss();
                                                    }
                                                }
                                        );
                                    }
                                });

                        webSiteLabel.setVisibility(View.GONE);
                        webSiteLayout.addView(webSiteItem);
                        dialog.dismiss();
                    }
                });
        negativeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                }
        );
    }

    /**
     * Shows a non-cancelable notice that closes only through its button; it is used both for a
     * timeout and for having no connection.
     */
    public void showTimeoutDialog() {
        // The Handler can fire after the fragment is detached, when getActivity() returns null;
        // returning here avoids inflating with no activity.
        if (getActivity() == null) {
            return;
        }
        View promptView = getActivity().getLayoutInflater().inflate(R.layout.timeout_dialog, null);
        TextView positiveButton = (TextView) promptView.findViewById(R.id.positive_button);
        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        dialog.setContentView(promptView);
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
        positiveButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Saves the shop image as a JPEG off the UI thread, then uploads all collected shop fields
     * with it and closes the activity when the server answers "success".
     */
    public void submitOnlineShop() {
        // The random name links the file written in the background to the file attached to the
        // request and deleted after success.
        final String imageName = UUID.randomUUID().toString();
        AsyncTask<Void, Void, String> shopImageAsyncTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                // onPreExecute runs on the UI thread before doInBackground, so the bar shows
                // before image work begins.
                loadingBar.setVisibility(View.VISIBLE);
            }
            @Override
            protected String doInBackground(Void... voids) {
                // With no shop image, no file is written and the request later goes without
                // main_media.
                if(AddOnlineShopActivity.shopImage != null) {
                    Bitmap imgToShow = null;
                    int shopImageHeight = AddOnlineShopActivity.shopImage.getHeight();
                    int shopImageWidth = AddOnlineShopActivity.shopImage.getWidth();
                    // 786432 pixels is the cap; for a 2000 x 1500 image (3000000 pixels), h/w =
                    // 0.75, 786432 / 0.75 = 1048576, its square root is 1024, and 786432 / 1024 =
                    // 768, so the target is 1024 x 768.
                    if((shopImageHeight * shopImageWidth) > 786432) {
                        // Scale down to about 786432 pixels, keeping the aspect ratio
                        int originalWidth = (int) Math.sqrt(786432.0f / ((float) shopImageHeight / shopImageWidth));
                        // Integer division, so width times height can fall a little below the cap
                        // when the width does not divide 786432 evenly.
                        int originalHeight = 786432 / originalWidth;
                        imgToShow = ThumbnailUtils.extractThumbnail(AddOnlineShopActivity.shopImage, originalWidth, originalHeight);
                        // Quality 50 with name imageName + ".jpg"; the upload later opens the file
                        // of that name in AppConfig.TEMP_DIR_PATH.
                        ImageUtils.compressAndSave(getActivity(),imgToShow,"", 50, imageName + ".jpg");
                    } else {
                        // Images at or under the cap keep their size; the thumbnail call still
                        // produces the Bitmap that is then compressed.
                        imgToShow = ThumbnailUtils.extractThumbnail(AddOnlineShopActivity.shopImage, shopImageWidth, shopImageHeight);
                        ImageUtils.compressAndSave(getActivity(),imgToShow,"", 50, imageName + ".jpg");
                    }
                }
                // The returned value is not used; onPostExecute gets this "" under the name
                // splashImageUrl.
                return "";
            }

            @Override
            protected void onPostExecute(String splashImageUrl) {
                loadingBar.setVisibility(View.INVISIBLE);
                // The finish button is removed and the uploading bar shows even if the user check
                // below stops the request.
                finishButton.setVisibility(View.GONE);
                uploadingBar.setVisibility(View.VISIBLE);
                int idOfUser = userPreferences.getInt("user_id", 0);
                // When no user_id is stored (default 0), nothing is sent.
                if(idOfUser != 0) {
                    RequestParams requestParams = new RequestParams();
                    requestParams.put("type_of_added_online_shop", AddOnlineShopActivity.onlineShopType);
                    requestParams.put("id_of_place_adder", AddOnlineShopActivity.placeOnlineShopId);
                    requestParams.put("user_id", idOfUser);
                    requestParams.put("type", AddOnlineShopActivity.shopType);
                    requestParams.put("name", AddOnlineShopActivity.shopName);
                    requestParams.put("description", AddOnlineShopActivity.shopDescription);
                    requestParams.put("country", AddOnlineShopActivity.shopCountries);
                    requestParams.put("telephone", AddOnlineShopActivity.shopTelephones);
                    requestParams.put("email", AddOnlineShopActivity.shopEmails);
                    requestParams.put("web_site", AddOnlineShopActivity.shopWebSites);
                    // If the file cannot be found, the exception is swallowed and the request is
                    // sent without main_media.
                    try {
                        requestParams.put("main_media",new File(AppConfig.TEMP_DIR_PATH, (imageName + ".jpg")));
                    } catch (FileNotFoundException e) {
                    }
                    if (networkState.isConnected()) {
                        // The watchdog is set to 500000 ms to match the upload's own 500000
                        // timeout; startTimeout does nothing if the phone-code watchdog is still
                        // running.
                        timeoutMillis = 500000;
                        startTimeout();
                        NetworkRequests.putData(500000,
                                appPreferences.getString(getString(R.string.add_online_shop_), ""), requestParams, new JsonHttpResponseHandler() {
                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                                        // When the watchdog already fired, it is finished, so only
                                        // the toast remains; the finish button stays hidden after
                                        // a failed upload.
                                        if (!timedOut) {
                                            timeoutThread.interrupt();
                                            timerRunning = false;
                                            timerCancelled = true;
                                        }
                                        Toast.makeText(AddOnlineContactFragment.this.getActivity(), AddOnlineContactFragment.this.getString(R.string.error), Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                                        if (timedOut) {
                                            return;
                                        }
                                        timeoutThread.interrupt();
                                        timerRunning = false;
                                        timerCancelled = true;
                                        // A reply that arrives after the user left this step stops
                                        // the timer but does not finish the activity.
                                        if(!AddOnlineShopActivity.currentStep.equals("shop_online_contact")) {
                                            return;
                                        }
                                        try {
                                            // Only the first element's "message" is read; a reply
                                            // that is missing it throws JSONException, which is
                                            // ignored.
                                            JSONObject message = response.getJSONObject(0);
                                            String addingMessage = message.getString("message");
                                            // Any other message leaves the activity open with no
                                            // notice.
                                            if (addingMessage.equals("success")) {
                                                // The temp JPEG is deleted only on success, and the
                                                // return value of delete() is not checked.
                                                File fileToDelete = new File(AppConfig.TEMP_DIR_PATH, (imageName + ".jpg"));
                                                fileToDelete.delete();
                                                Intent startIntent = new Intent();
                                                // RESULT_OK with an empty Intent tells the caller
                                                // the shop was added, before the activity is
                                                // finished.
                                                AddOnlineContactFragment.this.getActivity().setResult(AddOnlineContactFragment.this.getActivity().RESULT_OK, startIntent);
                                                Toast.makeText(AddOnlineContactFragment.this.getActivity(), AddOnlineContactFragment.this.getString(R.string.online_shop_added) , Toast.LENGTH_SHORT).show();
                                                AddOnlineContactFragment.this.getActivity().finish();
                                            }
                                        } catch (JSONException e) {

                                        }
                                    }

                                    @Override
                                    public void onProgress(long bytesWritten, long totalSize) {
                                        super.onProgress(bytesWritten, totalSize);
                                        // Both values are turned into thousands of bytes so they
                                        // fit in int; for example 2500000 of 5000000 bytes gives
                                        // progress 2500 and max 5000.
                                        int progress = (int) ((double) bytesWritten / 1000);
                                        int max = (int) ((double) totalSize / 1000);
                                        uploadingBar.setMax(max);
                                        uploadingBar.setProgress(progress);
                                    }
                                });
                    } else {
                        showTimeoutDialog();
                    }


                }

            }
        };
        // doInBackground ignores its arguments, so the three null Void values only satisfy the
        // varargs call.
        shopImageAsyncTask.execute((Void) null,
                (Void) null,
                (Void) null);
    }
}
