package it.zenleza.aslmilano1;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import aslserver.AslServer;

/**
 * Shared steps of the app's tests: the server stand-in, the start, waiting for background work,
 * finding and clicking what the screen shows, location fixes and taps.
 */
public class AppTestSupport {

    /** Starts the ASL server stand-in on the port that R.string.asl_server_address names. */
    public static void startServer() throws Exception {
        String address = RuntimeEnvironment.getApplication().getString(R.string.asl_server_address);
        AslServer.start(new URL(address).getPort(), new File("stubs/aslserver/data.json"));
    }

    /** Runs the main looper until the condition holds; background tasks run on their own threads. */
    public static void waitFor(BooleanSupplier condition) {
        // The 15 s limit runs on the wall clock, because background threads run in real time.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling first lets results posted to the main thread be handled before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            // The short sleep lets background threads get on between checks.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    public static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Robolectric reports no state for external storage, which a device always has. */
    public static void deviceStorageMounted() {
        File external = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // Marking the app's external files folder as mounted lets code that checks storage state
        // carry on.
        ShadowEnvironment.setExternalStorageState(external, Environment.MEDIA_MOUNTED);
    }

    /** Starts MainActivity and waits for the EULA dialog, which shows on a first start. */
    public static MainActivity startAndAcceptEula() {
        return startAndAcceptEulaController().get();
    }

    /** As startAndAcceptEula, for tests that then take the activity through its lifecycle. */
    public static ActivityController<MainActivity> startAndAcceptEulaController() {
        deviceStorageMounted();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The dialog may show only after start-up work, so this waits for it instead of checking
        // once.
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This runs what accepting the EULA posts to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Does step with the server calls that it starts held back, then meanwhile (what the user does
     * before the server answers), then lets the calls run and their answers arrive.
     */
    public static void answerAfter(Runnable step, Runnable meanwhile) {
        List<Runnable> held = new ArrayList<>();
        // From here on, every AsyncTask started is put in held instead of running.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        step.run();
        // step must start at least one task, or this times out after 15 s.
        waitFor(() -> !held.isEmpty());
        // Restoring normal execution here means tasks that meanwhile starts are not held.
        ShadowPausedAsyncTask.overrideExecutor(null);
        meanwhile.run();
        // Held tasks run in the order they were started, on the test thread. The idle below then
        // delivers their results.
        while (!held.isEmpty())
            held.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user goes back; the screen left is gone once its exit animation ends. */
    public static void goBack(MainActivity ma) {
        ma.onBackPressed();
        // idleFor moves the looper clock on by a second, enough for the exit animation, without
        // waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The texts of the visible TextViews under a view, in layout order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // Hidden views and everything under them are left out, whether GONE or INVISIBLE.
        if (v.getVisibility() != View.VISIBLE)
            return out;
        // Empty texts are left out.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** The fragment shown in MainActivity's content container. */
    public static Fragment shown(MainActivity ma) {
        return ma.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The first view under v, v included, in layout order, that the test accepts; null if none does. */
    public static View find(View v, Predicate<View> test) {
        if (test.test(v))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), test);
                if (f != null)
                    return f;
            }
        return null;
    }

    /** The first TextView under v whose text starts with text; null if none does. */
    public static TextView findText(View v, String text) {
        return (TextView) find(v, t -> t instanceof TextView && ((TextView) t).getText().toString().startsWith(text));
    }

    /** Clicks the view that handles clicks for a text (or its start) in the content container, as a user's tap does. */
    public static void clickText(MainActivity ma, String text) {
        View v = findText(ma.findViewById(R.id.container), text);
        if (v == null)
            throw new AssertionError("not on screen: " + text);
        // This walks up to the nearest ancestor with a click listener, as a tap on the text
        // reaches the view that handles it.
        while (!v.hasOnClickListeners())
            v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A fix that the device's GPS reports at lat, lng. */
    public static void fix(double lat, double lng) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        // The fix is stamped with the current time, as a live fix is.
        loc.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(loc);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger's tap at x, y of the view. */
    public static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart and with no move, stay under the long-press
        // timeout, so they read as a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
