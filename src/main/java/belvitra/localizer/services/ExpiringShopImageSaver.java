/*
 * Finishes ExpiringShopImageLoader's fallback download, saving under the loader's id and posting
 * the same expiring-soon notification.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;

class ExpiringShopImageSaver extends FileAsyncHttpResponseHandler
{
	/**
	 * Loader whose id, parts and handler this saver reads; it is set once in the constructor.
	 */
	final ExpiringShopImageLoader loader;
	
	ExpiringShopImageSaver(ExpiringShopImageLoader loader, Context context)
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

		// Same message and "online_shop" kind as the loader, with the image path resolved from the
		// saved name.
		this.loader.handler.service.showNotification("", this.loader.handler.service.getString(R.string.your_online_shop) + " " + this.loader.parts[2] + " " + this.loader.handler.service.getString(R.string.expire_soon), this.loader.handler.service.getFileStreamPath(this.loader.id + ".jpg").getPath(), "online_shop", -1);
	}
}
