package belvitra.localizer.activities;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import app.util.ImageUtils;

import com.bumptech.glide.Glide;

import belvitra.localizer.R;

import com.bumptech.glide.request.target.SimpleTarget;

class DownloadTarget extends SimpleTarget<Bitmap> {
    final MediaViewer viewer;
    /**
     * Keeps its ".jpg" suffix because the file name is derived from it; only the fetch addresses
     * drop the suffix.
     */
    final String link;

    DownloadTarget(MediaViewer viewer, String link) {
        this.viewer = viewer;
        this.link = link;
    }

    @Override
    public void onLoadFailed(Drawable placeholder) {
        // retry without the "www." prefix
        Glide.with(viewer)
                .asBitmap()
                .load(link.replace("www.", "").replace(".jpg", ""))
                .into(new SaveToastTarget(this));
    }

    @Override
    public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
        ImageUtils.saveBitmapToInternal(viewer, resource, ImageUtils.getFileName(link));
        Toast.makeText(viewer, viewer.getString(R.string.image_saved), Toast.LENGTH_SHORT).show();
    }
}
