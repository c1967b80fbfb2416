/*
 * Checks the first start of the app. The EULA is unpacked from an archive into the data path and
 * shown in a dialog's WebView. The hash of the accepted archive is stored in preferences, so a
 * later start does not show the dialog again. The navigation test opens the emergency page and
 * returns through the header back button, or through a right swipe sent to m_SwipeManager as
 * synthetic touch events.
 */
package it.zenleza.aslmilano1;

import static it.zenleza.aslmilano1.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import it.zenleza.android.utilities;

/** Start, EULA, main menu, header back and swipe back. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void eulaFromArchiveAcceptedOnceThenMainMenu() {
        MainActivity first = startAndAcceptEula();
        String eula = first.getDataPath() + "/eula/index.htm";
        assertTrue(new File(eula).exists());
        // lastEulaHash is the archive's SHA from utilities.getFileSha, and the same value is saved
        // under the lastEulaHash preference.
        assertEquals(utilities.getFileSha(first.getDataPath() + "/eula.zip"), first.lastEulaHash);
        assertEquals(first.lastEulaHash, first.prefs.getString("lastEulaHash", ""));
        List<String> menu = texts(first.findViewById(R.id.menuContainer));
        assertTrue(menu.contains("Farmacie"));
        assertTrue(menu.contains("Medici e pediatri"));
        assertTrue(menu.contains("Info code Pronto Soccorso"));
        // The first activity is finished before a second one is built; the stored preference is
        // what carries over.
        first.finish();

        shadowOf(Looper.getMainLooper()).idle();
        // The dialog count is remembered, so a new EULA dialog on the second start would raise it.
        int dialogs = org.robolectric.shadows.ShadowDialog.getShownDialogs().size();
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        // m_EULA being set marks that the second activity has handled the EULA; the twenty extra
        // waits give a dialog time to appear before the count is compared.
        waitFor(() -> again.get().m_EULA != null);
        for (int i = 0; i < 20; i++) waitFor(() -> true);
        assertEquals(dialogs, org.robolectric.shadows.ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void eulaShowsTheArchivePageAndRejectCloses() {
        deviceStorageMounted();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        WebView page = (WebView) find(latestDialog().getWindow().getDecorView(), v -> v instanceof WebView);
        // The WebView loads the unpacked index page from the data path.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/eula/index.htm"));
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Rejecting finishes the activity and stores no hash.
        assertTrue(controller.get().isFinishing());
        assertEquals("", controller.get().prefs.getString("lastEulaHash", ""));
    }

    @Test
    public void headerBackAndRightSwipeReturnFromPushedScreen() {
        MainActivity activity = startAndAcceptEula();
        activity.findViewById(R.id.btnEmergencyCall).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof paginaSOS);
        // The header's back button returns from the pushed screen to the main menu.
        activity.getHeader().findViewById(R.id.btnBack).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof MainMenu);

        activity.findViewById(R.id.btnEmergencyCall).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Moving from x 10 to 400 is a swipe to the right.
        swipe(activity, 10, 400);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof MainMenu);
        swipe(activity, 10, 400);   // on the main menu a swipe does not close the app
        assertFalse(activity.isFinishing());
    }

    private static void swipe(MainActivity activity, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // y stays fixed at 200 for every event, so the gesture is purely horizontal.
        float y = 200;
        activity.m_SwipeManager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 5; i++)
            activity.m_SwipeManager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, y, 0));
        // The UP event ends the gesture at t + 60, after the fifth MOVE at t + 50.
        activity.m_SwipeManager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, y, 0));
    }
}
