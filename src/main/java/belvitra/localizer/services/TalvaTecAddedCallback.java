/*
 * Handles the first download of a small-ad image. On success it saves the file as fileName +
 * ".jpg" and shows a "small_ad" notification whose form depends on the length of details. On
 * failure it requests the image again and passes the result to TalvaTecAddedFallbackImageCallback,
 * which reads this object's fields.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;
import app.util.NetworkRequests;

 class TalvaTecAddedCallback extends FileAsyncHttpResponseHandler {
	final JobNotificationResponseHandler handler;
	/**
	 * Name used only to build the retry URL; saving uses fileName instead.
	 */
	final String imageName;
	final String fileName;
	final String[] details;

	TalvaTecAddedCallback( JobNotificationResponseHandler handler, Context context, String imageName, String fileName, String[] details ) {
		super( context );
		this.handler = handler;
		this.imageName = imageName;
		this.fileName = fileName;
		this.details = details;
	}

	@Override
	public void onFailure( int statusCode, Header[] headers, Throwable throwable, File file ) {
		NetworkRequests.getText( 120000, handler.preferences.getString( handler.service.getString( R.string.get_image_small_ad_ ), "" ).replace( "www.", "" ) + imageName + ".jpg", new TalvaTecAddedFallbackImageCallback( this, handler.service.getApplicationContext() ) );
	}

	@Override
	public void onSuccess( int statusCode, Header[] headers, File file ) {
		ImageUtils.saveBitmapFile( handler.service.getApplicationContext(), file, fileName + ".jpg" );
		// Five details put the fixed "might interest" string first and details[2] second. Six
		// details build "<details[1]> <has_added> 1 <new_small_ad>" with details[3] second. For
		// any other length the image is saved but no notification is shown.
		if ( details.length == 5 )
			handler.service.showNotification( handler.service.getString( R.string.a_small_ad_might_interest ), details[2], handler.service.getFileStreamPath( fileName + ".jpg" ).getPath(), "small_ad", -1 );
		else if ( details.length == 6 )
			handler.service.showNotification( details[1] + " " + handler.service.getString( R.string.has_added ) + " 1 " + handler.service.getString( R.string.new_small_ad ), details[3], handler.service.getFileStreamPath( fileName + ".jpg" ).getPath(), "small_ad", -1 );
	}

}
