/*
 * Stand-in for the licence library's manager (com.lannora.licensing), which no registry serves.
 * There is no licence server here: the implementation, DummyLicenseManager, always refuses.
 */
package com.lannora.licensing;

public interface LicenseManager {
    boolean isUnlicensed();

    boolean isVerified();

    void checkLicense(LicenseCallback callback);
}
