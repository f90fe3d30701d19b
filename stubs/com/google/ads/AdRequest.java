/* Stand-in for the ad SDK's ad request (com.google.ads.AdRequest) and its error codes, which no registry serves. */
package com.google.ads;

public class AdRequest {

    public enum ErrorCode {
        INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR
    }
}
