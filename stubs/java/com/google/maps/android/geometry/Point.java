// Stand-in for android-maps-utils' geometry Point (not available here).
package com.google.maps.android.geometry;

public class Point {

    public final double x;
    public final double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
