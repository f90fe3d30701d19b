/* Stand-in for the licence library's callback (com.lannora.licensing), which no registry serves. */
package com.lannora.licensing;

public interface LicenseCallback {
    /** TRUE licensed, FALSE not licensed, null unknown. */
    void onLicenseChecked(Boolean licensed);
}
