/*
 * Every test enters through start, then works the screen with type and the two click overloads.
 * Each click ends in finishWork, so the app's background work and the dialogs it posts are done
 * before the test asserts.
 */
package com.ixretra.whatsappfilesenderpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * What the tests share: the app started as a user who has seen the first-run dialog, files in
 * external storage, and waiting for the app's long work.
 */
final class Support {
	
	static MainActivity start(Intent intent) {
		// Mounted external storage, where file() writes the tests' input files.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Set before the activity is built, so no first-run dialog appears and dialog() returns
		// the app's own dialogs.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("SET_KEY_ALREADY_RUN", true).commit();
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}
	
	static File file(String name, byte[] content) throws IOException {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		file.getParentFile().mkdirs();
		// An existing file of the same name is overwritten.
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(content);
		fos.close();
		return file;
	}
	
	static void type(MainActivity activity, int field, String text) {
		((EditText)activity.findViewById(field)).setText(text);
	}
	
	static void click(MainActivity activity, int button) throws InterruptedException {
		activity.findViewById(button).performClick();
		finishWork();
	}
	
	static void click(AlertDialog dialog, int which) throws InterruptedException {
		dialog.getButton(which).performClick();
		finishWork();
	}
	
	/**
	 * Waits while a progress dialog shows, running what the work thread posts.
	 */
	static void finishWork() throws InterruptedException {
		// At most 3000 rounds of 10 ms, about 30 seconds; after that it returns without failing,
		// and the test's assertions show what was left undone.
		for(int i = 0; i < 3000; i++)
		{
			// Runs the tasks posted to the main looper, so the check below sees their effect.
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Also returns at once when no progress dialog was shown, as with a refusal that only
			// shows a toast.
			if(!(dialog instanceof ProgressDialog) || !dialog.isShowing())
				return;
			Thread.sleep(10);
		}
	}
	
	static AlertDialog dialog() {
		return (AlertDialog)ShadowDialog.getLatestDialog();
	}
	
	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}
}
