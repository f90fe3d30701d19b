/*
 * Runs zip downloads end to end. Zips are built on the emulated external storage and handed to
 * DownloadFactory or AudioPackDownloader as file or http URLs, and Events records the listener
 * calls. Each download runs apart from the test thread, so every test pumps the host with runUntil
 * until Events reports done or an error. Each then checks the ordered event list, the byte count
 * and the files written. An in-process HttpServer serves the same bytes for the http path.
 * Archives with an entry that climbs out of the target, or that do not exist, end in an
 * IOException report.
 */
package com.lannora.dictroid.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.lannora.dictroid.host.AndroidHost;
import com.lannora.dictroid.host.TestDictionary;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** A download from a zip on the card, as the installer starts it through DownloadFactory. */
@RunWith(RobolectricTestRunner.class)
public class ZipDownloadTest {

    private final AndroidHost host = new AndroidHost();

    private final File external = Environment.getExternalStorageDirectory();

    /** Records what the listener is told, in order. */
    static class Events extends DownloadListener {
        /**
         * Start, entry, done, error and cancel calls are kept in arrival order. Byte progress is
         * kept apart, as the last count reported.
         */
        final List<String> seen = new ArrayList<>();
        long bytes;

        @Override public void onStart(long size, int count) { seen.add("start " + size + " " + count); }
        @Override public void onEntry(ZipEntry e) { seen.add("entry " + e.getName()); }
        @Override public void onBytes(long count) { bytes = count; }
        @Override public void onDone() { seen.add("done"); }
        @Override public void onError(Exception e) { seen.add("error " + (e instanceof IOException ? "io" : e)); }
        @Override public void onCancel() { seen.add("cancel"); }

        /**
         * True once the download has finished either way. A cancel alone does not end the wait.
         */
        boolean ended() {
            return seen.contains("done") || seen.stream().anyMatch(s -> s.startsWith("error"));
        }
    }

    private Events fetch(File zip, File target) throws Exception {
        Events events = new Events();
        // start() returns before the work is done, so completion is awaited by pumping the host
        // until ended() holds, within a 20000 limit.
        DownloadFactory.create(zip.toURI().toURL(), target, true, null, events).start();
        assertTrue(host.runUntil(events::ended, 20000));
        return events;
    }

    @Test
    public void localZipIsExtractedIntoTheTargetDir() throws Exception {
        // zipRaw writes the raw dictionary as a zip with the single entry cccedict_raw.db, as the
        // one entry event shows.
        File zip = TestDictionary.zipRaw(new File(external, "cccedict_raw.zip"));
        File target = new File(external, "dictroid/zh/dicts/cccedict.tmp");
        Events events = fetch(zip, target);
        File db = new File(target, "cccedict_raw.db");
        // The start event carries the zip's file size and its entry count, here 1.
        assertEquals("[start " + zip.length() + " 1, entry cccedict_raw.db, done]",
                events.seen.toString());
        // The last progress count equals the size of the extracted database, so bytes counts
        // uncompressed output.
        assertEquals(db.length(), events.bytes);
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // The extracted file opens as SQLite with one row per test entry.
        assertEquals(TestDictionary.ENTRIES.length, DatabaseUtils.queryNumEntries(raw, "entries"));
        raw.close();
    }

    @Test
    public void audioPackIsExtractedIntoItsLetterFoldersFromTheCardAndOverHttp() throws Exception {
        // There are three entries, a directory h/ and two files, so start reports 3 and the
        // directory is listed as an entry too.
        File zip = zip(new File(external, "dra_zh_audio_robin_base_1.zip"), "h/", "h/hao3.mp3", "n/ni3.mp3");
        File audio = new File(external, "dictroid/zh/audio/robin_base");
        Events events = new Events();
        AudioPackDownloader pack = new AudioPackDownloader(zip.toURI().toURL(), audio, null, events);
        pack.execute();
        assertTrue(host.runUntil(events::ended, 20000));
        assertEquals("[start " + zip.length() + " 3, entry h/, entry h/hao3.mp3, entry n/ni3.mp3, done]",
                events.seen.toString());
        // configure() succeeds after extraction, and each mp3 sits in its letter folder under the
        // audio dir.
        assertTrue(pack.configure());
        assertTrue(new File(audio, "h/hao3.mp3").isFile());
        assertTrue(new File(audio, "n/ni3.mp3").isFile());

        byte[] body = Files.readAllBytes(zip.toPath());
        // Port 0 lets the system pick a free port, read back from getAddress when the URL is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // The declared length is the exact body size, so the response has a fixed length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            File fetched = new File(external, "dictroid/zh/audio/robin_http");
            events = new Events();
            pack = new AudioPackDownloader(new URL("http://localhost:" + server.getAddress().getPort()
                    + "/dra_zh_audio_robin_base_1.zip"), fetched, null, events);
            pack.execute();
            assertTrue(host.runUntil(events::ended, 20000));
            assertEquals("done", events.seen.get(events.seen.size() - 1));
            assertTrue(pack.configure());
            assertTrue(new File(fetched, "h/hao3.mp3").isFile());
        } finally {
            // Stopped in finally so the server is shut down even when an assertion fails.
            server.stop(0);
        }
    }

    private static File zip(File file, String... names) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                // Names ending in / are directories and get no bytes. Each file holds its own name
                // as content, so none is empty.
                if (!name.endsWith("/")) out.write(name.getBytes());
                out.closeEntry();
            }
        }
        return file;
    }

    @Test
    public void badZipsEndInAnError() throws Exception {
        File target = new File(external, "unpacked");
        // An entry named ../escaped.txt is refused. The listener hears an IO error, and no file
        // appears next to the target.
        File escaping = zip(new File(external, "escaping.zip"), "../escaped.txt");
        assertEquals("[start " + escaping.length() + " 1, error io]",
                fetch(escaping, target).seen.toString());
        assertFalse(new File(external, "escaped.txt").exists());
        // A zip that does not exist reports start with size 0 and count 0, then the IO error.
        assertEquals("[start 0 0, error io]",
                fetch(new File(external, "missing.zip"), target).seen.toString());
    }
}
