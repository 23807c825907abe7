/*
 * Completes the fallback download started by AdvertSpotImageLoader. It saves the image under the
 * loader's file name and posts the same advert notification. It reads fileName, parts and the
 * notification handler through the loader reference and keeps no copies of them.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;

class AdvertSpotImageSaver extends FileAsyncHttpResponseHandler
{
	/**
	 * Loader whose fields and handler this saver reuses; it is set once in the constructor.
	 */
	final AdvertSpotImageLoader loader;
	
	AdvertSpotImageSaver(AdvertSpotImageLoader loader, Context context)
	{
		super(context);
		
		this.loader = loader;
	}
	
	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable error, File file) 
	{
		
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, File file) 
	{
		// The file is saved under loader.fileName, not under the id the fallback address was built
		// from, so the path given to showNotification below matches the loader's own success case.
		ImageUtils.saveBitmapFile(this.loader.handler.service.getApplicationContext(), file, this.loader.fileName + ".jpg");
  		
  		// Same branching as the loader: five fields use parts[2], seven fields use parts[2] and
  		// parts[4], and any other count saves without notifying.
  		if(this.loader.parts.length==5)
  		{
			if(this.loader.parts[2].trim().equals(""))
			{
				this.loader.handler.service.showNotification("", this.loader.handler.service.getString(R.string.an_advertising_might_interest), this.loader.handler.service.getFileStreamPath(this.loader.fileName + ".jpg").getPath(),"advertisment_spot", -1);
			}
			else
			{
				this.loader.handler.service.showNotification(this.loader.handler.service.getString(R.string.an_advertising_might_interest), this.loader.parts[2], this.loader.handler.service.getFileStreamPath(this.loader.fileName + ".jpg").getPath(),"advertisment_spot", -1);
			}
  		}
		else if(this.loader.parts.length==7)
		{
			// When parts[4] is blank, the first text is empty and the built "has added 1" sentence
			// becomes the second text.
			if(this.loader.parts[4].trim().equals(""))
			{
				this.loader.handler.service.showNotification("", this.loader.parts[2] + " " + this.loader.handler.service.getString(R.string.has_added) + " 1 " + this.loader.handler.service.getString(R.string.new_advertisment_spot), this.loader.handler.service.getFileStreamPath(this.loader.fileName + ".jpg").getPath(),"advertisment_spot", -1);
			}
			else
			{
				this.loader.handler.service.showNotification(this.loader.parts[2] + " " + this.loader.handler.service.getString(R.string.has_added) + " 1 " + this.loader.handler.service.getString(R.string.new_advertisment_spot), this.loader.parts[4], this.loader.handler.service.getFileStreamPath(this.loader.fileName + ".jpg").getPath(),"advertisment_spot", -1);
			}
		}
	}
}
