/*
 * Covers the lists built around the device position: fix sets a location, the list fragment orders
 * places by distance, and the map markers, detail pages and links are checked through their views.
 * The Expo map test turns one known coordinate into the marker's expected place on the rotated
 * site plan. It then compares the marker's margins with that place, allowing three percent of the
 * map size.
 */
package it.zenleza.aslmilano1;

import static it.zenleza.aslmilano1.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import it.zenleza.android.scrollMapFragment;

/** Walking groups, EXPO care lists, the Expo site map. */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest {

    @Test
    public void walkingGroupsNearestFirstSharedMarkerThenDetail() {
        MainActivity ma = startAndAcceptEula();
        fix(45.5395, 9.2128);                       // at the shared meeting point of two groups
        clickText(ma, "Gruppi di cammino");
        waitFor(() -> shown(ma) instanceof list_geolocation);
        View list = ma.findViewById(R.id.listContainer);
        List<String> rows = texts(list);
        // The list shows three texts for each place, so indices 0, 3, 6 and 9 are the names in
        // distance order, and index 8 is the third place's distance.
        assertEquals(Arrays.asList("Gruppo di cammino Parco Nord", "Gruppo di cammino Camminiamo insieme",
                "Gruppo di cammino Villa Ghirlanda", "Gruppo di cammino Parco Castello"),
                Arrays.asList(rows.get(0), rows.get(3), rows.get(6), rows.get(9)));
        // The distance is in kilometres with one decimal and a comma as the separator.
        assertEquals("1,6 km", rows.get(8));

        // One marker for the meeting point; its popup lists both groups.
        scrollMapFragment map = (scrollMapFragment) shown(ma).getChildFragmentManager().findFragmentById(R.id.map_poi);
        // The map projection turns the meeting point into screen pixels, so the tap lands on that
        // marker.
        Point p = map.getMap().getProjection().toScreenLocation(new LatLng(45.5395, 9.2128));
        tap(map.getView(), p.x, p.y);
        // Tapping a marker fills itemContainer with every place at that position.
        assertEquals(Arrays.asList("Gruppo di cammino Parco Nord", "Gruppo di cammino Camminiamo insieme"),
                texts(map.getView().findViewById(R.id.itemContainer)));

        ((ViewGroup) list).getChildAt(0).performClick();
        waitFor(() -> shown(ma) instanceof DetailFarmacia);
        List<String> detail = texts(ma.findViewById(R.id.bContent));
        // The weekday label is followed directly by its opening hours in the detail texts.
        assertEquals("09:00 - 10:30", detail.get(detail.indexOf("Martedì") + 1));
        assertTrue(detail.contains("Ritrovo all'ingresso del parco"));
    }

    @Test
    public void listRebuiltAfterRecreationAndWhenEmpty() {
        ActivityController<MainActivity> app = startAndAcceptEulaController();
        clickText(app.get(), "Gruppi di cammino");
        waitFor(() -> shown(app.get()) instanceof list_geolocation);
        // recreate replaces the activity, so ma is fetched after it.
        app.recreate();
        MainActivity ma = app.get();
        waitFor(() -> shown(ma) instanceof list_geolocation && shown(ma).getView() != null);

        ma.toShow = new ArrayList<>();                  // nothing to show, and no position yet
        ma.ShowFragment(list_geolocation.newInstance(true));
        waitFor(() -> shown(ma) instanceof list_geolocation && shown(ma).getView() != null);
        // An empty toShow builds no rows and raises no error.
        assertEquals(0, ((ViewGroup) ma.findViewById(R.id.listContainer)).getChildCount());
    }

    @Test
    public void expoCareListToDetailWebAndEmailOpenTheirApps() {
        MainActivity ma = startAndAcceptEula();
        fix(45.5578, 9.2152);                       // at the Cinisello centre
        // txtExpo opens the Expo submenu; idling the looper lets it appear before a menu text is
        // clicked.
        ma.findViewById(R.id.txtExpo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        clickText(ma, "Centri MTS");
        waitFor(() -> shown(ma) instanceof list_geolocation);
        View list = ma.findViewById(R.id.listContainer);
        assertEquals("Centro MTS Cinisello Balsamo", texts(list).get(0));
        ((ViewGroup) list).getChildAt(1).performClick();
        waitFor(() -> shown(ma) instanceof DetailFarmacia);
        View body = ma.findViewById(R.id.bContent);
        List<String> detail = texts(body);
        // In this detail the hours come two texts after the weekday label.
        assertEquals("14:00 - 17:00", detail.get(detail.indexOf("Giovedì") + 2));
        assertTrue(detail.contains("Padiglione B, primo piano"));
        // Clicking the website and email texts starts activities with http and mailto data, which
        // the shadow activity records.
        findText(body, "www.salute.gov.it").performClick();
        assertEquals("http://www.salute.gov.it", shadowOf(ma).getNextStartedActivity().getDataString());
        findText(body, "mts.sesto@example.it").performClick();
        assertEquals("mailto:mts.sesto@example.it", shadowOf(ma).getNextStartedActivity().getDataString());
    }

    @Test
    public void expoMapMarkerFollowsPositionAndHidesOutside() {
        MainActivity ma = startAndAcceptEula();
        ma.findViewById(R.id.txtExpo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        clickText(ma, "Mappa del sito EXPO");
        waitFor(() -> shown(ma) instanceof ExpoMapFragment);
        View map = ma.findViewById(R.id.imgExpoMap), dot = ma.findViewById(R.id.imgPosMarker);
        assertEquals(View.INVISIBLE, dot.getVisibility());

        // The reference point at 461,197 of the 1080x607 site plan; the plan is shown turned a
        // quarter clockwise, so it lands at (1 - 197/607, 461/1080) of the shown map.
        fix(45.52286392, 9.10226405);
        // The marker becomes visible once a position on the site arrives.
        assertEquals(View.VISIBLE, dot.getVisibility());
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) dot.getLayoutParams();
        // The marker's centre is its left margin plus half its width; 1 - 197/607 puts it near
        // 0.675 of the map width, within a delta of 3% of the width.
        assertEquals(map.getWidth() * (1 - 197 / 607.0), lp.leftMargin + dot.getWidth() / 2, map.getWidth() * 0.03);
        // Vertically the centre should be at 461/1080, about 0.427 of the map height.
        assertEquals(map.getHeight() * 461 / 1080.0, lp.topMargin + dot.getHeight() / 2, map.getHeight() * 0.03);

        fix(45.5395, 9.2128);                       // Sesto San Giovanni, off the site
        assertEquals(View.INVISIBLE, dot.getVisibility());
    }
}
