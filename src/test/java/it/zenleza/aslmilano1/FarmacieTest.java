/*
 * Drives the pharmacy search through MainActivity under Robolectric, against the local ASL server
 * that startServer brings up before each test. Each test opens the form from the main menu, fills
 * its filters, presses a search button, and then reads the list, map popup or detail back from the
 * view tree. The clock is pinned through Joda's DateTimeUtils and geocoding goes through the
 * GeocoderDelDispositivo shadow; tearDown resets both so one test's time or addresses do not reach
 * the next. The helpers compila, cerca and apriForm share the activity's form views and the data
 * in m_farmacie.loader.data. Because cerca backs out to the form after each search, it can be
 * called many times in a row.
 */
package it.zenleza.aslmilano1;

import static it.zenleza.aslmilano1.AppTestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTimeUtils;
import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import aslserver.AslServer;
import it.zenleza.android.geoLocationItem;
import it.zenleza.aslmilano1.comms.farmacia;

/** Pharmacies, from the main menu's "Farmacie" row to the list, the map and the detail. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FarmacieTest.GeocoderDelDispositivo.class)
public class FarmacieTest {
    /**
     * These names are compared against the row titles, so each expected list below is written in
     * the order the rows are displayed.
     */
    static final String CENTRALE = "Farmacia Centrale", MARELLI = "Farmacia Marelli", STAZIONE = "Farmacia della Stazione",
            SERALE = "Farmacia Serale Sant'Eusebio", COMUNALE = "Farmacia Comunale 1", ROSSI = "Farmacia Rossi";

    /** The device's geocoder, which the host lacks: it knows the addresses a test gives it. */
    @Implements(Geocoder.class)
    public static class GeocoderDelDispositivo {
        /**
         * This map is static so that tests can fill it directly. Lookups match only the exact
         * string the app passes, and tearDown empties the map after each test.
         */
        static Map<String, List<Address>> noti = new HashMap<>();

        @Implementation
        protected List<Address> getFromLocationName(String nome, int max) {
            // A name that was never registered yields a new empty list, never null.
            return noti.getOrDefault(nome, new ArrayList<Address>());
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // Reverse lookups find nothing here, whatever position is asked for.
            return new ArrayList<Address>();
        }
    }

    @Before
    public void setUp() throws Exception {
        startServer();
    }

    @After
    public void tearDown() {
        AslServer.stop();
        // This undoes the fixed clock that ora may have set, so later tests see real time again.
        DateTimeUtils.setCurrentMillisSystem();
        GeocoderDelDispositivo.noti.clear();
    }

    @Test
    public void cercaPrimaDelCaricamentoPoiListaFiltrataEScheda() {
        MainActivity ma = startAndAcceptEula();
        // The distances asserted in the list ("50 m", "2,3 km") are measured from this position.
        fix(45.5360, 9.2300);
        List<Runnable> inAttesa = new ArrayList<>();
        // AsyncTasks go into inAttesa instead of running, so nothing queued completes until esegui
        // drains the list.
        ShadowPausedAsyncTask.overrideExecutor(inAttesa::add);
        clickText(ma, "Farmacie");
        // Each poll runs the tasks queued so far until the form's search button exists. Tasks
        // queued after that stay pending.
        waitFor(() -> { esegui(inAttesa); return ma.findViewById(R.id.btnSearch) != null; });
        compila(ma, 2, "13/03/2030", null, false, "");
        ma.findViewById(R.id.btnSearch).performClick();
        // Pressing search while tasks are still held back must bring up a showing dlgLoading
        // dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof dlgLoading && ShadowDialog.getLatestDialog().isShowing());

        // The normal executor is restored first, so tasks queued while the held ones run are
        // executed as usual rather than captured.
        ShadowPausedAsyncTask.overrideExecutor(null);
        esegui(inAttesa);
        waitFor(() -> shown(ma) instanceof list_geolocation);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Unlike the typed-address search in the next test, this search leaves the map area
        // hidden.
        assertEquals(View.GONE, ma.findViewById(R.id.map_space).getVisibility());
        // Each row gives name, address and distance. The 50 m row comes before the 2,3 km one.
        assertEquals(asList(CENTRALE, "Piazza Petazzi 12 - 20099 Sesto San Giovanni", "50 m",
                STAZIONE, "Via Garibaldi 5 - 20092 Cinisello Balsamo", "2,3 km"), texts(ma.findViewById(R.id.listContainer)));

        ((ViewGroup) ma.findViewById(R.id.listContainer)).getChildAt(1).performClick();
        // Child 1 is the second row, the Stazione entry.
        waitFor(() -> shown(ma) instanceof DetailFarmacia);
        // week table, guard turns, holidays, general info
        assertTrue(texts(shown(ma).getView()).containsAll(asList("Lunedì", "08:30 - 12:30", "15:30 - 19:30",
                "Sabato pomeriggio e domenica", "11/03/2030", "17/03/2030", "05/08/2030", "25/08/2030", "Dott. Luca Sala", "026121200")));
        shown(ma).getView().findViewById(R.id.btnNavigate).performClick();
        // The navigate button starts an activity whose data is a google.navigation URI built from
        // the pharmacy's coordinates.
        assertEquals("google.navigation:q=45.556,9.219", shadowOf(ma).getNextStartedActivity().getData().toString());
    }

    @Test
    public void indirizzoDigitatoMappaConMarkerRaggruppatiPopupEScheda() {
        MainActivity ma = startAndAcceptEula();
        Address via = new Address(Locale.ITALY);
        via.setLatitude(45.5300);
        via.setLongitude(9.0412);
        // The field is filled with "Via Madonna 22" only, so the search finds a position only if
        // the app queries the geocoder with ", MILANO" appended.
        GeocoderDelDispositivo.noti.put("Via Madonna 22, MILANO", asList(via));
        apriForm(ma);
        compila(ma, 1, "18/03/2030", null, false, "");
        ((Spinner) ma.findViewById(R.id.ddlVia)).setSelection(1);   // typed address
        // Runs pending main-looper work, including the spinner's selection callback, before the
        // street is typed.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) ma.findViewById(R.id.txtVia)).setText("Via Madonna 22");
        ma.findViewById(R.id.btnMapSearch).performClick();
        // Both conditions are checked because the fragment can be shown before its list container
        // becomes visible.
        waitFor(() -> shown(ma) instanceof list_geolocation && ma.findViewById(R.id.listContainer).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, ma.findViewById(R.id.map_space).getVisibility());
        List<String> righe = texts(ma.findViewById(R.id.listContainer));
        // Index 1 is not compared. Only the first name, its distance and the next name are.
        assertEquals(asList(COMUNALE, "20 m", ROSSI), asList(righe.get(0), righe.get(2), righe.get(3)));

        SupportMapFragment mappa = (SupportMapFragment) shown(ma).getChildFragmentManager().findFragmentById(R.id.map_poi);
        Point p = mappa.getMap().getProjection().toScreenLocation(new LatLng(45.5298, 9.0410));   // Comunale and Rossi's building: one marker
        tap(mappa.getView(), p.x, p.y);
        // The grouped marker's popup names both pharmacies, then gives the shared address and
        // distance as one text.
        assertEquals(asList(COMUNALE, ROSSI, "Via Madonna 20\n20017 Rho\nDistanza: 20 m"), texts(mappa.getView()));
        assertEquals(View.GONE, conId(mappa.getView(), R.id.btnPhone).get(0).getVisibility());   // no phone number
        // The info buttons follow the popup's names, so index 1 is Rossi's. The tap at (2,2) lands
        // just inside its corner.
        tap(conId(mappa.getView(), R.id.btnInfo).get(1), 2, 2);
        waitFor(() -> shown(ma) instanceof DetailFarmacia);
        assertTrue(texts(shown(ma).getView()).containsAll(asList("Dott. Andrea Rossi", "01/07/2030")));
        // The detail screen holds its own map fragment, whose parent container must be visible.
        View mappaScheda = (View) shown(ma).getChildFragmentManager().findFragmentById(R.id.map_poi).getView().getParent();
        assertEquals(View.VISIBLE, mappaScheda.getVisibility());
    }

    @Test
    public void filtriDiAperturaAGiorniEOreScelti() {
        MainActivity ma = startAndAcceptEula();
        apriForm(ma);
        ora("2030-03-13T22:00");   // Wednesday evening, Stazione on guard turn
        // The date field is empty, so this search is judged against the clock pinned by ora.
        assertEquals(asList(CENTRALE, STAZIONE, SERALE), cerca(ma, 0, "", null, false, ""));
        ora("2030-03-14T00:30");   // after midnight: Serale still on its Wednesday evening hours
        assertEquals(asList(CENTRALE, STAZIONE, SERALE), cerca(ma, 0, "", null, false, ""));
        ora("2030-03-10T15:00");   // Sunday afternoon: Rossi open only for its turn
        assertEquals(asList(CENTRALE, ROSSI), cerca(ma, 0, "", null, false, ""));
        // From here a date is typed, and the results follow that date rather than the pinned
        // clock.
        assertEquals(asList(CENTRALE, STAZIONE), cerca(ma, 2, "13/03/2030", null, false, ""));
        assertEquals(asList(CENTRALE, MARELLI), cerca(ma, 3, "18/03/2030", null, false, ""));
        assertEquals(asList(CENTRALE, SERALE), cerca(ma, 4, "18/03/2030", null, false, ""));
        // Stazione's holidays; then town, bookings and name
        assertEquals(asList(CENTRALE, MARELLI, SERALE, COMUNALE, ROSSI), cerca(ma, 1, "07/08/2030", null, false, ""));
        // compila matches "Rho" against the spinner's item text exactly. Ticking prenotazioni
        // narrows the result further.
        assertEquals(asList(COMUNALE), cerca(ma, 1, "18/03/2030", "Rho", true, ""));
        // Lower-case "eusebio" still finds the pharmacy named with "Eusebio".
        assertEquals(asList(SERALE), cerca(ma, 1, "18/03/2030", null, false, "eusebio"));

        // With no match, no list is shown, so cerca returns an empty list and the message comes
        // from a dialog instead.
        assertEquals(asList(), cerca(ma, 4, "18/03/2030", null, true, ""));
        assertEquals(ma.getString(R.string.NoFarmacieConFiltri), shadowOf(latestDialog()).getMessage().toString());
    }

    @Test
    public void ordinePerDistanzaConDistanzeIgnoteInFondo() {
        MainActivity ma = startAndAcceptEula();
        fix(45.5300, 9.0412);   // Rho
        apriForm(ma);
        // not in the archive: an entry without position would put a map marker at -1000,-1000
        farmacia(ma, CENTRALE)._latitudine = geoLocationItem.INVALID_LATLNG;
        // The list is sorted nearest to Rho first. Centrale, whose position was just set to
        // INVALID_LATLNG, goes last instead of counting as nearest.
        assertEquals(asList(COMUNALE, ROSSI, MARELLI, STAZIONE, SERALE, CENTRALE), cerca(ma, 1, "18/03/2030", null, false, ""));
    }

    @Test
    public void listaAPagineDiVenti() {
        MainActivity ma = startAndAcceptEula();
        // toShow is filled directly with 21 entries that have only a name, so the list is shown
        // without the server or the form.
        ma.toShow = new ArrayList<>();
        for (int i = 1; i <= 21; i++) {
            ma.toShow.add(new farmacia());
            ma.toShow.get(i - 1).nome = "F" + i;
        }
        ma.ShowFragment(list_geolocation.newInstance(false));
        waitFor(() -> shown(ma) instanceof list_geolocation && ma.findViewById(R.id.listContainer).getVisibility() == View.VISIBLE);
        ViewGroup lista = (ViewGroup) ma.findViewById(R.id.listContainer);
        // 21 entries split into pages of 20 and 1. On page 1 the Previous button is invisible, and
        // on page 2 the Next button is.
        assertEquals(asList(20, "F1", "Pagina 1 di 2", View.INVISIBLE), pagina(ma, lista, R.id.btnPrevious));
        ma.findViewById(R.id.btnNext).performClick();
        assertEquals(asList(1, "F21", "Pagina 2 di 2", View.INVISIBLE), pagina(ma, lista, R.id.btnNext));
        ma.findViewById(R.id.btnPrevious).performClick();
        assertEquals(asList(20, "F1", "Pagina 1 di 2", View.INVISIBLE), pagina(ma, lista, R.id.btnPrevious));
    }

    /** Rows shown, the first name, the page text and the visibility of a paging button. */
    private static List<Object> pagina(MainActivity ma, ViewGroup lista, int bottone) {
        // Idles first so a page change from a button click has finished before the rows are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        return asList(lista.getChildCount(), texts(lista).get(0),
                ((TextView) ma.findViewById(R.id.txtPageNumber)).getText().toString(), ma.findViewById(bottone).getVisibility());
    }

    private static void compila(MainActivity ma, int apertura, String data, String comune, boolean prenotazioni, String nome) {
        Spinner localita = (Spinner) ma.findViewById(R.id.ddlLocalita);
        // Item 0 is selected first and then overridden by any item equal to comune. A null comune
        // matches nothing, so the spinner stays on item 0.
        for (int i = 0; i < localita.getCount(); i++)
            if (i == 0 || localita.getItemAtPosition(i).equals(comune))
                localita.setSelection(i);
        ((Spinner) ma.findViewById(R.id.ddlApertura)).setSelection(apertura);
        ((EditText) ma.findViewById(R.id.txtData)).setText(data);
        ((EditText) ma.findViewById(R.id.txtNome)).setText(nome);
        ((CheckBox) ma.findViewById(R.id.chkPrenotazioni)).setChecked(prenotazioni);
    }

    /** Fills the form, presses "Cerca" and returns the names listed (none when a dialog answers), then goes back. */
    private static List<String> cerca(MainActivity ma, int apertura, String data, String comune, boolean prenotazioni, String nome) {
        compila(ma, apertura, data, comune, prenotazioni, nome);
        ma.findViewById(R.id.btnSearch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> nomi = new ArrayList<>();
        // When a dialog answers, the form stays shown, so no back press is made and the list is
        // empty.
        if (!(shown(ma) instanceof list_geolocation))
            return nomi;
        // Only the titleText views are collected, which leaves addresses and distances out of the
        // returned names.
        for (View v : conId(ma.findViewById(R.id.listContainer), R.id.titleText))
            nomi.add(((TextView) v).getText().toString());
        // Going back to the form lets the next cerca reuse the same fields.
        ma.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        return nomi;
    }

    private static void apriForm(MainActivity ma) {
        clickText(ma, "Farmacie");
        // Also waits for the archive to load, because farmacia() and the search filters both read
        // it.
        waitFor(() -> ma.findViewById(R.id.btnSearch) != null && ma.m_farmacie.loader.data != null);
    }

    private static farmacia farmacia(MainActivity ma, String nome) {
        // Searches linearly by exact name. If no entry has that name, the test fails with the name
        // as its message.
        for (Object f : ma.m_farmacie.loader.data)
            if (((farmacia) f).nome.equals(nome))
                return (farmacia) f;
        throw new AssertionError(nome);
    }

    private static void esegui(List<Runnable> compiti) {
        // Takes tasks from the front until the list is empty, so tasks added while others run are
        // executed too, in arrival order.
        while (!compiti.isEmpty())
            compiti.remove(0).run();
    }

    private static void ora(String quando) {
        // The text is parsed as a local date-time in the default zone, so "2030-03-13T22:00" pins
        // 22:00 local time.
        DateTimeUtils.setCurrentMillisFixed(LocalDateTime.parse(quando).toDateTime().getMillis());
    }

    /**
     * Walks the tree depth-first, adding each parent before its children, so matches come out in
     * layout order.
     */
    private static List<View> conId(View v, int id) {
        List<View> out = new ArrayList<>();
        if (v.getId() == id)
            out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                out.addAll(conId(((ViewGroup) v).getChildAt(i), id));
        return out;
    }
}
