/*
 * Converts a latitude/longitude into the planar x/y space of a set of reference points, each of
 * which carries both an x/y position and a lat/lng. For every combination of three reference
 * points, the query point's barycentric weights are computed in the lat/lng triangle and then
 * applied to the x/y triangle of the same points. The results of all non-degenerate triangles are
 * averaged. Callers fill allPoints before calling getVertex(LatLng), which returns null when no
 * usable triangle exists, including when fewer than three points are stored.
 */
package it.zenleza.android;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class CordinateInterpolator {
    
    public static class triangle {
        vertex p1 = new vertex();
        vertex p2 = new vertex();
        vertex p3 = new vertex();
    }
   
    public static class vertex {
        public double x;
        public double y;
    }
  
    public static class barCoord {
        double d1;
        double d2;
        double d3;
    }
    
    public static class mapCoord {
        public double x;
        public double y;
        public double lat;
        public double lng;
        public mapCoord(double x, double y, double lat, double lng) {
            this.x = x;
            this.y = y;
            this.lat = lat;
            this.lng = lng;
        }
    }        
    
    /**
     * Reference points read by getVertex; with n points, n·(n−1)·(n−2)/6 triangles are evaluated,
     * so 4 points give 4 triangles and 10 points give 120.
     */
    public List<mapCoord> allPoints;
    
    public CordinateInterpolator() {
        
        allPoints = new ArrayList<>();
        
    }
    
    // Returns null for a degenerate triangle
    public barCoord getBaricentricCoordinates(triangle t, vertex p) {
        
        barCoord outC = new barCoord();
        // dem is twice the signed triangle area, and only an exactly zero value (collinear or
        // coincident points) is treated as degenerate. Example: the triangle (0,0),(1,0),(0,1)
        // gives dem = (−1)(0) + (−1)(−1) = 1, and p = (0.25,0.25) then gives d1 = 0.5, d2 = 0.25
        // and d3 = 0.25.
        double dem = (t.p2.y - t.p3.y) *
                (t.p1.x - t.p3.x) +
                (t.p3.x - t.p2.x) *
                (t.p1.y - t.p3.y) ;
        if (dem == 0.0) {
            outC = null;
        } else {
            dem = 1. / dem;
            outC.d1 = (t.p2.y - t.p3.y) *
                    (p.x - t.p3.x) +
                    (t.p3.x - t.p2.x) *
                    (p.y - t.p3.y);
            outC.d1 *= dem;
            outC.d2 = (t.p3.y - t.p1.y) *
                    (p.x - t.p3.x) +
                    (t.p1.x - t.p3.x) *
                    (p.y - t.p3.y);
            outC.d2 *= dem;
            // The three weights sum to 1 by construction; a point outside the triangle gets a
            // negative weight, so such triangles extrapolate instead of being skipped.
            outC.d3 = 1. - (outC.d1 + outC.d2);
        }
        return outC;
    }
    
    public vertex cartCoord(triangle t, barCoord p) {
        
        vertex outC = new vertex();
        // Continuing the example, the weights 0.5, 0.25 and 0.25 on (0,0),(1,0),(0,1) give back
        // (0.25,0.25).
        outC.x = p.d1 * t.p1.x + p.d2 * t.p2.x + p.d3 * t.p3.x;
        outC.y = p.d1 * t.p1.y + p.d2 * t.p2.y + p.d3 * t.p3.y;
        
        return outC;
        
    }
    
    protected triangle getTrianleGeo(mapCoord a, mapCoord b, mapCoord c) {
        
        triangle t = new triangle();
        
        // Latitude goes into x and longitude into y, matching how getVertex(LatLng) fills the
        // query vertex, so both sides use the same axes.
        t.p1.x = a.lat;
        t.p1.y = a.lng;
        t.p2.x = b.lat;
        t.p2.y = b.lng;
        t.p3.x = c.lat;
        t.p3.y = c.lng;
        
        return t;
        
    }
    
    protected triangle getTrianleCart(mapCoord a, mapCoord b, mapCoord c) {
        
        triangle t = new triangle();
        
        t.p1.x = a.x;
        t.p1.y = a.y;
        t.p2.x = b.x;
        t.p2.y = b.y;
        t.p3.x = c.x;
        t.p3.y = c.y;
        
        return t;
        
    }
    
    private vertex getVertex(mapCoord a, mapCoord b, mapCoord c, vertex p) {
        
        triangle t = getTrianleGeo(a, b, c);
        barCoord bc = getBaricentricCoordinates(t, p);
        vertex outV;
        
        if (bc == null) {
            outV = null;
        } else {
            // The weights found in lat/lng space are reused on the x/y positions of the same three
            // points, in the same order.
            t = getTrianleCart(a, b, c);
            outV = cartCoord(t, bc);
        }
        
        return outV;
        
    }
    
    // Averages the interpolated position over every triangle of reference points
    public vertex getVertex(LatLng pt) {
        
        List<vertex> toAverage = new ArrayList<>();
        vertex p1 = new vertex();
        p1.x = pt.latitude;
        p1.y = pt.longitude;
        
        int i, j, k;
        for(i = 0; i < allPoints.size() - 2 ; i++) {
            for (j = i + 1; j < allPoints.size() - 1; j++) {
                for (k = j + 1; k < allPoints.size(); k++) {
                    
                    vertex x = getVertex(allPoints.get(i), allPoints.get(j), allPoints.get(k), p1);
                    if (x != null)
                        toAverage.add(x);
                    
                }
            }
        }
        
        // p1 is reused as the sum accumulator; the query coordinates are no longer needed because
        // every triangle has already been evaluated.
        p1.x = 0.; p1.y = 0.;
        if (toAverage.size() == 0) {
            p1 = null;
        } else {
            for (i = 0; i < toAverage.size(); i++) {
                p1.x += toAverage.get(i).x;
                p1.y += toAverage.get(i).y;
            }
            p1.x = p1.x / (double) toAverage.size();
            p1.y = p1.y / (double) toAverage.size();
        }
        return p1;
    }
    
}
