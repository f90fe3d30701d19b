/*
 * Stand-in for the ad SDK's banner view (com.google.ads.AdView), which no registry serves. It is a
 * plain empty view that can be inflated from XML; it fetches and shows nothing, and answers every
 * ad request with a failure to its listener, as the real view does when no ad can be had.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the listener told of each request's outcome. */
    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Loads an ad: none can be had here, so the listener hears of a failure with no fill. */
    public void loadAd(AdRequest request) {
        if (listener != null) listener.onFailedToReceiveAd(new Ad(), AdRequest.ErrorCode.NO_FILL);
    }
}
