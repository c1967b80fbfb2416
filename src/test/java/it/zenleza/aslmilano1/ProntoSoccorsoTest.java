/*
 * Checks the emergency-room waiting screen, which lists hospitals and fills in live queues from
 * the server when it can reach it. openInfoCode waits until txtLastCode has text, as the sign that
 * a load has finished. rows casts each child of the container to psItem, and rows that carry queue
 * data are psItemFull. The tests vary the server (running, never started, stopped part-way
 * through) and the Joda clock offset, and tearDown resets both.
 */
package it.zenleza.aslmilano1;

import static it.zenleza.aslmilano1.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import aslserver.AslServer;
import it.zenleza.aslmilano1.CustomViews.psItem;
import it.zenleza.aslmilano1.CustomViews.psItemFull;

/** ER wait times ("Info code") from ListaPS.zip with the server's live queues. */
@RunWith(RobolectricTestRunner.class)
public class ProntoSoccorsoTest {

    @After
    public void tearDown() {
        AslServer.stop();
        // Puts Joda back on the system clock after the offset test.
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void queuesPerTypeByDistanceCallAndDetail() throws Exception {
        startServer();
        MainActivity ma = startAndAcceptEula();
        // The position is set first, because the rows are ordered by distance from it.
        fix(45.531, 9.05);                          // near Rho: Rho, then Bassini, then Sesto
        // The wait makes sure a location exists before the screen is opened, so the distances can
        // be filled in.
        waitFor(() -> ma.mCurrentLocation != null);
        CodeProntoSoccorsi cps = openInfoCode(ma);

        List<psItem> rows = rows(cps);
        assertEquals("Rho", rows.get(0).txtShortName.getText().toString());
        // The first row is a plain psItem without queues, and its update text is "non disp.".
        assertFalse(rows.get(0) instanceof psItemFull);
        assertEquals("non disp.", rows.get(0).txtLastUpdated.getText().toString());
        assertEquals("Bassini", rows.get(1).txtShortName.getText().toString());
        // Queue counts are shown padded to two digits, so 4 appears as "04".
        assertEquals("04", ((psItemFull) rows.get(1)).txtWaitQueueAll.getText().toString());
        assertEquals("Sesto S.G.", rows.get(2).txtShortName.getText().toString());
        assertEquals("12", ((psItemFull) rows.get(2)).txtWaitQueueAll.getText().toString());
        assertEquals("10", ((psItemFull) rows.get(2)).txtVisitQueueAll.getText().toString());
        assertTrue(rows.get(1).txtDistance.getText().length() > 0);
        // txtLastCode no longer reading "non disp." shows that the server answered.
        assertNotEquals("non disp.", cps.txtLastCode.getText().toString());

        // Each type button rebuilds the container with the hospitals of that type only.
        cps.getView().findViewById(R.id.btnPediatrico).performClick();
        rows = rows(cps);
        assertEquals(2, rows.size());
        assertEquals("Rho Pediatrico", rows.get(0).txtShortName.getText().toString());
        assertEquals("Bassini Pediatrico", rows.get(1).txtShortName.getText().toString());
        assertEquals("03", ((psItemFull) rows.get(1)).txtWaitQueueAll.getText().toString());

        cps.getView().findViewById(R.id.btnOstetrico).performClick();
        rows = rows(cps);
        assertEquals("Rho Ostetrico", rows.get(0).txtShortName.getText().toString());
        assertEquals("Sesto Ostetrico", rows.get(1).txtShortName.getText().toString());
        assertEquals("fuori linea", rows.get(1).txtLastUpdated.getText().toString());   // 25 minutes old

        rows.get(1).btnPhone.performClick();
        // Confirming the dialog starts an ACTION_CALL intent carrying the hospital's tel: number.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(ma).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0257991300", call.getDataString());

        cps.getView().findViewById(R.id.btnGenerale).performClick();
        // Back in the general list, the third row opens its detail; the looper idle lets the
        // fragment change finish before shown is read.
        rows(cps).get(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DetailFarmacia detail = (DetailFarmacia) shown(ma);
        List<String> shown = texts(detail.getView().findViewById(R.id.bContent));
        // The detail lists a queue label together with its count, here 7.
        assertTrue(shown.contains("urgenza minore"));
        assertTrue(shown.contains("7"));
        assertEquals(View.VISIBLE, detail.mapContainer.getVisibility());
    }

    @Test
    public void unreachableServerShowsNoQueuesUntilRefresh() throws Exception {
        // The server is not started here, so the screen loads without queue data.
        MainActivity ma = startAndAcceptEula();
        CodeProntoSoccorsi cps = openInfoCode(ma);
        assertEquals("non disp.", cps.txtLastCode.getText().toString());
        // The same row object is checked again after each refresh, so these assertions only pass
        // if refresh updates the rows in place.
        psItemFull sesto = (psItemFull) rows(cps).get(0);
        assertEquals("fuori linea", sesto.txtLastUpdated.getText().toString());
        // Without server data the queue field is empty and the row reads "fuori linea".
        assertEquals("", sesto.txtWaitQueueAll.getText().toString());

        startServer();
        cps.btnRefresh.performClick();
        // Refresh asks the server again; the wait ends when txtLastCode changes.
        waitFor(() -> !"non disp.".equals(cps.txtLastCode.getText().toString()));
        assertEquals("12", sesto.txtWaitQueueAll.getText().toString());

        AslServer.stop();
        cps.btnRefresh.performClick();
        // Stopping the server and refreshing again clears the queues.
        waitFor(() -> "non disp.".equals(cps.txtLastCode.getText().toString()));
        assertEquals("", sesto.txtWaitQueueAll.getText().toString());
    }

    @Test
    public void queueTimesShiftedToTheDeviceClock() throws Exception {
        // The offset is 2 * 3600 * 1000 = 7,200,000 ms.
        DateTimeUtils.setCurrentMillisOffset(2 * 3600 * 1000L);   // the device clock runs two hours ahead
        startServer();
        MainActivity ma = startAndAcceptEula();
        CodeProntoSoccorsi cps = openInfoCode(ma);
        psItemFull sesto = (psItemFull) rows(cps).get(0);
        // Despite the two-hour gap, the row is not marked "fuori linea" and shows its queues.
        assertEquals("", sesto.txtLastUpdated.getText().toString());
        assertEquals("12", sesto.txtWaitQueueAll.getText().toString());
    }

    private static CodeProntoSoccorsi openInfoCode(MainActivity ma) {
        clickText(ma, "Info code Pronto Soccorso");
        waitFor(() -> shown(ma) instanceof CodeProntoSoccorsi);
        CodeProntoSoccorsi cps = (CodeProntoSoccorsi) shown(ma);
        // Any text counts, "non disp." included, so the wait ends both when the server answers and
        // when it fails.
        waitFor(() -> cps.txtLastCode.getText().length() > 0);
        return cps;
    }

    private static List<psItem> rows(CodeProntoSoccorsi cps) {
        ViewGroup container = cps.getView().findViewById(R.id.container);
        List<psItem> rows = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++)
            rows.add((psItem) container.getChildAt(i));
        return rows;
    }
}
