/*
 * On success it saves the downloaded image under details[3] + ".jpg" and shows an "information"
 * notification. The notification text joins details[1] and details[2] with " : ". A failure is
 * ignored.
 */
package belvitra.localizer.services;

import android.content.Context;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;

/**
 * Second download attempt for JobInformationCallback, reusing its details.
 */
class InformationFallbackImageCallback extends FileAsyncHttpResponseHandler {
	final JobInformationCallback callback;

	InformationFallbackImageCallback( JobInformationCallback callback, Context context ) {
		super( context );
		this.callback = callback;
	}

	@Override
	public void onFailure( int statusCode, Header[] headers, Throwable throwable, File file ) {
	}

	@Override
	public void onSuccess( int statusCode, Header[] headers, File file ) {
		// For details {…, "Fair", "Open", "img7"} the file becomes "img7.jpg" and the text reads
		// "Fair : Open".
		ImageUtils.saveBitmapFile( callback.handler.service.getApplicationContext(), file,  callback.details[3] + ".jpg" );
		callback.handler.service.showNotification( "", callback.details[1] + " : " + callback.details[2], callback.handler.service.getFileStreamPath( callback.details[3] + ".jpg" ).getPath(), "information", -1 );

	}

}
