package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import h7.i_2;

import java.io.File;

import k7.e_2;

import app.util.ImageUtils;

/**
 * Second attempt for OpportunityImage. It shares the parent's fileName and parts, so both attempts
 * notify the same way.
 */
class OpportunityImageFallback extends i_2 {
    final OpportunityImage parent;

    OpportunityImageFallback(OpportunityImage parent, Context context) {
        super(context);
        this.parent = parent;
    }

    /**
     * Empty, so nothing is shown and nothing is retried after this attempt.
     */
    @Override
    public void K(int i, e_2[] headers, Throwable throwable, File file) {

    }

    @Override
    public void L(int i, e_2[] headers, File file) {
        ImageUtils.saveBitmapFile(parent.handler.service.getApplicationContext(), file, parent.fileName + ".jpg");
        // With 5 entries parts[2] is the body; with 6 entries parts[1] and parts[3] are used.
        // Other lengths only save the image.
        if (parent.parts.length == 5) {
            parent.handler.service.showNotification(parent.handler.service.getString(R.string.an_opportunity_might_interest), parent.parts[2], parent.handler.service.getFileStreamPath(parent.fileName + ".jpg").getPath(), "opportunity", -1);
        } else if (parent.parts.length == 6) {
            parent.handler.service.showNotification(parent.parts[1] + " " + parent.handler.service.getString(R.string.has_added) + " " + 1 + " " + parent.handler.service.getString(R.string.new_opportunity), parent.parts[3], parent.handler.service.getFileStreamPath(parent.fileName + ".jpg").getPath(), "opportunity", -1);
        }
    }
}
