/*
 * Extends the map fragment by laying a transparent TouchableWrapper over the map's view. Every
 * touch down and up is reported to a listener. While a marker's info window is shown, each touch
 * is first offered to the View set with setMarkerWithInfoWindow, shifted into that view's
 * coordinates, so that its contents can react. init must supply the map and the pixel offset
 * before any forwarding can happen.
 */
package it.zenleza.android;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

public class scrollMapFragment extends SupportMapFragment {
    
    private Marker marker;
    private View infoWindow;
    private GoogleMap map;
    /**
     * Extra vertical distance in pixels between the marker point and the bottom of its info
     * window; it enters the dy shift below.
     */
    private int bottomOffsetPixels;
    
    public interface OnTouchListener {
        public void onTouch();
    }
    
    private OnTouchListener mListener;
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View layout = super.onCreateView(inflater, parent, savedInstanceState);
        // Added as the last child, the wrapper sits above the map's own views, so it receives
        // touches before them.
        TouchableWrapper frameLayout = new TouchableWrapper(getActivity());
        
        frameLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        
        ((ViewGroup)layout).addView(frameLayout,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT)
        );
        return layout;
    }
    
    public void setListener(OnTouchListener listener){
        mListener = listener;
    }
    
    public void init(GoogleMap map, int bottomOffsetPixels) {
        this.map = map;
        this.bottomOffsetPixels = bottomOffsetPixels;
    }
    
    public void setMarkerWithInfoWindow(Marker marker, View infoWindow) {
        this.marker = marker;
        this.infoWindow = infoWindow;
    }
    
    
    public class TouchableWrapper extends FrameLayout {
        
        public TouchableWrapper(Context context) {
            super(context);
        }
        
        /**
         * Notifies the listener on down and up, then runs FrameLayout's normal dispatch; it is
         * used only when the info window did not consume the event.
         */
        public boolean _dispatchTouchEvent(MotionEvent ev) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mListener.onTouch();
                    break;
                case MotionEvent.ACTION_UP:
                    mListener.onTouch();
                    break;
            }
            return super.dispatchTouchEvent(ev);
        }
        
        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            
            boolean ret = false;
            
            if (ev.getActionMasked() == MotionEvent.ACTION_UP){
            }
            
            // Forwarding needs all four values set and the window shown; otherwise ret stays
            // false.
            if (marker != null && marker.isInfoWindowShown() && map != null && infoWindow != null) {
                
                // marker info window is shown, check if the message was sent to the info window
                Point point = map.getProjection().toScreenLocation(marker.getPosition());
                
                int [] loc = new int[2];
                infoWindow.getLocationInWindow(loc);
                
                int [] thisLoc = new int[2];
                getLocationInWindow(thisLoc);
                
                float mapX = ev.getX(), mapY = ev.getY();
                // The info window is centred above the marker point, so its left edge is at
                // point.x − width/2 and its top at point.y − height − bottomOffsetPixels. Example:
                // a marker at (300,500), a 200×100 window and offset 40 give dx = −200 and dy =
                // −360, so a touch at (250,400) lands at (50,40) inside the window.
                float dx = -point.x + infoWindow.getWidth()/2;
                float dy = -point.y + infoWindow.getHeight() + bottomOffsetPixels;
                // A shifted copy is dispatched so the original stays unchanged for the map;
                // recycle returns the copy to the event pool.
                MotionEvent copyEv = MotionEvent.obtain(ev);
                copyEv.offsetLocation(dx, dy);
                
                ret = infoWindow.dispatchTouchEvent(copyEv);
                copyEv.recycle();
            }
            
            // When the info window consumes the event, the listener and the map do not receive it.
            return ret || _dispatchTouchEvent(ev);
        }
    }
}
