/*
 * Stand-in for the ad SDK's listener (com.google.ads.AdListener), which no registry serves: received,
 * present screen, dismiss screen, leave application, and failed to receive with its error code.
 */
package com.google.ads;

public interface AdListener {
    void onReceiveAd(Ad ad);

    void onPresentScreen(Ad ad);

    void onDismissScreen(Ad ad);

    void onLeaveApplication(Ad ad);

    void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode);
}
