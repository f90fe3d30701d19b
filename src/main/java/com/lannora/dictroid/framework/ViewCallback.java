/*
 * Single-method callback that receives a View through onView.
 */
package com.lannora.dictroid.framework;

import android.view.View;

public interface ViewCallback {

    void onView(View view);

}
