package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for the licence library's policy. The stand-in checker never asks it anything.
 */
public class ServerManagedPolicy {
	/**
	 * Arguments ignored; the library's policy stores licence state with them.
	 */
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
