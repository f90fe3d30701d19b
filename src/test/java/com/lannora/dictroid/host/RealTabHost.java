package com.lannora.dictroid.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost run its own code, as on a device: Robolectric's stand-in for it finds its tab
 * widget only through the activity, so a TabHost inflated inside a custom view has none.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /** Lets TabHost.TabSpec run its own code, so its indicators become real tab views. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
