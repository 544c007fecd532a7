package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for the licence server: there is none here, so every check is refused with 0x231.
 * It has no key and no way to pass.
 */
public class LicenseChecker {
	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
	}

	public void checkAccess(LicenseCheckerCallback callback) {
		// Refuses at once; the library asks a licensing service first.
		callback.dontAllow(0x231);
	}
}
