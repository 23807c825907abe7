/*
 * Handles the first download of a small-ad image for a deletion notice. On success it saves the
 * file as fileName + ".jpg" and shows a "small_ad" notification saying the ad named in details[1]
 * has been deleted. On failure it requests the image again and passes the response to
 * TalvaTecDeletedFallbackImageCallback.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;
import app.util.NetworkRequests;

 class TalvaTecDeletedCallback extends FileAsyncHttpResponseHandler {
	final JobNotificationResponseHandler handler;
	final String fileName;
	final String[] details;

	TalvaTecDeletedCallback( JobNotificationResponseHandler handler, Context context, String fileName, String[] details ) {
		super( context );
		this.handler = handler;
		this.fileName = fileName;
		this.details = details;
	}

	@Override
	public void onFailure( int statusCode, Header[] headers, Throwable throwable, File file ) {
		NetworkRequests.getText( 120000, handler.preferences.getString( handler.service.getString( R.string.get_image_small_ad_ ), "" ).replace( "www.", "" ) + fileName + ".jpg", new TalvaTecDeletedFallbackImageCallback( this, handler.service.getApplicationContext() ) );
	}

	@Override
	public void onSuccess( int statusCode, Header[] headers, File file ) {
		ImageUtils.saveBitmapFile( handler.service.getApplicationContext(), file, fileName + ".jpg" );
		// Only details[1] is read, so two entries are enough. The image path comes from
		// getFileStreamPath on the name just saved.
		handler.service.showNotification( "", handler.service.getString( R.string.the_small_ad ) + " " + details[1] + " " + handler.service.getString( R.string.have_been_deleted_by_localizer ), handler.service.getFileStreamPath( fileName + ".jpg" ).getPath(), "small_ad", -1 );
	}

}
