package it.zenleza.aslmilano1;

import static it.zenleza.aslmilano1.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import aslserver.AslServer;

/** Info pages and their links, the SOS page, the video. */
@RunWith(RobolectricTestRunner.class)
public class InfoPagesTest {

    @After
    public void stopServer() {
        AslServer.stop();
    }

    @Test
    public void infoPagesOpenFromTheirButtonsAndRouteTheirLinks() throws Exception {
        MainActivity a = startAndAcceptEula();
        // A kind is removed from the set once it has been followed. The final empty-set check
        // therefore needs each kind to appear on at least one of the pages visited.
        Set<String> toFollow = new HashSet<>(Set.of("dialto", "http", "page"));
        a.findViewById(R.id.btnInfoASL).performClick();
        openedPage(a, "info", toFollow);
        String[][] voci = {{"Vaccinazioni e screening", "infovs"}, {"EVENTI", "asl_eventi"},
                {"EDICOLA", "asl_edicola"}, {"MULTILINGUA", "expoml"}};
        for (String[] v : voci) {
            clickText(a, v[0]);
            openedPage(a, v[1], toFollow);
        }
        clickText(a, "EXPO CARE");
        String[][] expo = {{a.getString(R.string.MedTuristi), "turisti"},
                {a.getString(R.string.Disabilita), "disabilita"}, {a.getString(R.string.Mobilita), "mobilitadisab"}};
        for (String[] v : expo) {
            clickText(a, v[0]);
            openedPage(a, v[1], toFollow);
            // Backing out of a sub-page returns to EXPO CARE, which is what lets the next label be
            // clicked.
            assertTrue(shown(a) instanceof EXPOcare);
        }
        // An empty set here means that a dial, a web and an archive link were each followed.
        assertEquals(Set.of(), toFollow);

        // content: opens a viewer, or with no viewer installed shows the no-reader dialog
        a.onBackPressed();
        clickText(a, "Vaccinazioni e screening");
        waitFor(() -> shown(a) instanceof html_visualizer);
        WebView w = webView(a);
        // When a viewer exists, the content URI is handed to an activity marked
        // FLAG_ACTIVITY_NO_HISTORY.
        assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "content://x/y.pdf"));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals("content://x/y.pdf", view.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY, view.getFlags());
        // From here, starting an activity that nothing resolves throws, which brings out the
        // no-reader path for the same URL.
        shadowOf(a.getApplication()).checkActivities(true);
        assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "content://x/y.pdf"));
        assertEquals("Errore apertura pdf", texts(latestDialog().getWindow().getDecorView()).get(0));
    }

    @Test
    public void sosNumbersDialErPagesOpenAndWhereAreUIsStartedOrOffered() throws Exception {
        MainActivity a = startAndAcceptEula();
        a.findViewById(R.id.btnEmergencyCall).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String[][] numeri = {{"Numero Unico\nEuropeo", "112"}, {"Call Center", "800103103"}};   // addSOSWhite, addSOS
        for (String[] n : numeri) {
            clickText(a, n[0]);
            Intent dial = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:" + n[1], dial.getDataString());
        }
        clickText(a, "Pronto\nSoccorsi");
        openedPage(a, "tel_soccorsi", new HashSet<>());    // links followed once, on the info pages
        clickText(a, "Pronto\nSoccorsi\nPediatrici\ne Ostetrici");
        openedPage(a, "tel_soccorsi2", new HashSet<>());
        assertTrue(shown(a) instanceof paginaSOS);

        clickText(a, "clicca qui per scaricare l'app");
        // While the app is not installed, the link opens its store listing.
        assertEquals("market://details?id=it.Beta80Group.whereareu", shadowOf(a).getNextStartedActivity().getDataString());

        // A package with a launcher activity is registered so that a launch intent can be resolved
        // for it.
        PackageInfo app = new PackageInfo();
        app.packageName = "it.Beta80Group.whereareu";
        shadowOf(a.getPackageManager()).installPackage(app);
        ComponentName main = new ComponentName(app.packageName, app.packageName + ".Main");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(main, launcher);
        // The SOS page is reopened so that it sees the newly installed app and offers the start
        // link instead.
        a.onBackPressed();
        a.findViewById(R.id.btnEmergencyCall).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        clickText(a, "clicca qui per avviare l'app");
        assertEquals(main, shadowOf(a).getNextStartedActivity().getComponent());
    }

    @Test
    public void videoButtonPlaysTheVideoUrl() throws Exception {
        // This is the only test here that needs the server, because it fetches the video bytes.
        startServer();
        MainActivity a = startAndAcceptEula();
        View video = a.findViewById(R.id.otherButton);
        assertEquals(View.VISIBLE, video.getVisibility());
        video.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(a) instanceof VideoFragment);
        ShadowVideoView player = shadowOf((VideoView) a.findViewById(R.id.videoView));
        assertEquals(a.getString(R.string.video_url), player.getVideoURIString());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        HttpURLConnection served = (HttpURLConnection) new URL(player.getVideoURIString()).openConnection();
        assertEquals(200, served.getResponseCode());
        // The URI must serve exactly the bytes of the file under stubs/aslserver/files.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/aslserver/files/video2015.mp4")), served.getInputStream().readAllBytes());
    }

    @Test
    public void missingArchiveShowsItsErrorMessage() {
        MainActivity a = startAndAcceptEula();
        DialogInterface eula = latestDialog();
        // The "assente" folder does not exist, so the page cannot open.
        a.ShowHTML("assente", R.string.ErrDatiScreening);
        // Waits for a dialog other than the EULA one that is also showing.
        waitFor(() -> latestDialog() != eula && latestDialog().isShowing());
        // The message joins the caller's error text with the generic internet-or-memory text, in
        // that order.
        assertEquals(a.getString(R.string.ErrDatiScreening) + a.getString(R.string.ErrGenericInternetMemory),
                shadowOf(latestDialog()).getMessage().toString());
        assertTrue(shown(a) instanceof MainMenu);
    }

    /**
     * Checks that the page shown is name/index.htm, follows through the page's WebViewClient its
     * first link of each kind still to follow (taking that kind off), then goes back out of the page.
     */
    private static void openedPage(MainActivity a, String name, Set<String> toFollow) throws Exception {
        waitFor(() -> shown(a) instanceof html_visualizer);
        WebView w = webView(a);
        String url = shadowOf(w).getLastLoadedUrl();
        // getDataPath() is the archive's root, and each page opens at its folder's index.htm.
        assertEquals("file://" + a.getDataPath() + "/" + name + "/index.htm", url);
        // Adding the entry by hand gives the back presses history to step through.
        shadowOf(w).pushEntryToHistory(url);
        WebViewClient client = shadowOf(w).getWebViewClient();
        Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(new String(Files.readAllBytes(Paths.get(url.substring(7))), "UTF-8"));
        while (m.find()) {
            String link = m.group(1);
            String kind = link.startsWith("dialto://") ? "dialto" : link.startsWith("http") ? "http" : "page";
            // remove returns false for a kind already followed, so only the first link of each
            // kind is tried.
            if (!toFollow.remove(kind))
                continue;
            if (kind.equals("dialto")) {
                assertTrue(client.shouldOverrideUrlLoading(w, link));
                assertEquals("Vuoi chiamare il numero " + link.substring(9) + "?", shadowOf(latestDialog()).getMessage().toString());
                latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                Intent call = shadowOf(a).getNextStartedActivity();
                // Confirming starts a direct call (ACTION_CALL), whereas the SOS numbers only open
                // the dialer.
                assertEquals(Intent.ACTION_CALL, call.getAction());
                assertEquals("tel:" + link.substring(9), call.getDataString());
            } else if (kind.equals("http")) {
                assertTrue(client.shouldOverrideUrlLoading(w, link));
                Intent view = shadowOf(a).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, view.getAction());
                assertEquals(link, view.getDataString());
            } else {    // a page of the archive loads in place and back returns to the first page
                String page = url.replace("index.htm", link);
                // Returning false leaves the WebView to load the archive page itself.
                assertFalse(client.shouldOverrideUrlLoading(w, page));
                w.loadUrl(page);
                shadowOf(w).pushEntryToHistory(page);
                a.onBackPressed();
                shadowOf(Looper.getMainLooper()).idle();
                // Back returns to the first page within the same WebView instead of leaving the
                // screen.
                assertSame(w, webView(a));
                assertEquals(url, w.getOriginalUrl());
            }
        }
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the page is left, no back handler remains set.
        assertNull(a.backHandler);
    }

    private static WebView webView(MainActivity a) {
        // The WebView is the first child of the shown fragment's root view.
        return (WebView) ((ViewGroup) shown(a).getView()).getChildAt(0);
    }
}
