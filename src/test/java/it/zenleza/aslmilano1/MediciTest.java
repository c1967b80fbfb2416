/*
 * Drives the doctors and paediatricians screens under Robolectric, from the search form to the
 * result list and a detail page. openForm reaches the form only once its loader holds data. Each
 * test then sets the spinners and text fields and presses one of the two search buttons. search
 * collects the display names of the activity's toShow items and sorts them. It then presses back
 * so that the next call starts again from the form.
 */
package it.zenleza.aslmilano1;

import static it.zenleza.aslmilano1.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.zenleza.android.geoLocationItem;

/** Doctors and paediatricians, from the menu through the search form, list and detail. */
@RunWith(RobolectricTestRunner.class)
public class MediciTest {

    @Test
    public void paediatriciansOnMapAndListThenDoctorDetail() {
        // Category position 2 is used for the map search; the assertions below expect two names in
        // the list and exclude a third.
        MainActivity ma = openForm();
        ((Spinner) ma.findViewById(R.id.ddlCategoria)).setSelection(2);
        ma.findViewById(R.id.btnMapSearch).performClick();
        // The list fragment's view is built after the fragment is shown, so the wait checks both
        // before the list container is read.
        waitFor(() -> shown(ma) instanceof list_geolocation && shown(ma).getView() != null);
        assertEquals(View.VISIBLE, ma.findViewById(R.id.map_container).getVisibility());
        View list = ma.findViewById(R.id.listContainer);
        assertTrue(texts(list).containsAll(Arrays.asList("Bianchi Giovanni", "Ferrari Paola")));
        assertFalse(texts(list).contains("Rossi Mario"));

        // Clicking a name in the list opens a DetailFarmacia fragment for that entry.
        clickText(ma, "Ferrari Paola");
        waitFor(() -> shown(ma) instanceof DetailFarmacia);
        List<String> detail = texts(shown(ma).getView());
        assertTrue(detail.containsAll(Arrays.asList("Ferrari Paola", "Pediatra", "026600201")));
        assertTrue(detail.contains("14:30 - 17:30"));   // Monday afternoon from the timetable
        assertTrue(detail.contains("09:00 - 12:00"));   // Wednesday morning
    }

    @Test
    public void filtersByCategoryTownNameAndSurnameElseNoMatchMessage() {
        MainActivity ma = openForm();
        // Category 1 with no town and empty name fields gives four names, in the alphabetical
        // order produced by search's sort.
        assertEquals(Arrays.asList("Colombo Marta", "Ferraris Marco", "Rossetti Lucia", "Rossi Mario"),
                search(ma, 1, null, "", ""));
        // the town list's "Cinisello Balsamo" also keeps the doctor filed under "CINISELLO BALSAMO"
        assertEquals(Arrays.asList("Ferrari Paola", "Ferraris Marco"), search(ma, 0, "Cinisello Balsamo", "", ""));
        // The surname text matches inside the surname regardless of case, so "ROSS" keeps both
        // surnames beginning with Ross.
        assertEquals(Arrays.asList("Rossetti Lucia", "Rossi Mario"), search(ma, 0, null, "ROSS", ""));
        // The first-name text " mar " matches with its spaces ignored and regardless of case,
        // keeping the three first names that contain "mar".
        assertEquals(Arrays.asList("Colombo Marta", "Ferraris Marco", "Rossi Mario"), search(ma, 0, null, "", " mar "));

        // With no match the form stays shown, so search returns null, and the dialog message is
        // the NoMediciConFiltri string.
        assertNull(search(ma, 2, null, "Rossi", ""));
        assertEquals(ma.getString(R.string.NoMediciConFiltri), shadowOf(latestDialog()).getMessage().toString());
        assertTrue(shown(ma) instanceof MedidiPediatri);
    }

    private static MainActivity openForm() {
        MainActivity ma = startAndAcceptEula();
        clickText(ma, "Medici e pediatri");
        // search reads its results after a single looper idle, so the loader's data must already
        // be there.
        waitFor(() -> shown(ma) instanceof MedidiPediatri && ma.m_medici.loader.data != null);
        return ma;
    }

    /** Fills the form and presses "Cerca": the names listed, sorted, or null when the form stays. */
    private static List<String> search(MainActivity ma, int categoria, String comune, String cognome, String nome) {
        // Position 0 is set first so that a town chosen by an earlier call does not carry over
        // into a call that passes null.
        Spinner ddlLocalita = (Spinner) ma.findViewById(R.id.ddlLocalita);
        ddlLocalita.setSelection(0);
        // Each spinner item is compared exactly with the town text; if none matches, the selection
        // stays at position 0.
        for (int i = 0; comune != null && i < ddlLocalita.getCount(); i++)
            if (ddlLocalita.getItemAtPosition(i).equals(comune))
                ddlLocalita.setSelection(i);
        ((Spinner) ma.findViewById(R.id.ddlCategoria)).setSelection(categoria);
        ((EditText) ma.findViewById(R.id.txtCognome)).setText(cognome);
        ((EditText) ma.findViewById(R.id.txtNome)).setText(nome);
        ma.findViewById(R.id.btnSearch).performClick();
        // Idling the main looper runs the work posted by the click before the shown fragment is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        if (!(shown(ma) instanceof list_geolocation))
            return null;
        List<String> names = new ArrayList<>();
        for (geoLocationItem item : ma.toShow)
            names.add(item.displayName());
        // A null comparator sorts the names in natural String order, so the expected lists do not
        // depend on the order in which results are shown.
        names.sort(null);
        // Going back returns to the form, where the next call finds its spinners and fields.
        ma.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        return names;
    }
}
