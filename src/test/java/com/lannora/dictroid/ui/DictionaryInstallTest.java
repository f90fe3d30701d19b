/*
 * Drives the dictionary install on a fresh device end to end: setUp zips the test database, serves
 * it from a local HTTP server and writes a catalogue naming that server, then each test launches
 * the app, answers its prompt and waits for the outcome. The server records every request path
 * and, for the setUp zip, sends half the bytes and then blocks on the release latch, so a test can
 * see the progress bar mid-download or cancel while it is held. Tests change served or rewrite the
 * catalogue before launching to get the not-found, fallback, non-zip and local-zip cases.
 */
package com.lannora.dictroid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;

import com.lannora.dictroid.host.AndroidHost;
import com.lannora.dictroid.host.TestDictionary;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.Language;
import com.lannora.hanping.app.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A fresh device installs the dictionary through the install prompt: from the catalogue's server
 * over HTTP, from a local zip, and the cancel and error results.
 */
@RunWith(RobolectricTestRunner.class)
public class DictionaryInstallTest {

    /**
     * The path the catalogue gives as remotePath and the only path the server answers with a body;
     * any other path gets a 404.
     */
    private static final String ZIP_PATH = "/dicts/zh/cccedict_raw.zip";

    private AndroidHost host;
    private Activity launched;
    private HttpServer server;
    private byte[] zip;
    /**
     * Paths of every HTTP request in arrival order; copy-on-write because handler threads add to
     * it while the test thread reads it.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /** Holds the second half of the zip back until counted down. */
    private final CountDownLatch release = new CountDownLatch(1);
    /** What the server answers for the zip's path; null: 404. */
    private volatile byte[] served;

