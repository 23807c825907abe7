/*
 * Collects a place's phone numbers, email addresses and web sites as rows in three lists, then
 * writes them to AddLocationActivity's static fields and replaces itself with
 * CustomizeMapIconFragment. onCreateView binds the views, and onActivityCreated wires the buttons
 * and starts loadCountryCodes, whose POST fills phoneCodes for the phone dialog's spinner. Each
 * add dialog inflates a row view into its list, and the finish handler later reads the rows back
 * by walking their child views and joins each list with semicolons. A background timer thread and
 * timeoutHandler share the requestRunning, requestCancelled and timedOut flags, so a response that
 * arrives after the timeout dialog is ignored.
 */
package app.contact2;

/*
 * Contact step ("contact") of the place wizard, written from its caller (NameLocationFragment) as the
 * place copy of app.contact.AddContactFragment: it fills AddLocationActivity.locationPhone, email and
 * webSite and goes on to CustomizeMapIconFragment.
 */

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
import androidx.fragment.app.FragmentTransaction;

import belvitra.localizer.R;
import belvitra.localizer.activities.activities_add_operation.AddLocationActivity;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddContactFragment extends Fragment {

    /**
     * Opened on "app_informations" in onCreateView; supplies the locale code and, under the key
     * named by R.string.access_phone_code_, the URL that loadCountryCodes posts to.
     */
    private SharedPreferences appPreferences;
    private SharedPreferences userPreferences;
    /**
     * Tappable rows that open the add dialogs; loadCountryCodes disables them until the country
     * codes have been parsed.
     */
    private RelativeLayout phoneLine;
    private RelativeLayout emailLine;
    private RelativeLayout webSiteLine;
    /**
     * Containers of the added entries, one child view per entry; the finish handler reads each
     * entry's text back from these.
     */
    private LinearLayout telephoneLayout;
    private LinearLayout emailLayout;
    private LinearLayout webSiteLayout;
    /**
     * Placeholders shown while the matching list is empty; hidden when a row is added and shown
     * again when the last row is deleted.
     */
    private TextView telephoneLabel;
    private TextView emailLabel;
    private TextView webSiteLabel;
    private Button finishButton;
    private ImageButton addPhoneButton;
    private ImageButton addEmailButton;
    private ImageButton addWebSiteButton;
    /**
     * Made visible when finish is tapped with all three lists empty.
     */
    private TextView contactError;
    private ProgressBar loadingBar;
    private ProgressBar uploadingBar;
    public NetworkRequests apiClient;
    /**
     * Dial codes from the server, in response order; every phone dialog's spinner adapter is built
     * from this list, so the spinner has no options until loadCountryCodes succeeds.
     */
    ArrayList<String> phoneCodes;
    private NetworkChecker connectionChecker;
    /**
     * Semicolon-joined values built by the finish handler; being fields rather than locals, they
     * keep their content between taps of finish.
     */
    private String telephones = "";
    private String emails = "";
    private String webSites = "";
    private String locale = "";
    private Thread timeoutThread;
    /**
     * Timeout in milliseconds; the timer thread turns it into 120000 / 20 = 6000 sleeps of 20 ms,
     * about two minutes.
     */
    private int timeoutMillis = 120000;
    private boolean timedOut = false;

    /**
     * Receives the timer thread's message on the looper of the thread that constructed the
     * fragment, so showTimeoutDialog runs there; once timedOut is set, onSuccess ignores any later
     * response.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            timedOut = true;
            requestRunning = false;
            showTimeoutDialog();
        }
    };

    /**
     * True from startTimeout until a response, the timeout or onDestroy; stops startTimeout from
     * launching a second timer.
     */
    private boolean requestRunning = false;

    /**
     * Volatile because the timer thread polls it; setting it true keeps that thread from posting
     * the timeout message.
     */
    private volatile boolean requestCancelled = false;

    /**
     * A Thread can be started only once, so each request gets a fresh one from
     * prepareTimeoutThread; the flags are reset so the new request is not seen as cancelled or
     * timed out.
     */
    private void startTimeout() {
        if (!requestRunning) {
            prepareTimeoutThread();
            requestCancelled = false;
            timeoutThread.start();
            requestRunning = true;
            timedOut = false;
        }
    }

    @Override
    public void onDestroy() {
        // Stops a running timer so its message cannot open the timeout dialog for a fragment that
        // is gone; interrupt cuts the current sleep and requestCancelled makes the rest of the
        // loop skip sleeping and the final send.
        if (requestRunning) {
            timeoutThread.interrupt();
            requestRunning = false;
            requestCancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Builds the timer without starting it; run reads timeoutMillis only when the thread runs, so
     * a value set before start applies.
     */
    public void prepareTimeoutThread() {
        timeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int cooef = timeoutMillis / 20;
                for(int i=0; i<cooef; i++) {
                    // Once cancelled, the remaining iterations spin without sleeping, so the
                    // thread ends quickly.
                    if(requestCancelled) {
                    } else {
                        try {
                            // An interrupt ends only this one sleep; the loop carries on and
                            // relies on requestCancelled to stop waiting.
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                        }
                    }
                }
                // Posts only if no response cancelled the timer; the handler then marks the
                // request as timed out.
                if(!requestCancelled) {
                    Message msg = new Message();
                    timeoutHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Swaps whatever fills R.id.container for the given fragment with a slide animation, without
     * adding to the back stack; a non-null step goes to AddLocationActivity.currentStep, which
     * response callbacks compare against to drop results meant for a step no longer shown.
     */
    public void showFragment(Fragment newFragment, String step) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                .replace(R.id.container, newFragment);
        transaction.commit();
        if(step != null) {
            AddLocationActivity.currentStep = step;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AddLocationActivity.setTitleText(getString(R.string.contact));
        connectionChecker = new NetworkChecker(getActivity());
        apiClient = new NetworkRequests();

        // Creates the thread up front so timeoutThread is not null before the first request
        // starts.
        prepareTimeoutThread();
        phoneCodes = new ArrayList<>();
        // Starts the code request as soon as the step opens; the row lines stay disabled until it
        // succeeds.
        loadCountryCodes();

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each row's text is found by position: the row view, its first child (a
                // LinearLayout), then that child's first child (a TextView); the item layouts must
                // keep this nesting or the casts fail. Two phone rows "+237111" and "+237222" give
                // "+237111;+237222;".
                if(telephoneLayout.getChildCount() > 0) {
                    for(int i=0; i < telephoneLayout.getChildCount(); i++) {
                        LinearLayout linearLayout = (LinearLayout) telephoneLayout.getChildAt(i);
                        LinearLayout linearLayout1 = (LinearLayout) linearLayout.getChildAt(0);
                        TextView textView = (TextView) linearLayout1.getChildAt(0);
                        String tel = textView.getText().toString();
                        telephones = telephones + tel + ";";
                    }
                }
                if(emailLayout.getChildCount() > 0) {
                    for(int i=0; i < emailLayout.getChildCount(); i++) {
                        LinearLayout linearLayout = (LinearLayout) emailLayout.getChildAt(i);
                        LinearLayout linearLayout1 = (LinearLayout) linearLayout.getChildAt(0);
                        TextView textView = (TextView) linearLayout1.getChildAt(0);
                        String email = textView.getText().toString();
                        emails = emails + email + ";";
                    }
                }
                if(webSiteLayout.getChildCount() > 0) {
                    for(int i=0; i < webSiteLayout.getChildCount(); i++) {
                        LinearLayout linearLayout = (LinearLayout) webSiteLayout.getChildAt(i);
                        LinearLayout linearLayout1 = (LinearLayout) linearLayout.getChildAt(0);
                        TextView textView = (TextView) linearLayout1.getChildAt(0);
                        String web = textView.getText().toString();
                        webSites = webSites + web + ";";
                    }
                }

                // trim() is only used for the check; the stored strings keep their trailing
                // semicolons. A list left empty does not overwrite its AddLocationActivity field,
                // which keeps whatever value it held before.
                if(telephones.trim().equals("") && emails.trim().equals("") && webSites.trim().equals("")) {
                    contactError.setVisibility(View.VISIBLE);
                } else {
                    if(!telephones.trim().equals("")) {
                        AddLocationActivity.locationPhone = telephones;
                    }
                    if(!emails.trim().equals("")) {
                        AddLocationActivity.email = emails;
                    }
                    if(!webSites.trim().equals("")) {
                        AddLocationActivity.webSite = webSites;
                    }
                    Fragment next = new CustomizeMapIconFragment();
                    // The step name written here is what later callbacks compare currentStep
                    // against.
                    showFragment(next, "customise_map_icon");
                }
            }

        });

        // The row lines and the add buttons open the same dialogs; only the lines are disabled
        // while codes load.
        phoneLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTelephoneDialog();
            }

        });

        emailLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEmailDialog();
            }

        });

        webSiteLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWebSiteDialog();
            }

        });

        addPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTelephoneDialog();
            }

        });

        addEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEmailDialog();
            }

        });

        addWebSiteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWebSiteDialog();
            }

        });

    }

    /**
     * Posts the place's English country name and its coordinates with a 120000 ms limit and
     * expects a JSON array of objects that each carry "phone_code".
     */
    public void loadCountryCodes() {
        // The loading bar and the disabled lines stay this way until a successful parse; a failure
        // hides only the bar, and with no connection neither changes.
        loadingBar.setVisibility(View.VISIBLE);
        phoneLine.setEnabled(false);
        emailLine.setEnabled(false);
        webSiteLine.setEnabled(false);
        RequestParams params = new RequestParams();
        params.put("country", AddLocationActivity.countryEn);
        params.put("location_latitude", AddLocationActivity.latitude);
        params.put("location_longitude", AddLocationActivity.longitude);

        // With no connection the timeout dialog is shown at once and no timer starts.
        if(connectionChecker.isConnected()) {
            startTimeout();
            NetworkRequests.postData(120000, appPreferences.getString(getString(R.string.access_phone_code_), ""), params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    // A response after the timeout is dropped, since the handler has already shown
                    // the timeout dialog.
                    if(!timedOut) {
                        timeoutThread.interrupt();
                        requestRunning = false;
                        requestCancelled = true;

                        // The timer is stopped first in either case; returning here when the
                        // wizard has moved on keeps the views of a replaced fragment untouched.
                        if (!AddLocationActivity.currentStep.equals("contact")) {
                            return;
                        }
                        try {
                            // A malformed element throws JSONException, which skips the rest of
                            // the loop and the re-enabling below; codes added before it stay in
                            // phoneCodes.
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject res = response.getJSONObject(i);
                                String phoneCode = res.getString("phone_code");
                                phoneCodes.add(phoneCode);
                            }
                            loadingBar.setVisibility(View.INVISIBLE);
                            phoneLine.setEnabled(true);
                            emailLine.setEnabled(true);
                            webSiteLine.setEnabled(true);
                        } catch (JSONException e) {}
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // A failure stops the timer unless it already fired; the getActivity check
                    // then avoids a toast once the fragment is detached.
                    if(!timedOut) {
                        timeoutThread.interrupt();
                        requestRunning = false;
                        requestCancelled = true;
                    }
                    if(getActivity() == null) {
                        return;
                    }
                    loadingBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // JSON error bodies go through the string variant, passing null when there is
                    // no body.
                    onFailure(statusCode, headers, errorResponse == null ? null : errorResponse.toString(), throwable);
                }

            });
        } else {
            showTimeoutDialog();
        }
    }

    /**
     * Each call builds a new dialog; Accept leaves it open on an empty field or a bad format and
     * closes it only after a row is added.
     */
    public void showEmailDialog() {
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.add_email_dialog, null);
        TextView acceptButton = (TextView) dialogView.findViewById(R.id.positive_button);
        TextView refuseButton = (TextView) dialogView.findViewById(R.id.negative_button);
        final EditText email = (EditText) dialogView.findViewById(R.id.email);
        final Dialog emailDialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        emailDialog.setContentView(dialogView);
        emailDialog.setCancelable(true);
        emailDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        emailDialog.show();
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field does nothing and leaves the dialog up; the format check and the
                // stored text both use the trimmed value.
                if(email.getText().toString().equals("")) {
                } else {
                    if(!ImageUtils.isValidEmail(email.getText().toString().trim())) {
                        email.setError(getString(R.string.error_format_email));
                        return;
                    }
                    final String emailText = email.getText().toString().trim();
                    final View emailItemView = getActivity().getLayoutInflater().inflate(R.layout.email_adder_item, null);
                    final TextView emailItemTextView = (TextView) emailItemView.findViewById(R.id.email);
                    ImageButton deleteEmailButton = (ImageButton) emailItemView.findViewById(R.id.delete);
                    emailItemTextView.setText(emailText);
                    // Delete removes this row by reference, so other rows are unaffected; the
                    // placeholder label returns when the list becomes empty.
                    deleteEmailButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            emailLayout.removeView(emailItemView);
                            int childCount = emailLayout.getChildCount();
                            if(childCount == 0) {
                                emailLabel.setVisibility(View.VISIBLE);
                            }
                        }

                    });

                    // Tapping a row opens a prefilled copy of the dialog that rewrites this row's
                    // text in place; it refuses only an empty field and does not call
                    // isValidEmail.
                    emailItemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.add_email_dialog, null);
                            TextView acceptButton = (TextView) dialogView.findViewById(R.id.positive_button);
                            TextView refuseButton = (TextView) dialogView.findViewById(R.id.negative_button);
                            final EditText email = (EditText) dialogView.findViewById(R.id.email);
                            email.setText(emailItemTextView.getText());
                            final Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
                            dialog.setContentView(dialogView);
                            dialog.setCancelable(true);
                            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                            dialog.show();
                            acceptButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if(email.getText().toString().equals("")) {
                                    } else {
                                        String emailText = email.getText().toString().trim();
                                        emailItemTextView.setText(emailText);
                                        dialog.dismiss();
                                    }
                                }

                            });
                            refuseButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }

                            });
                        }

                    });

                    // The label is hidden and the row added before the dialog is closed.
                    emailLabel.setVisibility(View.GONE);
                    emailLayout.addView(emailItemView);
                    emailDialog.dismiss();
                }
            }

        });
        refuseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailDialog.dismiss();
            }

        });
    }

    /**
     * Unlike the email dialog, Accept dismisses first, so an empty number or a missing code still
     * closes the dialog.
     */
    public void showTelephoneDialog() {
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.add_telephone_dialog, null);
        TextView acceptButton = (TextView) dialogView.findViewById(R.id.positive_button);
        TextView refuseButton = (TextView) dialogView.findViewById(R.id.negative_button);
        final Spinner telephoneSpinner = (Spinner) dialogView.findViewById(R.id.phone_code);
        final EditText telephone = (EditText) dialogView.findViewById(R.id.telephone);

        // The options are whatever phoneCodes holds at this moment; with an empty list the spinner
        // has no selection.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, phoneCodes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        telephoneSpinner.setAdapter(adapter);
        final Dialog telephoneDialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        telephoneDialog.setContentView(dialogView);
        telephoneDialog.setCancelable(true);
        telephoneDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        telephoneDialog.show();
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                telephoneDialog.dismiss();
                if(telephone.getText().toString().equals("")) {
                } else {
                    // getSelectedItem is null when the spinner has no items; the text "null" is
                    // refused as well, which is what getString yields for a JSON null phone_code.
                    if(telephoneSpinner.getSelectedItem() == null || telephoneSpinner.getSelectedItem().toString().equals("null")) {
                        Toast.makeText(getActivity(), getString(R.string.select_phone_code), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Code and number are joined with nothing between them: code "+33" and number
                    // " 612345678 " give "+33612345678".
                    final String telText = telephoneSpinner.getSelectedItem().toString() + telephone.getText().toString().trim();
                    final View telItemView = getActivity().getLayoutInflater().inflate(R.layout.telephone_adder_item, null);
                    TextView telItemTextView = (TextView) telItemView.findViewById(R.id.telephone);
                    ImageButton deleteTelButton = (ImageButton) telItemView.findViewById(R.id.delete);
                    telItemTextView.setText(telText);
                    // Phone rows can be deleted but, unlike email and web site rows, have no
                    // tap-to-edit handler.
                    deleteTelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            telephoneLayout.removeView(telItemView);
                            int childCount = telephoneLayout.getChildCount();
                            if(childCount == 0) {
                                telephoneLabel.setVisibility(View.VISIBLE);
                            }
                        }

                    });
                    telephoneLabel.setVisibility(View.GONE);
                    telephoneLayout.addView(telItemView);
                }
            }

        });
        refuseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                telephoneDialog.dismiss();
            }

        });
    }

    /**
     * Same flow as showEmailDialog but with no format check: any non-empty text becomes a row,
     * trimmed.
     */
    public void showWebSiteDialog() {
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.add_web_site_dialog, null);
        TextView acceptButton = (TextView) dialogView.findViewById(R.id.positive_button);
        TextView refuseButton = (TextView) dialogView.findViewById(R.id.negative_button);
        final EditText webSite = (EditText) dialogView.findViewById(R.id.web_site);
        final Dialog webSiteDialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        webSiteDialog.setContentView(dialogView);
        webSiteDialog.setCancelable(true);
        webSiteDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        webSiteDialog.show();
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(webSite.getText().toString().equals("")) {
                } else {
                    String webText = webSite.getText().toString().trim();
                    final View webItemView = getActivity().getLayoutInflater().inflate(R.layout.web_site_adder_item, null);
                    final TextView webItemTextView = (TextView) webItemView.findViewById(R.id.web_site);
                    ImageButton deleteWebButton = (ImageButton) webItemView.findViewById(R.id.delete);
                    webItemTextView.setText(webText);
                    deleteWebButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            webSiteLayout.removeView(webItemView);
                            int childCount = webSiteLayout.getChildCount();
                            if(childCount == 0) {
                                webSiteLabel.setVisibility(View.VISIBLE);
                            }
                        }

                    });

                    webItemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.add_web_site_dialog, null);
                            TextView acceptButton = (TextView) dialogView.findViewById(R.id.positive_button);
                            TextView refuseButton = (TextView) dialogView.findViewById(R.id.negative_button);
                            final EditText webSite = (EditText) dialogView.findViewById(R.id.web_site);
                            webSite.setText(webItemTextView.getText());
                            final Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
                            dialog.setContentView(dialogView);
                            dialog.setCancelable(true);
                            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                            dialog.show();
                            acceptButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if(webSite.getText().toString().equals("")) {
                                    } else {
                                        String webSiteText = webSite.getText().toString().trim();
                                        webItemTextView.setText(webSiteText);
                                        dialog.dismiss();
                                    }
                                }

                            });
                            refuseButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }

                            });
                        }

                    });
                    webSiteLabel.setVisibility(View.GONE);
                    webSiteLayout.addView(webItemView);
                    webSiteDialog.dismiss();
                }
            }

        });
        refuseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webSiteDialog.dismiss();
            }

        });
    }

    /**
     * Not cancelable, so only OK closes it; returns when detached, because the timer message or a
     * failure can arrive after the fragment has left its activity.
     */
    public void showTimeoutDialog() {
        if(getActivity() == null) {
            return;
        }
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.timeout_dialog, null);
        TextView okButton = (TextView) dialogView.findViewById(R.id.positive_button);
        final Dialog timeoutDialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        timeoutDialog.setContentView(dialogView);
        timeoutDialog.setCancelable(false);
        timeoutDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        timeoutDialog.show();
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeoutDialog.dismiss();
            }

        });
    }

    /**
     * A stored locale of "fr" or "en" is pushed into the resources before inflation and before any
     * getString here, so the layout and texts use it; any other value leaves the configuration as
     * it is.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        appPreferences = getActivity().getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        userPreferences = getActivity().getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        locale = appPreferences.getString("locale", "");
        Configuration conf = new Configuration();

        switch (locale) {
            case "fr":
                conf.locale = Locale.FRENCH;
                getResources().updateConfiguration(conf, null);
                break;
            case "en":
                conf.locale = Locale.ENGLISH;
                getResources().updateConfiguration(conf, null);
                break;
        }

        View rootView = inflater.inflate(R.layout.fragment_add_contact, container, false);
        phoneLine = (RelativeLayout) rootView.findViewById(R.id.line1);
        emailLine = (RelativeLayout) rootView.findViewById(R.id.line2);
        webSiteLine = (RelativeLayout) rootView.findViewById(R.id.line3);
        telephoneLayout = (LinearLayout) rootView.findViewById(R.id.telephone_layout);
        emailLayout = (LinearLayout) rootView.findViewById(R.id.email_layout);
        webSiteLayout = (LinearLayout) rootView.findViewById(R.id.web_site_layout);
        telephoneLabel = (TextView) rootView.findViewById(R.id.tel_label);
        emailLabel = (TextView) rootView.findViewById(R.id.email_label);
        webSiteLabel = (TextView) rootView.findViewById(R.id.site_label);
        addPhoneButton = (ImageButton) rootView.findViewById(R.id.add_phone);
        addEmailButton = (ImageButton) rootView.findViewById(R.id.add_email);
        addWebSiteButton = (ImageButton) rootView.findViewById(R.id.add_web_site);
        finishButton = (Button) rootView.findViewById(R.id.finish);
        // Restyled and relabelled in code, so these settings win over the layout's.
        finishButton.setBackgroundResource(R.drawable.blue_button);
        finishButton.setText(getString(R.string.continu));
        contactError = (TextView) rootView.findViewById(R.id.contact_error);
        loadingBar = (ProgressBar) rootView.findViewById(R.id.loading);
        uploadingBar = (ProgressBar) rootView.findViewById(R.id.uploading);
        return rootView;
    }
}
