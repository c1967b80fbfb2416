/*
 * Shows a fixed map image with a marker placed at the device's current position. A
 * CordinateInterpolator is seeded with four reference points that link image positions to
 * geographic coordinates. Location updates from MainActivity arrive through a Handler and trigger
 * updateLocation, which converts the position and then moves or hides the marker. Updates start in
 * onCreateView and stop in onDestroyView.
 */
package it.zenleza.aslmilano1;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.model.LatLng;

import it.zenleza.android.CordinateInterpolator;

public class ExpoMapFragment extends Fragment {
 /**
  * Pixel size of the reference image. The reference points divide pixel positions by these values
  * to get fractions from 0 to 1.
  */
 public static double IMG_WIDTH=1080;
 public static double IMG_HEIGHT=607;

    private CordinateInterpolator ci;
    protected View mainView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        MainActivity ma = (MainActivity) getActivity();

        mainView = inflater.inflate(
                R.layout.fragment_expo_map, container, false);

         ci = new CordinateInterpolator();
        createListPoint();

        // Created on the UI thread, so handleMessage runs there and can touch views. The message
        // content is ignored; the position is read from ma.mCurrentLocation.
        Handler hLocation = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // aggiorno la schermata con la nuova posizione
                updateLocation();

            }
        };

        ma.startLocationUpdates(hLocation);
        
        
        return mainView;
    }

    @Override
    public void onDestroyView() {
        MainActivity ma = (MainActivity) getActivity();
        // Stops updates before the views are torn down, so the handler no longer repositions a
        // destroyed marker.
        ma.stopLocationUpdated();
        super.onDestroyView();
    }

    protected void createListPoint(){
        ci.allPoints.add(new CordinateInterpolator.mapCoord(154/IMG_WIDTH,328/IMG_HEIGHT,  45.522676, 9.09118652	));
        ci.allPoints.add(new CordinateInterpolator.mapCoord(461/IMG_WIDTH,197/IMG_HEIGHT,  45.52286392,9.10226405	));
        ci.allPoints.add(new CordinateInterpolator.mapCoord(469/IMG_WIDTH,391/IMG_HEIGHT,  45.51800462,9.09954965	));
        ci.allPoints.add(new CordinateInterpolator.mapCoord(925/IMG_WIDTH,275/IMG_HEIGHT,  45.51684258,9.11395311	));
    }
    
    public void updateLocation()
    {
        MainActivity ma = (MainActivity) getActivity();
    	CordinateInterpolator.vertex vi = ci.getVertex(new LatLng(ma.mCurrentLocation.getLatitude(),ma.mCurrentLocation.getLongitude()));
    	
    	ImageView dot = (ImageView)mainView.findViewById(R.id.imgPosMarker);
    	ImageView map = (ImageView)mainView.findViewById(R.id.imgExpoMap);

        // vi.y drives the horizontal axis (inverted) and vi.x the vertical axis. For example, a
        // map of 800x400, vi.x 0.5, vi.y 0.25 and a dot of 20x20 give a centre of 600,200 and
        // margins of 590,190.
        int posx = (int) (map.getWidth() * (1 - vi.y));
        int posy = (int) (map.getHeight() * vi.x);
        int hw = dot.getWidth() / 2;
        int hh = dot.getHeight() / 2;

        // il marker non rientra nella mappa
        if(posx-hw < 0 || posx+hw > map.getWidth()
                || posy-hh < 0 || posy+hh > map.getHeight()
                ){
            // The marker is hidden whenever any part of the dot would fall outside the map, for
            // example when its centre is closer than half the dot width to an edge.
            dot.setVisibility(View.INVISIBLE);
            return;
        }

        posx -= hw;
        posy -= hh;


        RelativeLayout.LayoutParams pp = (RelativeLayout.LayoutParams)dot.getLayoutParams();
        pp.leftMargin = posx;
        pp.topMargin = posy;

        dot.setLayoutParams(pp);

        dot.setVisibility(View.VISIBLE);
    }
    
}
