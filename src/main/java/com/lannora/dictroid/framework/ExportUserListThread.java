/*
 * Background thread that writes one starred word list to external storage as a tab-separated file.
 * It then posts a toast with the outcome through the handler, so the file work stays off the
 * handler's thread while the toast runs on it.
 */
package com.lannora.dictroid.framework;

import android.os.Environment;
import android.os.Handler;

import com.lannora.dictroid.query.WordListDescriptor;
import com.lannora.dictroid.util.ErrorReporter;
import com.lannora.hanping.app.R;

import java.io.File;
import java.io.IOException;

class ExportUserListThread extends Thread {
  final StarredDatabase owner;
  private final WordListDescriptor list;
  private final Handler handler;

  ExportUserListThread(StarredDatabase owner, String name, WordListDescriptor list, Handler handler) {
    super(name);
    this.owner = owner;
    this.list = list;
    this.handler = handler;
  }

  @Override
  public void run() {
    String message;
    try {
      // Example: if owner.language prints as zh and the list key is hsk1, the file is
      // starred_zh_hsk1.tsv; a null key gives starred_zh.tsv.
      String filePrefix = "starred_" + owner.language;
      if (list.key != null) {
        filePrefix += "_" + list.key;
      }
      String fileName = filePrefix + ".tsv";
      File downloadFile = new File(Environment.getExternalStorageDirectory(), fileName);
      owner.exportList(list, downloadFile, "\t");
      message = owner.context.getString(R.string.exported_to_X, downloadFile.getPath());
    } catch (IOException e) {
      // Only IOException is caught; the user still gets a toast, showing the failure text instead
      // of the path.
      ErrorReporter.logError("exportUserListError", e, owner.context);
      message = owner.context.getString(R.string.unable_to_export);
    }
    handler.post(new ShowToastRunnable(this, message));
  }
}
