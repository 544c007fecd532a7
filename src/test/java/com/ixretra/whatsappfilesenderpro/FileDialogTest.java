/*
 * Robolectric tests for FileDialog, the file and folder picker. They cover sorting, moving into
 * folders, the file, folder and WAFS-only modes, row details, size formatting and the long-press
 * menu. Every test opens the picker on a small tree under external storage, built in setUp.
 * Results are read from the finishing activity's result code and RESULT_PATH extra. Dialog buttons
 * are pressed and the main looper is run, so work posted by the click completes before the
 * asserts.
 */
package com.ixretra.whatsappfilesenderpro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileDialogTest {
	
	/**
	 * Root of the test tree, which every picker starts in.
	 */
	private File dir;
	
	@Before
	public void setUp() throws Exception {
		// Storage is marked mounted before the tree is written under it. browseAndPick unmounts it
		// only for its first check.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		dir = new File(Environment.getExternalStorageDirectory(), "start");
		// Tree: folder b holding folders y and z and an empty file x, a.txt with 3 bytes, C.txt
		// with 2 bytes, and w.mp3, a WAFS that carries a.txt's 3 bytes under the name in.zip.
		new File(dir, "b/y").mkdirs();
		new File(dir, "b/z").mkdirs();
		write(new File(dir, "b/x"), "");
		write(new File(dir, "a.txt"), "abc");
		write(new File(dir, "C.txt"), "de");
		MainActivity.writeWAFS(new File(dir, "w.mp3"), new File(dir, "a.txt"), 0, 3, "in.zip".getBytes(), null, 0, 0);
	}
	
	private static void write(File file, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes());
		out.close();
	}
	
	private FileDialog open(boolean openDir, boolean wafsOnly) {
		String x = "com.ixretra.whatsappfilesenderpro.";
		// The three extras pick folder mode, the WAFS-only filter and the starting folder.
		Intent intent = new Intent().putExtra(x + "open_dir", openDir).putExtra(x + "wafs_only", wafsOnly).putExtra(x + "start_path", dir.getPath());
		return Robolectric.buildActivity(FileDialog.class, intent).setup().get();
	}
	
	private static View row(FileDialog a, int position) {
		// Builds a fresh row through the adapter, so rows can be read without a laid-out list and
		// pick up settings changed since the last build.
		return a.getListAdapter().getView(position, null, a.getListView());
	}
	
	private static String text(View row, int id) {
		return ((TextView)row.findViewById(id)).getText().toString();
	}
	
	private static String rows(FileDialog a) {
		String s = "";
		for(int i = 0; i < a.getListAdapter().getCount(); i++)
			s += text(row(a, i), R.id.rowtext) + "|";
		return s;
	}
	
	private static void click(FileDialog a, int position) {
		shadowOf(a.getListView()).performItemClick(position);
	}
	
	private static String result(Activity a) {
		assertTrue(a.isFinishing());
		Intent data = shadowOf(a).getResultIntent();
		// Gives the result code alone when there is no data, for a cancel, or else the code and
		// the returned path.
		return shadowOf(a).getResultCode() + (data == null ? "" : " " + data.getStringExtra(FileDialog.RESULT_PATH));
	}
	
	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
	
	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Work the button posts to the main looper, such as a delete and its list refresh, runs
		// only when the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	/** Sorts, enters folders and returns a file or folder per mode, or cancels. */
	@Test
	public void browseAndPick() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		FileDialog a = open(false, false);
		assertEquals("The external storage is not mounted. Mount it and try again.", message());
		// Confirming the unmounted message closes the picker.
		confirm();
		assertTrue(a.isFinishing());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		
		a = open(false, false);
		// ".." comes first, then folders, then files. Files sort without regard to case: a plain
		// compare would put "C.txt" before "a.txt", since uppercase letters come first in
		// character order.
		assertEquals("..|b|a.txt|C.txt|w.mp3|", rows(a));
		click(a, 1);
		// Inside b, folders y and z come before the file x, so x is at position 3.
		assertEquals("..|y|z|x|", rows(a));
		click(a, 3);
		assertEquals(Activity.RESULT_OK + " " + new File(dir, "b/x").getPath(), result(a));
		
		a = open(true, false);
		// Position 2 is a.txt. In folder mode a file click gives a hint and keeps the picker open.
		click(a, 2);
		assertFalse(a.isFinishing());
		assertEquals("Please select a folder.", ShadowToast.getTextOfLatestToast());
		click(a, 1);
		// The open button returns the folder currently shown, which is b after the click.
		a.findViewById(R.id.button_open).performClick();
		assertEquals(Activity.RESULT_OK + " " + new File(dir, "b").getPath(), result(a));
		
		a = open(false, true);
		// WAFS-only hides a.txt and C.txt but keeps folders, so the user can still browse.
		assertEquals("..|b|w.mp3|", rows(a));
		a.findViewById(R.id.button_close).performClick();
		assertEquals(Activity.RESULT_CANCELED + "", result(a));
	}
	
	/** Rows show size or no details per setting, and a WAFS file's carried name. */
	@Test
	public void rowLayouts() {
		FileDialog a = open(false, false);
		// Row 2 is a.txt. Its 3 bytes are below one KB, so the size is shown in bytes.
		assertEquals("3 B", text(row(a, 2), R.id.rowtextsize));
		assertEquals("Carried file: in.zip", text(row(a, 4), R.id.rowdecfilename));
		// With the details setting off, the next row built has no date view, so the setting is
		// read each time a row is made.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean(a.getString(R.string.SET_KEY_SHOW_INFOS), false).commit();
		assertNull(row(a, 2).findViewById(R.id.rowtextdate));
		// Units step by 1024 with two decimals. 1023 stays as bytes, 3<<19 = 1572864 is 1.5 ×
		// 1048576, giving "1.50 MB", and 1L<<41 is 2048 × 2^30. GB is the largest unit, so that
		// gives "2048.00 GB".
		assertEquals("1023 B", FileDialog.convertBytes(1023));
		assertEquals("1.00 KB", FileDialog.convertBytes(1024));
		assertEquals("1.50 MB", FileDialog.convertBytes(3 << 19));
		assertEquals("2048.00 GB", FileDialog.convertBytes(1L << 41));
	}
	
	private static void menu(FileDialog a, int id, final int position) {
		a.onContextItemSelected(new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				// Only the position is needed, so the view is null and the id is 0.
				return new AdapterView.AdapterContextMenuInfo(null, position, 0);
			}
		});
	}
	
	/** Long press deletes after asking and shows file and folder infos. */
	@Test
	public void fileMenu() {
		FileDialog a = open(false, false);
		menu(a, R.id.menu_delete_file, 2);
		// Delete asks first, so the file stays until the question is confirmed.
		assertTrue(new File(dir, "a.txt").exists());
		assertEquals("Delete a.txt?", message());
		confirm();
		assertFalse(new File(dir, "a.txt").exists());
		// The list is rebuilt after the delete, so C.txt moves up to position 2.
		assertEquals("..|b|C.txt|w.mp3|", rows(a));
		
		menu(a, R.id.menu_show_file_info, 2);
		// Only path and size are checked. Anything after the size line is not compared.
		assertTrue(message().startsWith("Path: " + new File(dir, "C.txt").getPath() + "\nSize: 2 B\n"));
		menu(a, R.id.menu_show_file_info, 1);
		// A folder's info counts what it holds directly: b has the file x and the folders y and z.
		assertEquals("Path: " + new File(dir, "b").getPath() + "\nContains: 1 file, 2 folders", message());
	}
}
