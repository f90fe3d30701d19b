/*
 * Theme choices, each mapping to the style resource for light or night display.
 */
package com.lannora.dictroid.framework;

import com.lannora.hanping.app.R;

public enum ThemeMode {
  DEFAULT(R.style.Theme_Light),
  NIGHT(R.style.Theme_Night);

  public final int themeRes;

  ThemeMode(int themeRes) {
    this.themeRes = themeRes;
  }
}
