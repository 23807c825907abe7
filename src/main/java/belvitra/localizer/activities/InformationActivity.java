/*
 * Shows a web page from the detail_link extra in a WebView with its own back button, stop/reload
 * button and progress bar. The word "locale" in the link is replaced by the stored language code,
 * and JavaScript is enabled. The title view, stop/reload button and loading bar are public static,
 * so they can be reached from outside this activity.
 */
package belvitra.localizer.activities;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import belvitra.localizer.R;

import java.util.Locale;

import app.util.InformationWebViewClient;

public class InformationActivity extends AppCompatActivity
{
	// web view
	private WebView contentView;
	
	public static TextView titleView;
	private ImageButton backButton;
	public static ImageButton stopReloadButton;
	
	// loading bar
	public static ProgressBar loadingBar;
	
	/**
	 * Back walks the WebView history first and leaves only when no earlier page remains.
	 */
	@Override
	public void onBackPressed()
	{
		if(contentView.canGoBack())
		{
			contentView.goBack();
		}
		else
		{
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// call parent class
		super.onCreate(savedInstanceState);

		SharedPreferences appPreferences = getSharedPreferences("app_informations", MODE_PRIVATE);
		String locale = appPreferences.getString("locale", "");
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
		
		// set information display activity xml file
		setContentView(R.layout.activity_information);
		
		// get content view
		contentView = findViewById(R.id.content_view);
		
		// get loading bar
		loadingBar = findViewById(R.id.loading);
		
		backButton = findViewById(R.id.back);
		titleView = findViewById(R.id.title);
		stopReloadButton = findViewById(R.id.stop_reload);

		stopReloadButton.setContentDescription("stop");
		
		// get the url to open
		String detailLink = getIntent().getStringExtra("detail_link");
		
		contentView.setWebViewClient(new InformationWebViewClient());
		contentView.getSettings().setJavaScriptEnabled(true);
		 // Replaces every occurrence of the text "locale", e.g. ".../locale/help" with "fr"
		 // becomes ".../fr/help"; an empty stored locale just removes it, and a missing extra
		 // makes this call fail on null.
		 String replace = detailLink.replace("locale", locale);

		contentView.loadUrl(replace);
		
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
		
		// The content description doubles as the button's state: "stop" halts loading and switches
		// to the reload icon, "reload" loads the current URL again and switches back.
		stopReloadButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(stopReloadButton.getContentDescription().toString().equals("stop"))
				{
					contentView.stopLoading();
					stopReloadButton.setContentDescription("reload");
					stopReloadButton.setImageResource(R.mipmap.ic_reload);
				}
				else if(stopReloadButton.getContentDescription().toString().equals("reload"))
				{
					contentView.loadUrl(contentView.getUrl());
					stopReloadButton.setContentDescription("stop");
					stopReloadButton.setImageResource(R.mipmap.ic_stop);
				}
			}
		});
		
		contentView.setWebChromeClient(new WebChromeClient()
		{
			public void onProgressChanged(WebView view, int progress)
			{
				// WebView reports progress from 0 to 100, which is fed straight to the bar.
				loadingBar.setProgress(progress);
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The toolbar home item acts like back; the event still goes to the superclass afterwards.
		switch(item.getItemId())
		{
		case android.R.id.home:
			onBackPressed();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
