/*
 * Forwards a license check result to LicenseState. True clears NOT_LICENSED_FLAG, false sets it,
 * and null leaves the flag unchanged.
 */
package com.lannora.dictroid.util;

import com.lannora.licensing.LicenseCallback;

class OwnerLicenseCallback implements LicenseCallback {
	OwnerLicenseCallback(LicenseState licenseState) {
		this.owner = licenseState;
	}

	@Override
	public void onLicenseChecked(Boolean state) {
		if (state != null) {
			boolean disabled = !state;
			this.owner.setFlag(
					LicenseState.NOT_LICENSED_FLAG,
					disabled);
		}
	}
	
	final LicenseState owner;
	
}
