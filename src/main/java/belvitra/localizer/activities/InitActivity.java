/*
 * Entry screen with no user interaction: it applies the stored language, writes default settings
 * on first launch, opens the list or map screen according to the display setting, and finishes so
 * it is not left in the back stack.
 */
package belvitra.localizer.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import belvitra.localizer.R;

import java.util.Locale;

import com.google.android.gms.common.GooglePlayServicesUtil;

public class InitActivity extends AppCompatActivity
{
	private SharedPreferences appPreferences;

	private SharedPreferences userPreferences;

	private String locale = "";

	// is google play services available
	private boolean isPlayServicesAvailable()
	{
		// Zero is the success result of the availability check, so any other status counts as
		// unavailable.
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == 0;
	}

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

		// This runs before the first-launch defaults are written, so on the very first start no
		// locale is stored yet and the device language stays in effect.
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
		
		setContentView(R.layout.activity_init);
		
		// default settings on first launch
		if (appPreferences.getString("app_configured", "").equals(""))
		{
			// An empty app_configured marks a first launch; since it is set to "yes" below, the
			// defaults are written once and later changes are kept.
			SharedPreferences.Editor editor = appPreferences.edit();
			
			editor.putString("default_display_view_setting", "list_view");
			editor.putString("country_selector_setting", "user_country");
			editor.putString("event_loading_setting", "nf");
			editor.putString("map_populating_setting", "by_my_country");
			
			// French devices get "fr", every other language "en".
			if (Locale.getDefault().getLanguage().equals(Locale.FRENCH.getLanguage()))
			{
				editor.putString("locale", "fr");
			}
			else
			{
				editor.putString("locale", "en");
			}
			
			editor.putString("country_selector_setting", "user_country");
			
			editor.putString("app_configured", "yes");
			
			editor.apply();
		}
		
		// if default display activity is event list
		if (appPreferences.getString("default_display_view_setting", "").equals("list_view"))
		{
			// create an intent
			Intent intent;
			
			// go to list activity
			intent = new Intent(this, ViewListActivityNew.class);
			
			// With the first-launch default of list_view, a first start always opens
			// ViewListActivityNew.
			startActivity(intent);
		}
		// default activity is the map
		else
		{
			// play services are available
			if(isPlayServicesAvailable())
			{
				// create an intent
				Intent intent;
				
				// go to map activity
				intent = new Intent(this, MapsActivity.class);
				
				startActivity(intent);
			}
			// play services not available
			else
			{
				// go to list activity
				startActivity(new Intent(this, ViewListActivityNew.class));

				// Without Play services the map cannot be shown, so the list opens instead and a
				// long toast explains why.
				Toast.makeText(this, getString(R.string.map_view_error), Toast.LENGTH_LONG).show();
			}
		}
		
		finish();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
		case android.R.id.home:
			onBackPressed();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
