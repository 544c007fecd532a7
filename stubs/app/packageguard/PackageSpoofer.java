package app.packageguard;

import java.io.File;

/**
 * Stand-in for the outside package guard library: only the member the app calls.
 */
public class PackageSpoofer {
	public static long getFileSize(File file) {
		return file.length();
	}
}