    @Before
    public void setUp() throws Exception {
        AndroidHost.newProcess();
        host = new AndroidHost();
        File external = Environment.getExternalStorageDirectory();
        // The raw database is written to external storage only to be read back, zipped and
        // deleted, so the device starts with no dictionary file.
        zip = storedZip(TestDictionary.writeRaw(new File(external, "cccedict_raw.db")));
        served = zip;
        // Port 0 takes any free port; the catalogue reads the chosen one back through getAddress.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // A cached pool gives each exchange its own thread, so a handler blocked on the latch does
        // not stop the server answering further requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            byte[] body = served;
            if (body == null || !ZIP_PATH.equals(exchange.getRequestURI().getPath())) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // The length sent is the full body, so the client knows the total while only the first
            // half has arrived.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, body.length / 2);
                out.flush();
                // Compared by identity, so only the setUp zip waits on the latch and other bodies,
                // such as the HTML page, go out whole at once. A 65537-byte body would send 32768
                // bytes before the wait and 32769 after.
                if (body == zip) release.await();
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (Exception e) {
                // the app aborted the download
            }
        });
        server.start();
        catalogue("localhost:" + server.getAddress().getPort());
    }

    /**
     * Writes appcat.xml in the external storage root with one CC-CEDICT entry; servers is a
     * comma-separated host:port list, and a second call replaces the earlier catalogue.
     */
    private static void catalogue(String servers) throws IOException {
        String appcat = "<appcat servers=\"" + servers + "\">"
                + "<adf uri=\"dictroid:/zh/dict/cccedict\" versionCode=\"1\" name=\"CC-CEDICT\""
                + " remotePath=\"" + ZIP_PATH + "\" fullLength=\"65536\"/></appcat>";
        Files.write(new File(Environment.getExternalStorageDirectory(), "appcat.xml").toPath(),
                appcat.getBytes("UTF-8"));
    }

    /** The raw database zipped as catalogue zips are, its size in the entry header. */
    private static byte[] storedZip(File raw) throws IOException {
        byte[] db = Files.readAllBytes(raw.toPath());
        // Only the zip remains on the device; the entry keeps the database file's name.
        raw.delete();
        ZipEntry entry = new ZipEntry(raw.getName());
        // ZipOutputStream rejects a STORED entry whose size or CRC is unset, so both are taken
        // from the bytes before putNextEntry.
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(db.length);
        CRC32 crc = new CRC32();
        crc.update(db);
        entry.setCrc(crc.getValue());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(entry);
            out.write(db);
        }
        return bytes.toByteArray();
    }

    @After
    public void tearDown() {
        // Counted down first so a handler still waiting on the latch after a cancel or early
        // failure can finish before the server stops.
        release.countDown();
        server.stop(0);
    }

    /** Launches the app and presses OK on its install prompt; returns the install screen. */
    private Activity confirmInstall() {
        launched = host.launch();
        host.run(60000);
        // A fresh device must land on the install screen with the install prompt showing.
        assertEquals(DictionaryInstallActivity.class, host.top().getClass());
        assertTrue(host.screenText().contains(host.app().getString(R.string.install_dictionary)));
        // Taken before the click, which can change the top activity, so tests can read this
        // screen's result later.
        Activity install = host.top();
        ((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return install;
    }

    /** The install done, the app has come up anew to its search screen, and settles there. */
    private boolean searchScreenWithDictionary() {
        // Needs a SearchActivity other than the one first launched, showing the app came up anew
        // after the install; it then runs on and checks the search screen is still on top.
        boolean done = dictFile().exists() && host.top() instanceof SearchActivity
                && host.top() != launched;
        if (done) host.run(20000);
        return done && host.top() instanceof SearchActivity;
    }

    private static File dictFile() {
        return AppUtils.getDictFile(Language.ZH, "cccedict");
    }

    @Test
    public void installsOverHttpWithProgressAndComesUpToSearch() {
        Activity install = confirmInstall();
        // The expected size in megabytes, cut to four characters: a 65536-byte zip gives 0.0625,
        // shown as 0.06.
        String downloading = host.app().getString(R.string.downloading_data,
                String.valueOf(zip.length / 1024.0 / 1024).substring(0, 4));
        assertTrue(host.runUntil(() -> host.dialog() instanceof ProgressDialog
                && host.screenText().contains(downloading), 20000));
        // half the zip has come: the bar stands part way
        ProgressDialog progress = (ProgressDialog) host.dialog();
        // The server is holding the second half, so progress must lie strictly between zero and
        // the maximum.
        assertTrue(progress.getProgress() + "/" + progress.getMax(),
                progress.getProgress() > 0 && progress.getProgress() < progress.getMax());
        release.countDown();
        assertTrue(host.runUntil(this::searchScreenWithDictionary, 60000));
        assertEquals(Activity.RESULT_OK, shadowOf(install).getResultCode());
        assertEquals(List.of(ZIP_PATH), requests);
        // configured from the raw download, its temporary folder gone
        assertFalse(new File(dictFile().getParentFile().getPath() + ".tmp").exists());
    }

    @Test
    public void installsFromLocalZipBeforeTheServer() throws Exception {
        // A copy of the zip in the external storage root; served is cleared so a server request
        // would fail, and the empty request list shows none was made.
        Files.write(new File(Environment.getExternalStorageDirectory(), "cccedict_raw.zip").toPath(),
                zip);
        served = null;
        confirmInstall();
        assertTrue(host.runUntil(this::searchScreenWithDictionary, 60000));
        assertEquals(List.of(), requests);
    }

    @Test
    public void cancelEndsTheInstallAndTheApp() {
        Activity install = confirmInstall();
        // The held second half keeps the progress dialog up long enough to press its cancel
        // button.
        assertTrue(host.runUntil(() -> host.dialog() instanceof ProgressDialog, 20000));
        ((ProgressDialog) host.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(host.runUntil(() -> host.top() == null, 20000));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(install).getResultCode());
        assertFalse(dictFile().exists());
    }

    @Test
    public void serverWithoutTheZipShowsServerNotFound() {
        served = null;
        Activity install = confirmInstall();
        String notFound = host.app().getString(R.string.server_not_found);
        // The message must show after the progress dialog has gone.
        assertTrue(host.runUntil(() -> host.screenText().contains(notFound)
                && !(host.dialog() instanceof ProgressDialog), 20000));
        assertEquals(List.of(ZIP_PATH), requests);
        ((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(host.runUntil(() -> host.top() == null, 20000));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(install).getResultCode());
        assertFalse(dictFile().exists());
    }

    @Test
    public void anUnreachableServerFallsBackToTheNext() throws Exception {
        // Released at once so the download from the working server does not wait.
        release.countDown();
        // Port 1 is listed ahead of the test server, so the install succeeds only if the app moves
        // on to the second entry.
        catalogue("localhost:1,localhost:" + server.getAddress().getPort());
        confirmInstall();
        assertTrue(host.runUntil(this::searchScreenWithDictionary, 60000));
    }

    @Test
    public void aDownloadThatIsNoZipIsRefused() {
        // Not the setUp zip array, so the server sends it whole with status 200.
        served = "<html>maintenance</html>".getBytes();
        confirmInstall();
        String refused = host.app().getString(R.string.unable_to_download_dictionary);
        assertTrue(host.runUntil(() -> host.screenText().contains(refused), 20000));
        assertFalse(dictFile().exists());
    }

    @Test
    public void tooLittleSpaceRefusesAndTheSearchScreenOffersARetry() {
        // External storage reports four blocks in total, all free and available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4, 4, 4);
        // No install prompt is confirmed here: the space message is expected straight after
        // launch.
        host.launch();
        host.run(60000);
        String noSpace = host.app().getString(R.string.insufficient_space_on_sd_card);
        assertTrue(host.screenText(), host.screenText().contains(noSpace));
        ((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(20000);
        assertTrue(host.top() instanceof SearchActivity);
        assertTrue(host.screenText(), host.screenText().contains(host.app().getString(R.string.retry)));
        assertEquals(List.of(), requests);
    }
}
