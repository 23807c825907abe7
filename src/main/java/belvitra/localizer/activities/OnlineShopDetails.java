/*
 * Launches OnlineShopDetailsActivity and relays its result. On first start it takes the element id
 * from the intent extras or, when the id extra is absent, from the link in the intent data, then
 * opens that activity with request code 1000. When a result comes back, it copies the relevant
 * extras into its own result and finishes. The id, list position and user messages live in static
 * fields, so they outlast a single instance and are reused on the next launch.
 */
package belvitra.localizer.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.AppBarLayout;

import belvitra.localizer.R;
import belvitra.localizer.fragments.fragments_online_shop.fragments_edit_online_shop.OnlineShopDetailsActivity;
import belvitra.localizer.utils.HeaderView;

import java.util.Locale;

public class OnlineShopDetails extends AppCompatActivity implements AppBarLayout.OnOffsetChangedListener {
	
	/**
	 * Static and shared by every instance; an elementId of 0 means no id extra was given.
	 */
	public static int elementId = 0, listPosition;
	
	public static String pendingAction = "", messageForUser = "", suggestionForUser = "";
	
	private SharedPreferences appPrefs, userPrefs;
	private String locale = "";


	/**
	 * started makes onStart launch the details screen only once, even when this activity becomes
	 * visible again after that screen returns.
	 */
	private boolean headerVisible = false, started = false;
	private HeaderView header;


	@Override
	public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

		// Gives the collapsed fraction: a scroll range of 300 with offset -150 gives 0.5, and -300
		// gives 1.0. headerVisible flips on each change, so each branch runs once per crossing of
		// the fully collapsed point, not on every offset event.
		int maxScroll = appBarLayout.getTotalScrollRange();
		float percentage = (float) Math.abs(verticalOffset) / (float) maxScroll;

		if (percentage == 1f && headerVisible) {

			header.setVisibility(View.VISIBLE);
			headerVisible = !headerVisible;

		} else if(percentage < 1f && !headerVisible) {

			header.setVisibility(View.GONE);
			headerVisible = !headerVisible;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, a non-OK result or an unlisted action reaches finish() with no
        // result set here.
        if (requestCode == 1000 && resultCode == RESULT_OK) {
	        	Intent returnIntent;
	            String action = data.getStringExtra("extra");
	            switch(action) {
			    	case "online_shop_content_edited": {
			    		returnIntent = new Intent();
			    		returnIntent.putExtra("extra", "online_shop_content_edited");
		                // listPosition comes from the static field set in onStart, so the caller
		                // can locate the list entry to update.
		                returnIntent.putExtra("position", listPosition);
		                returnIntent.putExtra("main_media", data.getStringExtra("main_media"));
		                returnIntent.putExtra("name", data.getStringExtra("name"));
		                returnIntent.putExtra("type", data.getStringExtra("type"));
		                setResult(RESULT_OK, returnIntent);
				    	} break;
			    	case "online_shop_deleted": {
						returnIntent = new Intent();
						returnIntent.putExtra("extra", "online_shop_deleted");
						returnIntent.putExtra("position", listPosition);
						setResult(RESULT_OK, returnIntent);
					} break;
					// Reopens the details screen for the same element with empty messages and
					// returns early, so this activity stays open to relay the next result.
					case "new_online_shop_advertisment_spot_added" : {
						Intent mainIntent = new Intent(OnlineShopDetails.this, OnlineShopDetailsActivity.class);
						mainIntent.putExtra("id", elementId);
						mainIntent.putExtra("position", listPosition);
						mainIntent.putExtra("message_for_user", "");
						mainIntent.putExtra("suggestion_for_user", "");
						startActivityForResult(mainIntent, 1000);
					} return;
		    	}
        }
        finish();
	}

	@Override
	public void onBackPressed() {
		// Only the two listed pending actions call onEditCancelled, which is empty.
		// super.onBackPressed is never called, so back alone never closes this activity.
		switch(pendingAction) {
			case "edit_online_shop":
			case "image": {
				onEditCancelled();
			}
			break;
		}
	}
	
	
	public void onEditCancelled() {}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The theme is set before super.onCreate so it applies when the window is created.
		setTheme(R.style.OnlineShopTheme);
	    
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
	protected void onStart() {
		if(!started) {
			
			Intent mainIntent = getIntent();
			
			boolean inAppNavigation = true;
			elementId = mainIntent.getIntExtra("id", 0);
			
			// A zero or missing id extra means the activity was opened from a link rather than
			// from a list.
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
			
			// On the link path, listPosition and the two messages are not read from the intent, so
			// the static values left by an earlier instance are forwarded.
			mainIntent = new Intent(this, OnlineShopDetailsActivity.class);
			mainIntent.putExtra("id", elementId);
			mainIntent.putExtra("position", listPosition);
			mainIntent.putExtra("message_for_user", messageForUser);
			mainIntent.putExtra("suggestion_for_user", suggestionForUser);
		    startActivityForResult(mainIntent, 1000);
			started = true;
		}
		super.onStart();
	}
	

}
