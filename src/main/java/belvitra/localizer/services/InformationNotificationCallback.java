/*
 * Handles the first download of an information image. details[3] serves as both the remote image
 * name and the local file name. On success it saves the file and shows an "information"
 * notification reading details[1] + " : " + details[2]. On failure it requests the image again and
 * hands the response to InformationNotificationFallbackImageCallback.
 */
package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;
import app.util.NetworkRequests;

class InformationNotificationCallback extends FileAsyncHttpResponseHandler {
	final JobNotificationResponseHandler handler;
	final String[] details;

	InformationNotificationCallback(JobNotificationResponseHandler handler, Context context, String[] details) {
		super(context);
		this.handler = handler;
		this.details = details;

	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
		NetworkRequests.getText(120000, handler.preferences.getString(handler.service.getString(R.string.get_image_information_), "").replace("www.", "") + details[3] + ".jpg", new InformationNotificationFallbackImageCallback(this, handler.service.getApplicationContext()));
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, File file) {
		ImageUtils.saveBitmapFile(handler.service.getApplicationContext(), file,  details[3] + ".jpg");
		// details must have at least four entries, since indexes 1 to 3 are read.
		handler.service.showNotification("", details[1] + " : " + details[2], handler.service.getFileStreamPath(details[3] + ".jpg").getPath(), "information", -1);

	}

}
