package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import h7.i_2;

import java.io.File;

import k7.e_2;

import app.util.ImageUtils;

/**
 * Completes the request from ExpiredShopImageLoader.K. It saves under loader.id + ".jpg" so the
 * getFileStreamPath lookup finds that file, and its text must stay identical to the loader's.
 */
class ExpiredShopImageSaver extends i_2
{
	final ExpiredShopImageLoader loader;
	
	ExpiredShopImageSaver(ExpiredShopImageLoader loader, Context context)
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
		
		this.loader.handler.service.showNotification("", this.loader.handler.service.getString(R.string.your_online_shop) + " " + this.loader.parts[2] + " " + this.loader.handler.service.getString(R.string.has_expiried), this.loader.handler.service.getFileStreamPath(this.loader.id + ".jpg").getPath(), "online_shop", -1);
	}
}
