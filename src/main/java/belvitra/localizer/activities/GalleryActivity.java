/*
 * Hosts image and video tabs for picking media and keeps the picking state in public static
 * fields. viewMode switches between "folder" and "file", selectedIds holds picked ids that are
 * counted in AppConfig.pendingCount, and contentType and mediaSource describe what is shown. Back
 * in file mode returns to the folders instead of leaving, and both that and a tab switch drop the
 * current selection.
 */
package belvitra.localizer.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.TabHost;

import androidx.appcompat.app.AppCompatActivity;

import belvitra.localizer.R;

import java.util.ArrayList;
import java.util.Locale;

import app.util.AppConfig;

public class GalleryActivity extends AppCompatActivity
{
	private TabHost tabHost;
	private TabHost.TabSpec imageTab = null, videoTab = null;
	public static String viewMode;
	public static String contentType;
	public static String mediaSource;
	public static ArrayList<Integer> selectedIds;

	@Override
	public void onBackPressed()
	{
		// In file mode back stays in the activity: it drops the selection and asks the matching
		// folder list to reload through a broadcast; it leaves only in folder mode.
		if(viewMode.equals("file"))
		{
			// Removes this screen's picks from the shared count, e.g. pendingCount 5 with 2
			// selected becomes 3; selectedIds must already be assigned, as this class never
			// creates it.
			AppConfig.pendingCount -= selectedIds.size();
			selectedIds.clear();
			
			if(contentType.equals("folder_image_content"))
			{
				Intent intent = new Intent();
				intent.setAction("reload_image_folders");
				sendBroadcast(intent);
			}
			else if(contentType.equals("folder_video_content"))
			{
				Intent intent = new Intent();
				intent.setAction("reload_video_folders");
				sendBroadcast(intent);
			}
			
			viewMode = "folder";
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		SharedPreferences preferences = getSharedPreferences("app_informations", MODE_PRIVATE);
		String locale = preferences.getString("locale", "");
		Configuration configuration = new Configuration();
		Locale appLocale;

		switch (locale) {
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
		
		setContentView(R.layout.activity_gallery);
		
		// set the action bar title
		setTitle(getString(R.string.gallery));
		
		Intent intent = getIntent();

		// The "extra" string is stored both as mediaSource and in AppConfig.currentLanguage; it
		// must be present, since the equals calls below would fail on null.
		AppConfig.currentLanguage = mediaSource = intent.getStringExtra("extra");
		
		// create the tab bar ( image / video )
		tabHost = findViewById(R.id.tabhost);
		tabHost.setup();

		// Main, spot and small-ad media get image and video tabs, and the four image-only sources
		// get just the image tab; any other value adds no tab.
		if(mediaSource.equals("main_media") || mediaSource.equals("spot_item") || mediaSource.equals("small_ad_media"))
		{
			// create image tab
			imageTab = tabHost.newTabSpec(getString(R.string.image));
			imageTab.setContent(R.id.fragment_photo);
			imageTab.setIndicator(getString(R.string.image));
			tabHost.addTab(imageTab);
			
			// create video tab
			videoTab = tabHost.newTabSpec(getString(R.string.video));
			videoTab.setContent(R.id.fragment_video);
			videoTab.setIndicator(getString(R.string.video));
			tabHost.addTab(videoTab);
		}
		else if(mediaSource.equals("more_image") || mediaSource.equals("product_image") || mediaSource.equals("message_image") || mediaSource.equals("online_shop_image"))
		{
			// create image tab
			imageTab = tabHost.newTabSpec(getString(R.string.image));
			imageTab.setContent(R.id.fragment_photo);
			imageTab.setIndicator(getString(R.string.image));
			tabHost.addTab(imageTab);
		}

		viewMode = "folder";
		
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
		{
			@Override
			public void onTabChanged(String tabId)
			{
				AppConfig.pendingCount -= selectedIds.size();
				selectedIds.clear();
			}
		});
	}
}
