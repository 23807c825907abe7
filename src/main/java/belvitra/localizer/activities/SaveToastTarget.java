package belvitra.localizer.activities;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import app.util.ImageUtils;

import belvitra.localizer.R;

import r1.g_2;

/**
 * Second attempt for DownloadTarget. It saves under the same link file name with the same toast,
 * and nothing further is tried after it.
 */
class SaveToastTarget extends g_2<Bitmap> {
    final DownloadTarget downloadTarget;

    SaveToastTarget(DownloadTarget downloadTarget) {
        this.downloadTarget = downloadTarget;
    }

    @Override
    public void j(Bitmap resource2, s1.b_2<? super Bitmap> transition) {
        ImageUtils.saveBitmapToInternal(downloadTarget.viewer, resource2,
                ImageUtils.getFileName(downloadTarget.link));
        Toast.makeText(downloadTarget.viewer, downloadTarget.viewer.getString(R.string.image_saved), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void c(Drawable placeholder) {
        super.c(placeholder);
    }
}
