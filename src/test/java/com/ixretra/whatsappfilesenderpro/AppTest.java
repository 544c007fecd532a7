/*
 * Robolectric tests that run the app's activities from start to finish and check what the user
 * sees: MainActivity's tabs and first-run dialog, the Settings screen and its two action
 * preferences, the Help activities and the main menu. Activities are built through their lifecycle
 * with buildActivity().setup(). Started activities are read back from the shadow's queue, and each
 * getNextStartedActivity call takes the next one in start order. Dialogs and messages are reached
 * through the shared static helpers imported from Support.
 */
package com.ixretra.whatsappfilesenderpro;

import static com.ixretra.whatsappfilesenderpro.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	
	/** The app starts on its two tabs; the first start shows the first-run dialog, whose yes opens Help. */
	@Test
	public void firstStart() throws Exception {
		// setup() runs the activity through create, start and resume, so the first-run dialog and
		// the start broadcast have happened before the asserts.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewPager pager = (ViewPager)activity.findViewById(R.id.viewpager);
		assertEquals("Send", pager.getAdapter().getPageTitle(0));
		assertEquals("Decode", pager.getAdapter().getPageTitle(1));
		// Expects the receiver's broadcast to be the first one the application sent while
		// starting.
		assertEquals(WAFSReceiver.class.getName(), shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getComponent().getClassName());
		AlertDialog welcome = dialog();
		assertEquals(activity.getString(R.string.first_run_message), message(welcome));
		click(welcome, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Help.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Clearing the dialog record means a dialog found after the second start can only come
		// from that start. Shared preferences live on between activities in one test, so the
		// first-run flag written by the first start should hold back the dialog.
		ShadowDialog.reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(ShadowDialog.getLatestDialog());
	}
	
	/** Settings holds every preference; deleting temp files reports their size; restoring puts the defaults back. */
	@Test
	public void settings() throws Exception {
		start(new Intent());
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		List<Preference> all = new ArrayList<Preference>();
		// Every top-level entry is cast to a group, so a preference placed straight on the screen
		// would throw. Only one level of nesting is gathered.
		for(int i = 0; i < settings.getPreferenceScreen().getPreferenceCount(); i++)
		{
			PreferenceGroup category = (PreferenceGroup)settings.getPreferenceScreen().getPreference(i);
			for(int j = 0; j < category.getPreferenceCount(); j++)
				all.add(category.getPreference(j));
		}
		// Fourteen entries: the twelve keys checked next, plus the two action preferences taken by
		// position twelve and thirteen below.
		assertEquals(14, all.size());
		for(String key : new String[] {"SEND_PATH", "DECODE_PATH", "DECODE_EFFECTIVE_PATH", "SHOW_INFOS", "SHOW_DECFILENAME", "MAX_SENT_RECENTS",
				"MAX_DECODED_RECENTS", "HIDE_INEXISTENT_FILES_IN_RECENTS", "NOTIFICATION_ACTIVATION", "NOTIFICATION_RINGTONE", "NOTIFICATION_VIBRATION", "NOTIFICATION_LED"})
			assertNotNull(key, settings.findPreference("SET_KEY_" + key));
		
		// Positions follow the XML order across categories. Moving an entry there changes which
		// preference these casts get and breaks them.
		DeleteTempFilesPref delete = (DeleteTempFilesPref)all.get(12);
		File temp = new File(settings.getExternalCacheDir(), "temp_mp3_wfs3.mp3");
		// 2048 bytes is exactly two KB, so the report reads "2.00 KB", the same two-decimal form
		// as FileDialog.convertBytes.
		Files.write(temp.toPath(), new byte[2048]);
		// A null dialog is passed, so onClick must not use its DialogInterface argument.
		delete.onClick((DialogInterface)null, DialogInterface.BUTTON_POSITIVE);
		assertEquals(String.format(settings.getString(R.string.temp_files_deleted_message), "2.00 KB"), message(dialog()));
		assertFalse(temp.exists());
		// The file is already gone, so the second press must produce the no-file message instead
		// of a size.
		delete.onClick((DialogInterface)null, DialogInterface.BUTTON_POSITIVE);
		assertEquals(settings.getString(R.string.temp_files_delete_no_file_message), message(dialog()));
		
		((CheckBoxPreference)settings.findPreference("SET_KEY_SHOW_INFOS")).setChecked(false);
		((ListPreference)settings.findPreference("SET_KEY_MAX_SENT_RECENTS")).setValue("5");
		((ResetDefDialogPref)all.get(13)).onClick((DialogInterface)null, DialogInterface.BUTTON_POSITIVE);
		// These values are read back from shared preferences, not only from the widgets. Restoring
		// must therefore write the defaults to storage, for example "25" for the sent recents even
		// after "5" was set.
		assertTrue(((CheckBoxPreference)settings.findPreference("SET_KEY_SHOW_INFOS")).isChecked());
		assertEquals("25", PreferenceManager.getDefaultSharedPreferences(settings).getString("SET_KEY_MAX_SENT_RECENTS", null));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("SET_KEY_SHOW_DECFILENAME", false));
	}
	
	/** Help's two buttons open the send and decode help, each three pages. */
	@Test
	public void help() {
		Help help = Robolectric.buildActivity(Help.class).setup().get();
		help.findViewById(R.id.button1).performClick();
		help.findViewById(R.id.button2).performClick();
		// The intents come back in the order the buttons were pressed. Their components aren't
		// checked; each one is simply handed to the activity class given to buildActivity.
		Intent send = shadowOf(help).getNextStartedActivity(), decode = shadowOf(help).getNextStartedActivity();
		assertEquals(3, ((ViewPager)Robolectric.buildActivity(SendHelp.class, send).setup().get().findViewById(R.id.viewpager)).getAdapter().getCount());
		assertEquals(3, ((ViewPager)Robolectric.buildActivity(DecodeHelp.class, decode).setup().get().findViewById(R.id.viewpager)).getAdapter().getCount());
	}
	
	/** The menu opens settings, changelog, info, and shares the app or sends feedback. */
	@Test
	public void menu() {
		MainActivity activity = start(new Intent());
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		assertEquals(Settings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.action_changelog);
		// The started intent is passed on so that Changelog gets whatever extras MainActivity put
		// in it.
		Changelog changelog = Robolectric.buildActivity(Changelog.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		// The changelog is expected to load from the raw resource URL, not from text built in
		// code.
		assertEquals("file:///android_res/raw/changelog.html", shadowOf((WebView)changelog.findViewById(R.id.webView1)).getLastLoadedUrl());
		shadowOf(activity).clickMenuItem(R.id.action_info);
		assertEquals(activity.getString(R.string.info_message), message(dialog()));
		shadowOf(activity).clickMenuItem(R.id.action_shareapp);
		// Share goes through a chooser, so the real intent is the one wrapped in EXTRA_INTENT.
		Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(activity.getString(R.string.shareapp_text), shared.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(activity).clickMenuItem(R.id.action_feedback);
		Intent feedback = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The rfc822 type limits the chooser to mail apps.
		assertEquals("message/rfc822", feedback.getType());
		assertEquals(activity.getString(R.string.feedback_subject), feedback.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
