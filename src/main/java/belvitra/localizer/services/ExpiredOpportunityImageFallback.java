package belvitra.localizer.services;

import android.content.Context;

import belvitra.localizer.R;

import h7.i_2;

import java.io.File;

import k7.e_2;

import app.util.ImageUtils;

/**
 * Second attempt for ExpiredOpportunityImage, reusing its fileName and parts, so parts needs at
 * least three entries.
 */
class ExpiredOpportunityImageFallback extends i_2 {
    final ExpiredOpportunityImage parent;

    ExpiredOpportunityImageFallback(ExpiredOpportunityImage parent, Context context) {
        super(context);
        this.parent = parent;
    }

    /**
     * Empty, so this attempt ends the chain and no expiry notice is shown.
     */
    @Override
    public void K(int i, e_2[] headers, Throwable throwable, File file) {

    }

    @Override
    public void L(int i, e_2[] headers, File file) {
        ImageUtils.saveBitmapFile(parent.handler.service.getApplicationContext(), file, parent.fileName + ".jpg");
        parent.handler.service.showNotification("", parent.parts[1] + " " + parent.parts[2] + " " + parent.handler.service.getString(R.string.has_expiried), parent.handler.service.getFileStreamPath(parent.fileName + ".jpg").getPath(), "opportunity", -1);
    }
}
