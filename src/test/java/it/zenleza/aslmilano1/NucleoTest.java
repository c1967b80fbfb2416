/*
 * Exercises the family unit and the bookings screens against a server started before each test.
 * Every test logs in through openNucleo, then drives buttons looked up in the view of the
 * currently shown fragment. A row counts as selected by its background colour, and confirmations
 * are read from the latest AlertDialog. Some tests change the server behind the app, through a
 * second AppServerComm client or by stopping the server, to reach conflicts and errors. Others
 * pause, restart or reconfigure the activity through ActivityController, and use answerAfter to
 * pair an action with leaving the screen. ONLINE_SERVICES and the spinner system property are
 * static state, so tearDown resets both.
 */
package it.zenleza.aslmilano1;

import static it.zenleza.aslmilano1.AppTestSupport.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import aslserver.AslServer;
import it.zenleza.android.Calendario;

/** Family unit (members, add, remove, leave, profile) and moving a booking. */
@RunWith(RobolectricTestRunner.class)
public class NucleoTest {

    @Before
    public void setUp() throws Exception {
        // The flag is static and outlives this test class in the same JVM, which is why tearDown
        // sets it back to false.
        MainActivity.ONLINE_SERVICES = true;
        // Robolectric's spinner reports setSelection once more than a device does
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // The server is started before each test and stopped in tearDown.
        startServer();
    }

    @After
    public void tearDown() {
        AslServer.stop();
        MainActivity.ONLINE_SERVICES = false;
        // Clearing the property restores Robolectric's default spinner behaviour for the test
        // classes that run later.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void ownerSeesMembersOpensProfileAddsAndRemovesMember() {
        MainActivity ma = openNucleo("mario.rossi@example.it", "mario1");
        LinearLayout rows = rows(ma);
        assertTrue(texts(rows).containsAll(List.of("Mario Rossi", "Anna Verdi", "Luca Rossi")));
        // When the owner logs in, the first row starts out selected.
        assertTrue(selected(rows.getChildAt(0)) && !selected(rows.getChildAt(1)));
        assertFalse(view(ma, R.id.btnDelete).isEnabled());   // the owner can't be removed

        // Clicking a row moves the selection colour to it and away from the previous row.
        rows.getChildAt(1).performClick();
        assertTrue(selected(rows.getChildAt(1)) && !selected(rows.getChildAt(0)));
        click(ma, R.id.btnProfile);
        assertTrue(shown(ma) instanceof profiloUtente);
        // The profile shows the selected member's data, not the data of the logged-in user.
        assertTrue(texts(shown(ma).getView()).containsAll(List.of("Anna Verdi", "VRDNNA72E45F205Y", "80380000002")));
        ma.onBackPressed();
        waitFor(() -> shown(ma) instanceof nucleoFamilare);

        click(ma, R.id.btnAdduser);
        assertTrue(shown(ma) instanceof AddUserUI);
        // save fills the add-member screen through the loginCF and loginPWD ids, putting the
        // fiscal code in the first and the card number in the second.
        save(ma, "NREGLI80D50F205W", "80380000004");
        waitFor(() -> shown(ma) instanceof nucleoFamilare && shown(ma).getView() != null);
        LinearLayout after = rows(ma);
        // The new member is appended as the fourth row, at index 3.
        assertEquals("Giulia Neri", texts(after.getChildAt(3)).get(0));

        after.getChildAt(3).performClick();
        click(ma, R.id.btnDelete);
        assertEquals("Vuoi rimuovere Giulia Neri dal nucleo familiare?", message());
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The same container object is kept after the delete, so waiting on its child count sees
        // the rebuilt list; afterwards the selection is back on the first row.
        waitFor(() -> after.getChildCount() == 3);
        assertFalse(texts(after).contains("Giulia Neri"));
        assertTrue(selected(after.getChildAt(0)));
    }

