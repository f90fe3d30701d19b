/*
 * AsyncTask that downloads the zipped word lists for a subject from its catalog entry and unpacks
 * them into a sibling .tmp directory. It then moves each file into the lists directory. The cancel
 * check is polled before and during extraction; once it reports ready, the work stops and the
 * result is false. On completion, on the main thread, it clears the loader's loading flag set by
 * startDownload and runs the success or failure runnable.
 */
package com.lannora.dictroid.framework;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lannora.dictroid.util.AppCatEntry;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.ErrorReporter;
import com.lannora.dictroid.util.Readiness;
import com.lannora.dictroid.util.SyncFileOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

class ListDownloadTask extends AsyncTask<Void, Void, Boolean> {

  final UserListLoader manager;
  private final AppCatEntry source;
  private final Readiness cancelCheck;
  private final Context context;
  private final Runnable onSuccess;
  private final Runnable onFailure;

  ListDownloadTask(UserListLoader manager, AppCatEntry source, Readiness cancelCheck,
                   Context context, Runnable onSuccess, Runnable onFailure) {
    this.manager = manager;
    this.source = source;
    this.cancelCheck = cancelCheck;
    this.context = context;
    this.onSuccess = onSuccess;
    this.onFailure = onFailure;
  }

  @Override
  protected Boolean doInBackground(Void... params) {
    // Only the first URL of the entry is used.
    URL url = source.getUrls().get(0);
    File listsDir;
    File tempDir;
    boolean extracted;
    try {
      URLConnection connection = url.openConnection();
      // Connect timeout is 10 * 1000 ms = 10 s; no read timeout is set here.
      connection.setConnectTimeout(10 * 1000);

      InputStream input = connection.getInputStream();
      // Checked after the connection opens, so a cancel requested while connecting skips all file
      // work.
      if (cancelCheck != null && cancelCheck.isReady()) {
        return false;
      }
      listsDir = AppUtils.getListsDir(manager.subject);
      // Extracting into listsDir.tmp first means a partial download never overwrites files in the
      // lists directory itself.
      tempDir = new File(listsDir.getPath() + ".tmp");
      // A temp directory left by an earlier run is removed so its stale entries are not moved in.
      if (tempDir.exists()) {
        AppUtils.deleteRecursively(tempDir, 1);
      }
      tempDir.mkdirs();
      extracted = unzipInto(input, tempDir, true, cancelCheck);
    } catch (Exception e) {
      // Any failure while connecting or extracting, including a ZipException for an empty archive
      // or an entry outside the target, is logged with the URL and the task returns false.
      ErrorReporter.logErrorWithDetails("downloadListsError", e, Collections.singletonMap(
          "url", url.toString()), context);
      return false;
    }
    // False here means extraction stopped because the cancel check became ready.
    if (!extracted) {
      return false;
    }
    try {
      // Files are moved one at a time; a failed move throws, leaving already moved files in place
      // and the rest in the temp directory.
      for (File src : AppUtils.listFiles(tempDir)) {
        File dest = new File(listsDir, src.getName());
        if (!src.renameTo(dest)) {
          throw new IOException("Unable to move " + src + " to " + dest);
        }
      }
      AppUtils.deleteRecursively(tempDir, 1);
    } catch (Exception e) {
      // If logging the move failure itself throws, that error is logged under the download tag
      // with the URL instead.
      try {
        ErrorReporter.logError("renameTempListFilesError", e, context);
      } catch (Exception reportError) {
        ErrorReporter.logErrorWithDetails("downloadListsError", reportError, Collections.singletonMap(
            "url", url.toString()), context);
      }
      return false;
    }
    return extracted;
  }

  /**
   * Reads entries until the archive ends or the cancel check turns ready. Returns true only after
   * the last entry, false on cancel, and throws ZipException if the archive has no entries at all.
   */
  private boolean unzipInto(InputStream input, File targetDir,
                            boolean overwriteExisting, Readiness cancelCheck) throws IOException {
    BufferedOutputStream output = null;
    byte[] buffer = new byte[16 * 1024];
    ZipInputStream zip = new ZipInputStream(new BufferedInputStream(input, 128 * 1024));
    // The trailing separator makes the prefix test exact: with target /a/lists.tmp, a path under
    // /a/lists.tmpx does not match.
    String targetDirPath = targetDir.getCanonicalPath() + File.separator;
    int fileCount = 0;
    while (cancelCheck == null || !cancelCheck.isReady()) {
      ZipEntry zipEntry = zip.getNextEntry();
      if (zipEntry == null) {
        if (fileCount == 0) {
          throw new ZipException("No entries in zip file");
        }
        try {
          zip.close();
        } catch (IOException and) {
          // no-op
        }
        return true;
      }
      // Entry names are resolved against targetDir and canonicalised, so a name whose .. segments
      // lead out of the directory is rejected.
      File targetFile = new File(targetDir, zipEntry.getName());
      if (!targetFile.getCanonicalPath().startsWith(targetDirPath)) {
        throw new ZipException("Entry outside target directory: " + zipEntry.getName());
      }
      fileCount++;
      try {
        // With overwriteExisting false an existing file is kept and its entry data is not read;
        // getNextEntry then skips past it.
        if (overwriteExisting && targetFile.exists()) {
          Log.i(UserListLoader.TAG, "Removing existing target file: " + targetFile.getAbsolutePath());
          targetFile.delete();
        }
        if (!targetFile.exists()) {
          Log.i(UserListLoader.TAG, "Writing target file: " + targetFile.getPath());
          output = new BufferedOutputStream(new SyncFileOutputStream(targetFile), 128 * 1024);
          if (cancelCheck != null && cancelCheck.isReady()) {
            return false;
          }
          int byteCount;
          // read returns -1 at the end of the current entry, not of the whole archive.
          while ((byteCount = zip.read(buffer)) >= 0) {
            if (cancelCheck != null && cancelCheck.isReady()) {
              return false;
            }
            output.write(buffer, 0, byteCount);
          }
          output.flush();
        }
      } finally {
        if (output != null) {
          try {
            output.close();
          } catch (IOException ignore) {
          }
        }
      }
    }
    // Reached only when the loop condition finds the cancel check ready.
    return false;
  }

  @Override
  protected void onPostExecute(Boolean success) {
    onDownloadFinished(success);
  }

  /**
   * Locking the flag pairs with the check-and-set in startDownload, so a new download can begin
   * only after this reset.
   */
  protected void onDownloadFinished(Boolean success) {
    synchronized (manager.loading) {
      manager.loading.set(false);
    }
    // Either runnable may be null and is then skipped.
    if (success) {
      if (onSuccess != null) {
        onSuccess.run();
      }
    } else {
      if (onFailure != null) {
        onFailure.run();
      }
    }
  }
}
