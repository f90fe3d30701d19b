/* Stand-in for the ad SDK's error codes (com.google.ads.e_2), which no registry serves. */
package com.google.ads;

public enum e_2 {
    INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR
}
