/*
 * Stand-in for Google Play services' SupportMapFragment (no Play services on this host): a
 * support-library fragment whose view is the stand-in GoogleMap's plain map view (no tiles).
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map = new GoogleMap(getActivity());
        return map.view;
    }

    // The map of this fragment's view; null before the view is made.
    public GoogleMap getMap() {
        return map;
    }
}
