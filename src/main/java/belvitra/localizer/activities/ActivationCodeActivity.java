/*
 * Collects an activation code for a login that is either a phone number or an email address, and
 * opens PasswordSettingActivity with the user's details once the code checks out. onCreate reads
 * the intent extras and preferences, applies the saved language, wires the buttons and calls
 * sendActivationCode right away; the resend link calls it again later. For phone logins,
 * sendActivationCode asks Firebase to send an SMS and keeps the returned verification id, which
 * verifyActivationCode pairs with the typed code to sign in. For email logins it posts to a server
 * URL kept in preferences and stores the code the server returns, which verifyActivationCode
 * compares directly. A background thread counts down timeoutMillis during the email request and,
 * unless a response stops it first, posts to a UI handler that shows the timeout dialog.
 */
package belvitra.localizer.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthProvider;

import belvitra.localizer.R;

import app.util.NetworkChecker;
import app.util.NetworkRequests;

import com.google.android.gms.tasks.Task;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import com.google.firebase.auth.PhoneAuthCredential;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivationCodeActivity extends AppCompatActivity {
    
    /**
     * Views looked up in onCreate; only the notice view matching the login type is made visible
     * and gets the login appended.
     */
    private EditText codeInput;
    private Button continueButton;
    private Button backButton;
    private TextView smsNoticeView;
    private TextView emailNoticeView;
    private TextView resendCodeView;
    private TextView resendDelayView;
    private TextView activateBySmsView;
    private TextView changeLoginView;
    
    private FirebaseAuth firebaseAuth;
    /**
     * Rebuilt on every phone send; its onCodeSent stores verificationId and starts the 60-second
     * resend countdown.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks;
    /**
     * Firebase id of the last SMS sent; it stays null until onCodeSent runs, and
     * verifyActivationCode rejects every code while it is null.
     */
    private String verificationId;
    
    /**
     * Language code read from app preferences; "en" and "fr" switch the resources, and the value
     * is also sent with the email request.
     */
    private String locale = "";
    /**
     * Replaced on each successful email send, so only the most recently sent code matches.
     */
    private String sentActivationCode = "";
    
    /**
     * The user_informations file; supplies the user_id sent with the email request.
     */
    private SharedPreferences userPreferences;
    /**
     * The app_informations file; supplies the locale and the request URL stored under the
     * send_activation_code_ string key.
     */
    private SharedPreferences appPreferences;
    
    private NetworkChecker networkChecker;
    public NetworkRequests httpClient;
    /**
     * Rebuilt by startTimeout each time a countdown begins, because a Java Thread can be started
     * only once.
     */
    private Thread timeoutThread;
    private LinearLayout resendCodeLayout;
    /**
     * Two minutes; used both as the countdown length and as the timeout handed to
     * NetworkRequests.postData.
     */
    private int timeoutMillis = 120000;
    
    /**
     * Set when the countdown ends; the success callback then drops any reply that arrives later.
     */
    private boolean timedOut = false;
    
    /**
     * Bound to the thread that creates the activity, the UI thread, so handleMessage runs there
     * and may show a dialog; any message it receives counts as a timeout.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            timedOut = true;
            timerRunning = false;
            showTimeoutDialog();
        }
    };
    
    /**
     * These user fields are copied from the launch intent in onCreate and forwarded to
     * PasswordSettingActivity.
     */
    private String userIdentity = "";
    private String userAvatar = "";
    private String userLogin = "";
    private int userCountryId = 0;
    private String userCountryName = "";
    /**
     * "telephone" or "email" selects the branch in both send and verify; any other value makes
     * both methods do nothing while connected. The intent must carry login_type, since onCreate
     * calls equals on it.
     */
    private String loginType = "";
    
    /* Phone authentification rtelated variables */
    private boolean verificationPending = false;
    
    /**
     * True from startTimeout until a response or the timeout ends the wait; keeps a second
     * countdown thread from starting while one runs.
     */
    private boolean timerRunning = false;
    /**
     * Volatile because the countdown thread reads it while the UI thread sets it to cut the wait
     * short.
     */
    private volatile boolean waitAborted = false;
    
    /**
     * Permet de démarrer le compte-rebours du timeout
     */
    private void startTimeout() {
        // A repeat call while a countdown runs keeps the running thread; otherwise a new thread is
        // built, since the one made in onCreate may already have run.
        if (!timerRunning) {
            createTimeoutThread();
            // Cleared before the start so a flag left by an earlier abort does not end the new
            // wait at once.
            waitAborted = false;
            timeoutThread.start();
            timerRunning = true;
            timedOut = false;
        }
    }
    
    /**
     * Demande la vérification du numéro de téléphone
     */
    private void requestPhoneVerification(String login) {
        // Firebase sends the SMS with a 60-second auto-retrieval timeout and reports through
        // verificationCallbacks, so the callbacks must be assigned before this call.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(login, 60, TimeUnit.SECONDS, this, verificationCallbacks);

        // Cleared again by the completed and failed callbacks.
        verificationPending = true;
    }
    
    /**
     * Démarrer le délai d'attente pour renvoyer le code d'activation
     */
    public void startResendCountdown(long seconds, final TextView delay, final TextView button) {
        // The resend link stays disabled and grey for the whole countdown; onFinish restores it.
        button.setEnabled(false);
        button.setTextColor(getResources().getColor(R.color.colorGris));
        delay.setVisibility(View.VISIBLE);
        
        // Ticks once a second over seconds*1000 ms, writing the remaining time into the delay
        // label.
        new CountDownTimer(seconds*1000, 1000) {

            public void onTick(long millisUntilFinished) {
                // Splits the remaining time into whole minutes and the seconds left over; 75000 ms
                // gives 1 minute and 15 seconds. The local seconds hides the parameter of the same
                // name.
                long minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished);
                long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished));
                
                // Each branch zero-pads whichever part is below 10 so the label reads mm:ss; 1
                // minute 5 seconds shows as 01:05.
                if (minutes >= 10 && seconds >= 10) {
                    delay.setText(String.format("%d:%d", minutes, seconds)); // en minutes et secondes
                } else if (minutes < 10 && seconds >= 10) {
                    delay.setText(String.format("0%d:%d", minutes, seconds));
                } else if (minutes >= 10 && seconds < 10) {
                    delay.setText(String.format("%d:0%d", minutes, seconds)); // en minutes et secondes
                } else if (minutes < 10 && seconds < 10) {
                    delay.setText(String.format("0%d:0%d", minutes, seconds)); // en minutes et secondes
                }
            }

            // Hides the delay label and gives the link back its primary colour so another code can
            // be requested.
            public void onFinish() {
                button.setEnabled(true);
                button.setTextColor(getResources().getColor(R.color.colorPrimary));
                delay.setVisibility(View.GONE);
            }
        }.start();
    } 
    /**
     * Create a new thread when the time out need to be established 
     */
    public void createTimeoutThread() {
        // The thread is only built here; startTimeout is what starts it and marks the timer as
        // running.
        timeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Sleeps in 20 ms steps, so 120000 ms gives 6000 steps; once waitAborted is set,
                // the remaining steps pass without sleeping and the loop ends almost at once.
                int r = timeoutMillis / 20;
            
                for (int i=0; i<r; i++) {
                    if (!waitAborted) {
                        // The interrupt exception is swallowed, so waitAborted, not the interrupt
                        // itself, decides whether later steps keep sleeping.
                        try {Thread.sleep(20);} catch(InterruptedException e){}
                    }
                }
                
                // Posts the timeout only if the wait was not aborted; it goes through
                // timeoutHandler because the dialog must be shown on the UI thread.
                if(!waitAborted){
                    // Notify the handler associated with the UI thread
                    Message m = new Message();
                    timeoutHandler.sendMessage(m);
                }
            }
        });
    }
    
    /**
     * Checks the typed code by the branch for loginType; a match opens PasswordSettingActivity
     * with request code 0, which onActivityResult watches, and a mismatch flags the input. Without
     * a connection it shows the timeout dialog instead.
     */
    public void verifyActivationCode(final String code) {
        // On fait la vérification en fonction du type de connexion saisie par l'utilisateur
        if (networkChecker.isConnected()) {
            
            if (loginType.equals("telephone")) {
                // No code sent yet (no verification id): the code is not accepted
                if (verificationId == null) {
                    codeInput.setError(getString(R.string.activation_code_error));
                    return;
                }
                // Affichage de la boîte de dialogue de progression 
                View view = getLayoutInflater().inflate(R.layout.progress_dialog, null);
                // The user cannot dismiss this progress dialog; each completion path below
                // dismisses it.
                final Dialog progressDialog = new Dialog(this, R.style.MaterialDialogSheet);
                progressDialog.setContentView(view);
                progressDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.show();
                
                // Pairs the id from onCodeSent with the typed code; Firebase decides whether they
                // match when signing in.
                PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
                // Passing this activity ties the listener to its lifecycle, so Firebase removes it
                // when the activity stops.
                firebaseAuth.signInWithCredential(credential).addOnCompleteListener(this, new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.auth.AuthResult>() {
                    
                    @Override
                    public void onComplete(Task<com.google.firebase.auth.AuthResult> task) {
                        if (task.isSuccessful()) {
                            progressDialog.dismiss();
                            
                            // Forwards the same five user extras this activity received;
                            // login_type is not passed on.
                            Intent newIntent = new Intent(ActivationCodeActivity.this, PasswordSettingActivity.class);
                            // On transmet les informations saisies par l'utilisateur
                            newIntent.putExtra("user_identity", userIdentity);
                            newIntent.putExtra("user_avatar", userAvatar);
                            newIntent.putExtra("user_login", userLogin);
                            newIntent.putExtra("user_country_id", userCountryId);
                            newIntent.putExtra("user_country_name", userCountryName);

                            // Si le code saisie est correcte, on peut afficher une autre page => page de confirmation du mot de passe
                            ActivationCodeActivity.this.startActivityForResult(newIntent, 0);
                        } else {
                            progressDialog.dismiss();
                            
                            // Leaves the input and button usable and shows the error so the user
                            // can type again.
                            codeInput.setEnabled(true);
                            continueButton.setEnabled(true);
                            codeInput.setError(getString(R.string.activation_code_error));
                        }
                    }
                });
                
            } else if (loginType.equals("email")) {
                // Affichage de la boîte de dialogue de progression 
                View view = getLayoutInflater().inflate(R.layout.progress_dialog, null);
                final Dialog progressDialog = new Dialog(this, R.style.MaterialDialogSheet);
                progressDialog.setContentView(view);
                progressDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.show();
                
                // Si le code d'activation saisie par l'utilisateur est identique à celui envoyé, il s'agit alors d'un vrai compte utilisateur
                if (sentActivationCode.equals(code)) {
                    progressDialog.dismiss();
                    
                    Intent newIntent = new Intent(this, PasswordSettingActivity.class);
                
                    // On transmet les informations saisies par l'utilisateur
                    newIntent.putExtra("user_identity", userIdentity);
                    newIntent.putExtra("user_avatar", userAvatar);
                    newIntent.putExtra("user_login", userLogin);
                    newIntent.putExtra("user_country_id", userCountryId);
                    newIntent.putExtra("user_country_name", userCountryName);

                    // Si le code saisie est correcte, on peut afficher une autre page => page de confirmation du mot de passe
                    startActivityForResult(newIntent, 0);
                } else {
                    progressDialog.dismiss();
                    
                    codeInput.setEnabled(true);
                    continueButton.setEnabled(true);
                    codeInput.setError(getString(R.string.activation_code_error));
                }
            }
        } else {
            // With no connection, the timeout dialog serves as the notice.
            showTimeoutDialog();
        }
    }
    
    /**
     * Requests a new code for the login, by SMS through Firebase for phone logins or by a server
     * request for email logins; onCreate runs it once and the resend link runs it again.
     */
    public void sendActivationCode(final String login) {
        // On fait la vérification en fonction du type de connexion saisie par l'utilisateur
        if (networkChecker.isConnected()) {
            
            if (loginType.equals("telephone")) {
                // Affichage de la boîte de dialogue de progression 
                View view = getLayoutInflater().inflate(R.layout.progress_dialog, null);
                final Dialog progressDialog = new Dialog(this, R.style.MaterialDialogSheet);
                progressDialog.setContentView(view);
                progressDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.show();
                
                // Initialize Firebase Auth
                firebaseAuth = FirebaseAuth.getInstance();
                
                // Rebuilt on every send so the callbacks capture this send's progress dialog and
                // login.
                verificationCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    
                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential credential) {
                        // Firebase confirmed the number without the typed code, for example by
                        // instant verification or auto-retrieval, so the password screen opens
                        // straight away without signing in here.
                        Log.d("PhoneAuthActivity", "onVerificationCompleted:" + credential.getSmsCode());
                        verificationPending = false;
                        progressDialog.dismiss();
                        
                        Intent newIntent = new Intent(ActivationCodeActivity.this, PasswordSettingActivity.class);
                        // On transmet les informations saisies par l'utilisateur
                        newIntent.putExtra("user_identity", userIdentity);
                        newIntent.putExtra("user_avatar", userAvatar);
                        // Uses the login argument; both callers pass userLogin, so it equals the
                        // field.
                        newIntent.putExtra("user_login", login);
                        newIntent.putExtra("user_country_id", userCountryId);
                        newIntent.putExtra("user_country_name", userCountryName);

                        // Si le code saisie est correcte, on peut afficher une autre page => page de confirmation du mot de passe
                        ActivationCodeActivity.this.startActivityForResult(newIntent, 0);
                    }

                    @Override
                    public void onVerificationFailed(com.google.firebase.FirebaseException ex) {
                        verificationPending = false;
                        progressDialog.dismiss();
                        
                        // Invalid-number and quota errors get their own message first, and every
                        // failure also ends with the generic toast.
                        if (ex instanceof com.google.firebase.auth.FirebaseAuthInvalidCredentialsException) {
                            Toast.makeText(ActivationCodeActivity.this, "Invalid number", Toast.LENGTH_SHORT).show();
                            // Invalid request
                        } else if (ex instanceof com.google.firebase.FirebaseTooManyRequestsException) {
                            Snackbar.make(findViewById(android.R.id.content), "Quota exceeded.", Snackbar.LENGTH_SHORT).show();
                            // The SMS quota for the project has been exceeded
                        }
                        Toast.makeText(ActivationCodeActivity.this, "Verification failed", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {

                        // Stores the id on the activity field, which the parameter of the same
                        // name hides.
                        ActivationCodeActivity.this.verificationId = verificationId;
                        progressDialog.dismiss();
                        
                        Snackbar.make(findViewById(android.R.id.content), getString(R.string.activation_code_sent), Snackbar.LENGTH_LONG)
                            .setAction(getString(R.string.ok), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {}
                               })
                        .setActionTextColor(ContextCompat.getColor(ActivationCodeActivity.this, R.color.colorPrimary))
                            .show();
                        // The resend countdown starts only once a code has actually been sent.
                        startResendCountdown(60, resendDelayView, resendCodeView);
                    }

                };
                
                requestPhoneVerification(login); // Phone authentication to verify that the provided phone number belongs to the user
                
            } else if (loginType.equals("email")) {
                // Affichage de la boîte de dialogue de progression 
                View view = getLayoutInflater().inflate(R.layout.progress_dialog, null);
                final Dialog progressDialog = new Dialog(this, R.style.MaterialDialogSheet);
                progressDialog.setContentView(view);
                progressDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.show();
                
                // Paramètres de la requête
                RequestParams params = new RequestParams();
                // user_id falls back to 0 when the preferences hold none.
                params.put("user_id", userPreferences.getInt("user_id", 0)); // On extrait le user_id saisie par l'utilisateur précédemment
                params.put("user_login", login);
                params.put("locale", locale);
                
                // Starts the two-minute countdown before posting, so a server that never answers
                // ends in the timeout dialog.
                startTimeout();
                NetworkRequests.postData(timeoutMillis, appPreferences.getString(getString(R.string.send_activation_code_), ""), params, new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray jsonData) {
                        // A success that arrives after the timeout handler ran is dropped; the
                        // user has already seen the timeout dialog.
                        if (!timedOut) { 
                            // Stopping the countdown: waitAborted makes the thread skip its
                            // remaining sleeps and not post, and clearing timerRunning lets the
                            // next send start a new thread.
                            timeoutThread.interrupt();
                            timerRunning = false;
                            waitAborted = true;
                        
                            // No UI work once the activity is closing.
                            if (!isFinishing()) {
                                try {
                                    // Récupération de la 1ère valeur de la 1ère variable
                                    JSONObject object = jsonData.getJSONObject(0);

                                    // Suivant le message envoyé par le serveur, on lance une action spécifique
                                    if (object.getString("message").equals("success")) {
                                        sentActivationCode = object.getString("activation_code"); // On met à jour le code d'activation envoyé
                                        progressDialog.dismiss();

                                        Snackbar.make(findViewById(android.R.id.content), getString(R.string.activation_code_sent), Snackbar.LENGTH_LONG)
                                            .setAction(getString(R.string.ok), new View.OnClickListener() {
                                                 @Override
                                                 public void onClick(View v) {}
                                            })
                                            .setActionTextColor(ContextCompat.getColor(ActivationCodeActivity.this, R.color.colorPrimary))
                                            .show();
                                        startResendCountdown(60, resendDelayView, resendCodeView);
                                    } else {
                                        progressDialog.dismiss();
                                        Toast.makeText(ActivationCodeActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                                    }
                                } catch(JSONException e) {
                                    progressDialog.dismiss();
                                    Toast.makeText(ActivationCodeActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // Unlike the success path, the failure path always closes the progress
                        // dialog and shows the error, even after a timeout.
                        if (!timedOut) {
                            timeoutThread.interrupt();
                            timerRunning = false;
                            waitAborted = true;
                        }
                        progressDialog.dismiss();
                        Toast.makeText(ActivationCodeActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // JSON error bodies are turned into text and handled by the string
                        // overload, so both failure kinds behave alike.
                        onFailure(statusCode, headers, errorResponse == null ? null : errorResponse.toString(), throwable);
                    }
                });
            }
        } else {
            showTimeoutDialog();
        }
    }
    
    /**
     * Builds a new dialog on each call; the back key does not cancel it, so its positive button is
     * the way to close it.
     */
    public void showTimeoutDialog() {
        // Affichage de la boîte de dialogue de délai dépassé
        View view = getLayoutInflater().inflate(R.layout.timeout_dialog, null);
        TextView positive = view.findViewById(R.id.positive_button);
        
        // L'objet style utilisée par la boite de dialogue ce trouve dans le dossier values/styles
        final Dialog alertDialog = new Dialog(this, R.style.MaterialDialogSheet);
        alertDialog.setContentView(view);
        alertDialog.setCancelable(false);
        alertDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        alertDialog.show();
        
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        
        // Request code 0 is used by every start of PasswordSettingActivity here; RESULT_OK is
        // passed up so this screen's caller also learns activation finished, while any other
        // result keeps this screen open for another try.
        if (requestCode == 0) {
            // Si l'activité s'est terminée correctement, alors on ferme aussi cette interface
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    /**
     * Left empty so the back key does nothing; the back button and the change-login link are the
     * ways out.
     */
    @Override
    public void onBackPressed() {
        // Nothing for the back button action
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Récupération du fichier de préferences de l'application
        appPreferences = getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        
        // Récupération du fichier de préferences d'information de l'utilisateur
        userPreferences = getSharedPreferences("user_informations", Context.MODE_PRIVATE);
        
        // Récupération de la langue définit par l'utilisateur
        locale = appPreferences.getString("locale", "");
        
        // Only "en" and "fr" change the resource language; any other value, including the empty
        // default, leaves the configuration as it is. It runs before setContentView so the layout
        // inflates with the chosen strings.
        Locale myLocale = null;
        final Configuration configuration = new Configuration();
        // Initialisation de la langue par defauts
        switch (locale) {
            case "en": myLocale = Locale.ENGLISH; configuration.locale = myLocale; getResources().updateConfiguration(configuration, null); break;
            case "fr": myLocale = Locale.FRENCH; configuration.locale = myLocale; getResources().updateConfiguration(configuration, null); break;
        }
        setContentView(R.layout.activity_account_activation_code);
        
        // Initialisation des variables
        codeInput = findViewById(R.id.code);
        continueButton = findViewById(R.id.continu);
        backButton = findViewById(R.id.back);
        smsNoticeView = findViewById(R.id.sent_sms_notice);
        emailNoticeView = findViewById(R.id.sent_email_notice);
        resendCodeView = findViewById(R.id.resend_code);
        resendDelayView = findViewById(R.id.resend_delay);
        resendCodeLayout = findViewById(R.id.resend_code_layout);
        activateBySmsView = findViewById(R.id.activate_by_sms);
        changeLoginView = findViewById(R.id.change_login);
        
        // Initialisation réseaux
        networkChecker = new NetworkChecker(this);
        httpClient = new NetworkRequests();
        
        // Création du thread pour gerer le délai d'attente de reponse de la requête HTTP
        createTimeoutThread();
        
        // Récupération des informations envoyées à travers l'intent
        Intent intent = getIntent();
        
        // Extras from the launching screen; user_country_id falls back to 0 when absent.
        userIdentity = intent.getStringExtra("user_identity");
        userAvatar = intent.getStringExtra("user_avatar");
        userLogin = intent.getStringExtra("user_login");
        userCountryId = intent.getIntExtra("user_country_id", 0);
        userCountryName = intent.getStringExtra("user_country_name");
        loginType = intent.getStringExtra("login_type");
        
        // With no transformation method, the code shows as typed rather than masked.
        codeInput.setTransformationMethod(null);
        
        // The login is appended in bold after the notice text; email logins also get the spam
        // notice on a new line.
        if (loginType.equals("email")) {
            emailNoticeView.setVisibility(View.VISIBLE);
            emailNoticeView.append(" ");
            emailNoticeView.append(Html.fromHtml("<strong>"+ userLogin +"</strong>"));
            emailNoticeView.append("\n");
            emailNoticeView.append(getString(R.string.spam_notice));
            
        } else if (loginType.equals("telephone")) {
            smsNoticeView.setVisibility(View.VISIBLE);
            smsNoticeView.append(" ");
            smsNoticeView.append(Html.fromHtml("<strong>"+ userLogin +"</strong>"));
        }
        
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so a code made only of spaces counts as empty and is rejected before
                // any check.
                String activationCode = codeInput.getText().toString().trim();
                
                if (!activationCode.equals("")) {
                    verifyActivationCode(activationCode);
                } else { // Résultat incorrecte: Retour à l'état initial 
                    codeInput.setEnabled(true);
                    continueButton.setEnabled(true);
                    codeInput.setError(getString(R.string.activation_code_error));
                }
            }
        });
        // The link starts enabled; each successful send then disables it for 60 seconds through
        // startResendCountdown.
        resendCodeView.setEnabled(true);
        resendCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendActivationCode(userLogin);
            }
        });
        // The back button and the change-login link both close this screen without setting a
        // result.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();               
            }
        });
        changeLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();                    
            }
        });
        
        // The first code is requested as soon as the screen opens, without waiting for the resend
        // link.
        sendActivationCode(userLogin); // Requête de génération
    }
    
    @Override
    public void onDestroy() {
        // Stops a running countdown so it cannot post the timeout dialog after the activity is
        // destroyed.
        if (timerRunning) {
            timeoutThread.interrupt();
            timerRunning = false;
            waitAborted = true;
        }
        super.onDestroy();
    }
}
