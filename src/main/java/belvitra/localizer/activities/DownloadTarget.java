package belvitra.localizer.activities;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import app.util.ImageUtils;

import com.bumptech.glide.Glide;

import belvitra.localizer.R;

import r1.g_2;

/**
 * Handed to Glide by the download menu item. It saves the bitmap under the link's file name and
 * shows the saved toast. On a second attempt it uses SaveToastTarget.
 */
class DownloadTarget extends g_2<Bitmap> {
    final MediaViewer viewer;
    final String link;

    DownloadTarget(MediaViewer viewer, String link) {
        this.viewer = viewer;
        this.link = link;
    }

    @Override
    public void c(Drawable placeholder) {
        // retry without the "www." prefix
        Glide.with(viewer)
                .asBitmap()
                .load(link.replace("www.", "").replace(".jpg", ""))
                .into(new SaveToastTarget(this));
    }

    @Override
    public void j(Bitmap resource, s1.b_2<? super Bitmap> transition) {
        // Stored internally. A later download tap moves it to the download directory.
        ImageUtils.saveBitmapToInternal(viewer, resource, ImageUtils.getFileName(link));
        Toast.makeText(viewer, viewer.getString(R.string.image_saved), Toast.LENGTH_SHORT).show();
    }
}
