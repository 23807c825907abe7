/*
 * Runs the step of account recovery where the user enters a code. It shows where the code was
 * sent, sends the code, checks what the user types and, on a match, opens
 * NewPasswordSettingActivity with the login. The login and its type come from the launching
 * intent. For "telephone" logins, Firebase phone verification sends an SMS, and its verification
 * id is later paired with the typed code to sign in. For "email" logins, the login and locale are
 * posted to a server URL kept in preferences, and the code that comes back is kept for a local
 * comparison. An email send is guarded by a background polling thread and a Handler that show a
 * timeout dialog if no reply arrives in two minutes; the reply callbacks and onDestroy stop that
 * thread through shared flags.
 */
package belvitra.localizer.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import belvitra.localizer.R;

import app.util.NetworkChecker;
import app.util.NetworkRequests;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecoveryCodeActivity extends AppCompatActivity {

    private Button continueButton, backButton;
    private EditText codeInput;
    private TextView smsNoticeView, emailNoticeView, recoverBySmsView, changeLoginView, resendCodeView, resendDelayView;
    private LinearLayout resendCodeLayout;
    public NetworkRequests httpClient;
    private NetworkChecker networkChecker;
    private SharedPreferences appPreferences;
    private SharedPreferences userPreferences;
    /**
     * Read from app preferences in onCreate. Only "fr" and "en" force a language, and the value is
     * also sent with each email request.
     */
    private String locale = "";
    private String userLogin= "";
    private String loginType= "";
    /**
     * Filled only from a "success" server reply to an email send. Until then it is null, so the
     * equals check in verifyRecoveryCode returns false and any typed code is rejected.
     */
    private String recoveryCode;
    /**
     * Set by timeoutHandler and cleared by startResendTimer. Once it is true, a late server reply
     * only dismisses its progress dialog.
     */
    private boolean timedOut;
    /**
     * A Thread can be started only once, so startResendTimer builds a fresh one through
     * createTimeoutThread before each start.
     */
    private Thread timeoutThread;
    /**
     * The polling loop sleeps 20 ms per turn, so 120000 / 20 = 6000 turns make the two-minute
     * limit. postData is given the same value.
     */
    private int timeoutMillis = 120000; //2mn
    private boolean codeSendPending = false; //Sending code by sms
    /**
     * True from the start of the polling thread until a timeout, a reply or onDestroy. It stops
     * startResendTimer from launching a second thread.
     */
    private boolean timerRunning = false;
    /**
     * Volatile because the main thread writes it and the polling thread reads it. Setting it true
     * ends the loop and stops the timeout message from being posted.
     */
    private volatile boolean responseReceived = false;
    /**
     * Kept in a field so that onDestroy can cancel a running countdown.
     */
    private CountDownTimer resendCountDownTimer;

    private FirebaseAuth firebaseAuth;
    /**
     * Set in onCodeSent. While it is null, verifyRecoveryCode rejects the telephone code without
     * calling Firebase.
     */
    private String verificationId;
    /**
     * Built again on every telephone send, so that its methods close the progress dialog shown for
     * that send.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appPreferences = getSharedPreferences("app_informations", MODE_PRIVATE);
        userPreferences = getSharedPreferences("user_informations", MODE_PRIVATE);

        locale = appPreferences.getString("locale", "");
        Configuration config = new Configuration();

        // The configuration must be updated before setContentView so that the layout inflates with
        // the chosen language. Any other stored value keeps the device language.
        switch ( locale){
            case "fr":
                config.locale = Locale.FRENCH;
                getResources().updateConfiguration(config, null);
                break;
            case "en":
                config.locale = Locale.ENGLISH;
                getResources().updateConfiguration(config, null);
                break;
            default:
                break;
        }
        setContentView(R.layout.activity_account_recovery_code);

        codeInput = findViewById(R.id.code);
        continueButton = findViewById(R.id.continu);
        backButton = findViewById(R.id.back);
        smsNoticeView = findViewById(R.id.sent_sms_notice);
        emailNoticeView = findViewById(R.id.sent_email_notice);
        resendCodeView = findViewById(R.id.resend_code);
        resendDelayView = findViewById(R.id.resend_delay);
        resendCodeLayout = findViewById(R.id.resend_code_layout);
        recoverBySmsView = findViewById(R.id.recover_by_sms);
        changeLoginView = findViewById(R.id.change_login);

        // loginType is dereferenced with equals right below, so the intent must carry
        // "login_type". While connected, a value other than "email" or "telephone" leaves both
        // notices hidden and makes send and verify do nothing.
        userLogin = getIntent().getStringExtra("user_login");
        loginType = getIntent().getStringExtra("login_type");

        // A null transformation method shows the typed characters as they are, with no masking.
        codeInput.setTransformationMethod(null);
        if( loginType.equals("email") ){
            emailNoticeView.setVisibility(View.VISIBLE);
            emailNoticeView.append(" ");
            // The login is appended in bold after the notice text in the layout. The email notice
            // also adds the spam hint on a new line.
            Spanned bold_text = Html.fromHtml("<strong>"+userLogin+"</strong>");
            emailNoticeView.append(bold_text);
            emailNoticeView.append("\n");
            emailNoticeView.append(getString(R.string.spam_notice));
        }
        else if( loginType.equals("telephone") ){
            smsNoticeView.setVisibility(View.VISIBLE);
            smsNoticeView.append(" ");
            Spanned bold_text = Html.fromHtml("<strong>"+userLogin+"</strong>");
            smsNoticeView.append(bold_text);

        }

        networkChecker = new NetworkChecker(this);
        httpClient = new NetworkRequests();
        // This only builds the thread so that the field is not null; nothing starts it until
        // startResendTimer.
        createTimeoutThread();

        continueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                String codeText = codeInput.getText().toString().trim();
                // Whitespace is trimmed first, so a blank entry only puts an error on the field
                // and sends nothing.
                if(!codeText.equals("")) {
                    verifyRecoveryCode(codeText);
                }else {
                    codeInput.setEnabled(true);
                    continueButton.setEnabled(true);
                    codeInput.setError(getString(R.string.recovery_code_error));
                }

            }
        });

        resendCodeView.setEnabled(true);
        resendCodeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Uses the same path as the first send. The countdown keeps this link disabled for
                // 60 seconds after each successful send.
                sendRecoveryCode(userLogin);
            }
        });

        // Like the back button, this just closes the screen and returns to the one before it.
        recoverBySmsView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The first code is requested as soon as the screen opens, so the user does not have to
        // ask for it.
        sendRecoveryCode(userLogin);
    }

    /**
     * Firebase sends an SMS to the number with a 60-second timeout and reports to the callback
     * field, bound to this activity. The callback must be assigned before this call, and
     * sendRecoveryCode does so.
     */
    private void startPhoneVerification(String phoneNo) {
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNo, 60, TimeUnit.SECONDS,
                RecoveryCodeActivity.this, callback);
        codeSendPending = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with request code 0 and RESULT_OK is passed on to this screen's caller, and the
        // screen closes.
        switch (requestCode) {
            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy(){
        // Cancelling the countdown stops it from touching views after the screen is gone.
        if(resendCountDownTimer != null)
            resendCountDownTimer.cancel();
        // The interrupt wakes the sleeping thread, and responseReceived = true makes it exit
        // without posting the timeout dialog to a destroyed activity.
        if(timerRunning) {
            timeoutThread.interrupt();
            timerRunning = false;
            responseReceived = true;
        }
        super.onDestroy();
    }

    /**
     * The order matters: a fresh thread is built, then responseReceived is cleared so the loop
     * does not exit at once, then the thread starts.
     */
    private void startResendTimer(){
        if(!timerRunning) {
            createTimeoutThread();
            responseReceived = false;
            timeoutThread.start();
            timerRunning = true;
            timedOut = false;
        }
    }

    public void createTimeoutThread(){
        timeoutThread = new Thread(new Runnable() {
            // The count grows only while no reply has come, once per 20 ms sleep; 6000 turns is
            // about 120 s. An interrupt ends a sleep early and is swallowed, and the loop then
            // checks the flag again.
            public void run() {
                int timeoutCnt = 0;
                // server inquiry thread timeout
                while(timeoutCnt < timeoutMillis / 20 && !responseReceived) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) { }
                    if(!responseReceived)
                        timeoutCnt++;
                }

                // The empty message exists only to hop to the main thread, where timeoutHandler
                // can safely show a dialog.
                if(!responseReceived) {
                    Message msg = new Message();
                    timeoutHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Built with no Looper argument, so it is bound to the looper of the thread that creates the
     * activity, the main thread. handleMessage therefore runs there.
     */
    private Handler timeoutHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            timedOut = true;
            timerRunning = false;
            showTimeoutDialog();
        }
    };

    /**
     * Leaving an empty body swallows the back key. Only the back button and the recover-by-SMS
     * link close this screen.
     */
    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }

    public void sendRecoveryCode(final String userLogin){
        if(networkChecker.isConnected()){
            if( loginType.equals("telephone") ) {

                // The dialog cannot be cancelled by touch or by back, so it blocks the screen
                // until a callback dismisses it.
                LayoutInflater li = getLayoutInflater();
                final View progressDialogView = li.inflate(R.layout.progress_dialog, null);

                final Dialog progressDialog = new Dialog(RecoveryCodeActivity.this, R.style.MaterialDialogSheet);
                progressDialog.setContentView(progressDialogView);
                progressDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.show();

                // Kept in a field because verifyRecoveryCode needs this instance and refuses to go
                // on while it is null.
                firebaseAuth = FirebaseAuth.getInstance();
                callback = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

                    @Override
                    public void onCodeSent(@NonNull String s, @NonNull PhoneAuthProvider.ForceResendingToken forceResendingToken) {

                        // This id is paired with the typed code in PhoneAuthProvider.getCredential
                        // to check the SMS code.
                        verificationId = s;
                        progressDialog.dismiss();

                        //snackbar to show recovery code sent
                        Snackbar.make(findViewById(android.R.id.content), getString(R.string.recovery_code_sent), Snackbar.LENGTH_LONG)
                                .setAction(getString(R.string.ok), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    }
                                })
                                .setActionTextColor(ContextCompat.getColor(RecoveryCodeActivity.this, R.color.colorPrimary))
                                .show();

                        startCountdown(60, resendDelayView, resendCodeView);
                    }

                    @Override
                    public void onVerificationCompleted(@NonNull PhoneAuthCredential credential) {

                        Log.d("PhoneAuthActivity", "onVerificationCompleted:" + credential);
                        codeSendPending = false;
                        progressDialog.dismiss();
                        Intent mainIntent = new Intent(RecoveryCodeActivity.this, NewPasswordSettingActivity.class);
                        mainIntent.putExtra("user_login", userLogin);
                        startActivity(mainIntent);
                        finish();
                    }

                    @Override
                    public void onVerificationFailed(@NonNull FirebaseException e) {
                        codeSendPending = false;
                        progressDialog.dismiss();

                        // A message specific to the failure is shown first. The generic
                        // "Verification failed" toast below is always shown as well.
                        if (e instanceof FirebaseAuthInvalidCredentialsException) {
                            Toast.makeText(RecoveryCodeActivity.this, "Invalid number", Toast.LENGTH_SHORT).show();
                        } else if (e instanceof FirebaseTooManyRequestsException) {
                            Snackbar.make(findViewById(android.R.id.content), "Quota exceeded.",
                                    Snackbar.LENGTH_SHORT).show();
                        }
                        Toast.makeText(RecoveryCodeActivity.this, "Verification failed", Toast.LENGTH_SHORT).show();

                    }

                };
                // Called only after the callback is assigned, because the request reports its
                // results to that field.
                startPhoneVerification(userLogin);
            }
            else if( loginType.equals("email") ){

                LayoutInflater li = getLayoutInflater();
                final View progressDialogView = li.inflate(R.layout.progress_dialog, null);

                final Dialog progressDialog = new Dialog(RecoveryCodeActivity.this,R.style.MaterialDialogSheet);
                progressDialog.setContentView(progressDialogView);
                progressDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.show();

                RequestParams params = new RequestParams();
                params.put("user_login",userLogin);
                params.put("locale",locale);

                //timeout thread and flags initialization
                startResendTimer();

                // The server URL is read from app preferences under a key held in a string
                // resource, with an empty default. The 120000 ms request timeout matches
                // timeoutMillis.
                NetworkRequests.postData(120000, appPreferences.getString(getString(R.string.send_recovery_code_), ""), params, new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

                        //if request times out, do not do nothing when receiving response
                        if(timedOut) {
                            progressDialog.dismiss();
                            return;
                        }

                        //stop the server timers
                        timeoutThread.interrupt();
                        timerRunning = false;
                        responseReceived = true; //set the timeout thread flag

                        // This returns before the UI is touched if the screen is already closing.
                        if(isFinishing())
                            return;

                        JSONObject serverResp;
                        try {
                            // The reply must be a JSON array whose first object has "message", and
                            // a "success" reply also carries "recovery_code". An empty array or a
                            // missing key throws JSONException and shows the same error as any
                            // other message.
                            serverResp = response.getJSONObject(0);
                            String message = serverResp.getString("message");
                            switch(message){
                                case "success":
                                    recoveryCode = serverResp.getString("recovery_code");
                                    progressDialog.dismiss();
                                    //snackbar to show recovery code sent
                                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.recovery_code_sent), Snackbar.LENGTH_LONG)
                                            .setAction(getString(R.string.ok), new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                }
                                            })
                                            .setActionTextColor(ContextCompat.getColor(RecoveryCodeActivity.this, R.color.colorPrimary))
                                            .show();

                                    startCountdown(60, resendDelayView, resendCodeView);
                                    break;
                                default:
                                    progressDialog.dismiss();
                                    Toast.makeText(RecoveryCodeActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                                    break;
                            }

                        } catch (JSONException e) {
                            progressDialog.dismiss();
                            Toast.makeText(RecoveryCodeActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // The dialog is dismissed before the timedOut check, so it closes even
                        // when the failure comes after a timeout.
                        progressDialog.dismiss();
                        if(timedOut)
                            return;
                        timeoutThread.interrupt();
                        timerRunning = false;
                        responseReceived = true;
                        Toast.makeText(RecoveryCodeActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // The JSON variant of the failure is passed to the String variant, so both
                        // share the same cleanup.
                        onFailure(statusCode, headers, (String) null, throwable);
                    }
                });
            }

        }else{
            // With no connection, nothing is sent, and the timeout dialog is shown instead.
            showTimeoutDialog();
        }
    }

    /**
     * The parameter hides the field of the same name. this.recoveryCode is the code the server
     * returned.
     */
    public void verifyRecoveryCode(final String recoveryCode){
        if(networkChecker.isConnected()){
            if( loginType.equals("telephone") ) {
                LayoutInflater li = getLayoutInflater();
                final View progressDialogView = li.inflate(R.layout.progress_dialog, null);

                final Dialog progressDialog = new Dialog(RecoveryCodeActivity.this, R.style.MaterialDialogSheet);
                progressDialog.setContentView(progressDialogView);
                progressDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.show();

                // If no SMS has been sent yet, there is nothing to check against, so the code is
                // treated as wrong.
                if (verificationId == null || firebaseAuth == null) {
                    progressDialog.dismiss();
                    codeInput.setEnabled(true);
                    continueButton.setEnabled(true);
                    codeInput.setError(getString(R.string.recovery_code_error));
                    return;
                }
                PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, recoveryCode);
                // The listener is bound to this activity, so Firebase drops it when the activity
                // stops.
                firebaseAuth.signInWithCredential(credential)
                        .addOnCompleteListener(this, new OnCompleteListener<com.google.firebase.auth.AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<com.google.firebase.auth.AuthResult> task) {
                                if (task.isSuccessful()) {
                                    progressDialog.dismiss();
                                    Intent intent = new Intent(RecoveryCodeActivity.this, NewPasswordSettingActivity.class);
                                    intent.putExtra("user_login", userLogin);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    Log.w("PhoneAuthActivity", "signInWithCredential:failure", task.getException());
                                    progressDialog.dismiss();
                                    codeInput.setEnabled(true);
                                    continueButton.setEnabled(true);
                                    codeInput.setError(getString(R.string.recovery_code_error));
                                }
                            }
                        });
            }
            else if( loginType.equals("email") ) {
                LayoutInflater li = getLayoutInflater();
                final View progressDialogView = li.inflate(R.layout.progress_dialog, null);

                final Dialog progressDialog = new Dialog(RecoveryCodeActivity.this, R.style.MaterialDialogSheet);
                progressDialog.setContentView(progressDialogView);
                progressDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.show();

                // This is an exact, case-sensitive match against the code the server returned; a
                // null stored code never matches.
                if (recoveryCode.equals(this.recoveryCode)) {
                    progressDialog.dismiss();
                    Intent mainIntent = new Intent(RecoveryCodeActivity.this, NewPasswordSettingActivity.class);
                    mainIntent.putExtra("user_login", userLogin);
                    startActivity(mainIntent);
                    finish();
                } else {
                    progressDialog.dismiss();
                    codeInput.setEnabled(true);
                    continueButton.setEnabled(true);
                    // This path uses a different error string from the telephone path.
                    codeInput.setError(getString(R.string.activation_code_error));
                }
            }

        }else{
            showTimeoutDialog();
        }
    }

    /**
     * Shown both when the polling thread times out and when there is no connection at the time of
     * a send or a check.
     */
    public void showTimeoutDialog() {

        LayoutInflater li = getLayoutInflater();
        final View dialogView = li.inflate(R.layout.timeout_dialog, null);
        TextView okView = dialogView.findViewById(R.id.positive_button);

        final Dialog dialog = new Dialog(this,R.style.MaterialDialogSheet);
        dialog.setContentView(dialogView);
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();

        okView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    public void startCountdown(long seconds, final TextView countdownText, final TextView resendCodeText) {

        // The resend link is disabled and greyed for the whole countdown, which blocks a new send.
        resendCodeText.setEnabled(false);
        resendCodeText.setTextColor(getResources().getColor(R.color.colorGris));
        countdownText.setVisibility(View.VISIBLE);
        long millisinFuture = seconds * 1000;
        resendCountDownTimer = new CountDownTimer(millisinFuture, 1000) {

            public void onTick(long millisUntilFinished) {
                // The remaining milliseconds are split into minutes and the seconds left over. For
                // example, 59000 ms gives 0 min and 59 s, and 5000 ms gives 0 min and 5 s.
                long minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished);
                long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished));

                // Each part below 10 gets a leading zero, so 0 min and 5 s shows as "00:05". The
                // four branches cover every mix of the two parts.
                if(minutes >= 10 && seconds >= 10)
                    countdownText.setText(String.format("%d:%d", minutes, seconds));
                else if(minutes < 10 && seconds >= 10)
                    countdownText.setText(String.format("0%d:%d", minutes, seconds));
                else if(minutes >= 10 && seconds < 10)
                    countdownText.setText(String.format("%d:0%d", minutes, seconds));
                else if(minutes < 10 && seconds < 10)
                    countdownText.setText(String.format("0%d:0%d", minutes, seconds));


            }

            // When the countdown ends, the resend link is enabled again, gets its primary color
            // back, and the countdown text is hidden.
            public void onFinish() {
                resendCodeText.setEnabled(true);
                resendCodeText.setTextColor(getResources().getColor(R.color.colorPrimary));
                countdownText.setVisibility(View.GONE);
            }
        }.start();
    }

}
