/*
 * Downloads a zip over plain http and unpacks it while streaming, without keeping the archive.
 * fetchInfo sends the GET and keeps the response entity; transfer reads that entity entry by entry
 * into targetDir and posts each entry and the running byte count to the listener. The request
 * reference is guarded by lock, so release can abort it while fetchInfo or cleanup update it.
 * Checked exceptions leave unchanged through rethrowUnchecked.
 */
package com.lannora.dictroid.download;

import android.util.Log;

import com.lannora.dictroid.util.ErrorReporter;
import com.lannora.dictroid.util.Pair2;
import com.lannora.dictroid.util.SyncFileOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class HttpDownloader extends DownloadThread {
    private static final String logTag = HttpDownloader.class.getSimpleName();
    private HttpGet request = null;
    private HttpClient client = null;
    /**
     * Set by fetchInfo and read by transfer, so transfer depends on a successful fetchInfo first.
     */
    private HttpEntity entity = null;
    protected volatile boolean cancelled2 = false;

    private Object lock = new Object();

    private final URL url;

    /**
     * @param overwriteFiles
     *            overwrite existing files - if false, don't extract downloaded
     *            files that already exist
     */
    public HttpDownloader(URL remoteUrl, File targetDir,
            boolean overwriteFiles, EntryCallback entryExtractor,
            DownloadListener listener) {
        super(targetDir, overwriteFiles, entryExtractor, listener);
        // Only the http scheme passes, matching the single scheme the client registers.
        if (!"http".equals(remoteUrl.getProtocol())) {
            throw new IllegalArgumentException("Remote URL must use http: "
                    + remoteUrl);
        }
        url = remoteUrl;
    }

    private HttpClient createClient() {
        BasicHttpParams params = new BasicHttpParams();

        // Connection timeout of 10 seconds
        HttpConnectionParams.setConnectionTimeout(params, 10 * 1000);

        // Only plain http is registered
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));
        // A single-connection manager is enough, because each downloader issues one request.
        final SingleClientConnManager manager = new SingleClientConnManager(params, schemeRegistry);
        return new DefaultHttpClient(manager, params);
    }

    @Override
    public Pair2<Long, Integer> fetchInfo() {
        try {
            Log.d(logTag, "Connecting...");

            /* Guarded so that release() can abort the request */
            synchronized (lock) {
                request = new HttpGet(url.toURI());
            }

            client = createClient();
            HttpResponse response;
            try {
                response = client.execute(request);
            } catch (IllegalStateException e) {
                // Re-raised with the URL appended to the message, keeping the original as its
                // cause.
                throw new IllegalStateException(e.getMessage() + ": " + url, e);
            }
            final StatusLine status = response.getStatusLine();
            if (status.getStatusCode() != 200) {
                Log.d(logTag, "GET not OK: " + status);
                // A 404 surfaces as UnknownHostException carrying the URL; any other non-200
                // status surfaces as IllegalStateException with the status line.
                if (status.getStatusCode() == 404) {
                    throw new UnknownHostException(url.toString());
                }
                throw new IllegalStateException(status.toString());
            }
            entity = response.getEntity();
            if (entity == null)
                throw new IllegalStateException("entity is null");
            // HttpEntity gives a negative length when the server sends none, and DownloadProgress
            // later clamps such a total.
            final long contentLength = entity.getContentLength();
            // -1 as the file count means unknown; SizeTrackingListener replaces it for some URLs.
            return Pair2.of(contentLength, -1);
        } catch (Exception ex) {
            // Rethrows the original exception unchanged, checked or not.
            throw rethrowUnchecked(ex);
        }
    }

    @Override
    protected void transfer() {
        try {
            int entryCount = 0;
            long bytesSoFar = 0;
            OutputStream out = null;
            // Reads go through a 16 KB buffer over a 128 KB buffered network stream.
            final byte[] buffer = new byte[16 * 1024];
            final ZipInputStream in = new ZipInputStream(new BufferedInputStream(
                    entity.getContent(), 1024 * 128));
            while (true) {
                final ZipEntry e = in.getNextEntry();
                if (e == null) {
                    break;
                }
                entryCount++;
                // Rejects entry names that escape targetDir before anything is written or
                // reported.
                final File output = resolveEntry(targetDir, e.getName());
                /* Report the entry before extracting it */
                listener.postEntry(e);
                // Directory entries are only created, never written, and they add nothing to the
                // byte count.
                if (e.isDirectory()) {
                    if (!output.isDirectory() && !output.mkdirs()) {
                        throw new IOException("Unable to create dir: " + output);
                    }
                    continue;
                }
                try {
                    // With overwrite off, an existing file is left as is: nothing is read for it,
                    // but entryCallback still runs for it.
                    if (overwrite) {
                        if (output.exists()) {
                            output.delete();
                        }
                    }
                    if (!output.exists()) {
                        final File parent = output.getParentFile();
                        // Any failure here, including the false return from mkdirs, becomes an
                        // IOException naming the parent dir and the cause's message; success is
                        // logged as an event.
                        if (!parent.exists()) {
                            Map<String, String> params = Collections
                                    .singletonMap("dir", String.valueOf(parent));
                            try {
                                if (!parent.mkdirs()) {
                                    throw new IOException("Unable to create tmp dir: "
                                            + parent);
                                }
                                ErrorReporter.logEvent("createTmpDirSuccess",
                                        params);
                            } catch (Exception e1) {
                                throw new IOException("Unable to create tmp dir: "
                                        + parent + ", because: " + e1.getMessage());
                            }
                        }
                        out = new BufferedOutputStream(new SyncFileOutputStream(
                                output), 1024 * 128);
                        while (true) {
                            final int n = in.read(buffer);
                            if (n < 0)
                                break;
                            out.write(buffer, 0, n);
                            // The posted value is cumulative across all entries, not per entry:
                            // reads of 16384 and then 5000 bytes post 16384 and then 21384.
                            bytesSoFar += n;
                            listener.postBytes(bytesSoFar);
                        }
                        out.flush();
                    }
                    if (entryCallback != null) {
                        entryCallback.onEntry(e, output);
                    }
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e2) {
                            // DO NOTHING
                        }
                    }
                }
            }
            // A body that doesn't start with a zip entry header yields no entries at all, so an
            // empty result is treated as not a zip.
            if (entryCount == 0)
                throw new ZipException("Not a real zip file");
            try {
                in.close();
            } catch (IOException e2) {
                // DO NOTHING
            }
        } catch (Exception ex) {
            throw rethrowUnchecked(ex);
        }
    }

    @Override
    protected void cleanup() {
        // Clearing the request under the lock leaves a later release with nothing to abort.
        synchronized (lock) {
            request = null;
        }

        // client is still null if fetchInfo failed before creating it.
        if (client != null) {
            client.getConnectionManager().shutdown();
        }
    }

    @Override
    protected void release() {
        synchronized (lock) {
            // HttpGet.abort makes a pending execute or entity read fail with an I/O error, which
            // the catch in fetchInfo or transfer then rethrows.
            if (request != null) {
                request.abort();
            }
        }
    }

    /* Resolves a zip entry name to a file inside the base directory */
    private static File resolveEntry(File baseDir, String name) throws IOException {
        // For base /data/x, the name ../y resolves to /data/y, which fails the prefix check. The
        // trailing separator stops a sibling such as /data/x2 from passing.
        final File output = new File(baseDir, name);
        final String basePath = baseDir.getCanonicalPath() + File.separator;
        if (!output.getCanonicalPath().startsWith(basePath)) {
            throw new ZipException("Entry outside target dir: " + name);
        }
        return output;
    }

    /* Throws a checked exception without declaring it */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // Generic erasure makes this cast unchecked, so the original exception propagates as-is;
        // the RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
