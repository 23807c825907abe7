package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import h7.i_2;

import java.io.File;

import k7.e_2;

import app.util.ImageUtils;

/**
 * Second attempt for OpportunityImageAlt, reading the parent's fileName and parts.
 */
class OpportunityImageAltFallback extends i_2 {
    final OpportunityImageAlt parent;

    OpportunityImageAltFallback(OpportunityImageAlt parent, Context context) {
        super(context);
        this.parent = parent;
    }

    /**
     * Empty, so this attempt is silent and final.
     */
    @Override
    public void K(int i, e_2[] headers, Throwable throwable, File file) {

    }

    @Override
    public void L(int i, e_2[] headers, File file) {
        ImageUtils.saveBitmapFile(parent.handler.service.getApplicationContext(), file, parent.fileName + ".jpg");
        // Handles 5 or 7 entries only. A 6-entry parts, which OpportunityImageFallback accepts,
        // posts nothing here. With 7 entries the title joins parts[1] and parts[2].
        if (parent.parts.length == 5) {
            parent.handler.service.showNotification(parent.handler.service.getString(R.string.an_opportunity_might_interest), parent.parts[2], parent.handler.service.getFileStreamPath(parent.fileName + ".jpg").getPath(), "opportunity", -1);
        } else if (parent.parts.length == 7) {
            parent.handler.service.showNotification(parent.parts[1] + " " + parent.parts[2] + " " + parent.handler.service.getString(R.string.has_added) + " " + 1 + " " + parent.handler.service.getString(R.string.new_opportunity), parent.parts[4], parent.handler.service.getFileStreamPath(parent.fileName + ".jpg").getPath(), "opportunity", -1);
        }
    }
}
