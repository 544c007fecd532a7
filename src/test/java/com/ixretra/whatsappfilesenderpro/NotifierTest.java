/*
 * Robolectric tests for the boot receiver and the WAFSNotifier service, which watches the WhatsApp
 * Audio folder and counts new WAFS audio files. The tests set the service's static alreadyStarted
 * and numMessages fields before each run and read numMessages back. The service works in the
 * background, so the tests poll numMessages for up to five seconds instead of checking once. File
 * names follow the AUD-yyyyMMdd-WA000 pattern with today's date, formatted in Locale.US.
 */
package com.ixretra.whatsappfilesenderpro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotifierTest {
	
	private final Application app = RuntimeEnvironment.getApplication();
	
	private Intent boot() {
		// The boot broadcast goes straight to the receiver. Any service it starts is taken from
		// the application's queue, and the result is null when none was started.
		new WAFSReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		return shadowOf(app).getNextStartedService();
	}
	
	/** Boot starts the notifier unless running or notifications are off. */
	@Test
	public void receiverStartsNotifier() {
		WAFSNotifier.alreadyStarted = false;
		assertEquals(WAFSNotifier.class.getName(), boot().getComponent().getClassName());
		WAFSNotifier.alreadyStarted = true;
		assertNull(boot());
		WAFSNotifier.alreadyStarted = false;
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.SET_KEY_NOTIFICATION_ACTIVATION), false).commit();
		// Notifications turned off in settings stop the start even when the service isn't running.
		assertNull(boot());
	}
	
	/** Counts only new WAFS audio files of today, once, and posts nothing unlicensed; a start before the folder exists doesn't block the next. */
	@Test
	public void serviceCountsNewWAFSFiles() throws Exception {
		// The statics are set explicitly so the result doesn't depend on values left by another
		// test.
		WAFSNotifier.alreadyStarted = false;
		WAFSNotifier.numMessages = 0;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Started before the audio folder exists. The second start below must still watch the
		// folder once it has been made.
		Robolectric.buildService(WAFSNotifier.class).create().startCommand(0, 1);
		File audio = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/WhatsApp Audio");
		audio.mkdirs();
		File plain = new File(audio, "plain");
		FileOutputStream out = new FileOutputStream(plain);
		out.write(new byte[3000]);
		out.close();
		String prefix = "AUD-" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + "-WA000";
		// WA0001 exists before the second start, so it is not new. The index-less WA000.opus is
		// empty.
		MainActivity.writeWAFS(new File(audio, prefix + "1.opus"), plain, 0, 0, "a".getBytes(), null, 0, 0);
		new File(audio, prefix + ".opus").createNewFile();
		Robolectric.buildService(WAFSNotifier.class).create().startCommand(0, 1);
		// Only WA0003 is both new and WAFS. WA0002 is new but is the plain file renamed, so the
		// expected count is 1.
		MainActivity.writeWAFS(new File(audio, prefix + "3.opus"), plain, 0, 0, "b".getBytes(), null, 0, 0);
		assertTrue(plain.renameTo(new File(audio, prefix + "2.opus")));
		// Waits up to 50 × 100 ms, which is five seconds, for the first count.
		for(int i = 0; i < 50 && WAFSNotifier.numMessages == 0; i++)
			Thread.sleep(100);
		assertEquals(1, WAFSNotifier.numMessages);
		// Waiting longer checks that the same file isn't counted a second time.
		Thread.sleep(3000);
		assertEquals(1, WAFSNotifier.numMessages);
		// A count was made but no notification was posted.
		assertEquals(0, shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}
	
	/** Past midnight the new day's files count from their first index, and late files of the day before still count. */
	@Test
	public void serviceFollowsDayChange() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		try
		{
			WAFSNotifier.alreadyStarted = false;
			WAFSNotifier.numMessages = 0;
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			File audio = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/WhatsApp Audio");
			audio.mkdirs();
			File plain = Support.file("plain", new byte[3000]);
			// At GMT-12 "today" is the earliest possible date. Switching to GMT+14 moves the local
			// date later by at least one day.
			TimeZone.setDefault(TimeZone.getTimeZone("GMT-12:00"));
			String before = "AUD-" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + "-WA000";
			MainActivity.writeWAFS(new File(audio, before + "5.opus"), plain, 0, 0, "a".getBytes(), null, 0, 0);
			Robolectric.buildService(WAFSNotifier.class).create().startCommand(0, 1);
			TimeZone.setDefault(TimeZone.getTimeZone("GMT+14:00"));
			// Gives the running service time to pass the date change before the late file of the
			// old day appears.
			Thread.sleep(2500);
			// WA0006 under the old date is written after the switch and must still count.
			MainActivity.writeWAFS(new File(audio, before + "6.opus"), plain, 0, 0, "b".getBytes(), null, 0, 0);
			String after = "AUD-" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + "-WA000";
			for(int i = 0; i < 50 && WAFSNotifier.numMessages == 0; i++)
				Thread.sleep(100);
			assertEquals(1, WAFSNotifier.numMessages);
			// WA0001 under the new date is the first index of that day and must raise the count to
			// 2.
			MainActivity.writeWAFS(new File(audio, after + "1.opus"), plain, 0, 0, "c".getBytes(), null, 0, 0);
			for(int i = 0; i < 50 && WAFSNotifier.numMessages == 1; i++)
				Thread.sleep(100);
			assertEquals(2, WAFSNotifier.numMessages);
		}
		finally
		{
			// The default zone is shared by the whole JVM and must be restored even when an assert
			// fails.
			TimeZone.setDefault(zone);
		}
	}
}
