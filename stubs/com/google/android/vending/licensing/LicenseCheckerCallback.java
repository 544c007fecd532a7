package com.google.android.vending.licensing;

/**
 * Stand-in for the licence library's callback: the three answers a check can give.
 */
public interface LicenseCheckerCallback {
	void allow(int reason);
	void dontAllow(int reason);
	void applicationError(int errorCode);
}
