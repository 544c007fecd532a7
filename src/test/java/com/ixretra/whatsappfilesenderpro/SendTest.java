/*
 * Drives MainActivity's Send tab end to end under Robolectric: each test starts the activity
 * through Support.start, types paths into the field, presses Send and answers the dialogs. It then
 * checks what the app left behind: the WAFS audio files in the external cache, read back with
 * wasWAFSAudioFile, the toasts and dialog texts, and the intents the shadow activity records as
 * started. Each test builds its own files in external storage and sets preferences such as
 * SET_KEY_COMPRESS after start and before clicking; the results show the app reads them at send
 * time.
 */
package com.ixretra.whatsappfilesenderpro;

import static com.ixretra.whatsappfilesenderpro.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SendTest {
	
	/**
	 * Where the app writes its temporary WAFS files, the external cache directory, so tests can
	 * open them by their fixed names.
	 */
	private static File cached(MainActivity activity, String name) {
		return new File(activity.getExternalCacheDir(), name);
	}
	
	/**
	 * Asserts that the file is a WAFS audio file and returns the name stored in it;
	 * wasWAFSAudioFile hands that name back through the one-element array as an out parameter.
	 */
	private static String carried(MainActivity activity, File file) {
		String[] name = {""};
		assertTrue(activity.wasWAFSAudioFile(file.getPath(), name));
		return name[0];
	}
	
	/** Send one file: wrapped uncompressed, then shared through WhatsApp or the chooser. */
	@Test
	public void sendOneFile() throws Exception {
		MainActivity activity = start(new Intent());
		// Compression off, so the file is wrapped as it is and the length asserted below is exact.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("SET_KEY_COMPRESS", false).commit();
		File file = file("doc.txt", "hello".getBytes());
		type(activity, R.id.path_text1, file.getPath());
		click(activity, R.id.send_button);
		File mp3 = cached(activity, "temp_mp3_wfs.mp3");
		// The expected length is a fixed sum that follows the WAFS layout, so a change to that
		// layout must update it here and in sendBigFile.
		assertEquals(2649 + 5 + 7 + 7, mp3.length());
		assertEquals("doc.txt", carried(activity, mp3));
		assertFalse(activity.lastFileCheckedIsMultiFile);
		
		// Kept in a variable because the next click opens a second dialog, and dialog() would then
		// return that one.
		AlertDialog share = dialog();
		click(share, AlertDialog.BUTTON_POSITIVE);
		// With nothing registered for WhatsApp, the positive button reports it missing instead of
		// starting an activity.
		assertEquals(activity.getString(R.string.whatsapp_not_found_title), shadowOf(dialog()).getTitle());
		// The registered intent must match the one the app resolves, ACTION_SEND of audio/mpeg3 to
		// com.whatsapp, or the shadow package manager still finds nothing.
		Intent toWhatsApp = new Intent(Intent.ACTION_SEND).setType("audio/mpeg3").setPackage("com.whatsapp");
		ResolveInfo whatsApp = new ResolveInfo();
		whatsApp.activityInfo = new ActivityInfo();
		whatsApp.activityInfo.packageName = "com.whatsapp";
		whatsApp.activityInfo.name = "Send";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(toWhatsApp, whatsApp);
		click(share, AlertDialog.BUTTON_POSITIVE);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.whatsapp", sent.getPackage());
		// The stream is a file URI of the cached mp3, not of doc.txt itself.
		assertEquals(Uri.fromFile(mp3), sent.getParcelableExtra(Intent.EXTRA_STREAM));
		// The negative button shares through the system chooser rather than straight to WhatsApp.
		click(share, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
		// After a send, the original path is the first row of the recents list.
		assertEquals(file.getPath(), ((ListView)activity.sendFragment.getView().findViewById(android.R.id.list)).getItemAtPosition(0));
	}
	
	/** What the Send tab refuses, each with its own message. */
	@Test
	public void sendRefusals() throws Exception {
		MainActivity activity = start(new Intent());
		click(activity, R.id.send_button);
		// Each check stops the send with its own toast: empty field, then missing file, then
		// directory.
		assertEquals(activity.getString(R.string.warning_empty_field), ShadowToast.getTextOfLatestToast());
		type(activity, R.id.path_text1, "/nowhere/x");
		click(activity, R.id.send_button);
		assertEquals(String.format(activity.getString(R.string.file_not_found), "/nowhere/x"), ShadowToast.getTextOfLatestToast());
		type(activity, R.id.path_text1, activity.getCacheDir().getPath());
		click(activity, R.id.send_button);
		assertEquals(String.format(activity.getString(R.string.file_is_directory), activity.getCacheDir().getPath()), ShadowToast.getTextOfLatestToast());
		char[] longName = new char[10000];
		Arrays.fill(longName, 'n');
		// share is called directly because the path need not exist; a name of 10000 characters is
		// over the limit.
		activity.share(false, Uri.fromFile(new File("/sdcard/" + new String(longName))));
		assertEquals(activity.getString(R.string.too_long_name), ShadowToast.getTextOfLatestToast());
		// Eleven paths, one over the limit; none exist, yet the toast is the count one, so the
		// count is checked before the files.
		type(activity, R.id.path_text1, "a;b;c;d;e;f;g;h;i;j;k");
		click(activity, R.id.send_button);
		assertEquals(activity.getString(R.string.toast_max_ten_files), ShadowToast.getTextOfLatestToast());
	}
	
	/** A compressed send carries a zip of the file under the file's own name. */
	@Test
	public void sendCompressed() throws Exception {
		MainActivity activity = start(new Intent());
		// 100000 zero bytes compress far below the 10000 bytes asserted next.
		byte[] text = new byte[100000];
		File file = file("zeros.bin", text);
		type(activity, R.id.path_text1, file.getPath());
		click(activity, R.id.send_button);
		File mp3 = cached(activity, "temp_mp3_wfs.mp3");
		// The name carried is the original file's, not the zip's.
		assertEquals("zeros.bin", carried(activity, mp3));
		assertTrue(mp3.length() < 10000);
		assertTrue(activity.alreadyCompressed);
		assertTrue(cached(activity, "temp_compressed_zip").exists());
	}
	
	/** A file over one part goes out in parts after a warning; one over ten parts is refused. */
	@Test
	public void sendBigFile() throws Exception {
		MainActivity activity = start(new Intent());
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("SET_KEY_COMPRESS", false).commit();
		File big = file("big.bin", new byte[0]);
		// setLength makes the big file without writing its content.
		RandomAccessFile raf = new RandomAccessFile(big, "rw");
		// One byte over two parts, so the part count rounds up to 3.
		raf.setLength(2L * MainActivity.PART_SIZE + 1);
		raf.close();
		type(activity, R.id.path_text1, big.getPath());
		click(activity, R.id.send_button);
		assertEquals(String.format(activity.getString(R.string.warning_multifile_message), 3), message(dialog()));
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		for(int i = 0; i < 3; i++)
		{
			// Parts are numbered from 0 in their file names but from 1 by getActualAndTotalParts.
			File part = cached(activity, "temp_mp3_wfs" + i + ".mp3");
			assertEquals("big.bin", carried(activity, part));
			assertTrue(activity.lastFileCheckedIsMultiFile);
			assertArrayEquals(new int[] {i + 1, 3}, MainActivity.getActualAndTotalParts(part));
		}
		// The last part holds what is left: 2*PART_SIZE+1 minus two full parts is 1 byte, which
		// takes the place of the 5 of "hello" in the sum in sendOneFile; the added 38 is absent
		// from that single-file sum.
		assertEquals(2649 + 1 + 7 + 7 + 38, cached(activity, "temp_mp3_wfs2.mp3").length());
		
		raf = new RandomAccessFile(big, "rw");
		// 10*PART_SIZE+1 bytes would need 11 parts, one over the limit of ten.
		raf.setLength(10L * MainActivity.PART_SIZE + 1);
		raf.close();
		// The field still holds the same path, so this send re-reads the grown file.
		click(activity, R.id.send_button);
		assertEquals(activity.getString(R.string.file_superbig_title), shadowOf(dialog()).getTitle());
	}
	
	/** Several files each get their own WAFS audio file, all in one share. */
	@Test
	public void sendSeveralFiles() throws Exception {
		MainActivity activity = start(new Intent());
		File a = file("a.txt", "a".getBytes());
		File b = file("b.txt", "b".getBytes());
		// One valid path and one missing; the count dialog comes first, and the missing file is
		// reported only once it is confirmed.
		type(activity, R.id.path_text1, a.getPath() + ";/nowhere/c");
		click(activity, R.id.send_button);
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(String.format(activity.getString(R.string.toast_combo_invalid_file), "/nowhere/c"), ShadowToast.getTextOfLatestToast());
		
		type(activity, R.id.path_text1, a.getPath() + ";" + b.getPath());
		click(activity, R.id.send_button);
		// Two paths give the several-files dialog with the count 2.
		assertEquals(String.format(activity.getString(R.string.dialog_combo_files_message), 2), message(dialog()));
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.share_request_message_combo), message(dialog()));
		// Each temporary file takes the index of its path in the field.
		assertEquals("a.txt", carried(activity, cached(activity, "temp_mp3_wfs0.mp3")));
		assertEquals("b.txt", carried(activity, cached(activity, "temp_mp3_wfs1.mp3")));
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		// The chooser carries the actual send as EXTRA_INTENT: one ACTION_SEND_MULTIPLE with both
		// files.
		Intent sent = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
		assertEquals(2, sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
	}
	
	/** A WAFS audio file is forwarded as it is. */
	@Test
	public void forwardWAFSFile() throws Exception {
		MainActivity activity = start(new Intent());
		File wafs = file("AUD-1.opus", new byte[0]);
		// Makes wafs a WAFS file carrying x.pdf, written with writeWAFS.
		MainActivity.writeWAFS(wafs, file("x.pdf", new byte[10]), 0, 10, "x.pdf".getBytes(), null, 0, 0);
		type(activity, R.id.path_text1, wafs.getPath());
		click(activity, R.id.send_button);
		// No encoding dialog comes before the share dialog, and the stream is the file itself, not
		// a cached copy.
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		Intent sent = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(wafs), sent.getParcelableExtra(Intent.EXTRA_STREAM));
	}
	
	/** Sent recents: newest first, no duplicates, missing files hidden, at most the set count; a tap adds a row to the field. */
	@Test
	public void sentRecents() throws Exception {
		MainActivity activity = start(new Intent());
		File a = file("a", new byte[1]), b = file("b", new byte[1]), c = file("c", new byte[1]);
		FileOutputStream fos = activity.openFileOutput("send_recent_file", Context.MODE_PRIVATE);
		// Lines run oldest to newest. Read newest first they give c, a, b, a, /gone; the second a
		// drops as a duplicate and /gone as missing, and the limit of 2 keeps c and a.
		fos.write((a + "\n/gone\n" + b + "\n" + a + "\n" + c + "\n").getBytes());
		fos.close();
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("SET_KEY_MAX_SENT_RECENTS", "2").commit();
		// Called by hand so the list is rebuilt from the file and limit just written.
		activity.sendFragment.updateRecents();
		ListView list = (ListView)activity.sendFragment.getView().findViewById(android.R.id.list);
		assertEquals(2, list.getCount());
		assertEquals(c.getPath(), list.getItemAtPosition(0));
		assertEquals(a.getPath(), list.getItemAtPosition(1));
		type(activity, R.id.path_text1, "x");
		// The shadow list needs its rows populated before one can be clicked.
		shadowOf(list).populateItems();
		// Tapping the second row, a, appends it after a semicolon instead of replacing x.
		shadowOf(list).performItemClick(1);
		assertEquals("x;" + a.getPath(), ((EditText)activity.findViewById(R.id.path_text1)).getText().toString());
	}
	
	/** Files shared with the app from another app fill the Send field. */
	@Test
	public void filesSharedWithTheApp() {
		// A single shared file URI fills the field with its path; the file need not exist.
		MainActivity activity = start(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/a.txt")));
		assertEquals("/sdcard/a.txt", ((EditText)activity.findViewById(R.id.path_text1)).getText().toString());
		ArrayList<Uri> uris = new ArrayList<Uri>(Arrays.asList(Uri.parse("file:///sdcard/a"), Uri.parse("file:///sdcard/b")));
		// Several URIs are joined by semicolons in the order given.
		activity = start(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
		assertEquals("/sdcard/a;/sdcard/b", ((EditText)activity.findViewById(R.id.path_text1)).getText().toString());
	}
}
