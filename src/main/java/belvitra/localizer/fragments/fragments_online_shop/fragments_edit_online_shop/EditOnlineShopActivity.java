/*
 * Edits an existing online shop entry whose current values arrive in the launching intent, and
 * sends the changes to a server. onCreate reads those values and starts two requests, one for the
 * shop type list and one for the phone code list. Only when both have answered does it fill the
 * form, add one removable row per ";"-separated telephone, email and web site, and enable the
 * inputs. Contact rows are added and edited through sheet dialogs; on finish they are read back
 * from their layouts into ";"-terminated strings and sent with a put request, and on success the
 * edited values go back to the caller as the result. All three requests share one timer thread and
 * the flags requestPending, responseReceived and timedOut, and back navigation is blocked while a
 * save is pending.
 */
package belvitra.localizer.fragments.fragments_online_shop.fragments_edit_online_shop;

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
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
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

import app.util.ImageUtils;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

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

public class EditOnlineShopActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private Button finishButton;
    private Spinner typeSpinner;
    private EditText nameText, descriptionText;
    /**
     * Shows how many of the 50 allowed name characters are left; the name watcher in onCreate
     * keeps it current.
     */
    private TextView counterText;
    /**
     * Tappable rows that open the add dialogs. They are disabled while the phone codes load and
     * enabled again once the form is filled.
     */
    private RelativeLayout telephoneLine, emailLine, webSiteLine;
    /**
     * Each holds one inflated row per entry. On save these children are read back, so the rows
     * themselves are what gets sent, not any separate list.
     */
    private LinearLayout telephoneLayout, emailLayout, webSiteLayout;
    /**
     * Each label is hidden while its layout has rows and shown again when a delete leaves the
     * layout empty.
     */
    private TextView telLabel, emailLabel, siteLabel;
    private ImageButton addPhoneButton, addEmailButton, addWebSiteButton;
    private ProgressBar progressBar;

    /**
     * Rebuilt on every finish click as one ";"-terminated string per kind. For example, two web
     * sites "a.b" and "c.d" give "a.b;c.d;". They are then sent as request params and returned in
     * the result intent.
     */
    private String telephoneList = "";
    private String emailList = "";
    private String webSiteList = "";

    /**
     * Filled from the "phone_code" field of each element in the phone code response. It backs the
     * spinner in the telephone dialog.
     */
    private ArrayList<String> phoneCodes;

    private SharedPreferences userPreferences, appPreferences;

    /**
     * Each load clears its own flag and fills the form only if the other flag is already clear.
     * The form is therefore filled once, by whichever of the two responses arrives second.
     */
    private boolean phoneCodesLoading = false;
    private boolean dataLoading = false;

    /**
     * Values from the launching intent. They fill the form, preselect the type, and are compared
     * at save time. The telephone, email and web site values are trimmed directly once a load
     * succeeds, so those three must be present in the intent.
     */
    private String originalType = null;
    private String originalName = null;
    private String originalDescription = null;
    private String originalTelephone = null;
    private String originalEmail = null;
    private String originalWebSite = null;

    /**
     * Read from app preferences. It picks the resource language, is sent with the type request,
     * and selects the "_" + locale key that holds each type name.
     */
    private String locale = "";

    /**
     * Checked before each request; when it reports no connection, the timeout dialog is shown and
     * no request is made.
     */
    private NetworkChecker connectionChecker;

    // request timeout in milliseconds
    private int timeoutMillis = 120*1000;
    /**
     * Rebuilt by startTimeout for each new timer, since a Thread can be started only once.
     * onCreate also builds one, so the interrupt calls in callbacks and onDestroy have a target.
     */
    private Thread timeoutThread;
    /**
     * Set when the timer fires. Every response callback checks it first and returns, so a response
     * that arrives after the timeout dialog changes nothing. startTimeout resets it.
     */
    private boolean timedOut = false;
    /**
     * Created while the activity is constructed, so it handles messages on the main thread. That
     * lets the timer thread trigger the dialog, which must be shown from the main thread.
     */
    private Handler timeoutHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            timedOut = true;
            requestPending = false;
            showTimeoutDialog();
        }
    };
    /**
     * True from startTimeout until a response, a timeout or onDestroy. While it is true,
     * startTimeout does nothing, so a request started then shares the timer already running, and
     * the first response to arrive stops it.
     */
    private boolean requestPending = false;
    /**
     * Volatile because the main thread writes it and the timer thread polls it between sleeps.
     */
    private volatile boolean responseReceived = false;
    /**
     * Set just before the save request and cleared on failure, on a "failed" message, or by the
     * timeout dialog. While it is set, onBackPressed ignores back and the up arrow.
     */
    private boolean saving = false;

    public NetworkRequests apiClient;

    /**
     * Resets responseReceived before starting the thread. If it were left true from the last
     * request, the thread would skip every sleep and end without ever firing.
     */
    private void startTimeout(){
        if(!requestPending){
            createTimeoutThread();
            responseReceived = false;
            timeoutThread.start();
            requestPending = true;
            timedOut = false;
        }
    }

    public void addEmailViews(String email){
        String[] emailItems = email.split(";");
        for(int i=0; i < emailItems.length; i++){
            final View itemView = getLayoutInflater().inflate(R.layout.email_adder_item, null);
            TextView emailText = itemView.findViewById(R.id.email);
            ImageButton deleteButton = itemView.findViewById(R.id.delete);
            emailText.setText(emailItems[i]);
            // Removing the last row brings the empty label back.
            deleteButton.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v){
                    emailLayout.removeView(itemView);
                    if(emailLayout.getChildCount() == 0){
                        emailLabel.setVisibility(View.VISIBLE);
                    }
                }
            });
            // Tapping a row opens an edit dialog prefilled with its text. A confirmed value
            // replaces the text in place, so the row keeps its position and its order in the saved
            // list.
            itemView.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v){
                    View addDialogView = getLayoutInflater().inflate(R.layout.add_email_dialog, null);
                    TextView positiveButton = addDialogView.findViewById(R.id.positive_button);
                    TextView negativeButton = addDialogView.findViewById(R.id.negative_button);
                    final EditText editText = addDialogView.findViewById(R.id.email);
                    editText.setText(emailText.getText());

                    Dialog dialog = new Dialog(EditOnlineShopActivity.this, R.style.MaterialDialogSheet);
                    dialog.setContentView(addDialogView);
                    dialog.setCancelable(true);
                    dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    dialog.show();

                    positiveButton.setOnClickListener(new OnClickListener(){
                        @Override
                        public void onClick(View v){
                            // Empty input leaves the dialog open and does nothing. Otherwise the
                            // text is trimmed and checked, and a bad format puts an error on the
                            // field while the dialog stays open.
                            if(!editText.getText().toString().equals("")){
                                String email = editText.getText().toString().trim();
                                if(ImageUtils.isValidEmail(email)){
                                    emailText.setText(email);
                                    dialog.dismiss();
                                }else{
                                    editText.setError(getString(R.string.error_format_email));
                                }
                            }else{
                                // nothing to do...
                            }
                        }
                    });
                    negativeButton.setOnClickListener(new OnClickListener(){
                        @Override
                        public void onClick(View v){
                            dialog.dismiss();
                        }
                    });
                }
            });
            // Hidden as soon as any row exists; it comes back only through a delete that empties
            // the layout.
            emailLabel.setVisibility(View.GONE);
            emailLayout.addView(itemView);
        }
    }

    /**
     * Same splitting as addEmailViews, but telephone rows get only a delete action and no
     * tap-to-edit; to change a number, the user deletes it and adds a new one.
     */
    public void addTelephoneViews(String telephone){
        String[] telItems = telephone.split(";");
        for(int i=0; i < telItems.length; i++){
            final View itemView = getLayoutInflater().inflate(R.layout.telephone_adder_item, null);
            TextView telephoneText = itemView.findViewById(R.id.telephone);
            ImageButton deleteButton = itemView.findViewById(R.id.delete);
            telephoneText.setText(telItems[i]);
            deleteButton.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v){
                    telephoneLayout.removeView(itemView);
                    if(telephoneLayout.getChildCount() == 0){
                        telLabel.setVisibility(View.VISIBLE);
                    }
                }
            });
            telLabel.setVisibility(View.GONE);
            telephoneLayout.addView(itemView);
        }
    }

    /**
     * Same as addEmailViews, but the edit dialog checks only that the input is not empty; there is
     * no format check.
     */
    public void addWebSiteViews(String webSite){
        String[] webSiteItems = webSite.split(";");
        for(int i=0; i < webSiteItems.length; i++){
            final View itemView = getLayoutInflater().inflate(R.layout.web_site_adder_item, null);
            TextView webSiteText = itemView.findViewById(R.id.web_site);
            ImageButton deleteButton = itemView.findViewById(R.id.delete);
            webSiteText.setText(webSiteItems[i]);
            deleteButton.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v){
                    webSiteLayout.removeView(itemView);
                    if(webSiteLayout.getChildCount() == 0){
                        siteLabel.setVisibility(View.VISIBLE);
                    }
                }
            });
            itemView.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v){
                    View addDialogView = getLayoutInflater().inflate(R.layout.add_web_site_dialog, null);
                    TextView positiveButton = addDialogView.findViewById(R.id.positive_button);
                    TextView negativeButton = addDialogView.findViewById(R.id.negative_button);
                    final EditText editText = addDialogView.findViewById(R.id.web_site);
                    editText.setText(webSiteText.getText());

                    Dialog dialog = new Dialog(EditOnlineShopActivity.this, R.style.MaterialDialogSheet);
                    dialog.setContentView(addDialogView);
                    dialog.setCancelable(true);
                    dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    dialog.show();

                    positiveButton.setOnClickListener(new OnClickListener(){
                        @Override
                        public void onClick(View v){
                            // Only emptiness is checked before trimming, so input made only of
                            // spaces passes and becomes an empty entry.
                            if(!editText.getText().toString().equals("")){
                                String webSite = editText.getText().toString().trim();
                                webSiteText.setText(webSite);
                                dialog.dismiss();
                            }
                        }
                    });
                    negativeButton.setOnClickListener(new OnClickListener(){
                        @Override
                        public void onClick(View v){
                            dialog.dismiss();
                        }
                    });
                }
            });
            siteLabel.setVisibility(View.GONE);
            webSiteLayout.addView(itemView);
        }
    }

    /**
     * Builds the timer thread but does not start it; startTimeout starts it.
     */
    public void createTimeoutThread(){
        timeoutThread = new Thread(new Runnable(){
            @Override
            public void run(){
                // one check every 20 ms until the timeout elapses
                int count = timeoutMillis / 20;
                // With timeoutMillis at 120000, this gives 6000 passes of 20 ms, about two minutes
                // in all.
                for(int i=0; i < count; i++){
                    // An interrupt only cuts the current sleep short and the loop goes on. It is
                    // responseReceived becoming true that makes the remaining passes skip their
                    // sleeps.
                    if(!responseReceived){
                        try{
                            Thread.sleep(20L);
                        }catch(InterruptedException ex){
                            // nothing to do...
                        }
                    }
                }
                // The message is sent only when no response arrived; timeoutHandler then marks the
                // request as timed out on the main thread.
                if(!responseReceived){
                    Message message = new Message();
                    timeoutHandler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Disables the three contact rows so their dialogs cannot open before codes exist. It sends an
     * empty param set to the URL stored under the phone code preference key.
     */
    public void loadPhoneCodes(){
        phoneCodesLoading = true;
        telephoneLine.setEnabled(false);
        emailLine.setEnabled(false);
        webSiteLine.setEnabled(false);

        RequestParams params = new RequestParams();
        // When offline, the timeout dialog is shown. phoneCodesLoading stays true and the rows
        // stay disabled, so the form is never filled.
        if(connectionChecker.isConnected()){
            startTimeout();
            NetworkRequests.postData(120000, appPreferences.getString(getString(R.string.access_phone_code_), ""), params, new JsonHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response){
                    if(timedOut)
                        return;
                    // Interrupting and then setting responseReceived ends the timer without a
                    // timeout message.
                    timeoutThread.interrupt();
                    requestPending = false;
                    responseReceived = true;
                    if(EditOnlineShopActivity.this == null)
                        return;
                    try{
                        // Each element must have "phone_code". A missing key throws, and the catch
                        // below leaves phoneCodesLoading true and the form unfilled; codes added
                        // before the failing element stay in the list.
                        for(int i=0; i < response.length(); i++){
                            JSONObject jsonObject = response.getJSONObject(i);
                            String phone = jsonObject.getString("phone_code");
                            phoneCodes.add(phone);
                        }
                        phoneCodesLoading = false;
                        // True when the type list has already loaded, making this the second
                        // response. It then runs the same fill-and-enable block as the type
                        // handler.
                        if(!dataLoading){
                            progressBar.setVisibility(View.GONE);

                            nameText.setText(originalName);
                            descriptionText.setText(originalDescription);
                            // A blank original adds no rows, so the matching empty label stays
                            // visible.
                            if(!originalTelephone.trim().equals("")){
                                addTelephoneViews(originalTelephone);
                            }
                            if(!originalEmail.trim().equals("")){
                                addEmailViews(originalEmail);
                            }
                            if(!originalWebSite.trim().equals("")){
                                addWebSiteViews(originalWebSite);
                            }

                            // Enables all inputs, including the contact rows disabled at the start
                            // of loadPhoneCodes.
                            typeSpinner.setEnabled(true);
                            nameText.setEnabled(true);
                            descriptionText.setEnabled(true);
                            telephoneLine.setEnabled(true);
                            emailLine.setEnabled(true);
                            webSiteLine.setEnabled(true);

                            finishButton.setEnabled(true);
                        }
                    }catch(JSONException ex){
                        // nothing to do...
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable){
                    // On failure only the progress bar and a toast change; every input disabled
                    // earlier stays disabled.
                    if(timedOut)
                        return;
                    timeoutThread.interrupt();
                    requestPending = false;
                    responseReceived = true;
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(EditOnlineShopActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            });
        }else{
            showTimeoutDialog();
        }
    }

    /**
     * Rows added here behave like those from addEmailViews, with delete and tap-to-edit. The
     * dialog stays open until a valid address is entered or it is cancelled.
     */
    public void showAddEmailDialog(){
        View addDialogView = getLayoutInflater().inflate(R.layout.add_email_dialog, null);
        TextView positiveButton = addDialogView.findViewById(R.id.positive_button);
        TextView negativeButton = addDialogView.findViewById(R.id.negative_button);
        final EditText editText = addDialogView.findViewById(R.id.email);

        final Dialog dialog = new Dialog(EditOnlineShopActivity.this, R.style.MaterialDialogSheet);
        dialog.setContentView(addDialogView);
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        dialog.show();

        positiveButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
                if(!editText.getText().toString().equals("")){
                    // The check runs on the trimmed text, so leading and trailing spaces do not
                    // cause a format error.
                    if(ImageUtils.isValidEmail(editText.getText().toString().trim())){
                        String email = editText.getText().toString().trim();
                        final View itemView = getLayoutInflater().inflate(R.layout.email_adder_item, null);
                        TextView emailText = itemView.findViewById(R.id.email);
                        ImageButton deleteButton = itemView.findViewById(R.id.delete);
                        emailText.setText(email);
                        deleteButton.setOnClickListener(new OnClickListener(){
                            @Override
                            public void onClick(View v){
                                emailLayout.removeView(itemView);
                                if(emailLayout.getChildCount() == 0){
                                    emailLabel.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                        itemView.setOnClickListener(new OnClickListener(){
                            @Override
                            public void onClick(View v){
                                View addDialogView = getLayoutInflater().inflate(R.layout.add_email_dialog, null);
                                TextView positiveButton = addDialogView.findViewById(R.id.positive_button);
                                TextView negativeButton = addDialogView.findViewById(R.id.negative_button);
                                final EditText editText = addDialogView.findViewById(R.id.email);
                                editText.setText(emailText.getText());

                                Dialog dialog = new Dialog(EditOnlineShopActivity.this, R.style.MaterialDialogSheet);
                                dialog.setContentView(addDialogView);
                                dialog.setCancelable(true);
                                dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                                dialog.show();

                                positiveButton.setOnClickListener(new OnClickListener(){
                                    @Override
                                    public void onClick(View v){
                                        if(!editText.getText().toString().equals("")){
                                            String email = editText.getText().toString().trim();
                                            if(ImageUtils.isValidEmail(email)){
                                                emailText.setText(email);
                                                dialog.dismiss();
                                            }else{
                                                editText.setError(getString(R.string.error_format_email));
                                            }
                                        }else{
                                            // nothing to do...
                                        }
                                    }
                                });
                                negativeButton.setOnClickListener(new OnClickListener(){
                                    @Override
                                    public void onClick(View v){
                                        dialog.dismiss();
                                    }
                                });
                            }
                        });
                        emailLabel.setVisibility(View.GONE);
                        emailLayout.addView(itemView);
                        // Dismissed only after the row is in the layout; an invalid address keeps
                        // the dialog open with the error.
                        dialog.dismiss();
                    }else{
                        editText.setError(getString(R.string.error_format_email));
                    }
                }else{
                    // nothing to do...
                }
            }
        });

        negativeButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
                dialog.dismiss();
            }
        });
    }

    /**
     * The spinner is bound to the phoneCodes list. The stored number is the selected code followed
     * by the trimmed input, e.g. code "+12" and input "345" give "+12345".
     */
    public void showAddTelephoneDialog(){
        View addDialogView = getLayoutInflater().inflate(R.layout.add_telephone_dialog, null);
        TextView positiveButton = addDialogView.findViewById(R.id.positive_button);
        TextView negativeButton = addDialogView.findViewById(R.id.negative_button);
        final Spinner phoneSpinner = addDialogView.findViewById(R.id.phone_code);
        final EditText editText = addDialogView.findViewById(R.id.telephone);
        ArrayAdapter<String> phoneAdapter = new ArrayAdapter<String>(EditOnlineShopActivity.this, android.R.layout.simple_spinner_item, phoneCodes);
        phoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        phoneSpinner.setAdapter(phoneAdapter);

        final Dialog dialog = new Dialog(EditOnlineShopActivity.this, R.style.MaterialDialogSheet);
        dialog.setContentView(addDialogView);
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        dialog.show();

        positiveButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
                // Dismissed before any check, so empty input simply closes it, and a refused code
                // closes it with a toast.
                dialog.dismiss();
                if(!editText.getText().toString().equals("")){
                    // A code whose text is "null" is refused and no row is added.
                    if(!phoneSpinner.getSelectedItem().toString().equals("null")){
                        String phone = phoneSpinner.getSelectedItem().toString()+editText.getText().toString().trim();
                        final View itemView = getLayoutInflater().inflate(R.layout.telephone_adder_item, null);
                        TextView telephoneText = itemView.findViewById(R.id.telephone);
                        ImageButton deleteButton = itemView.findViewById(R.id.delete);
                        telephoneText.setText(phone);
                        deleteButton.setOnClickListener(new OnClickListener(){
                            @Override
                            public void onClick(View v){
                                telephoneLayout.removeView(itemView);
                                if(telephoneLayout.getChildCount() == 0){
                                    telLabel.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                        telLabel.setVisibility(View.GONE);
                        telephoneLayout.addView(itemView);
                    }else{
                        Toast.makeText(EditOnlineShopActivity.this, getString(R.string.select_phone_code), Toast.LENGTH_SHORT).show();
                    }
                }else{
                    // nothing to do...
                }
            }
        });

        negativeButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
                dialog.dismiss();
            }
        });
    }

    /**
     * Only checks that the input is not empty; there is no format check. New rows get the same
     * delete and tap-to-edit actions as those from addWebSiteViews.
     */
    public void showAddWebSiteDialog(){
        View addDialogView = getLayoutInflater().inflate(R.layout.add_web_site_dialog, null);
        TextView positiveButton = addDialogView.findViewById(R.id.positive_button);
        TextView negativeButton = addDialogView.findViewById(R.id.negative_button);
        final EditText editText = addDialogView.findViewById(R.id.web_site);

        final Dialog dialog = new Dialog(EditOnlineShopActivity.this, R.style.MaterialDialogSheet);
        dialog.setContentView(addDialogView);
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        dialog.show();

        positiveButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
                if(!editText.getText().toString().equals("")){
                    String webSite = editText.getText().toString().trim();
                    final View itemView = getLayoutInflater().inflate(R.layout.web_site_adder_item, null);
                    TextView webSiteText = itemView.findViewById(R.id.web_site);
                    ImageButton deleteButton = itemView.findViewById(R.id.delete);
                    webSiteText.setText(webSite);
                    deleteButton.setOnClickListener(new OnClickListener(){
                        @Override
                        public void onClick(View v){
                            webSiteLayout.removeView(itemView);
                            if(webSiteLayout.getChildCount() == 0){
                                siteLabel.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    itemView.setOnClickListener(new OnClickListener(){
                        @Override
                        public void onClick(View v){
                            View addDialogView = getLayoutInflater().inflate(R.layout.add_web_site_dialog, null);
                            TextView positiveButton = addDialogView.findViewById(R.id.positive_button);
                            TextView negativeButton = addDialogView.findViewById(R.id.negative_button);
                            final EditText editText = addDialogView.findViewById(R.id.web_site);
                            editText.setText(webSiteText.getText());

                            Dialog dialog = new Dialog(EditOnlineShopActivity.this, R.style.MaterialDialogSheet);
                            dialog.setContentView(addDialogView);
                            dialog.setCancelable(true);
                            dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                            dialog.show();

                            positiveButton.setOnClickListener(new OnClickListener(){
                                @Override
                                public void onClick(View v){
                                    if(!editText.getText().toString().equals("")){
                                        String webSite = editText.getText().toString().trim();
                                        webSiteText.setText(webSite);
                                        dialog.dismiss();
                                    }else{
                                        // nothing to do...
                                    }
                                }
                            });
                            negativeButton.setOnClickListener(new OnClickListener(){
                                @Override
                                public void onClick(View v){
                                    dialog.dismiss();
                                }
                            });
                        }
                    });
                    siteLabel.setVisibility(View.GONE);
                    webSiteLayout.addView(itemView);
                    dialog.dismiss();
                } else {
                    // nothing to do...
                }
            }
        });

        negativeButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
                dialog.dismiss();
            }
        });
    }

    /**
     * Also shown when there is no connection. It clears saving so back works again, and it is not
     * cancelable, so only its button closes it.
     */
    public void showTimeoutDialog(){
        saving = false;
        View dialogView = getLayoutInflater().inflate(R.layout.timeout_dialog, null);
        TextView positiveButton = dialogView.findViewById(R.id.positive_button);
        Dialog timeoutDialog = new Dialog(EditOnlineShopActivity.this, R.style.MaterialDialogSheet);
        timeoutDialog.setContentView(dialogView);
        timeoutDialog.setCancelable(false);
        timeoutDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        timeoutDialog.show();
        positiveButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
                timeoutDialog.dismiss();
            }
        });
    }

    /**
     * Ignored while a save is pending, so back and the up arrow cannot leave with the request
     * still running.
     */
    @Override
    public void onBackPressed(){
        if(!saving){
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        // The theme is set before super.onCreate, and the locale is applied before setContentView,
        // so the inflated layout uses the chosen theme and language strings.
        setTheme(R.style.OnlineShopTheme);
        super.onCreate(savedInstanceState);
        userPreferences = getSharedPreferences("user_informations", MODE_PRIVATE);
        appPreferences = getSharedPreferences("app_informations", MODE_PRIVATE);
        locale = appPreferences.getString("locale", "");
        Configuration config = new Configuration();
        // Only "fr" and "en" change the configuration; any other value leaves the device language
        // in place.
        switch(locale){
            case"fr":
                config.locale = Locale.FRENCH;
                getResources().updateConfiguration(config, null);
                break;
            case"en":
                config.locale = Locale.ENGLISH;
                getResources().updateConfiguration(config, null);
                break;
        }
        setContentView(R.layout.activity_edit_online_shop);

        connectionChecker = new NetworkChecker(this);
        // Ensures timeoutThread is not null before any callback or onDestroy interrupts it.
        createTimeoutThread();

        apiClient = new NetworkRequests();

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.edit_online_shop));

        finishButton = findViewById(R.id.finish);
        typeSpinner = findViewById(R.id.type);
        nameText = findViewById(R.id.name);
        descriptionText = findViewById(R.id.description);
        counterText = findViewById(R.id.counter);
        telephoneLine = findViewById(R.id.line1);
        emailLine = findViewById(R.id.line2);
        webSiteLine = findViewById(R.id.line3);

        telephoneLayout = findViewById(R.id.telephone_layout);
        emailLayout = findViewById(R.id.email_layout);
        webSiteLayout = findViewById(R.id.web_site_layout);

        telLabel = findViewById(R.id.tel_label);
        emailLabel = findViewById(R.id.email_label);
        siteLabel = findViewById(R.id.site_label);

        addPhoneButton = findViewById(R.id.add_phone);
        addEmailButton = findViewById(R.id.add_email);
        addWebSiteButton = findViewById(R.id.add_web_site);

        progressBar = findViewById(R.id.loading);

        Intent intent = getIntent();
        // Defaults to 0 when the extra is missing; it is sent as "id" with the save.
        final int id = intent.getIntExtra("id", 0);
        originalType = intent.getStringExtra("type");
        originalName = intent.getStringExtra("name");
        originalDescription = intent.getStringExtra("description");
        originalTelephone = intent.getStringExtra("telephone");
        originalEmail = intent.getStringExtra("email");
        originalWebSite = intent.getStringExtra("web_site");

        // Inputs stay disabled and the progress bar stays visible until both loads have answered.
        progressBar.setVisibility(View.VISIBLE);
        dataLoading = true;
        typeSpinner.setEnabled(false);
        nameText.setEnabled(false);
        descriptionText.setEnabled(false);

        RequestParams params = new RequestParams();
        params.put("locale", locale);

        if(connectionChecker.isConnected()){
            startTimeout();
            // Loads the shop type list from the URL stored under the type preference key, passing
            // locale.
            NetworkRequests.postData(120000, appPreferences.getString(getString(R.string.access_type_online_shop_), ""), params, new JsonHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, final JSONArray response){
                    if(timedOut)
                        return;
                    timeoutThread.interrupt();
                    requestPending = false;
                    responseReceived = true;
                    if(EditOnlineShopActivity.this == null)
                        return;
                    // Position 0 holds the "select" prompt, so the k-th type in the response sits
                    // at position k+1, and the finish check rejects position 0.
                    ArrayList<String> typeList = new ArrayList<String>();
                    typeList.add(getString(R.string.select));
                    try{
                        for(int i=0; i < response.length(); i++){
                            JSONObject jsonObject = response.getJSONObject(i);
                            // Reads the name under "_" + locale, e.g. "_fr" when locale is "fr".
                            String type = jsonObject.getString("_"+locale);
                            typeList.add(type);
                        }
                        ArrayAdapter typeAdapter = new ArrayAdapter(EditOnlineShopActivity.this, android.R.layout.simple_spinner_item, typeList);
                        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        typeSpinner.setAdapter(typeAdapter);

                        // Matches the original type against the localized names, so the
                        // preselection depends on originalType using the same language as the
                        // list.
                        typeSpinner.setSelection(typeList.indexOf(originalType));

                        dataLoading = false;
                        // True when the phone codes have already loaded, making this the second
                        // response that fills and enables the form.
                        if(!phoneCodesLoading){
                            progressBar.setVisibility(View.GONE);

                            nameText.setText(originalName);
                            descriptionText.setText(originalDescription);
                            if(!originalTelephone.trim().equals("")){
                                addTelephoneViews(originalTelephone);
                            }
                            if(!originalEmail.trim().equals("")){
                                addEmailViews(originalEmail);
                            }
                            if(!originalWebSite.trim().equals("")){
                                addWebSiteViews(originalWebSite);
                            }

                            typeSpinner.setEnabled(true);
                            nameText.setEnabled(true);
                            descriptionText.setEnabled(true);
                            telephoneLine.setEnabled(true);
                            emailLine.setEnabled(true);
                            webSiteLine.setEnabled(true);

                            finishButton.setEnabled(true);
                        }
                    }catch(JSONException ex){
                        // nothing to do...
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable){
                    // As with the phone codes, a failure only hides the progress bar and shows a
                    // toast.
                    if(timedOut)
                        return;
                    timeoutThread.interrupt();
                    requestPending = false;
                    responseReceived = true;
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(EditOnlineShopActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            });
        }else{
            showTimeoutDialog();
        }

        nameText.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){
                // nothing to do...
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){
                // The name is capped at 50 characters, and the counter shows what is left, e.g. 12
                // typed gives "38". Past 50 the text is cut to its first 50 characters, and setText
                // runs this watcher again with 50, which sets the counter to 0.
                int count_ = 50 - nameText.getText().toString().length();
                if(count_ < 0){
                    nameText.setText(nameText.getText().toString().substring(0, 50));
                    nameText.setSelection(nameText.getText().length());
                }else{
                    counterText.setText("" + count_);
                }
            }

            @Override
            public void afterTextChanged(Editable s){
                // nothing to do...
            }
        });

        finishButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(final View v){
                // Checks run in order: type, then name, then description, then at least one
                // contact entry. The first failure stops the save.
                // Position 0 is the "select" prompt added when the types load.
                if(typeSpinner.getSelectedItemPosition() == 0){
                    Toast.makeText(EditOnlineShopActivity.this, getString(R.string.select_type), Toast.LENGTH_SHORT).show();
                    return;
                }
                // An empty name or description puts an error on that field and stops the save
                // without a toast.
                if(nameText.getText().toString().trim().equals("")){
                    nameText.setError(getString(R.string.error_empty_online_shop_name));
                }else{
                    if(descriptionText.getText().toString().trim().equals("")){
                        descriptionText.setError(getString(R.string.error_empty_description));
                    }else{
                        // Reset first, so a second click does not append to the lists built by an
                        // earlier one.
                        telephoneList = "";
                        emailList = "";
                        webSiteList = "";
                        if(telephoneLayout.getChildCount() > 0){
                            for(int i=0; i < telephoneLayout.getChildCount(); i++){
                                // These casts depend on the row layouts: the root is a
                                // LinearLayout whose first child is a LinearLayout holding the
                                // TextView as its own first child. Changing any of the three item
                                // layouts breaks this.
                                LinearLayout itemView = (LinearLayout) telephoneLayout.getChildAt(i);
                                LinearLayout itemTextLayout = (LinearLayout) itemView.getChildAt(0);
                                TextView telephoneText = (TextView) itemTextLayout.getChildAt(0);
                                String telephoneValue = telephoneText.getText().toString();
                                telephoneList += telephoneValue + ";";
                            }
                        } else {
                            // nothing to do...
                        }
                        if(emailLayout.getChildCount() > 0){
                            for(int i=0; i < emailLayout.getChildCount(); i++){
                                LinearLayout itemView = (LinearLayout) emailLayout.getChildAt(i);
                                LinearLayout itemTextLayout = (LinearLayout) itemView.getChildAt(0);
                                TextView emailText = (TextView) itemTextLayout.getChildAt(0);
                                String emailValue = emailText.getText().toString();
                                emailList += emailValue + ";";
                            }
                        } else {
                            // nothing to do...
                        }
                        if(webSiteLayout.getChildCount() > 0){
                            for(int i=0; i < webSiteLayout.getChildCount(); i++){
                                LinearLayout itemView = (LinearLayout) webSiteLayout.getChildAt(i);
                                LinearLayout itemTextLayout = (LinearLayout) itemView.getChildAt(0);
                                TextView webSiteText = (TextView) itemTextLayout.getChildAt(0);
                                String webSiteValue = webSiteText.getText().toString();
                                webSiteList += webSiteValue + ";";
                            }
                        }else{
                            // nothing to do...
                        }
                        // Passes as soon as any one of the three layouts has at least one row.
                        if(telephoneList.trim().equals("") && emailList.trim().equals("") && webSiteList.trim().equals("")){
                            Toast.makeText(EditOnlineShopActivity.this, getString(R.string.error_empty_phone_or_email), Toast.LENGTH_SHORT).show();
                        }else{
                            progressBar.setVisibility(View.VISIBLE);
                            // The user id comes from user preferences and defaults to 0 when
                            // absent.
                            int idUser = userPreferences.getInt("user_id", 0);

                            RequestParams params = new RequestParams();
                            params.put("id", id);
                            params.put("user_id", idUser);
                            // The type is sent as the localized display text of the selected item,
                            // not as a position or key.
                            params.put("type", typeSpinner.getSelectedItem().toString().trim());
                            params.put("name", nameText.getText().toString().trim());
                            params.put("description", descriptionText.getText().toString().trim());
                            // Sent in the same ";"-terminated form that the add*Views methods
                            // split when the shop is edited again.
                            params.put("telephone", telephoneList);
                            params.put("email", emailList);
                            params.put("web_site", webSiteList);

                            progressBar.setVisibility(View.VISIBLE);
                            finishButton.setEnabled(false);
                            if(connectionChecker.isConnected()){
                                // Set before the request so back is blocked until a response,
                                // failure or timeout clears it.
                                saving = true;
                                startTimeout();
                                // 500000 is passed to putData, while the shared timer still fires
                                // after timeoutMillis.
                                NetworkRequests.putData(500000, appPreferences.getString(getString(R.string.edit_online_shop_), ""), params, new JsonHttpResponseHandler(){
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, final JSONArray response){
                                        if(timedOut)
                                            return;
                                        timeoutThread.interrupt();
                                        requestPending = false;
                                        responseReceived = true;
                                        // Nothing is touched once the activity is finishing.
                                        if(isFinishing())
                                            return;
                                        try{
                                            // Expects an array whose first object has a "message"
                                            // field; a different shape throws and is ignored by
                                            // the catch.
                                            JSONObject responseObject = response.getJSONObject(0);
                                            String message = responseObject.getString("message");
                                            if(message.equals("success")){
                                                // The result mirrors the sent params except id and
                                                // user_id, so the caller can update its view without
                                                // reloading.
                                                Intent resIntent = new Intent();
                                                resIntent.putExtra("type", typeSpinner.getSelectedItem().toString().trim());
                                                resIntent.putExtra("name", nameText.getText().toString().trim());
                                                resIntent.putExtra("description", descriptionText.getText().toString().trim());
                                                resIntent.putExtra("telephone", telephoneList);
                                                resIntent.putExtra("email", emailList);
                                                resIntent.putExtra("web_site", webSiteList);

                                                setResult(RESULT_OK, resIntent);

                                                Toast.makeText(EditOnlineShopActivity.this, getString(R.string.online_shop_changed), Toast.LENGTH_LONG).show();

                                                // Compares the raw name text, untrimmed, and the
                                                // selected type with the originals. Only a change in
                                                // either sets the static flags on MapsActivity and
                                                // ViewListActivityNew.
                                                if(!typeSpinner.getSelectedItem().toString().equals(originalType) || !nameText.getText().toString().equals(originalName)){
                                                    MapsActivity.reloadOnReturn = true;
                                                    ViewListActivityNew.gridOnlineShopsReady = true;
                                                    MapsActivity.keepCameraForOnlineShop = true;
                                                }

                                                finish();
                                            }else if(message.equals("failed")){
                                                saving = false;
                                                progressBar.setVisibility(View.GONE);
                                                finishButton.setEnabled(true);
                                                Toast.makeText(EditOnlineShopActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                                            }
                                        }catch(JSONException ex){
                                            // nothing to do...
                                        }
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable){
                                        if(timedOut)
                                            return;
                                        timeoutThread.interrupt();
                                        requestPending = false;
                                        responseReceived = true;
                                        saving = false;
                                        progressBar.setVisibility(View.GONE);
                                        finishButton.setEnabled(true);
                                        Toast.makeText(EditOnlineShopActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                                    }

                                    // Forwards failures that carry a JSON body to the string
                                    // overload, so both kinds clear saving and re-enable the
                                    // button the same way.
                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response){
                                        onFailure(statusCode, headers, (String) null, throwable);
                                    }
                                });
                            }else{
                                // When offline at save time, saving was never set. The dialog is
                                // shown, the progress bar hidden and the button enabled again.
                                showTimeoutDialog();
                                progressBar.setVisibility(View.GONE);
                                finishButton.setEnabled(true);
                            }
                        }
                    }
                }
            }
        });

        // Each row and its plus button open the same dialog.
        telephoneLine.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
                showAddTelephoneDialog();
            }
        });
        emailLine.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
                showAddEmailDialog();
            }
        });
        webSiteLine.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
                showAddWebSiteDialog();
            }
        });

        addPhoneButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
                showAddTelephoneDialog();
            }
        });
        addEmailButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
                showAddEmailDialog();
            }
        });
        addWebSiteButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
                showAddWebSiteDialog();
            }
        });

        // Created just before loadPhoneCodes fills it; the telephone dialog's adapter is built
        // from this same list.
        phoneCodes = new ArrayList<String>();
        loadPhoneCodes();
    }

    @Override
    public void onDestroy(){
        // Stops a running timer so no timeout message is sent after the activity is gone.
        if(requestPending){
            timeoutThread.interrupt();
            requestPending = false;
            responseReceived = true;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();
        // The up arrow goes through onBackPressed so it also respects saving; the method still
        // returns super's result.
        if(id == android.R.id.home){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
