/*
 * Handles the shop image for a shop-expiring-soon message. Success stores it as id + ".jpg" and
 * posts an online_shop notification naming parts[2]. Failure retries from the preference-held
 * shop-image address and passes the result to ExpiringShopImageSaver.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;
import app.util.NetworkRequests;

class ExpiringShopImageLoader extends FileAsyncHttpResponseHandler
{
	final String id;
	final String[] parts;
	final NotificationResponseHandler handler;
	
	ExpiringShopImageLoader(NotificationResponseHandler handler, Context context, String id, String[] parts)
	{
		super(context);
		
		this.handler = handler;
		this.id = id;
		this.parts = parts;
	}
	
	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable error, File file) 
	{
		// The retry takes a fresh ExpiringShopImageSaver bound to this loader, so it shares the
		// same id and parts.
		NetworkRequests.getText(120000,this.handler.preferences.getString(this.handler.service.getString(R.string.get_image_online_shop_), "").replace("www.","") + this.id+ ".jpg", new ExpiringShopImageSaver(this,this.handler.service.getApplicationContext()));
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, File file) 
	{
		ImageUtils.saveBitmapFile(this.handler.service.getApplicationContext(), file, this.id + ".jpg");

		// Needs at least three fields in parts. For parts[2] = X the second text is
		// "<your_online_shop> X <expire_soon>" and the first is empty.
		this.handler.service.showNotification("", this.handler.service.getString(R.string.your_online_shop) + " " + this.parts[2] + " " + this.handler.service.getString(R.string.expire_soon), this.handler.service.getFileStreamPath(this.id + ".jpg").getPath(), "online_shop", -1);

	}
}
