/*
 * Runs a money withdrawal screen: on creation it asks the server whether a withdrawal is already
 * pending, and it lets the user enter a phone number and amount, confirm them, and post a
 * withdrawal request. Each request starts a watchdog thread that polls the shared responseReceived
 * flag every 20 ms and, if no response arrives within timeoutMillis, sends a message to
 * timeoutHandler on the main thread, which shows a timeout dialog. The response callbacks and the
 * handler coordinate through requestInProgress, responseReceived and timedOut. Whichever side acts
 * first sets its flag, and the other side backs off when it sees it.
 */
package belvitra.localizer.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import belvitra.localizer.R;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Locale;

import app.util.NetworkChecker;
import app.util.NetworkRequests;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressWarnings("All")
public class WithdrawnActivity extends AppCompatActivity {

  public NetworkRequests apiClient;
  private SharedPreferences appPreferences;
  private SharedPreferences userPreferences;
  /**
   * Filled from the "locale" preference; only "fr" and "en" change the resources, and any other
   * value, including the empty default, leaves the device language in place.
   */
  private String locale = "";
  private NetworkChecker clientHelper;
  private Button continueButton;
  private EditText phoneNumberField;
  private EditText amountField;
  private Thread timeoutThread;
  /**
   * With 20 ms polling this gives 120000 / 20 = 6000 iterations, about two minutes, matching the
   * timeout passed to each postData call.
   */
  private int timeoutMillis = 120000;
  /**
   * Volatile because it is written on the main thread by the handler and read by response
   * callbacks; once true, late responses are ignored.
   */
  private volatile boolean timedOut = false;
  @SuppressLint("HandlerLeak")
  private Handler timeoutHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      // A response that arrived just before the message was handled wins, so no timeout dialog is
      // shown.
      if (responseReceived) {
        return;
      }
      timedOut = true;
      // Cleared here so the next startTimeout call can start a fresh watchdog.
      requestInProgress = false;
      if (!isFinishing()) {
        showTimeoutDialog();
      }
    }
  };
  private boolean requestInProgress = false;
  /**
   * Volatile because the watchdog thread reads it in its loop; it is set by the response callbacks
   * on the main thread.
   */
  private volatile boolean responseReceived = false;

  private void startTimeout() {
    if (!requestInProgress) {   //Starts a thread if there is no request in progress
      createTimeoutThread();
      // Reset before start so the new thread does not see the previous request's true value and
      // skip its wait without ever firing.
      responseReceived = false;
      timeoutThread.start();
      requestInProgress = true;
      timedOut = false;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    appPreferences = getSharedPreferences("app_informations", Context.MODE_PRIVATE);
    userPreferences = getSharedPreferences("user_informations", Context.MODE_PRIVATE);
    locale = appPreferences.getString("locale", "");
    Configuration configuration = new Configuration();
    switch (locale) {
      case "fr":
        configuration.locale = Locale.FRENCH;
        // Applied before setContentView so the inflated layout and getString calls use the chosen
        // language.
        getResources().updateConfiguration(configuration, null);
        break;
      case "en":
        configuration.locale = Locale.ENGLISH;
        getResources().updateConfiguration(configuration, null);
        break;
    }
    setContentView(R.layout.activity_withdrawn);
    clientHelper = new NetworkChecker(this);
    apiClient = new NetworkRequests();
    phoneNumberField = findViewById(R.id.phone_number);
    amountField = findViewById(R.id.amount);
    continueButton = findViewById(R.id.continu);
    // Clearing the transformation method shows the typed characters as plain text, whatever input
    // type the layout declares.
    phoneNumberField.setTransformationMethod(null);
    amountField.setTransformationMethod(null);
    // Defaults to 0 when no "fund" extra is passed, so any positive amount then fails the balance
    // check.
    int fundAmount = getIntent().getIntExtra("fund",0);
    continueButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        final String telephone = phoneNumberField.getText().toString().trim();
        final int amount;
        try {
          // Empty, non-numeric or out-of-int-range input throws here and only marks the field with
          // an error.
          amount = Integer.parseInt(amountField.getText().toString().trim());
        } catch (NumberFormatException e) {
          amountField.setError(getString(R.string.error));
          return;
        }
        // Only the upper bound is checked: with fund 500, an amount of 500 proceeds to
        // confirmation and 501 shows the not-enough-money error.
        if (amount > fundAmount)
        {
          amountField.setError(null);
          amountField.setError(getString(R.string.not_enough_money));
        }
        else
        {
          View dialogContent = getLayoutInflater().inflate(R.layout.withdrawn_phone_confirm_dialog, null);
          TextView message = dialogContent.findViewById(R.id.message);
          TextView positiveButton = dialogContent.findViewById(R.id.positive_button);
          TextView negativeButton = dialogContent.findViewById(R.id.negative_button);
          // Fills placeholders in the resource text by plain substring replacement, e.g. amount
          // 300 and phone 0700 turn "amount" into "300" and "phone_number" into "0700".
          message.setText(getString(R.string.withdrawn_confirm_notice)
                  .replace("amount", ""+amount).replace("phone_number", telephone));
          final Dialog confirmDialog = new Dialog(WithdrawnActivity.this, R.style.MaterialDialogSheet);
          confirmDialog.setContentView(dialogContent);
          // Not cancelable, so only the positive or negative button closes the confirmation.
          confirmDialog.setCancelable(false);
          confirmDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
          confirmDialog.show();
          positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              confirmDialog.dismiss();
              final ProgressDialog progress = new ProgressDialog(WithdrawnActivity.this);
              progress.setMessage(getString(R.string.please_wait));
              progress.setCanceledOnTouchOutside(false);
              progress.show();
              RequestParams params = new RequestParams();
              // A missing stored user id is sent as 0.
              params.put("user_id", userPreferences.getInt("user_id", 0));
              params.put("telephone", telephone);
              params.put("amount", amount);
              // Started before the post so the watchdog covers the whole request; if a watchdog is
              // already running, the existing thread keeps serving as the timeout.
              startTimeout();
              NetworkRequests.postData(120000,
                  appPreferences
                      .getString(getString(R.string.request_for_withdrawn_), ""),
                  params,
                  new JsonHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                  // The progress dialog and error toast are handled before the timedOut check, so
                  // they also run for a failure that arrives after the timeout.
                  if (!isFinishing()) {
                    progress.dismiss();
                  }
                  Toast.makeText(
                          WithdrawnActivity.this,
                          getString(R.string.error),
                          Toast.LENGTH_SHORT)
                      .show();
                  if (timedOut) {
                    return;
                  }
                  responseReceived = true;
                  // The interrupt wakes the watchdog from its sleep; with responseReceived already
                  // true, it finishes its remaining iterations without sleeping and sends no
                  // message.
                  timeoutThread.interrupt();
                  requestInProgress = false;
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable t, org.json.JSONObject res) {
                  // Failures with a JSON body are routed to the string variant so both kinds share
                  // one cleanup path.
                  onFailure(statusCode, headers, (String) null, t);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                  if (timedOut){
                    return;
                  }
                  timeoutThread.interrupt();
                  requestInProgress = false;
                  responseReceived = true;
                  if (!isFinishing()) {
                    progress.dismiss();
                    try {
                      // Only a first element whose "message" is "success" opens the success
                      // dialog; any other message just closes the progress dialog. An empty array
                      // or missing key throws JSONException and shows the error toast.
                      if (response.getJSONObject(0).getString("message").equals("success")) {
                        View dialogContent =
                            getLayoutInflater().inflate(R.layout.withdrawn_success_dialog, null);
                        TextView positiveButton = dialogContent.findViewById(R.id.positive_button);
                        final Dialog successDialog =
                            new Dialog(WithdrawnActivity.this, R.style.MaterialDialogSheet);
                        successDialog.setContentView(dialogContent);
                        successDialog.setCanceledOnTouchOutside(false);
                        successDialog
                            .getWindow()
                            .setLayout(
                                WindowManager.LayoutParams.MATCH_PARENT,
                                WindowManager.LayoutParams.WRAP_CONTENT);
                        successDialog.show();
                        // The dialog can still be cancelled with back, and both that and the
                        // button end the activity.
                        successDialog.setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialog) {
                                finish();
                              }
                            });
                        positiveButton.setOnClickListener(
                            new View.OnClickListener() {
                              @Override
                              public void onClick(View view) {
                                finish();
                              }
                            });
                      }
                    } catch (JSONException e) {
                      Toast.makeText(WithdrawnActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                  }
                }
              });
            }
          });
          negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                  confirmDialog.dismiss();
                }
              });
        }
      }
    });
    // Shown while the pending-withdrawal check runs; cancelling it with back leaves the screen
    // through onBackPressed.
    final ProgressDialog progress = new ProgressDialog(this);
    progress.setMessage(getString(R.string.please_wait));
    progress.setCanceledOnTouchOutside(false);
    progress.show();
    progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            onBackPressed();
          }
        });
    RequestParams params = new RequestParams();
    // Only the user id is sent; the server answers whether that user has a pending withdrawal.
    params.put("user_id", userPreferences.getInt("user_id", 0));
    startTimeout();
    NetworkRequests.postData(120000,
        appPreferences
            .getString(getString(R.string.check_withdrawn_pending_), ""),
        params,
        new JsonHttpResponseHandler() {

      @Override
      public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
        if (!isFinishing()) {
          progress.dismiss();
        }
        Toast.makeText(WithdrawnActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
        // After a timeout the handler has already reset requestInProgress and shown its dialog, so
        // the flags are left alone.
        if (timedOut) {
          return;
        }
        responseReceived = true;
        timeoutThread.interrupt();
        requestInProgress = false;
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable t, org.json.JSONObject res) {
        onFailure(statusCode, headers, (String) null, t);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        if (timedOut){
          return;
        }
        timeoutThread.interrupt();
        requestInProgress = false;
        responseReceived = true;
        if (!isFinishing()) {
          progress.dismiss();
          try {
            String serverResponse = response.getJSONObject(0).getString("message");
            // "true" means a withdrawal is pending, and the dialog's button or cancellation closes
            // the activity. "false" keeps the form usable, and any other value is treated the same
            // way.
            if (serverResponse.equals("true")) {
              View dialogContent = getLayoutInflater().inflate(R.layout.withdrawn_pending_dialog, null);
              Button positiveButton = dialogContent.findViewById(R.id.positive_button);
              final Dialog pendingDialog = new Dialog(WithdrawnActivity.this, R.style.MaterialDialogSheet);
              pendingDialog.setContentView(dialogContent);
              pendingDialog.setCanceledOnTouchOutside(false);
              pendingDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
              pendingDialog.show();
              pendingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                      finish(); //if pending withdrawn request exists then show pending dialog and destroy existing activity on cancel else do nothing
                    }
                  });
              positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                      pendingDialog.dismiss();
                      finish();
                    }
                  });
            } else if (serverResponse.equals("false")) {
              //do nothing here
                //continue with activity creation
            }
          } catch (JSONException e) {
            Toast.makeText(WithdrawnActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
          }
        }
      }
    });
  }

  /**
   * Builds but does not start the thread; startTimeout starts it right after resetting
   * responseReceived.
   */
  public void createTimeoutThread() {
    timeoutThread = new Thread(new Runnable() {
          @Override
          public void run() {
            // polls every 20 ms until a response arrives or the timeout elapses
            int duration = timeoutMillis / 20;
            // The loop always runs all iterations, but it sleeps only while no response has
            // arrived, so after a response the remaining iterations finish almost at once.
            for (int i = 0; i < duration; i++) {
              if (!responseReceived) {
                try {
                  Thread.sleep(20);
                } catch (InterruptedException iex) {

                }
              }
            }

            // Checked once more after the loop, so a response that arrives in the last interval
            // suppresses the timeout message.
            if (!responseReceived) {
              Message msg = new Message();
              timeoutHandler.sendMessage(msg);
            }
          }
        });
  }

  /**
   * Non-cancelable, so only its button dismisses it; the activity stays open and the user may
   * submit again.
   */
  public void showTimeoutDialog(){
    View dialogContent = getLayoutInflater().inflate(R.layout.timeout_dialog, null);
    TextView positiveButton = dialogContent.findViewById(R.id.positive_button);
    final Dialog pendingDialog =
        new Dialog(this, R.style.MaterialDialogSheet);
    pendingDialog.setContentView(dialogContent);
    pendingDialog.setCancelable(false);
    pendingDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    pendingDialog.show();
    positiveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        pendingDialog.dismiss();
      }
    });
  }
}
