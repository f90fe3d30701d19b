/*
 * Stand-in for the licence library's manager (com.lannora.licensing), which no registry serves.
 * It stands for a licence server that always refuses: unlicensed, never verified, and every
 * check answered Boolean.FALSE.
 */
package com.lannora.licensing;

public class DummyLicenseManager implements LicenseManager {

    @Override
    public boolean isUnlicensed() {
        return true;
    }

    @Override
    public boolean isVerified() {
        return false;
    }

    @Override
    public void checkLicense(LicenseCallback callback) {
        callback.onLicenseChecked(Boolean.FALSE);
    }
}
