/*
 * Finishes the fallback shop-image download for DeletedShopImageLoader. It saves the file under
 * the loader's id and posts the same deleted-shop notification.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;

class DeletedShopImageSaver extends FileAsyncHttpResponseHandler
{
	/**
	 * Source of id, parts and the handler; this saver keeps no copies of its own.
	 */
	final DeletedShopImageLoader loader;
	
	DeletedShopImageSaver(DeletedShopImageLoader loader, Context context)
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
		
		// The image path comes from getFileStreamPath with the same name given to saveBitmapFile,
		// resolved under the app's files directory.
		this.loader.handler.service.showNotification("", this.loader.handler.service.getString(R.string.your_online_shop) + " " + this.loader.parts[2] + " " + this.loader.handler.service.getString(R.string.have_been_deleted_by_localizer), this.loader.handler.service.getFileStreamPath(this.loader.id + ".jpg").getPath(),"online_shop", -1);
	}
}
