/*
 * Handles an advert image download. On success it saves the file and posts an advert notification
 * whose text depends on how many fields are in parts. On failure it requests the image again from
 * an address built from a stored preference and hands that result to AdvertSpotImageSaver. The
 * saver reads this object's handler, fileName and parts, so either path ends in the same
 * notification.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;
import app.util.NetworkRequests;

class AdvertSpotImageLoader extends FileAsyncHttpResponseHandler
{
	/**
	 * Image id, used only to build the fallback address; the saved file takes its name from
	 * fileName.
	 */
	final String id;
	final String fileName;
	final String[] parts;
	final NotificationResponseHandler handler;
	
	AdvertSpotImageLoader(NotificationResponseHandler handler, Context context, String id, String fileName, String[] parts)
	{
		super(context);
		
		this.handler = handler;
		this.id = id;
		this.fileName = fileName;
		this.parts = parts;
	}
	
	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable error, File file) 
	{
		NetworkRequests.getText(120000,this.handler.preferences.getString(this.handler.service.getString(R.string.get_image_advertising_), "").replace("www.","") + this.id+ ".jpg", new AdvertSpotImageSaver(this,this.handler.service.getApplicationContext()));
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, File file) 
	{
		ImageUtils.saveBitmapFile(this.handler.service.getApplicationContext(), file, this.fileName + ".jpg");
  		
		// Five fields: parts[2] is the second text, under the stock advert line. Counts other than
		// five or seven save the image but post nothing.
		if(this.parts.length==5)
  		{
			// A blank parts[2] makes the first text empty and moves the stock advert line into
			// second place.
			if(this.parts[2].trim().equals(""))
			{
				this.handler.service.showNotification("", this.handler.service.getString(R.string.an_advertising_might_interest), this.handler.service.getFileStreamPath(this.fileName + ".jpg").getPath(),"advertisment_spot", -1);
			}
			else
			{
				this.handler.service.showNotification(this.handler.service.getString(R.string.an_advertising_might_interest), this.parts[2], this.handler.service.getFileStreamPath(this.fileName + ".jpg").getPath(),"advertisment_spot", -1);
			}
  		}
		else if(this.parts.length==7)
		{
			// Seven fields: parts[2] = X builds "X <has_added> 1 <new_advertisment_spot>", shown
			// above parts[4], or alone in second place when parts[4] is blank.
			if(this.parts[4].trim().equals(""))
			{
				this.handler.service.showNotification("", this.parts[2] + " " + this.handler.service.getString(R.string.has_added) + " 1 " + this.handler.service.getString(R.string.new_advertisment_spot), this.handler.service.getFileStreamPath(this.fileName + ".jpg").getPath(),"advertisment_spot", -1);
			}
			else
			{
				this.handler.service.showNotification(this.parts[2] + " " + this.handler.service.getString(R.string.has_added) + " 1 " + this.handler.service.getString(R.string.new_advertisment_spot), this.parts[4], this.handler.service.getFileStreamPath(this.fileName + ".jpg").getPath(),"advertisment_spot", -1);
			}
		}
	}
}
