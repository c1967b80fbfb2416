/*
 * Fragment that only carries a public geoLocationItem in toShow, null until a caller assigns it.
 */
package it.zenleza.aslmilano1;

import android.support.v4.app.Fragment;

import it.zenleza.android.geoLocationItem;

public class geoItemVisualizer extends Fragment {
    public geoLocationItem toShow = null;
    public geoItemVisualizer() {
        // Required empty public constructor
    }
}
