/*
 * Returns the running device's Android API level from Build.VERSION.SDK_INT.
 */
package com.lannora.dictroid.util;

import android.os.Build;

class SdkVersion {
  static int getSdkInt() {
    return Build.VERSION.SDK_INT;
  }
}
