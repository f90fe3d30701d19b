/* Stand-in for the ad SDK's ad request (com.google.ads.d_2), which no registry serves. */
package com.google.ads;

public class d_2 {
}
