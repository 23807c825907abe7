/*
 * Collects an email address, asks the user to confirm it, then posts it with the stored user id
 * and locale to a server URL kept in preferences to learn whether that login is already taken. A
 * free login opens ActivationCodeActivity for a result, and when that result comes back this
 * activity finishes. It passes RESULT_OK on only when the child returned it. A worker thread
 * started with each request posts to a main-thread Handler after about two minutes, and the
 * waiting, cancelled and timedOut flags tie that timer to the response callbacks: a response stops
 * the timer, and after a timeout the callbacks return without acting.
 */
package belvitra.localizer.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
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

import cz.msebera.android.httpclient.Header;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.NetworkChecker;
import app.util.NetworkRequests;

public class EmailValidationActivity extends AppCompatActivity
{
	private NetworkChecker connectivityChecker;

	private EditText emailField;

	private Button continueButton;

	private SharedPreferences appPreferences;

	private SharedPreferences userPreferences;

	private String locale = "";

	private Thread timeoutThread;

	/**
	 * Total wait before the timer reports a timeout; the worker sleeps in 20 ms steps, so 120000
	 * ms gives 6000 steps.
	 */
	private int timeoutMillis = 120000;

	private boolean timedOut = false;

	/**
	 * Created on the main thread, so handleMessage runs there and may dismiss dialogs; it receives
	 * the empty message the timer thread sends when it was not cancelled.
	 */
	private Handler timeoutHandler = new Handler()
	{
		@Override
		public void handleMessage(Message message)
		{
			timedOut = true;
			waiting = false;
			if(progressDialog != null) progressDialog.dismiss();
			showTimeoutDialog();
		}
	};

	private String userIdentity = "";
	private String userAvatar = "";
	private int userCountryId = 0;
	private String userCountryName = "";
	private String userEmail = "";

	public NetworkRequests apiClient;

	/**
	 * True while a timer thread runs for an outstanding request; it stops a second thread from
	 * starting and tells onDestroy whether one must be stopped.
	 */
	private boolean waiting = false;
	/**
	 * Volatile because the timer thread reads it while the main thread writes it; once true the
	 * wait loop stops sleeping and no timeout message is sent.
	 */
	private volatile boolean cancelled = false;

	private Dialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// get preferences
		appPreferences = getSharedPreferences("app_informations", MODE_PRIVATE);
		userPreferences = getSharedPreferences("user_informations", MODE_PRIVATE);

		// get locale
		locale = appPreferences.getString("locale", "");

		Configuration configuration = new Configuration();
		Locale appLocale;

		// Only "en" and "fr" change the resource configuration; any other stored value, including
		// the empty default, leaves the device language in effect.
		switch (locale)
		{
		case "en":
			appLocale = Locale.ENGLISH;
			configuration.locale = appLocale;
			getResources().updateConfiguration(configuration, null);
			break;
		case "fr":
			appLocale = Locale.FRENCH;
			configuration.locale = appLocale;
			getResources().updateConfiguration(configuration, null);
			break;
		}
		
		setContentView(R.layout.email_validation_activity);

		emailField = findViewById(R.id.email);
		continueButton = findViewById(R.id.continu);
		emailField.setTransformationMethod(null);

		Intent data = getIntent();

		userIdentity = data.getStringExtra("user_identity");
		userAvatar = data.getStringExtra("user_avatar");
		userCountryId = data.getIntExtra("user_country_id", 0);
		userCountryName = data.getStringExtra("user_country_name");

		connectivityChecker = new NetworkChecker(this);

		apiClient = new NetworkRequests();

		createTimerThread();

		continueButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Trimming means an address made only of spaces counts as empty and gets the
				// inline error instead of the dialog.
				userEmail = emailField.getText().toString().trim();
				if(userEmail.equals("")) {
					emailField.setError(getString(R.string.enter_email_address));
					return;
				}
				showConfirmationDialog();
			}
		});
	}

	/**
	 * A Java Thread can be started only once, so each request builds a fresh thread before
	 * starting it; while a timer runs, the waiting check makes a second call do nothing.
	 */
	private void startTimer()
	{
		if(!waiting)
		{
			createTimerThread();
			cancelled = false;
			timeoutThread.start();
			waiting = true;
			timedOut = false;
		}
	}

	/**
	 * Interrupting and cancelling the running timer keeps it from posting a timeout after the
	 * activity is gone.
	 */
	@Override
	public void onDestroy()
	{
		if(waiting)
		{
			timeoutThread.interrupt();
			waiting = false;
			cancelled = true;
		}
		super.onDestroy();
	}

	public void createTimerThread()
	{
		timeoutThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// wait in 20 ms steps until the timeout has elapsed
				for(int i = 0, n = timeoutMillis / 20; i < n; i++)
				{
					if(!cancelled)
					{
						try
						{
							Thread.sleep(20);
						}
						catch (InterruptedException e)
						{
							// An interrupt cuts the current 20 ms sleep short; the next step
							// rechecks cancelled before sleeping again.
							continue;
						}
					}
				}
				if(!cancelled)
				{
					Message x = new Message();
					timeoutHandler.sendMessage(x);
				}
			}
		});
	}

	/**
	 * Builds a non-cancelable sheet dialog with the entered address in bold; Change only closes it
	 * so the user can edit, Confirm closes it and runs checkEmailAvailability.
	 */
	public void showConfirmationDialog()
	{
		LayoutInflater inflater = getLayoutInflater();
		View layoutView = inflater.inflate(R.layout.login_confirmation_dialog, null);

		TextView dialogTitle = layoutView.findViewById(R.id.login_confirmation_title);
		TextView dialogMessage = layoutView.findViewById(R.id.message);
		TextView dialogChangeButton = layoutView.findViewById(R.id.change_button);
		TextView dialogConfirmButton = layoutView.findViewById(R.id.confirm_button);

		dialogTitle.setText(getString(R.string.confirm_email));
		dialogMessage.setText(getString(R.string.do_you_confirm_email_login_for_activation));
		dialogMessage.append(" ");
		dialogMessage.append(Html.fromHtml("<strong>" + userEmail + "</strong>"));

		final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
		dialog.setContentView(layoutView);
		dialog.setCancelable(false);
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		dialog.show();

		dialogChangeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				dialog.dismiss();
			}
		});

		dialogConfirmButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				dialog.dismiss();
				checkEmailAvailability();
			}
		});
	}

	/**
	 * Used both for an elapsed request timer and for having no connection; its single button only
	 * closes the dialog.
	 */
	public void showTimeoutDialog()
	{
		LayoutInflater inflater = getLayoutInflater();
		View layoutView = inflater.inflate(R.layout.timeout_dialog, null);

		TextView dialogOkButton = layoutView.findViewById(R.id.positive_button);

		final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
		dialog.setContentView(layoutView);
		dialog.setCancelable(false);
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		dialog.show();

		dialogOkButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				dialog.dismiss();
			}
		});
	}

	/**
	 * Shows a blocking progress dialog and starts the timer. It then posts user_id (0 when none is
	 * stored), user_login and locale to the URL stored in app preferences under the key named by
	 * the check_if_login_exist_ string resource.
	 */
	public void checkEmailAvailability()
	{
		if(connectivityChecker.isConnected())
		{
			LayoutInflater inflater = getLayoutInflater();
			int layout = R.layout.progress_dialog;
			View layoutView = inflater.inflate(layout, null);

			final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
			dialog.setContentView(layoutView);
			dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			dialog.show();
			progressDialog = dialog;

			RequestParams params = new RequestParams();
		
			// user id
			params.put("user_id", userPreferences.getInt("user_id", 0));
		
			// user email
			params.put("user_login", userEmail);
		
			// add language params
			params.put("locale", locale);

			startTimer();
			NetworkRequests.postData(120000, appPreferences.getString(getString(R.string.check_if_login_exist_), ""), params, new JsonHttpResponseHandler()
			{
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONArray response)
				{
					// Once the timeout dialog has appeared, a late response is dropped, so the
					// user never sees both.
					if(timedOut) return;
					// Stops the timer before it can post a timeout: interrupting wakes its sleep
					// and cancelled makes it finish without sending.
					timeoutThread.interrupt();
					waiting = false;
					cancelled = true;
					if(!isFinishing())
					{
						try
						{
							// Only the "message" of the first array element decides the outcome:
							// "login_already_exist" marks the field with an error,
							// "login_not_exist" moves on to activation.
							JSONObject serverResponse = response.getJSONObject(0);
							String message = serverResponse.getString("message");

							// login already exist
							if(message.equals("login_already_exist"))
							{
								dialog.dismiss();
								emailField.setError(getString(R.string.error_email_address_already_exist));
							}
							// login not exist
							else if(message.equals("login_not_exist"))
							{
								// go to activation code activity
								Intent intent = new Intent(EmailValidationActivity.this, ActivationCodeActivity.class);
								intent.putExtra("user_identity", userIdentity);
								intent.putExtra("user_avatar", userAvatar);
								intent.putExtra("user_country_id", userCountryId);
								intent.putExtra("user_country_name", userCountryName);
								intent.putExtra("user_login", userEmail);
								intent.putExtra("login_type", "email");

								dialog.dismiss();
								startActivityForResult(intent, 0);
							}
						}
						catch (JSONException e) {}
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable)
				{
					if(timedOut) return;
					timeoutThread.interrupt();
					waiting = false;
					cancelled = true;
					dialog.dismiss();
					Toast.makeText(EmailValidationActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response)
				{
					// The JSON-body failure variant is routed to the string variant, so both
					// failure kinds dismiss the dialog and show the same toast.
					onFailure(statusCode, headers, (String) null, throwable);
				}
			});
		}
		else
		{
			// Without a connection no request is sent and no timer is started; the timeout dialog
			// is reused as the notice.
			showTimeoutDialog();
		}
	}
	
	/**
	 * For request code 0 the activity finishes whatever the result, but passes RESULT_OK to its
	 * own caller only when activation returned it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// result of the activation code activity
		if ((requestCode == 0) && (resultCode == RESULT_OK))
		{
			setResult(RESULT_OK);
			finish();
		}
		else if ((requestCode == 0) && (resultCode != RESULT_OK))
		{
			finish();
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
}
