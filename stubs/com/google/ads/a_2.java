/* Stand-in for the ad SDK's ad handle (com.google.ads.a_2), which no registry serves. */
package com.google.ads;

public class a_2 {
}
