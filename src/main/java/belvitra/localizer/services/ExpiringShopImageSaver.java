package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import h7.i_2;

import java.io.File;

import k7.e_2;

import app.util.ImageUtils;

/**
 * Receives the request from ExpiringShopImageLoader.K. Its empty K ends the chain, and its L must
 * keep the file name and text in step with the loader.
 */
class ExpiringShopImageSaver extends i_2
{
	final ExpiringShopImageLoader loader;
	
	ExpiringShopImageSaver(ExpiringShopImageLoader loader, Context context)
	{
		super(context);
		
		this.loader = loader;
	}
	
	@Override
	public void K(int statusCode, e_2[] headers, Throwable error, File file) 
	{
		
	}

	@Override
	public void L(int statusCode, e_2[] headers, File file) 
	{
		ImageUtils.saveBitmapFile(this.loader.handler.service.getApplicationContext(), file, this.loader.id + ".jpg");

		this.loader.handler.service.showNotification("", this.loader.handler.service.getString(R.string.your_online_shop) + " " + this.loader.parts[2] + " " + this.loader.handler.service.getString(R.string.expire_soon), this.loader.handler.service.getFileStreamPath(this.loader.id + ".jpg").getPath(), "online_shop", -1);
	}
}
