/*
 * Retries an event-added image download. On success it saves the file and shows the same "starts
 * today at" event notification, taking fileName and details from the wrapped EventAddedCallback. A
 * second failure is ignored, so no notification appears.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;

 class EventAddedFallbackImageCallback extends FileAsyncHttpResponseHandler {
	final EventAddedCallback callback;

	EventAddedFallbackImageCallback( EventAddedCallback callback, Context context ) {
		super( context );
		this.callback = callback;
	}

	/**
	 * Empty, so a failed retry ends without a notification or another request.
	 */
	@Override
	public void onFailure( int statusCode, Header[] headers, Throwable throwable, File file ) {
	}

	@Override
	public void onSuccess( int statusCode, Header[] headers, File file ) {
		ImageUtils.saveBitmapFile( callback.handler.service.getApplicationContext(), file, callback.fileName + ".jpg" );
		// details[4].split("/")[1] needs a '/' in details[4]; for "day/18h" it yields "18h".
		callback.handler.service.showNotification( "", callback.handler.service.getString( R.string.the_event ) + " " + callback.details[1] + " " + callback.handler.service.getString( R.string.start_today_at ) + " " + callback.details[4].split( "/" )[1], callback.handler.service.getFileStreamPath( callback.fileName + ".jpg" ).getPath(), "event", -1 );
	}

}
