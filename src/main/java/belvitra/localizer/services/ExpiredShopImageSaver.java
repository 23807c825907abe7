/*
 * Completes ExpiredShopImageLoader's fallback download, storing the image under the loader's id
 * and showing the same expired-shop notification.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;

class ExpiredShopImageSaver extends FileAsyncHttpResponseHandler
{
	/**
	 * Loader that supplies id, parts and the handler for the notification.
	 */
	final ExpiredShopImageLoader loader;
	
	ExpiredShopImageSaver(ExpiredShopImageLoader loader, Context context)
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
		ImageUtils.saveBitmapFile(this.loader.handler.service.getApplicationContext(), file, this.loader.id + ".jpg");
		
		// The text is built exactly as in the loader, so the user sees the same message whichever
		// download succeeded.
		this.loader.handler.service.showNotification("", this.loader.handler.service.getString(R.string.your_online_shop) + " " + this.loader.parts[2] + " " + this.loader.handler.service.getString(R.string.has_expiried), this.loader.handler.service.getFileStreamPath(this.loader.id + ".jpg").getPath(), "online_shop", -1);
	}
}
