/*
 * Retries an event-notice image download. On success it saves the file under the wrapped
 * EventNotificationCallback's fileName and shows details[1] in an "event" notification. A failed
 * retry shows nothing.
 */
package belvitra.localizer.services;

import android.content.Context;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;

 class EventNotificationFallbackImageCallback extends FileAsyncHttpResponseHandler {
	final EventNotificationCallback callback;

	EventNotificationFallbackImageCallback( EventNotificationCallback callback, Context context ) {
		super( context );
		this.callback = callback;
	}

	/**
	 * Empty, so the chain ends here after two failed downloads.
	 */
	@Override
	public void onFailure( int statusCode, Header[] headers, Throwable throwable, File file ) {
	}

	@Override
	public void onSuccess( int statusCode, Header[] headers, File file ) {
		ImageUtils.saveBitmapFile( callback.handler.service.getApplicationContext(), file, callback.fileName + ".jpg" );
		// Matches the primary callback's notification, using the path of the file just saved.
		callback.handler.service.showNotification( "", callback.details[1], callback.handler.service.getFileStreamPath( callback.fileName + ".jpg" ).getPath(), "event", -1 );
	}

}
