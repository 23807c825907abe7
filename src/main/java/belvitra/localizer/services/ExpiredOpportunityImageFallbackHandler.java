package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;

/**
 * Retry for OpportunityExpiredImageHandler. It stores the file under parent.imageId, not a
 * separate file name.
 */
class ExpiredOpportunityImageFallbackHandler extends FileAsyncHttpResponseHandler {

    final OpportunityExpiredImageHandler parent;

    ExpiredOpportunityImageFallbackHandler(OpportunityExpiredImageHandler parent, Context context) {
        super(context);
        this.parent = parent;
    }

    /**
     * A failure here ends silently.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {
        ImageUtils.saveBitmapFile(parent.responseHandler.owner.getApplicationContext(), file, parent.imageId + ".jpg");
        // details[1], details[2] and has_expiried form the body, and the title stays empty. details
        // needs at least three entries.
        parent.responseHandler.owner.showNotification(
                "",
                parent.details[1] + " " + parent.details[2] + " " + parent.responseHandler.owner.getString(R.string.has_expiried),
                parent.responseHandler.owner.getFileStreamPath(parent.imageId + ".jpg").getPath(),
                "opportunity", -1);
    }
}
