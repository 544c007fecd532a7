package com.google.android.vending.licensing;

/**
 * Stand-in for the licence library's obfuscator. The stand-in checker stores nothing, so it
 * keeps no state.
 */
public class AESObfuscator {
	/**
	 * Arguments ignored; the library derives an AES key from them.
	 */
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
