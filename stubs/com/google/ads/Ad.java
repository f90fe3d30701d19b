/* Stand-in for the ad SDK's ad handle (com.google.ads.Ad), which no registry serves. */
package com.google.ads;

public class Ad {
}
