// Stand-in for Google Play services' Marker (play-services-maps, not available here): GoogleMap makes each one and shows it as a clickable view of the map placeholder.
package com.google.android.gms.maps.model;

import android.widget.ImageView;

public abstract class Marker {

    private final BitmapDescriptor icon;
    private final String title;
    private final String snippet;
    private Object tag;

    protected Marker(MarkerOptions options) {
        icon = options.getIcon();
        title = options.getTitle();
        snippet = options.getSnippet();
    }

    // Draws the marker image into the view that stands for this marker on the placeholder.
    protected void showIcon(ImageView view) {
        if (icon == null) {
            view.setImageResource(android.R.drawable.ic_menu_mylocation);
        } else if (icon.bitmap != null) {
            view.setImageBitmap(icon.bitmap);
        } else {
            view.setImageResource(icon.resourceId);
        }
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public abstract void showInfoWindow();

    public abstract void hideInfoWindow();

    public abstract boolean isInfoWindowShown();

    public abstract void remove();
}
