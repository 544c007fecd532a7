/*
 * Robolectric tests for the Decode tab and the WAFS format. They round-trip files through send and
 * decode, gather multi-part files, check refusals and trailer checks, use decoded recents, and
 * open audio passed in from outside. Files are built with MainActivity.writeWAFS directly, or with
 * the Send tab. Decoding always goes through decode: typing the path, pressing Decode, answering
 * the folder picker and then letting pending work finish. Dialogs, toasts and typed text are
 * reached through the Support helpers.
 */
package com.ixretra.whatsappfilesenderpro;

import static com.ixretra.whatsappfilesenderpro.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class DecodeTest {
	
	/**
	 * The random source is seeded with the length, so each length gives the same bytes on every
	 * run while different lengths give different content.
	 */
	private static byte[] random(int length) {
		byte[] bytes = new byte[length];
		new Random(length).nextBytes(bytes);
		return bytes;
	}
	
	/**
	 * Types the path in the Decode tab, presses Decode and picks folder in the folder dialog.
	 */
	private static void decode(MainActivity activity, File source, File folder) throws Exception {
		type(activity, R.id.path_text2, source.getPath());
		click(activity, R.id.decode_button);
		// Decode asks for a target folder by starting the picker for a result, with request code 0
		// and the open_dir flag set.
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(0, picker.requestCode);
		assertTrue(picker.intent.getBooleanExtra("com.ixretra.whatsappfilesenderpro.open_dir", false));
		// Feeding the result back stands in for the user choosing the folder.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(FileDialog.RESULT_PATH, folder.getPath()));
		// Callers check the written file right after this returns, relying on finishWork to
		// complete the decode.
		finishWork();
	}
	
	/** Send then decode gives back the same bytes and name, plain and compressed; an existing file is overwritten only after asking. */
	@Test
	public void decodeSentFile() throws Exception {
		MainActivity activity = start(new Intent());
		byte[] content = random(5000);
		File file = file("photo.jpg", content);
		// The decoded file keeps the carried name, so it lands as photo.jpg in the chosen folder.
		File out = new File(activity.getFilesDir(), "photo.jpg"), mp3 = null;
		for(boolean compress : new boolean[] {false, true})
		{
			// The compress setting is written before each send, so the first round sends plain and
			// the second sends compressed.
			PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("SET_KEY_COMPRESS", compress).commit();
			type(activity, R.id.path_text1, file.getPath());
			click(activity, R.id.send_button);
			// The send's temp output is copied under a per-round name such as "receivedfalse.mp3",
			// so the decode reads a file outside the cache that the next send would overwrite.
			mp3 = file("received" + compress + ".mp3", Files.readAllBytes(new File(activity.getExternalCacheDir(), "temp_mp3_wfs.mp3").toPath()));
			type(activity, R.id.path_text2, mp3.getPath());
			// Typing the path alone is enough to fill the carried-name label.
			assertEquals(activity.getString(R.string.decoded_file_name_summary) + " photo.jpg", ((TextView)activity.findViewById(R.id.decoded_file_textview)).getText().toString());
			// The old output is removed so the round's decode doesn't stop at the overwrite
			// question.
			out.delete();
			decode(activity, mp3, activity.getFilesDir());
			assertArrayEquals(content, Files.readAllBytes(out.toPath()));
		}
		// The last decode ends by offering to open the file. With nothing able to open it here,
		// accepting gives the error toast.
		assertEquals(String.format(activity.getString(R.string.open_request_text), "photo.jpg"), message(dialog()));
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.open_request_error_toast), ShadowToast.getTextOfLatestToast());
		
		Files.write(out.toPath(), new byte[1]);
		decode(activity, mp3, activity.getFilesDir());
		assertEquals(String.format(activity.getString(R.string.overwrite_file_text), "photo.jpg"), message(dialog()));
		// The one-byte file is still untouched while the overwrite question is open, and it is
		// replaced only after yes.
		assertEquals(1, out.length());
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertArrayEquals(content, Files.readAllBytes(out.toPath()));
	}
	
	/** A part gathers the other parts of its file from its folder; a missing part writes nothing. */
	@Test
	public void decodeParts() throws Exception {
		MainActivity activity = start(new Intent());
		// Two full parts plus 10 bytes, so the file splits into three parts of PART_SIZE,
		// PART_SIZE and 10 bytes.
		byte[] content = random(2 * MainActivity.PART_SIZE + 10);
		File file = file("big.bin", content);
		// Writing an empty placeholder file creates the WhatsApp Audio subfolder, where the parts
		// are placed.
		File folder = file("WhatsApp/Media/WhatsApp Audio/x", new byte[0]).getParentFile();
		// Every part carries the hash of the whole file, which ties the parts together.
		String hash = MainActivity.md5(file);
		// The offset is computed in long so i times PART_SIZE can't overflow int. For i = 2 the
		// length is min(PART_SIZE, 10), which is 10.
		for(int i = 0; i < 3; i++)
			MainActivity.writeWAFS(new File(folder, "AUD-" + i + ".opus"), file, (long)i * MainActivity.PART_SIZE,
					Math.min(MainActivity.PART_SIZE, content.length - (long)i * MainActivity.PART_SIZE), "big.bin".getBytes(), hash, i + 1, 3);
		// A decoy carrying the same name and part number 2 of 3 but another hash. The output
		// equals the content only if the gatherer skips it.
		MainActivity.writeWAFS(new File(folder, "AUD-other.opus"), file, 0, 10, "big.bin".getBytes(), "0123456789abcdef0123456789abcdef", 2, 3);
		type(activity, R.id.path_text2, new File(folder, "AUD-1.opus").getPath());
		// The label for the second part ends with the total of 3 and this part's index 2.
		assertTrue(((TextView)activity.findViewById(R.id.decoded_file_textview)).getText().toString().endsWith("3 " + activity.getString(R.string.multifile_label_2) + " 2"));
		File out = new File(activity.getFilesDir(), "big.bin");
		decode(activity, new File(folder, "AUD-1.opus"), activity.getFilesDir());
		assertArrayEquals(content, Files.readAllBytes(out.toPath()));
		
		out.delete();
		// Removing part 1 leaves two of three, so the decode reports 2 of 3 found and writes no
		// output file.
		new File(folder, "AUD-0.opus").delete();
		decode(activity, new File(folder, "AUD-2.opus"), activity.getFilesDir());
		assertEquals(String.format(activity.getString(R.string.not_all_parts_found_message), 2, 3), message(dialog()));
		assertFalse(out.exists());
	}
	
	/** What the Decode tab refuses, each with its own message. */
	@Test
	public void decodeRefusals() throws Exception {
		MainActivity activity = start(new Intent());
		// Each refusal is checked in turn: empty field, missing path, a folder, and then a file
		// with no WAFS trailer.
		click(activity, R.id.decode_button);
		assertEquals(activity.getString(R.string.warning_empty_field), ShadowToast.getTextOfLatestToast());
		type(activity, R.id.path_text2, "/nowhere");
		click(activity, R.id.decode_button);
		assertEquals(String.format(activity.getString(R.string.file_not_found), "/nowhere"), ShadowToast.getTextOfLatestToast());
		type(activity, R.id.path_text2, activity.getFilesDir().getPath());
		click(activity, R.id.decode_button);
		assertEquals(String.format(activity.getString(R.string.file_is_directory), activity.getFilesDir().getPath()), ShadowToast.getTextOfLatestToast());
		type(activity, R.id.path_text2, file("song.mp3", random(3000)).getPath());
		click(activity, R.id.decode_button);
		assertEquals(activity.getString(R.string.not_WAFS_file_title), shadowOf(dialog()).getTitle());
	}
	
	/** The readers refuse a trailer with a wrong control byte or a length that isn't digits. */
	@Test
	public void trailerRules() throws Exception {
		MainActivity activity = start(new Intent());
		File wafs = file("a.mp3", new byte[0]);
		// A valid one-byte WAFS with no hash and part 0 of 0, meaning it is not split. Its carried
		// name is readable through a Uri.
		MainActivity.writeWAFS(wafs, file("n.txt", new byte[1]), 0, 1, "n.txt".getBytes(), null, 0, 0);
		assertEquals("n.txt", WAFSNotifier.getFileName(activity, Uri.fromFile(wafs)));
		// Each pair is a distance back from the end of the file and the byte written there.
		int[][] changes = {{1, 0}, {2, 'x'}, {12, 0}};
		for(int[] change : changes)
		{
			// The file is rewritten before every change, so each round tests exactly one damaged
			// byte.
			MainActivity.writeWAFS(wafs, file("n.txt", new byte[1]), 0, 1, "n.txt".getBytes(), null, 0, 0);
			RandomAccessFile raf = new RandomAccessFile(wafs, "rw");
			raf.seek(wafs.length() - change[0]);
			raf.write(change[1]);
			raf.close();
			assertFalse(activity.wasWAFSAudioFile(wafs.getPath(), null));
		}
	}
	
	/** Decoded recents open their file with an app on a tap, and have the file menu on a long press. */
	@Test
	public void decodedRecents() throws Exception {
		MainActivity activity = start(new Intent());
		File decoded = file("d.txt", new byte[1]);
		// A recents entry is two lines, the decoded file and then its source. This writes a single
		// entry.
		activity.openFileOutput("decode_recent_file", 0).write((decoded + "\n/src.mp3\n").getBytes());
		// Recents are read again explicitly so the list shows the entry written just before.
		activity.decodeFragment.updateRecents();
		ListView list = (ListView)activity.decodeFragment.getView().findViewById(android.R.id.list);
		// Rows are made in advance so the click and getChildAt have a child to act on.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(0);
		assertEquals(activity.getString(R.string.open_request_error_toast), ShadowToast.getTextOfLatestToast());
		list.showContextMenuForChild(list.getChildAt(0));
		activity.onContextItemSelected(new RoboMenuItem(R.id.menu_delete_file));
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertFalse(decoded.exists());
		assertEquals(0, list.getCount());
	}
	
	/** An audio opened from outside is offered for decoding; any other gets the not-WAFS dialog. */
	@Test
	public void audioOpenedFromOutside() throws Exception {
		File wafs = file("AUD.opus", new byte[0]);
		// The WAFS carries zero bytes, only the name f.txt, which the decode offer shows.
		MainActivity.writeWAFS(wafs, wafs, 0, 0, "f.txt".getBytes(), null, 0, 0);
		MainActivity activity = start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(wafs), "audio/mpeg3"));
		assertEquals(String.format(activity.getString(R.string.decode_request_text), "f.txt"), message(dialog()));
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		// Accepting stores the audio path as the decode source and opens the folder picker with
		// request code 0.
		assertEquals(wafs.getPath(), activity.audioSource);
		assertEquals(0, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		
		// 3000 zero bytes hold no trailer, so the same entry path gives the not-WAFS dialog
		// instead.
		activity = start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file("song.mp3", new byte[3000])), "audio/mpeg3"));
		assertEquals(activity.getString(R.string.not_WAFS_file_title), shadowOf(dialog()).getTitle());
	}
}
