/*
 * Finishes the retry download of an advertising-spot image. The downloaded file is stored under
 * the wrapped AdvertisementSpotCallback's fileBaseName plus ".jpg". An "advertisment_spot"
 * notification is then built from that callback's parts array. Every value comes through the
 * wrapped callback, so its handler, fileBaseName and parts must be set before a response arrives.
 * A failed retry produces no notification and no further request.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;

 /**
  * Second download attempt for AdvertisementSpotCallback, reusing its fileBaseName and parts.
  */
 class AdvertisingSpotFallbackImageCallback extends FileAsyncHttpResponseHandler {
	/**
	 * Primary callback that supplies handler, fileBaseName and parts on success; this class only
	 * reads those fields.
	 */
	final AdvertisementSpotCallback callback;

	AdvertisingSpotFallbackImageCallback( AdvertisementSpotCallback callback, Context context ) {
		super( context );
		this.callback = callback;
	}

	/**
	 * Intentionally empty: a failure here is the last attempt, so the chain stops with nothing
	 * shown.
	 */
	@Override
	public void onFailure( int statusCode, Header[] headers, Throwable throwable, File file ) {
	}

	@Override
	public void onSuccess( int statusCode, Header[] headers, File file ) {
		// The image is saved as fileBaseName + ".jpg" and the notification path is looked up with
		// getFileStreamPath on that same name, so the two names must stay in step.
		ImageUtils.saveBitmapFile( callback.handler.service.getApplicationContext(), file, callback.fileBaseName + ".jpg" );
		// Five parts carry the text in parts[2]; seven put the adder in parts[2] and the
		// text in parts[4]; other lengths show nothing.
		if ( callback.parts.length == 5 ) {
			// If parts[2] is only whitespace, the first argument is left empty and the fixed
			// "might interest" string moves to the second argument. Otherwise that string comes
			// first and parts[2] second.
			if ( callback.parts[2].trim().equals( "" ) ) {
				callback.handler.service.showNotification( "", callback.handler.service.getString( R.string.an_advertising_might_interest ), callback.handler.service.getFileStreamPath( callback.fileBaseName + ".jpg" ).getPath(), "advertisment_spot", -1 );
			} else {
				callback.handler.service.showNotification( callback.handler.service.getString( R.string.an_advertising_might_interest ), callback.parts[2], callback.handler.service.getFileStreamPath( callback.fileBaseName + ".jpg" ).getPath(), "advertisment_spot", -1 );
			}
		} else if ( callback.parts.length == 7 ) {
			// With seven parts and parts[2] = "Shop", the line reads "Shop", the has_added string,
			// "1", then the new_advertisment_spot string, separated by spaces. A blank parts[4]
			// leaves the first argument empty.
			if ( callback.parts[4].trim().equals( "" ) ) {
				callback.handler.service.showNotification( "", callback.parts[2] + " " + callback.handler.service.getString( R.string.has_added ) + " 1 " + callback.handler.service.getString( R.string.new_advertisment_spot ), callback.handler.service.getFileStreamPath( callback.fileBaseName + ".jpg" ).getPath(), "advertisment_spot", -1 );
			} else {
				callback.handler.service.showNotification( callback.parts[2] + " " + callback.handler.service.getString( R.string.has_added ) + " 1 " + callback.handler.service.getString( R.string.new_advertisment_spot ), callback.parts[4], callback.handler.service.getFileStreamPath( callback.fileBaseName + ".jpg" ).getPath(), "advertisment_spot", -1 );
			}
		}
	}

}
