package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import h7.i_2;

import java.io.File;

import k7.e_2;

import app.util.ImageUtils;
import app.util.NetworkRequests;

/**
 * parts[2] is read without a length check, so parts needs at least three entries or L throws
 * ArrayIndexOutOfBoundsException.
 */
class ExpiredShopImageLoader extends i_2
{
	final String id;
	final String[] parts;
	final NotificationResponseHandler handler;
	
	ExpiredShopImageLoader(NotificationResponseHandler handler, Context context, String id, String[] parts)
	{
		super(context);
		
		this.handler = handler;
		this.id = id;
		this.parts = parts;
	}
	
	@Override
	public void K(int statusCode, e_2[] headers, Throwable error, File file) 
	{
		NetworkRequests.getBinary(120000,this.handler.preferences.getString(this.handler.service.getString(R.string.get_image_online_shop_), "").replace("www.","") + this.id+ ".jpg", new ExpiredShopImageSaver(this,this.handler.service.getApplicationContext()));
	}

	@Override
	public void L(int statusCode, e_2[] headers, File file) 
	{
		ImageUtils.saveBitmapFile(this.handler.service.getApplicationContext(), file, this.id + ".jpg");
		
		this.handler.service.showNotification("", this.handler.service.getString(R.string.your_online_shop) + " " + this.parts[2] + " " + this.handler.service.getString(R.string.has_expiried), this.handler.service.getFileStreamPath(this.id + ".jpg").getPath(),"online_shop", -1);
	}
}
