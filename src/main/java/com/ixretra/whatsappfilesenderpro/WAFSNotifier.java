/*
 * Watches the WhatsApp Audio folder on external storage and posts a notification when new audio
 * files that end with this app's trailer appear. onStartCommand scans today's files once to find
 * the highest date-plus-index key, then starts a thread that rescans every two seconds. The thread
 * checks each file whose key is above the last one seen with wasWAFSAudioFile and puts the name
 * read by getFileName in the notification. A license check started in onCreate sets licenseState,
 * which decides whether a notification is shown. Static alreadyStarted and numMessages are shared
 * between service instances, and WAFSReceiver also reads alreadyStarted.
 */
package com.ixretra.whatsappfilesenderpro;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.widget.Toast;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class WAFSNotifier extends Service {
	private LicenseChecker mChecker;
	private LicenseCheckerCallback mLicenseCheckerCallback;
	// 0x100 = licensed, 0x123 = not licensed / retry, 0x231 = denied
	private int licenseState = 0x123;
	private static final byte[] SALT = new byte[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};
	
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	
	/**
	 * Set once the polling thread is launched and cleared in onDestroy; while it is set, later
	 * starts skip all setup.
	 */
	static boolean alreadyStarted = false;
	
	/**
	 * Running total of marked files reported. It is reset to zero only when notifications are
	 * found disabled, so the badge number keeps growing across polls.
	 */
	static int numMessages = 0;
	
	/**
	 * Maps license results to licenseState, which the polling thread reads before each
	 * notification.
	 */
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
		@Override
		public void allow(int reason) {
			licenseState = 0x100;
		}
		@Override
		public void dontAllow(int reason) {
			// A reason of 0x123 keeps the retry state; any other reason counts as denied.
			if(reason == 0x123)
				licenseState = 0x123;
			else
				licenseState = 0x231;
		}
		@Override
		public void applicationError(int errorCode) {
			// An error leaves the state at retry, so the next notification attempt calls
			// checkAccess again.
			licenseState = 0x123;
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// The field starts at 0x123 for each new instance, so this check runs every time the
		// service is created.
		if(licenseState != 0x100)
		{
			String deviceId = android.provider.Settings.Secure.getString(this.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			if(deviceId == null)
				deviceId = "96759a70b4f76325";
			mLicenseCheckerCallback = new MyLicenseCheckerCallback();
			mChecker = new LicenseChecker(this, new ServerManagedPolicy(this, new AESObfuscator(SALT, getPackageName(), deviceId)), BASE64_PUBLIC_KEY);
			mChecker.checkAccess(mLicenseCheckerCallback);
		}
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		// The service is only started, never bound.
		throw new UnsupportedOperationException("Binding this service is NOT allowed");
	}	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only the first start that finds the audio folder launches the polling thread. Later starts
		// return START_NOT_STICKY without doing anything.
		if(alreadyStarted == false)
		{
			// START_STICKY asks the system to recreate the service later, so this check is retried
			// while alreadyStarted is still false.
			if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				return START_STICKY;
			}
			
			final File audioDir = new File(Environment.getExternalStorageDirectory().getPath() + "/WhatsApp/Media/WhatsApp Audio");
			
			// Without the folder no thread starts, and START_NOT_STICKY lets the service stay
			// down.
			if(!audioDir.exists())
			{				
				return START_NOT_STICKY;
			}
			
			if(!audioDir.isDirectory())
			{
				return START_NOT_STICKY;
			}
			// Set before the thread starts, so any later onStartCommand falls through to
			// START_NOT_STICKY.
			alreadyStarted = true;
			
			// I take all the names of the audio files and see if I can find a progressive number
			File[] files;
			Calendar today = Calendar.getInstance();
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.US);
			final String scurrentDate = df.format(today.getTime());
			// Only names starting with AUD-<today>-WA are listed, so the starting key comes from
			// today's files alone.
			files = audioDir.listFiles(new FilenameFilter() {//Files in audio dir
				@Override
				public boolean accept(File dir, String filename) {
					String todayF = "AUD-" + scurrentDate + "-WA"; 
					if(filename.indexOf(todayF) == 0)
						return true;
					return false;
				}
			});
			// -1 means no file exists yet today, so every matching file in the first poll counts
			// as new.
			long lastFileIndex = -1;//Session last file
			for(File file : files)
			{
				long n;
				try
				{
					// Characters 15 to 18 hold the index: "AUD-" (4) + date (8) + "-WA" (3) = 15.
					// The date goes before it, so "AUD-yyyyMMdd-WA0007.opus" gives yyyyMMdd0007 and
					// the next day's indexes are higher.
					n = Long.parseLong(file.getName().substring(4, 12) + file.getName().substring(15, 15 + 4));
					//If newer
					if(n > lastFileIndex)
					{
						lastFileIndex = n;
					}
				} catch(IndexOutOfBoundsException error) { }
				catch(NumberFormatException error) { }
			}
			final long finalLastFileIndex = lastFileIndex;
			//Start thread polling
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The readers below may show a toast, which needs a looper on this thread.
					Looper.prepare();
					// lfindex is the highest key seen so far across all files, not only marked
					// ones, so each file is examined once.
					long lfindex = finalLastFileIndex;
					String lastdate = scurrentDate;
					// After a date change, dateHasChanged stays true and the files of olddate are
					// listed on every later pass, so files written late on the previous day are
					// still seen.
					String olddate = null;
					boolean dateHasChanged = false;
					while(true)
					{
						// Any exception in a pass is swallowed by the catch below, and the loop
						// keeps polling.
						try
						{
							Thread.sleep(2000);//Polls every 2 seconds
							File[] oldfiles = null;
							if(dateHasChanged)
							{
								final String finalOldDate = olddate;
								oldfiles = audioDir.listFiles(new FilenameFilter() {//Files in audio dir
									@Override
									public boolean accept(File dir, String filename) {
										String todayF = "AUD-" + finalOldDate + "-WA"; 
										if(filename.indexOf(todayF) == 0)
											return true;
										return false;
									}
								});
							}
							
							Calendar today = Calendar.getInstance();
							SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.US);
							final String scurrentDate = df.format(today.getTime());
							File[] files = audioDir.listFiles(new FilenameFilter() {//Files in audio dir
								@Override
								public boolean accept(File dir, String filename) {
									String todayF = "AUD-" + scurrentDate + "-WA"; 
									if(filename.indexOf(todayF) == 0)
										return true;
									return false;
								}
							});
							
							// The previous day's files go first. Keys begin with the date, so all
							// of today's keys are larger, e.g. 201503310012 < 201504010001.
							if(oldfiles != null && oldfiles.length > 0)
							{
								File[] newArray = new File[oldfiles.length + files.length];
								int npos = 0;
								for(int j = 0; j < oldfiles.length; j++)
									newArray[npos++] = oldfiles[j];
								for(File file : files)
									newArray[npos++] = file;
								files = newArray;
							}
							ArrayList<File> newmsg = new ArrayList<File>();
							File maxfile = null;
							// maxindex follows every newer file. maxwafsindex and maxfile follow
							// only marked files, so the notification points at the newest marked
							// one.
							long maxindex = lfindex;
							long maxwafsindex = lfindex;
							for(File file : files)//For each file in the audio dir
							{
								long n;
								try
								{
									n = Long.parseLong(file.getName().substring(4, 12) + file.getName().substring(15, 15 + 4));
									//If newer
									if(n > lfindex)
									{
										//I check if is it WAFS that I made
										boolean iswafs = wasWAFSAudioFile(WAFSNotifier.this, file.getPath(), null);
										if(iswafs)
											newmsg.add(file);
											
										//Update vars
										if(n > maxindex)
											maxindex = n;
										if(iswafs && n > maxwafsindex)
										{
											maxwafsindex = n;
											maxfile = file;
										}
									}
								} catch(IndexOutOfBoundsException error) { }
								catch(NumberFormatException error) { }
							}
							// Advancing past unmarked files as well means no file is checked
							// twice.
							lfindex = maxindex;
							if(newmsg.size() > 0)
							{
								numMessages += newmsg.size();
								NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(WAFSNotifier.this).setSmallIcon(R.drawable.app_icon).setContentTitle(getString(R.string.notification_new_file))
										.setContentText(getFileName(WAFSNotifier.this, Uri.fromFile(maxfile))).setAutoCancel(true);
								// With more than one message, the single-file title and name are
								// replaced by a generic plural text plus the count.
								if(numMessages > 1)
									mBuilder.setContentTitle(getString(R.string.notification_new_file_more_than_one)).setContentText(getString(R.string.notification_new_file_more_than_one_text)).setNumber(numMessages);
								Intent resultIntent = new Intent(WAFSNotifier.this, MainActivity.class);
								resultIntent.putExtra("open_from_notification", "yes");
								resultIntent.setAction(android.content.Intent.ACTION_VIEW);
								// The newest marked file travels as the intent data so
								// MainActivity can open it.
								resultIntent.setDataAndType(Uri.fromFile(maxfile), "audio/mpeg3");
								TaskStackBuilder stackBuilder = TaskStackBuilder.create(WAFSNotifier.this);
								stackBuilder.addParentStack(MainActivity.class);
								stackBuilder.addNextIntent(resultIntent);
								// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent
								// and replaces its extras and data each time.
								PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
								mBuilder.setContentIntent(resultPendingIntent);
								NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
								Notification n = mBuilder.build();
								
								// Each of these preferences counts as true when unset.
								if(PreferenceManager.getDefaultSharedPreferences(WAFSNotifier.this).getBoolean(getString(R.string.SET_KEY_NOTIFICATION_RINGTONE), true))//If ringtone
									n.defaults |= Notification.DEFAULT_SOUND;
								
								if(PreferenceManager.getDefaultSharedPreferences(WAFSNotifier.this).getBoolean(getString(R.string.SET_KEY_NOTIFICATION_VIBRATION), true))//If vibrate
									n.defaults |= Notification.DEFAULT_VIBRATE;
								
								if(PreferenceManager.getDefaultSharedPreferences(WAFSNotifier.this).getBoolean(getString(R.string.SET_KEY_NOTIFICATION_LED), true))//If led
									n.defaults |= Notification.DEFAULT_LIGHTS;
								
								// Only a licensed state posts the notification; otherwise it is
								// dropped and a new license check starts instead.
								if(licenseState == 0x100)
								{
									// With notifications disabled, the counter is cleared, the
									// service stops and break leaves the loop, which ends the
									// thread.
									if(PreferenceManager.getDefaultSharedPreferences(WAFSNotifier.this).getBoolean(getString(R.string.SET_KEY_NOTIFICATION_ACTIVATION), true) == false)//If disabled
									{
										numMessages = 0;
										stopSelf();
										break;
									}
									// Id 1 makes each notification replace the previous one.
									mNotificationManager.notify(1, n);
								}
								else
									mChecker.checkAccess(mLicenseCheckerCallback);
							}
							// Compares against the date of the previous pass to detect a rollover
							// since then.
							if(lastdate.equals(scurrentDate) == false)
							{
								dateHasChanged = true;
								olddate = lastdate;
							}
							// Saved for the next pass to compare against.
							lastdate = scurrentDate;
						} catch(Exception error) { }
					}									
				}
			}).start();
			// Enabled notifications ask the system to restart the service if it is killed.
			return (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.SET_KEY_NOTIFICATION_ACTIVATION), true) ? START_STICKY : START_NOT_STICKY);//If enabled
		}
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the flag lets the next start launch polling again.
		alreadyStarted = false;
	}
	
	/**
	 * Written by both trailer readers as a side effect of the last file they read; it is static
	 * and shared by every caller.
	 */
	static boolean lastFileCheckedIsMultiFile = false;
	
	/**
	 * Checks the trailer: the last 6 bytes must begin and end with 0xFF. If bytes 1 to 3 are also
	 * 0xFF, the file is multi-part and the real length block lies 32+6 bytes earlier. Bytes 1 to 4
	 * of that block are a four-digit decimal name length, and the byte just before the name must
	 * be 0xFF. When output is non-null, output[0] receives the name. Any mismatch or I/O error
	 * returns false; errors also show a toast.
	 */
	public static boolean wasWAFSAudioFile(Context context, String path, String[] output)
	{
		FileInputStream f = null;
		try {
			File recordedFile = new File(path);
			long fileSize = recordedFile.length();
			// Files shorter than 2656 bytes are rejected without being opened.
			if(fileSize < 2656)//Too much short
			{
				return false;
			}
			
			f = new FileInputStream(path);
			// skip may move fewer bytes than asked, so the loop repeats until it reaches the exact
			// offset.
			long skipped = 0;
			while(skipped != fileSize - 6) skipped += f.skip((fileSize - 6) - skipped);
			byte[] controllo = new byte[6];
			f.read(controllo, 0, 6);
			if(controllo[0] != (byte)0xFF || controllo[5] != (byte)0xFF)
			{
				return false;
			}
			//else => it's a WAFS audio file
			//check if it is a multi-part WAFS file
			if(controllo[1] == (byte)0xFF && controllo[2] == (byte)0xFF && controllo[3] == (byte)0xFF)
				lastFileCheckedIsMultiFile = true;
			else
				lastFileCheckedIsMultiFile = false;
			
			if(lastFileCheckedIsMultiFile)
			{
				//File position must be moved to the HASH area
				f.close();
				f = new FileInputStream(path);
				skipped = 0;
				while(skipped != (fileSize - 6 - 32 - 6)) skipped += f.skip((fileSize - 6 - 32 - 6) - skipped);
				controllo = new byte[6];
				f.read(controllo, 0, 6);
			}
			
			char[] filelength = new char[4];
			for(int i = 0; i < 4; i++)
			{
				// Zero bytes read as '0': bytes FF '0' '0' '1' '2' FF give "0012", which is 12.
				if(controllo[i + 1] == 0 || (controllo[i + 1] >= 48 && controllo[i + 1] <= 57))//If it is a null char or a integer char
					filelength[i] = (char)((controllo[i + 1] == 0) ? '0' : controllo[i + 1]);
				else
					return false;
			}
			int questafilelength = Integer.parseInt(String.valueOf(filelength));
			// Example: a 5000-byte single-part file with length 12 has its 0xFF marker at
			// 5000-6-12-1 = 4981 and its name at 4982 to 4993, just before the trailer.
			long nameOffset = lastFileCheckedIsMultiFile ? (fileSize - 6 - 32 - 6 - questafilelength - 1) : (fileSize - 6 - questafilelength - 1);
			if(nameOffset < 0)
				return false;
			// Reopening the stream lets the next skip count from the start of the file.
			f.close();
			f = new FileInputStream(path);
			skipped = 0;
			if(!lastFileCheckedIsMultiFile)
				while(skipped != (fileSize - 6 - questafilelength - 1)) skipped += f.skip((fileSize - 6 - questafilelength - 1) - skipped);
			else
				while(skipped != (fileSize - 6 - 32 - 6 - questafilelength - 1)) skipped += f.skip((fileSize - 6 - 32 - 6 - questafilelength - 1) - skipped);
			byte controlchar = (byte) f.read();
			if(controlchar != (byte)0xFF)
				return false;
			//If 2 control FF characters ok
			if(output != null)//INPUT OUTPUT
			{
				// The name bytes are decoded with the platform default charset.
				byte[] nomefile = new byte[questafilelength];
				f.read(nomefile, 0, questafilelength);
				output[0] = new String(nomefile);
			}
			f.close();
		} catch(FileNotFoundException error) {
			// The toast needs a looper on the calling thread, which the polling thread prepares.
			Toast.makeText(context, String.format(context.getString(R.string.file_not_found), path), Toast.LENGTH_LONG).show();
			error.printStackTrace();
			return false;
		} catch(IOException error) {
			Toast.makeText(context, error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			error.printStackTrace();
			return false;
		} finally {
			if(f != null)
			{
				try {
					f.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}
	
	/**
	 * Reads the name from the same trailer as wasWAFSAudioFile but skips the 0xFF marker checks.
	 * It returns null when the file is too short, the length digits are invalid, the offset is
	 * negative or an I/O error occurs.
	 */
	public static String getFileName(Context context, Uri u)
	{
		FileInputStream f = null;
		try {
			File recordedFile = new File(u.getPath());
			long fileSize = recordedFile.length();
			long skipped = 0;
			if(fileSize < 6)
				return null;
			f = new FileInputStream(u.getPath());
			while(skipped != (fileSize - 6)) skipped += f.skip((fileSize - 6) - skipped);
			byte[] controllo = new byte[6];
			f.read(controllo, 0, 6);
			
			if(controllo[1] == (byte)0xFF && controllo[2] == (byte)0xFF && controllo[3] == (byte)0xFF)
				lastFileCheckedIsMultiFile = true;
			else
				lastFileCheckedIsMultiFile = false;
			
			if(lastFileCheckedIsMultiFile)
			{
				//File position must be moved to the HASH area
				f.close();
				// A multi-part trailer needs at least 44 bytes before the length block can be
				// reached.
				if(fileSize < 6 + 32 + 6)
					return null;
				f = new FileInputStream(u.getPath());
				skipped = 0;
				while(skipped != (fileSize - 6 - 32 - 6)) skipped += f.skip((fileSize - 6 - 32 - 6) - skipped);
				controllo = new byte[6];
				f.read(controllo, 0, 6);
			}
			
			char[] filelength = new char[4];
			for(int i = 0; i < 4; i++)
			{
				if(controllo[i + 1] != 0 && (controllo[i + 1] < 48 || controllo[i + 1] > 57))
				{
					f.close();
					return null;
				}
				filelength[i] = (char)((controllo[i + 1] == 0) ? '0' : controllo[i + 1]);
			}
			int questafilelength = Integer.parseInt(String.valueOf(filelength));
			// No -1 here: the seek lands on the first name byte, just past the marker byte that
			// wasWAFSAudioFile checks.
			long nameOffset = lastFileCheckedIsMultiFile ? (fileSize - 6 - 32 - 6 - questafilelength) : (fileSize - 6 - questafilelength);
			if(nameOffset < 0)
			{
				f.close();
				return null;
			}
			f.close();
			f = new FileInputStream(u.getPath());
			skipped = 0;
			if(!lastFileCheckedIsMultiFile)
				while(skipped != (fileSize - 6 - questafilelength)) skipped += f.skip((fileSize - 6 - questafilelength) - skipped);
			else
				while(skipped != (fileSize - 6 - 32 - 6 - questafilelength)) skipped += f.skip((fileSize - 6 - 32 - 6 - questafilelength) - skipped);
			byte[] nomefile = new byte[questafilelength];
			f.read(nomefile, 0, questafilelength);
			f.close();
			return new String(nomefile);
		} catch(FileNotFoundException error) {
			Toast.makeText(context, String.format(context.getString(R.string.file_not_found), u.getPath()), Toast.LENGTH_LONG).show();
			error.printStackTrace();
		} catch(IOException error) {
			Toast.makeText(context, error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			error.printStackTrace();
		}
		return null;
	}
}