    @Test
    public void memberLeavesTheFamilyUnit() {
        MainActivity ma = openNucleo("anna.verdi@example.it", "anna1");
        LinearLayout rows = rows(ma);
        assertTrue(selected(rows.getChildAt(1)));                  // Anna, after the owner
        // The add button's parent is hidden for a member who is not the owner, so the whole add
        // area is gone.
        assertEquals(View.GONE, ((View) view(ma, R.id.btnAdduser).getParent()).getVisibility());
        // For a member the delete button asks about leaving the unit, which is a different
        // question from the owner's remove.
        click(ma, R.id.btnDelete);
        assertEquals("Vuoi uscire dal nucleo familiare?", message());
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shown(ma) instanceof MainMenu);
        clickText(ma, "Sportello online");
        waitFor(() -> shown(ma) instanceof nucleoFamilare);
        // After leaving, the member logs in again and is shown in a unit with a single row.
        assertEquals("Anna Verdi", texts(rows(ma)).get(0));
        assertEquals(1, rows(ma).getChildCount());
    }

    @Test
    public void memberOfAnotherUnitIsNotAdded() {
        MainActivity ma = openNucleo("mario.rossi@example.it", "mario1");
        click(ma, R.id.btnAdduser);
        save(ma, "VRDNNA72E45F205Y", "80380000002");           // Anna is in the unit already
        // The server's refusal arrives asynchronously, so waitFor polls the dialog message; the
        // add screen stays shown.
        waitFor(() -> message().equals("L'utente fa già parte di un nucleo familiare."));
        assertTrue(shown(ma) instanceof AddUserUI);
    }

    @Test
    public void bookingMovedToFreeSlotAndTakenSlotRefused() {
        MainActivity ma = openNucleo("anna.verdi@example.it", "anna1");
        openBookings(ma);
        LinearLayout rows = rows(ma);
        // The first text of each booking row joins the date and time with a newline, and the
        // second text is the service.
        assertEquals(List.of("08/02/2027\n09:00", "Visita cardiologica"), texts(rows.getChildAt(0)).subList(0, 2));
        assertEquals(List.of("02/03/2027\n08:40", "Mammografia"), texts(rows.getChildAt(1)).subList(0, 2));

        click(ma, R.id.btnInfo);                             // no row selected: nothing happens
        // SPOSTA with no row selected also leaves the bookings screen shown.
        click(ma, R.id.btnSposta);
        assertTrue(shown(ma) instanceof Prenotazioni);
        rows.getChildAt(0).performClick();
        // The selected booking row's highlight is checked by its literal ARGB value rather than
        // through selected().
        assertEquals(0xffd9ffd9, ((ColorDrawable) rows.getChildAt(0).getBackground()).getColor());
        click(ma, R.id.btnInfo);
        waitFor(() -> shown(ma) instanceof InfoPrenotazione);
        assertTrue(texts(shown(ma).getView()).containsAll(List.of("Anna Verdi", "08/02/2027 09:00")));
        click(ma, R.id.btnSposta);                           // InfoPrenotazione's own SPOSTA
        waitFor(() -> shown(ma) instanceof FragmentOrariDisponibili);
        // The two back presses leave the free-slot screen and then the info screen; the bookings
        // list reloads, so the test waits for its two rows before clicking again.
        ma.onBackPressed();
        ma.onBackPressed();
        waitFor(() -> shown(ma) instanceof Prenotazioni && rows(ma).getChildCount() == 2);
        rows(ma).getChildAt(0).performClick();
        click(ma, R.id.btnSposta);
        // orari being set marks that the month's free slots have been fetched.
        waitFor(() -> shown(ma) instanceof FragmentOrariDisponibili && ((FragmentOrariDisponibili) shown(ma)).orari != null);
        Calendario cal = (Calendario) find(shown(ma).getView(), v -> v instanceof Calendario);
        int free = ma.getResources().getColor(R.color.avaiable_cell_color);
        // textDays holds the calendar's day cells; cells 9 and 11 carry the available colour and
        // cell 8 does not.
        assertEquals(free, cal.getBackgroundColor(cal.textDays[9]));
        assertEquals(free, cal.getBackgroundColor(cal.textDays[11]));
        assertNotEquals(free, cal.getBackgroundColor(cal.textDays[8]));

        cal.textDays[9].performClick();                      // 10 Feb: two slots
        // The slots for the chosen day are the children of the ScrollView's single child.
        ViewGroup slots = (ViewGroup) ((ScrollView) find(shown(ma).getView(), v -> v instanceof ScrollView)).getChildAt(0);
        assertEquals(2, slots.getChildCount());
        assertEquals(List.of("09:00", "Poliambulatorio di Legnano - Cardiologia"), texts(slots.getChildAt(0)).subList(0, 2));

        // Meanwhile Luca's booking takes the 09:00 slot
        AppServerComm other = new AppServerComm(ma.getString(R.string.asl_server_address));
        boolean[] done = {false};
        // The move is sent only inside the login callback, once the second session exists; done[0]
        // records whether the server accepted it.
        other.Login("mario.rossi@example.it", "mario1", (s, u) ->
                other.spostaPrenotazione(102, 1, new LocalDateTime(2027, 2, 10, 0, 0), 3, (s2, ok) -> done[0] = ok));
        // Waiting on the flag makes sure the slot is taken before the app tries to book it.
        waitFor(() -> done[0]);
        slots.getChildAt(0).performClick();
        click(ma, R.id.btnSposta);
        // The server refuses the out-of-date slot, and after the alert is dismissed the app is
        // still on the free-slot screen.
        waitFor(() -> message().contains("già impegnato"));
        alert().dismiss();
        assertTrue(shown(ma) instanceof FragmentOrariDisponibili);

        slots.getChildAt(1).performClick();
        click(ma, R.id.btnSposta);
        // The second slot is still free, so the move succeeds and the app returns to the bookings
        // list.
        waitFor(() -> shown(ma) instanceof Prenotazioni && rows(ma).getChildCount() == 2);
        List<String> moved = texts(rows(ma).getChildAt(0));
        // The moved booking now sorts first, with its new time, and its third text starts with the
        // new place.
        assertEquals(List.of("10/02/2027\n11:00", "Visita cardiologica"), moved.subList(0, 2));
        assertTrue(moved.get(2).startsWith("Ospedale di Magenta - Cardiologia"));
    }

    @Test
    public void familyUnitOpensWhenTheAppComesBackFromTheBackground() {
        // The controller version of the start leaves the activity's lifecycle in the test's hands.
        ActivityController<MainActivity> app = startAndAcceptEulaController();
        MainActivity ma = openNucleo(app.get(), "anna.verdi@example.it", "anna1");
        goBack(ma);
        // The second step of answerAfter pauses the activity, saves its state and stops it around
        // the menu click; after restart and resume the family unit still has to appear.
        answerAfter(() -> clickText(ma, "Sportello online"), () -> app.pause().saveInstanceState(new Bundle()).stop());
        app.restart().resume();
        waitFor(() -> shown(ma) instanceof nucleoFamilare && shown(ma).getView() != null);
    }

    @Test
    public void bookingsStayWhenThePhoneIsTurned() {
        ActivityController<MainActivity> app = startAndAcceptEulaController();
        MainActivity ma = openNucleo(app.get(), "anna.verdi@example.it", "anna1");
        openBookings(ma);
        // Adding the landscape qualifier and calling configurationChange changes the
        // configuration; the wait queries app.get() rather than the earlier ma reference.
        RuntimeEnvironment.setQualifiers("+land");
        app.configurationChange();
        waitFor(() -> shown(app.get()) instanceof Prenotazioni && rows(app.get()).getChildCount() == 2);
    }

    @Test
    public void leavingBookingsOrFreeSlotsBeforeTheServerAnswers() {
        MainActivity ma = openNucleo("anna.verdi@example.it", "anna1");
        // goBack runs as the second step while the bookings request is pending, and the family
        // unit must still be shown afterwards.
        answerAfter(() -> click(ma, R.id.btnPrenotazioni), () -> goBack(ma));
        assertTrue(shown(ma) instanceof nucleoFamilare);
        openBookings(ma);
        rows(ma).getChildAt(0).performClick();
        click(ma, R.id.btnSposta);
        waitFor(() -> shown(ma) instanceof FragmentOrariDisponibili && ((FragmentOrariDisponibili) shown(ma)).orari != null);
        FragmentOrariDisponibili orari = (FragmentOrariDisponibili) shown(ma);
        Calendario cal = (Calendario) find(orari.getView(), v -> v instanceof Calendario);
        cal.textDays[9].performClick();                      // 10 Feb, with free slots
        // The current month's slot object is kept so the wait can tell when the next month's fetch
        // has replaced it.
        Object febbraio = orari.orari;
        // ">" moves the calendar forward a month and "<" moves it back; going back starts a new
        // fetch, and the test leaves the screen during that fetch.
        findText(cal, ">").performClick();
        waitFor(() -> orari.orari != febbraio);
        answerAfter(() -> findText(cal, "<").performClick(), () -> goBack(ma));   // February's slots again
        assertTrue(shown(ma) instanceof Prenotazioni);
    }

    @Test
    public void freeSlotsThatCannotBeFetchedShowTheError() {
        MainActivity ma = openNucleo("anna.verdi@example.it", "anna1");
        openBookings(ma);
        rows(ma).getChildAt(0).performClick();
        // With the server stopped the free-slot fetch fails; the expected message contains a
        // double space and is matched exactly.
        AslServer.stop();
        click(ma, R.id.btnSposta);
        waitFor(() -> message().equals("Errore  di comunicazione con il server"));
        alert().dismiss();
        Calendario cal = (Calendario) find(shown(ma).getView(), v -> v instanceof Calendario);
        cal.textDays[9].performClick();                      // another day of the month not fetched
        ViewGroup slots = (ViewGroup) ((ScrollView) find(shown(ma).getView(), v -> v instanceof ScrollView)).getChildAt(0);
        // The failed fetch gives the day nothing to list, so no slot rows appear.
        assertEquals(0, slots.getChildCount());
    }

    @Test
    public void calendarFittedWhileItHasNoWidthStops() throws Exception {
        // The calendar is built outside any activity and measured to zero width.
        Calendario cal = new Calendario(RuntimeEnvironment.getApplication());
        cal.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // doFixTable runs on a daemon thread so that a hang cannot keep the JVM alive; the
        // 10-second join followed by isAlive turns a hang into a test failure.
        Thread fit = new Thread(() -> Calendario.doFixTable((LinearLayout) cal.getChildAt(0)));
        fit.setDaemon(true);
        fit.start();
        fit.join(10000);
        assertFalse(fit.isAlive());
    }

    /** Start, "Sportello online", log in on the login screen it opens, wait for the family unit. */
    private static MainActivity openNucleo(String user, String password) {
        return openNucleo(startAndAcceptEula(), user, password);
    }

    /**
     * This overload takes an activity that is already started, so the controller-based tests can
     * log in on their own instance.
     */
    private static MainActivity openNucleo(MainActivity ma, String user, String password) {
        clickText(ma, "Sportello online");
        // The wait also needs the login view, because the fields are looked up inside it.
        waitFor(() -> shown(ma) instanceof login && shown(ma).getView() != null);
        ((EditText) view(ma, R.id.loginCF)).setText(user);
        ((EditText) view(ma, R.id.loginPWD)).setText(password);
        click(ma, R.id.btnLogin);
        waitFor(() -> shown(ma) instanceof nucleoFamilare && shown(ma).getView() != null);
        return ma;
    }

    /** The family unit's bookings button, then Anna's two bookings listed. */
    private static void openBookings(MainActivity ma) {
        click(ma, R.id.btnPrenotazioni);
        waitFor(() -> shown(ma) instanceof Prenotazioni && rows(ma).getChildCount() == 2);
    }

    private static void save(MainActivity ma, String cf, String tessera) {
        ((EditText) view(ma, R.id.loginCF)).setText(cf);
        ((EditText) view(ma, R.id.loginPWD)).setText(tessera);
        click(ma, R.id.btnSave);
    }

    private static View view(MainActivity ma, int id) {
        // Ids are looked up in the shown fragment's view rather than in the activity, so btnSposta
        // resolves on whichever screen is visible, the bookings list or the info screen.
        return shown(ma).getView().findViewById(id);
    }

    private static void click(MainActivity ma, int id) {
        view(ma, id).performClick();
        // A waitFor whose condition is already true serves as a settling step after each click.
        waitFor(() -> true);
    }

    private static LinearLayout rows(MainActivity ma) {
        // lstNucleo is the row container on both the family unit screen and the bookings screen.
        return (LinearLayout) shown(ma).getView().findViewById(R.id.lstNucleo);
    }

    private static boolean selected(View row) {
        // A row counts as selected when its background colour equals button_color; a background
        // that is not a ColorDrawable would make the cast throw.
        return ((ColorDrawable) row.getBackground()).getColor() == row.getResources().getColor(R.color.button_color);
    }

    private static AlertDialog alert() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message() {
        // When no dialog exists this returns an empty string, so the equals and contains checks
        // inside waitFor conditions never meet null.
        return alert() == null ? "" : ((TextView) alert().findViewById(android.R.id.message)).getText().toString();
    }
}
