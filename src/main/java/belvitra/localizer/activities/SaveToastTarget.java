/*
 * DownloadTarget uses this Glide target for its second attempt after the first fetch fails. It
 * reads the activity and the link from that DownloadTarget, saves the bitmap under the link's file
 * name and shows the saved toast.
 */
package belvitra.localizer.activities;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import app.util.ImageUtils;

import belvitra.localizer.R;

import com.bumptech.glide.request.target.SimpleTarget;

class SaveToastTarget extends SimpleTarget<Bitmap> {
    final DownloadTarget downloadTarget;

    SaveToastTarget(DownloadTarget downloadTarget) {
        this.downloadTarget = downloadTarget;
    }

    @Override
    public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
        ImageUtils.saveBitmapToInternal(downloadTarget.viewer, resource,
                ImageUtils.getFileName(downloadTarget.link));
        Toast.makeText(downloadTarget.viewer, downloadTarget.viewer.getString(R.string.image_saved), Toast.LENGTH_SHORT).show();
    }

    /**
     * A failed retry saves nothing and shows no toast.
     */
    @Override
    public void onLoadFailed(Drawable placeholder) {
        super.onLoadFailed(placeholder);
    }
}
