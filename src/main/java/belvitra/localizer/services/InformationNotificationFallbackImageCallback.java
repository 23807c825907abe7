/*
 * Retries an information image download. On success it saves the file under the wrapped callback's
 * details[3] + ".jpg" and shows the same "details[1] : details[2]" notification. A failure here is
 * ignored.
 */
package belvitra.localizer.services;

import android.content.Context;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;

class InformationNotificationFallbackImageCallback extends FileAsyncHttpResponseHandler {
	final InformationNotificationCallback callback;

	InformationNotificationFallbackImageCallback(InformationNotificationCallback callback, Context context) {
		super(context);
		this.callback = callback;
	}

	/**
	 * Empty, so a second failure ends the chain without a notification.
	 */
	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, File file) {
		ImageUtils.saveBitmapFile(callback.handler.service.getApplicationContext(), file,  callback.details[3] + ".jpg");
		// The path passed on is looked up under the same details[3] + ".jpg" name that was just
		// saved.
		callback.handler.service.showNotification("", callback.details[1] + " : " + callback.details[2], callback.handler.service.getFileStreamPath(callback.details[3] + ".jpg").getPath(), "information", -1);

	}

}
