/*
 * Handles the first download of an event image for a plain event notice. On success it saves the
 * file as fileName + ".jpg" and shows an "event" notification whose second argument is just
 * details[1]. On failure it requests the image again and passes the result to
 * EventNotificationFallbackImageCallback, which reads this object's fields.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;
import app.util.NetworkRequests;

 class EventNotificationCallback extends FileAsyncHttpResponseHandler {
	final JobNotificationResponseHandler handler;
	final String fileName;
	final String[] details;

	EventNotificationCallback( JobNotificationResponseHandler handler, Context context, String fileName, String[] details ) {
		super( context );
		this.handler = handler;
		this.fileName = fileName;
		this.details = details;
	}

	@Override
	public void onFailure( int statusCode, Header[] headers, Throwable throwable, File file ) {
		NetworkRequests.getText( 120000, handler.preferences.getString( handler.service.getString( R.string.get_image_event_ ), "" ).replace( "www.", "" ) + fileName + ".jpg", new EventNotificationFallbackImageCallback( this, handler.service.getApplicationContext() ) );

	}

	@Override
	public void onSuccess( int statusCode, Header[] headers, File file ) {
		ImageUtils.saveBitmapFile( handler.service.getApplicationContext(), file, fileName + ".jpg" );
		// The first argument is empty and only details[1] is used, so details needs at least two
		// entries.
		handler.service.showNotification( "", details[1], handler.service.getFileStreamPath( fileName + ".jpg" ).getPath(), "event", -1 );
	}

}
