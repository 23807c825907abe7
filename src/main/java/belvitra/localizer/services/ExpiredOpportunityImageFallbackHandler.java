package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;

import app.util.ImageUtils;

/**
 * Retry for OpportunityExpiredImageHandler. It stores the file under parent.imageName, not a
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
        ImageUtils.saveBitmapFile(parent.handler.owner.getApplicationContext(), file, parent.imageName + ".jpg");
        // values[1], values[2] and has_expiried form the body, and the title stays empty. values
        // needs at least three entries.
        parent.handler.owner.showNotification(
                "",
                parent.values[1] + " " + parent.values[2] + " " + parent.handler.owner.getString(R.string.has_expiried),
                parent.handler.owner.getFileStreamPath(parent.imageName + ".jpg").getPath(),
                "opportunity", -1);
    }
}
