/*
 * Finds the static word lists stored for one subject and starts their download. loadUserLists
 * reads the lists directory for .wls files and returns them sorted. startDownload finds the
 * subject's lists entry in the app catalog and launches a ListDownloadTask; the shared loading
 * flag lets only one download run at a time. getDisplayName builds the label for a starred or
 * static list.
 */
package com.lannora.dictroid.framework;

import android.content.Context;

import com.lannora.dictroid.query.WordListDescriptor;
import com.lannora.dictroid.util.AppCat;
import com.lannora.dictroid.util.AppCatEntry;
import com.lannora.dictroid.util.AppCatLoader;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.ErrorReporter;
import com.lannora.dictroid.util.FragmentType;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.Readiness;
import com.lannora.hanping.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

public class UserListLoader {

  static final String TAG = UserListLoader.class.getSimpleName();

  /**
   * Set by startDownload and cleared by the task when it finishes; both sides lock on this object.
   */
  final AtomicBoolean loading = new AtomicBoolean(false);

  final Language subject;

  public UserListLoader(Language subject) {
    this.subject = subject;
  }

  public List<WordListDescriptor> loadUserLists() {
    File listsDir = AppUtils.getListsDir(subject);
    // The TreeSet drops duplicate descriptors and keeps their natural ordering.
    SortedSet<WordListDescriptor> lists = new TreeSet<WordListDescriptor>();
    for (File file : AppUtils.listFiles(listsDir)) {
      if (file.isFile() && "wls".equals(AppUtils.getFileExtension(file))) {
        String key = AppUtils.getFileBaseName(file);
        // Position -1 means no count is known, so getDisplayName shows no count for these lists.
        WordListDescriptor list = WordListDescriptor.create(subject, FragmentType.STATIC, key, -1);
        // create may return null for a key it rejects; such files are skipped.
        if (list != null) {
          lists.add(list);
        }
      }
    }
    return new ArrayList<WordListDescriptor>(lists);
  }

  public boolean isLoading() {
    return loading.get();
  }

  public boolean startDownload(final Context context, Readiness cancelCheck,
                            Runnable onSuccess, Runnable onFailure) {
    AppCat appCat = AppCatLoader.appCat;
    // Builds the catalog from the bundled XML when no shared one has been loaded yet.
    if (appCat == null) {
      appCat = new AppCatLoader(R.xml.appcat_030030000, context).getAppCat(false);
    }
    AppCatEntry entry = appCat.getEntry(subject, subject.getSubject().getLibraryListsUri());
    // With no entry there is nothing to download; the event is logged and false is returned
    // without touching the loading flag.
    if (entry == null) {
      ErrorReporter.logErrorWithDetails("listsAppDataFileNull", null, null, context);
      return false;
    }
    synchronized (loading) {
      // Check and set happen under one lock, so two callers cannot both start a download; the
      // second caller gets false.
      if (loading.get()) {
        return false;
      }
      loading.set(true);
    }
    new ListDownloadTask(this, entry, cancelCheck, context, onSuccess, onFailure).execute();
    return true;
  }

  public static String getDisplayName(Context context, WordListDescriptor list, boolean includeCount) {
    String label;
    switch (list.type) {
      case STARRED:
        // A starred list with no key stands for all starred words; otherwise it is labelled with
        // its tag.
        if (list.key == null) {
          label = context.getString(R.string.all_starred);
        } else {
          label = context.getString(R.string.tag_X, list.key);
        }
        break;
      case STATIC:
        label = list.key;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + list.type);
    }
    // Example: a static list keyed hsk1 with position 12 and includeCount true shows as "hsk1
    // (12)"; a negative position adds no count.
    if (includeCount && list.position >= 0) {
      label += " (" + list.position + ")";
    }
    return label;
  }
}
