/*
 * Checks under Robolectric that the walking-group list (GruppiCammino) shows the archive
 * downloaded from the server when one is available, and the bundled copy when it is not. Each test
 * brings up a server on the port of R.string.asl_server_address. It is either AslServer, fed by
 * serve, or the test's own HttpServer from announce, which can give a chosen hash. stopServer
 * shuts both down after each test. Two tests drive the UI through openGruppiCammino, and one calls
 * offlineArchive directly through archive and check and compares the result codes.
 */
package it.zenleza.aslmilano1;

import static it.zenleza.aslmilano1.AppTestSupport.*;
import static it.zenleza.android.offlineArchive.offlineArchiveResult.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import aslserver.AslServer;
import it.zenleza.android.offlineArchive;
import it.zenleza.android.utilities;

/** Archives updated from the server, the bundled copy otherwise, and offlineArchive's failures. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    /**
     * Only the extra item added by archivioConNuovo has this name, so seeing it in the list shows
     * that the server's archive was used rather than the bundled one.
     */
    private static final String NUOVO = "Gruppo di cammino Nuovo";
    private static final String ZIP = "GruppiCammino.zip", XML = "GruppiCammino.xml";

    /**
     * A fresh folder for each test that holds the data.json copy, the files folder read by
     * AslServer, and the data folder of badDownloadsAreRefused.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set only by announce and null until then, hence the null check in stopServer.
     */
    private HttpServer fake;

    /**
     * Runs after every test so that the port taken from asl_server_address is free again for the
     * next test's server.
     */
    @After
    public void stopServer() {
        AslServer.stop();
        if (fake != null)
            fake.stop(0);
    }

    @Test
    public void newerServerArchiveIsShownElseTheBundledOne() throws Exception {
        MainActivity ma = startAndAcceptEula();               // server down
        assertFalse(openGruppiCammino(ma).contains(NUOVO));
        assertTrue(ma.toShow.size() > 0);

        serve(archivioConNuovo());
        ConnectivityManager cm = (ConnectivityManager) ma.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the same connection can be restored two steps later.
        NetworkInfo net = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);               // no connection: the server is not asked
        assertFalse(openGruppiCammino(ma).contains(NUOVO));

        // With the connection back, the served archive is downloaded and its extra item appears.
        shadowOf(cm).setActiveNetworkInfo(net);
        assertTrue(openGruppiCammino(ma).contains(NUOVO));
    }

    @Test
    public void downloadWithTheWrongHashGivesWayToTheBundledCopy() throws Exception {
        MainActivity ma = startAndAcceptEula();
        byte[] nuovo = archivioConNuovo();
        announce(nuovo, "0");                                  // first use: nothing local yet
        // The announced hash does not match the downloaded bytes, so the download is refused and
        // the non-empty bundled list is shown.
        assertFalse(openGruppiCammino(ma).contains(NUOVO));
        assertTrue(ma.toShow.size() > 0);

        File scaricato = tmp.newFile();
        Files.write(scaricato.toPath(), nuovo);
        // The hash is computed by utilities.getFileSha over the same bytes, so it matches whatever
        // form that method produces.
        announce(nuovo, utilities.getFileSha(scaricato.getPath()));
        assertTrue(openGruppiCammino(ma).contains(NUOVO));
    }

    @Test
    public void badDownloadsAreRefused() throws Exception {
        String dir = tmp.newFolder("dati").getPath();
        assertEquals(data_is_new, check(archive(dir)));           // server down: bundled copy

        // A well-formed zip without GruppiCammino.xml, which archive registers as a data file.
        serve(zip("altro.xml", "<altro/>"));
        assertEquals(required_files_missing, check(archive(dir)));

        byte[] good = zip(XML, bundledXml());
        // Half of a valid zip cannot be extracted, and no XML may be left in dir afterwards.
        serve(Arrays.copyOf(good, good.length / 2));
        assertEquals(cannot_extract_resource, check(archive(dir)));
        assertFalse(new File(dir, XML).exists());
    }

    /** A server of the test's own that announces the archive with the given hash and serves it. */
    private void announce(byte[] archive, String sha) throws Exception {
        stopServer();
        // Has the same fields as AslServer.infoRisorsa returns; the size is the real length of the
        // archive, but the hash is whatever the caller passes.
        String info = "{\"returnCode\":0,\"returnMessage\":\"OK\",\"returnValue\":{\"name\":\"" + ZIP
                + "\",\"url\":\"files/" + ZIP + "\",\"size\":" + archive.length
                + ",\"lastUpdated\":\"2026-01-01T00:00:00Z\",\"sha\":\"" + sha + "\"}}";
        URL address = new URL(RuntimeEnvironment.getApplication().getString(R.string.asl_server_address));
        // Uses the port of the app's configured address, so the app reaches this server with no
        // other setting.
        fake = HttpServer.create(new InetSocketAddress("localhost", address.getPort()), 0);
        // Only a request body that names the archive gets the info; any other request gets
        // returnCode 1.
        fake.createContext(address.getPath(), ex -> answer(ex,
                new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).contains(ZIP)
                        ? info : "{\"returnCode\":1,\"returnMessage\":\"-\"}"));
        // Serves the archive bytes under the path that AslServer uses for downloads.
        fake.createContext("/asl/files/" + ZIP, ex -> answer(ex, archive));
        fake.start();
    }

    private static void answer(HttpExchange ex, Object body) throws java.io.IOException {
        // The body must be a String, which is sent as UTF-8, or a byte array; both are sent with
        // the JSON content type.
        byte[] bytes = body instanceof String ? ((String) body).getBytes(StandardCharsets.UTF_8) : (byte[]) body;
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static java.util.List<String> openGruppiCammino(MainActivity ma) {
        // Goes back to the main menu first, so this helper can be called more than once within a
        // test.
        if (!(shown(ma) instanceof MainMenu))
            ma.getHeader().findViewById(R.id.btnBack).performClick();
        waitFor(() -> shown(ma) instanceof MainMenu);
        ((MainMenu) shown(ma)).mBtnGruppiCammino.performClick();
        // Waits until the list screen has a view, then reads every text in it.
        waitFor(() -> shown(ma) instanceof list_geolocation && shown(ma).getView() != null);
        waitFor(() -> true);
        return texts(shown(ma).getView());
    }

    private static offlineArchive archive(String dir) {
        String address = RuntimeEnvironment.getApplication().getString(R.string.asl_server_address);
        offlineArchive a = new offlineArchive(dir, ZIP, new AppServerComm(address), RuntimeEnvironment.getApplication().getAssets());
        // Registered with the flag true; a zip that lacks this file gives required_files_missing
        // in badDownloadsAreRefused.
        a.addDataFile(XML, true);
        return a;
    }

    private static offlineArchive.offlineArchiveResult check(offlineArchive a) {
        // The one-slot array lets the callback lambda store its result, and waitFor then waits
        // until the slot is filled.
        offlineArchive.offlineArchiveResult[] result = new offlineArchive.offlineArchiveResult[1];
        a.checkStatus(true, r -> result[0] = r);
        waitFor(() -> result[0] != null);
        return result[0];
    }

    /** Puts the archive in the stand-in's files folder beside a copy of its data, and starts it. */
    private void serve(byte[] archive) throws Exception {
        AslServer.stop();
        File data = new File(tmp.getRoot(), "data.json");
        // Copied only once per test, so a later serve in the same test reuses this file; AslServer
        // reads its archives from the files folder beside it.
        if (!data.exists())
            Files.copy(new File("stubs/aslserver/data.json").toPath(), data.toPath());
        new File(tmp.getRoot(), "files").mkdirs();
        // Overwrites any archive written by an earlier serve.
        Files.write(new File(tmp.getRoot(), "files/" + ZIP).toPath(), archive);
        String address = RuntimeEnvironment.getApplication().getString(R.string.asl_server_address);
        AslServer.start(new URL(address).getPort(), data);
    }

    private static String bundledXml() throws Exception {
        try (InputStream is = RuntimeEnvironment.getApplication().getAssets().open(ZIP);
             ZipInputStream zis = new ZipInputStream(is)) {
            while (!zis.getNextEntry().getName().equals(XML)) ;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            zis.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    /** The bundled archive with a copy of its first item under another name. */
    private static byte[] archivioConNuovo() throws Exception {
        String xml = bundledXml();
        // Takes the text from the first <Item> to the end of its closing tag; 7 is the length of
        // "</Item>".
        String item = xml.substring(xml.indexOf("<Item>"), xml.indexOf("</Item>") + 7);
        item = item.replaceFirst("<nome>[^<]*</nome>", "<nome>" + NUOVO + "</nome>");
        // The renamed copy is placed just before the closing root tag, so it becomes the last
        // item.
        return zip(XML, xml.replace("</Gruppi_Cammino>", item + "</Gruppi_Cammino>"));
    }

    private static byte[] zip(String entry, String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(out)) {
            // The zip holds just this one entry.
            zos.putNextEntry(new ZipEntry(entry));
            zos.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }
}
