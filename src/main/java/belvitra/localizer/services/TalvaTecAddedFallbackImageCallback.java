/*
 * Retries a small-ad image download. On success it saves the file under the wrapped callback's
 * fileName and then shows a "small_ad" notification. The notification takes the same two forms as
 * the primary callback, chosen by the length of details. A failed retry shows nothing.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;

 /**
  * Second download attempt for TalvaTecAddedCallback; reuses its fileName and details.
  */
 class TalvaTecAddedFallbackImageCallback extends FileAsyncHttpResponseHandler {
	final TalvaTecAddedCallback callback;

	TalvaTecAddedFallbackImageCallback( TalvaTecAddedCallback callback, Context context ) {
		super( context );
		this.callback = callback;
	}

	/**
	 * Empty, so no notification or further request follows a failed retry.
	 */
	@Override
	public void onFailure( int statusCode, Header[] headers, Throwable throwable, File file ) {
	}

	@Override
	public void onSuccess( int statusCode, Header[] headers, File file ) {
		ImageUtils.saveBitmapFile( callback.handler.service.getApplicationContext(), file, callback.fileName + ".jpg" );
		// For six details such as {…, "Shop", …, "Bike", …}, the first argument is "Shop", the
		// has_added string, "1" and the new_small_ad string joined by spaces, and the second is
		// "Bike". Any length other than five or six shows nothing.
		if ( callback.details.length == 5 )
			callback.handler.service.showNotification( callback.handler.service.getString( R.string.a_small_ad_might_interest ), callback.details[2], callback.handler.service.getFileStreamPath( callback.fileName + ".jpg" ).getPath(), "small_ad", -1 );
		else if ( callback.details.length == 6 )
			callback.handler.service.showNotification( callback.details[1] + " " + callback.handler.service.getString( R.string.has_added ) + " 1 " + callback.handler.service.getString( R.string.new_small_ad ), callback.details[3], callback.handler.service.getFileStreamPath( callback.fileName + ".jpg" ).getPath(), "small_ad", -1 );
	}

}
