package it.zenleza.aslmilano1;

import static it.zenleza.aslmilano1.AppTestSupport.*;
import static it.zenleza.android.offlineArchive.offlineArchiveResult.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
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

import aslserver.AslServer;
import it.zenleza.android.offlineArchive;

/** Job 11: archives updated from the server, the bundled copy otherwise, and offlineArchive's failures. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    private static final String NUOVO = "Gruppo di cammino Nuovo";
    private static final String ZIP = "GruppiCammino.zip", XML = "GruppiCammino.xml";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stopServer() {
        AslServer.stop();
    }

    @Test
    public void newerServerArchiveIsShownElseTheBundledOne() throws Exception {
        MainActivity ma = startAndAcceptEula();               // server down
        assertFalse(openGruppiCammino(ma).contains(NUOVO));
        assertTrue(ma.toShow.size() > 0);

        serve(archivioConNuovo());
        ConnectivityManager cm = (ConnectivityManager) ma.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);               // no connection: the server is not asked
        assertFalse(openGruppiCammino(ma).contains(NUOVO));

        shadowOf(cm).setActiveNetworkInfo(net);
        assertTrue(openGruppiCammino(ma).contains(NUOVO));
    }

    @Test
    public void badDownloadsAreRefused() throws Exception {
        String dir = tmp.newFolder("dati").getPath();
        assertEquals(data_is_new, check(archive(dir, false)));    // server down: bundled copy
        byte[] bundled = Files.readAllBytes(new File(dir, XML).toPath());

        serve(archivioConNuovo());
        assertEquals(data_is_old, check(archive(dir, true)));     // announced hash differs from the file
        assertArrayEquals(bundled, Files.readAllBytes(new File(dir, XML).toPath()));

        serve(zip("altro.xml", "<altro/>"));
        assertEquals(required_files_missing, check(archive(dir, false)));

        byte[] good = zip(XML, bundledXml());
        serve(Arrays.copyOf(good, good.length / 2));
        assertEquals(cannot_extract_resource, check(archive(dir, false)));
        assertFalse(new File(dir, XML).exists());
    }

    private static java.util.List<String> openGruppiCammino(MainActivity ma) {
        if (!(shown(ma) instanceof MainMenu))
            ma.getHeader().findViewById(R.id.btnBack).performClick();
        waitFor(() -> shown(ma) instanceof MainMenu);
        ((MainMenu) shown(ma)).mBtnGruppiCammino.performClick();
        waitFor(() -> shown(ma) instanceof list_geolocation && shown(ma).getView() != null);
        waitFor(() -> true);
        return texts(shown(ma).getView());
    }

    private static Fragment shown(MainActivity ma) {
        return ma.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static offlineArchive archive(String dir, boolean wrongHash) {
        String address = RuntimeEnvironment.getApplication().getString(R.string.asl_server_address);
        offlineArchive a = new offlineArchive(dir, ZIP, new AppServerComm(address), RuntimeEnvironment.getApplication().getAssets()) {
            @Override
            protected resourceInfo getServerResourceInfo() {
                resourceInfo ri = super.getServerResourceInfo();
                if (wrongHash && ri != null)
                    ri.sha = "0";
                return ri;
            }
        };
        a.addDataFile(XML, true);
        return a;
    }

    private static offlineArchive.offlineArchiveResult check(offlineArchive a) {
        offlineArchive.offlineArchiveResult[] result = new offlineArchive.offlineArchiveResult[1];
        a.checkStatus(true, r -> result[0] = r);
        waitFor(() -> result[0] != null);
        return result[0];
    }

    /** Puts the archive in the stand-in's files folder beside a copy of its data, and starts it. */
    private void serve(byte[] archive) throws Exception {
        AslServer.stop();
        File data = new File(tmp.getRoot(), "data.json");
        if (!data.exists())
            Files.copy(new File("stubs/aslserver/data.json").toPath(), data.toPath());
        new File(tmp.getRoot(), "files").mkdirs();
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
        String item = xml.substring(xml.indexOf("<Item>"), xml.indexOf("</Item>") + 7);
        item = item.replaceFirst("<nome>[^<]*</nome>", "<nome>" + NUOVO + "</nome>");
        return zip(XML, xml.replace("</Gruppi_Cammino>", item + "</Gruppi_Cammino>"));
    }

    private static byte[] zip(String entry, String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(out)) {
            zos.putNextEntry(new ZipEntry(entry));
            zos.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }
}
