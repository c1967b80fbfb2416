/*
 * Stand-in for Google Play services' Projection (no Play services on this host): Web Mercator
 * around the camera of the moment. The world is 256 * 2^zoom pixels wide and the camera target
 * is at the centre of the map view; toScreenLocation and fromScreenLocation invert each other.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public class Projection {

    private final double worldSize, centreX, centreY;
    private final int width, height;

    Projection(LatLng target, float zoom, int width, int height) {
        worldSize = 256 * Math.pow(2, zoom);
        centreX = x(target.longitude) * worldSize;
        centreY = y(target.latitude) * worldSize;
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(x(location.longitude) * worldSize - centreX + width / 2.0),
                (int) Math.round(y(location.latitude) * worldSize - centreY + height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        return latLng((point.x - width / 2.0 + centreX) / worldSize, (point.y - height / 2.0 + centreY) / worldSize);
    }

    // Web Mercator in fractions of the world's width: x grows east from 180W, y grows south from the top.
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    static double y(double latitude) {
        double s = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static LatLng latLng(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }
}
