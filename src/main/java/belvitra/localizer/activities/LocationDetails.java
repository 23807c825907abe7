package belvitra.localizer.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import belvitra.localizer.R;

import java.util.Locale;

import app.location.details.LocationDetailsFragment;

public class LocationDetails extends AppCompatActivity
{
	// currently displayed fragment ( for back pressed ability )
	public static String currentFragment = "";
	
	// displayed element id and its position
	public static int elementId, position;
	
	// message and suggestion for user, sms permission requester
	public static String messageForUser = "", suggestionForUser = "", smsRequester = "";
	
	private final int smsPermissionRequestCode = 202;
	
	private boolean initialized = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// set specific place activity theme
		setTheme(R.style.PlaceTheme);
		
		// call parent class
		super.onCreate(savedInstanceState);

		SharedPreferences appPreferences = getSharedPreferences("app_informations", MODE_PRIVATE);
		String locale = appPreferences.getString("locale", "");
		Configuration configuration = new Configuration();
		Locale appLocale;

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

		// set xml layout
		setContentView(R.layout.activity_element_details);
	}
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		switch(requestCode)
		{
		case smsPermissionRequestCode:
			if(grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
			// notify the requester of the sms permission
			if(smsRequester.equals("password_forgotten"))
			{
				Intent intent = new Intent();
				intent.setAction("sms_permission_allowed");
				intent.putExtra("requester", "password_forgotten");
				sendBroadcast(intent);
			}
			else if(smsRequester.equals("sign_up"))
			{
				Intent intent = new Intent();
				intent.setAction("sms_permission_allowed");
				intent.putExtra("requester", "sign_up");
				sendBroadcast(intent);
			}
		}
	}
	
	
	// show a fragment
	public void showFragment(Fragment fragment, String fragmentTag)
	{
		// open a transaction
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		
		// replace a fragment
		transaction.replace(R.id.container, fragment);
		
		// close transaction
		transaction.commit();
		
		// remember the currently displayed fragment ( for back pressed good behaviour )
		if(fragmentTag != null)
		{
			currentFragment = fragmentTag;
		}
	}
	
	
	// show the location details fragment ( the first one )
	public void showLocationDetails()
	{
		// create an instance of the details info fragment
		LocationDetailsFragment fragment = new LocationDetailsFragment();
		
		// show fragment
		showFragment(fragment, "location_details");
	}
	
	
	// quit activity if actual fragment is the first or go back in navigation ladder
	public void onBackPressed()
	{
		switch(currentFragment)
		{
		case "edit_event":
		case "image":
			showLocationDetails();
			break;
		case "location_details":
			finish();
			break;
		}
	}
	
	
	@Override
	protected void onStart()
	{
		super.onStart();

		if(!initialized)
		{
			// the intent
			Intent intent;
			
			// get intent
			intent = getIntent();
			
			// get id
			elementId = intent.getIntExtra("id", 0);

			if(elementId != 0)
			{
				// get position
				position = intent.getIntExtra("position", 0);
	
				// receive message for user
				messageForUser = intent.getStringExtra("message_for_user");
	
				// receive suggestion for user
				suggestionForUser = intent.getStringExtra("suggestion_for_user");
			}
			else
			{
				// read the id from the opened link
				intent = getIntent();
				try
				{
					String path = intent.getData().toString();
					String segment = path.split("/")[4];
					String idText = segment.substring(9);
					elementId = Integer.parseInt(idText);
				}
				catch (NullPointerException | IndexOutOfBoundsException | NumberFormatException e)
				{
					finish();
					return;
				}
			}
			
			// create an instance of the details info fragment
			LocationDetailsFragment fragment = new LocationDetailsFragment();
			
			// create data for the fragment
			Bundle info = new Bundle();
			info.putInt("id", elementId);
			info.putString("message_for_user", messageForUser);
			info.putString("suggestion_for_user", suggestionForUser);
			
			// attach it to fragment
			fragment.setArguments(info);
			
			// show fragment
			showFragment(fragment, "location_details");
			
			initialized = true;
		}
	}
}
