/*
 * Stand-in for the ad SDK's listener (com.google.ads.c_2), which no registry serves: received,
 * present screen, dismiss screen, leave application, and failed to receive with its error code.
 */
package com.google.ads;

public interface c_2 {
    void a(a_2 ad);

    void b(a_2 ad);

    void c(a_2 ad);

    void d(a_2 ad);

    void a(a_2 ad, e_2 errorCode);
}
