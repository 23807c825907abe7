/*
 * Hosts OpportunityDetailsFragment in R.id.container. It finds the element id the same way the
 * online-shop screen does: from the id extra or, failing that, from the link in the intent data.
 * Fragment swaps go through showFragment, which records a tag in the static currentTag.
 * onBackPressed uses that tag to return from edit or image views to the details view, or to leave.
 * Permission result 202 becomes an sms_permission_allowed broadcast for whichever flow the static
 * requester names.
 */
package belvitra.localizer.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.opportunity.ui.OpportunityDetailsFragment;

import belvitra.localizer.R;

import java.util.Locale;

public class OpportunityDetails extends AppCompatActivity {
	
	public static int elementId = 0, listPosition;
	
	/**
	 * Static and shared across instances. requester is read in onRequestPermissionsResult and is
	 * not assigned anywhere in this class.
	 */
	public static String currentTag = "", messageForUser = "", suggestionForUser = "", requester = "";
	
	public OpportunityDetails() {}

	private SharedPreferences appPrefs, userPrefs;
	private String locale = "";

	private final int permissionRequestCode = 202;
	
	private boolean started = false;
	
	
	public void showFragment(Fragment newFragment, String tag) {
	 	
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		transaction.replace(R.id.container, newFragment);

		transaction.commit();
	 	// A null tag leaves the previous currentTag in place.
	 	if(tag != null) { currentTag = tag; }
	}

	public void showDefaultFragment() {

		Fragment newFragment = (new OpportunityDetailsFragment());
		
		showFragment(newFragment, "opportunity_details");
	}
	
	@Override
	public void onBackPressed() {
		// Edit and image views go back to a fresh details fragment. From the details view the tag
		// is cleared and default back handling runs. Any other tag, including the empty one, makes
		// back do nothing.
		switch(currentTag) {
			case "edit_opportunity":
			case  "image": {
				showDefaultFragment();
			}
			break;
			case "opportunity_details" : {
				currentTag = "";
				super.onBackPressed();
			}
			break;
		}
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setTheme(R.style.OpportunityTheme);
	    
	    super.onCreate(savedInstanceState);

		appPrefs = getSharedPreferences("app_informations", Context.MODE_PRIVATE);
		userPrefs = getSharedPreferences("user_informations", Context.MODE_PRIVATE);

		locale = appPrefs.getString("locale", "");
		Configuration config = new Configuration();
		switch (locale) {
		case "en":
			config.locale = Locale.ENGLISH;
			getResources().updateConfiguration(config, null);
			break;
		case "fr":
			config.locale = Locale.FRENCH;
			getResources().updateConfiguration(config, null);
			break;
		}

		setContentView(R.layout.activity_element_details);
		
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == permissionRequestCode) {
			Intent mainIntent;
			// Only the two known requesters get a broadcast. It is sent whatever grantResults
			// hold, so it does not report whether the permission was granted.
			if (requester.equals("password_forgotten")) {
				mainIntent = new Intent();
			} else if (requester.equals("sign_up")) {
				mainIntent = new Intent();
			} else {
				return;
			}
			mainIntent.setAction("sms_permission_allowed");
			mainIntent.putExtra("requester", requester.equals("password_forgotten") ? "password_forgotten" : "sign_up");
			sendBroadcast(mainIntent);
		}
	}

	@Override
	protected void onStart() {
		// started keeps the fragment from being added again each time the activity restarts.
		if(!started) {
			
			Intent mainIntent = getIntent();
			
			boolean inAppNavigation = true;
			elementId = mainIntent.getIntExtra("id", 0);
						
			if(elementId != 0) inAppNavigation = true;
			else inAppNavigation = false;
			
			if(inAppNavigation) {
			
				listPosition = mainIntent.getIntExtra("position", 0);
			 	messageForUser = mainIntent.getStringExtra("message_for_user");
			 	suggestionForUser = mainIntent.getStringExtra("suggestion_for_user");
			} else {
				Uri uri = mainIntent.getData();
				try {
		        elementId = Integer.parseInt(uri.toString().split("/")[4].substring(9));
				} catch (NullPointerException | IndexOutOfBoundsException | NumberFormatException e) {
					finish();
					super.onStart();
					return;
				}
			}

			// The id, position and messages reach the fragment as arguments. On the link path,
			// position and messages are the static values left from before.
			OpportunityDetailsFragment fragment = new OpportunityDetailsFragment();

			Bundle args = new Bundle();
			args.putInt("id", elementId);
			args.putInt("position", listPosition);
			args.putString("message_for_user", messageForUser);
			args.putString("suggestion_for_user", suggestionForUser);
			
			fragment.setArguments(args);
			
			showFragment(fragment, "opportunity_details");
			started = true;
		}
		super.onStart();
	}

}
