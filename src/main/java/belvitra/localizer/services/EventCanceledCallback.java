/*
 * Handles the first download of an event image for a cancellation. On success it saves the file as
 * fileName + ".jpg" and shows an "event" notification saying the event named in details[1] has
 * been canceled. On failure it requests the image once more and hands the response to
 * EventCanceledFallbackImageCallback, which reuses this object's handler, fileName and details.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;
import app.util.NetworkRequests;

 class EventCanceledCallback extends FileAsyncHttpResponseHandler {
	final JobNotificationResponseHandler handler;
	final String fileName;
	final String[] details;

	EventCanceledCallback( JobNotificationResponseHandler handler, Context context, String fileName, String[] details ) {
		super( context );
		this.handler = handler;
		this.fileName = fileName;
		this.details = details;
	}

	@Override
	public void onFailure( int statusCode, Header[] headers, Throwable throwable, File file ) {
		NetworkRequests.getText( 120000, handler.preferences.getString( handler.service.getString( R.string.get_image_event_ ), "" ).replace( "www.", "" ) + fileName + ".jpg", new EventCanceledFallbackImageCallback( this, handler.service.getApplicationContext() ) );
	}

	@Override
	public void onSuccess( int statusCode, Header[] headers, File file ) {
		ImageUtils.saveBitmapFile( handler.service.getApplicationContext(), file, fileName + ".jpg" );
		// Only details[1] is read here, so any array with at least two entries is enough.
		handler.service.showNotification( "", handler.service.getString( R.string.the_event ) + " " + details[1] + " " + handler.service.getString( R.string.have_been_canceled_by_localizer ), handler.service.getFileStreamPath( fileName + ".jpg" ).getPath(), "event", -1 );
	}

}
