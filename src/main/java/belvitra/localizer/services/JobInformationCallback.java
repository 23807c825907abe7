/*
 * Downloads the image for one information notification. On success it saves the file and shows the
 * notification with that image. On failure it requests a second URL through
 * InformationFallbackImageCallback.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;
import app.util.NetworkRequests;

/**
 * Information notification; details[3] serves as both the remote image name and the local file
 * name, so details needs at least four entries.
 */
class JobInformationCallback extends FileAsyncHttpResponseHandler {
	final JobNotificationResponseHandler handler;
	final String[] details;

	JobInformationCallback( JobNotificationResponseHandler handler, Context context, String[] details ) {
		super( context );
		this.handler = handler;
		this.details = details;

	}

	@Override
	public void onFailure( int statusCode, Header[] headers, Throwable throwable, File file ) {
		NetworkRequests.getText( 120000, handler.preferences.getString( handler.service.getString( R.string.get_image_information_ ), "" ).replace( "www.", "" ) + details[3] + ".jpg", new InformationFallbackImageCallback( this, handler.service.getApplicationContext() ) );
	}

	@Override
	public void onSuccess( int statusCode, Header[] headers, File file ) {
		ImageUtils.saveBitmapFile( handler.service.getApplicationContext(), file,  details[3] + ".jpg" );
		// The image argument is the private-files path for the same name just passed to
		// saveBitmapFile.
		handler.service.showNotification( "", details[1] + " : " + details[2], handler.service.getFileStreamPath( details[3] + ".jpg" ).getPath(), "information", -1 );

	}

}
