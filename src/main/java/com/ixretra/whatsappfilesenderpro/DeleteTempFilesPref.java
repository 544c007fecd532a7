/*
 * Settings entry whose dialog, on confirm, deletes the app's temporary files in the external cache
 * directory and reports the result in a second dialog. It checks a fixed set of 22 names:
 * temp_mp3_wfs.mp3, temp_compressed_zip and their indexed forms for 0 to 9.
 */
package com.ixretra.whatsappfilesenderpro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import java.io.File;

public class DeleteTempFilesPref extends DialogPreference{

	/**
	 * Kept from the constructor for the cache directory, resources and result dialogs.
	 */
	protected Context context;
	
	public DeleteTempFilesPref(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	@Override
	public void onClick(android.content.DialogInterface dialog, int which){
		super.onClick(dialog, which);
		// Any other button only closes the dialog through super.onClick.
		if(which == DialogInterface.BUTTON_POSITIVE){
			// Sizes are summed before anything is deleted so the freed amount can be reported; for
			// example, a 3145728-byte temp_mp3_wfs2.mp3 plus a 1048576-byte temp_compressed_zip
			// gives 4194304 bytes for convertBytes to format.
			int total_size = 0;
			File file = new File(context.getExternalCacheDir(), "temp_mp3_wfs.mp3");
			if (file.exists())
				total_size += file.length();
			file = new File(context.getExternalCacheDir(), "temp_compressed_zip");
			if (file.exists())
				total_size += file.length();
			for (int i = 0; i < 10; i++){
				file = new File(context.getExternalCacheDir(), "temp_mp3_wfs"+i+".mp3");
				if (file.exists())
					total_size += file.length();
				file = new File(context.getExternalCacheDir(), "temp_compressed_"+i+"_zip");
				if (file.exists())
					total_size += file.length();
			}
			// A total of zero, including when the files exist but are all empty, leads to the
			// no-files dialog without deleting anything.
			if (total_size > 0){
				String sizeText = FileDialog.convertBytes(total_size);
				// Becomes false if any existing file fails to delete; files that are already
				// absent don't count as failures.
				boolean alldeleted = true;
				file = new File(context.getExternalCacheDir(), "temp_mp3_wfs.mp3");
				if (file.exists() && !file.delete())
					alldeleted = false;
				file = new File(context.getExternalCacheDir(), "temp_compressed_zip");
				if (file.exists() && !file.delete())
					alldeleted = false;
				for (int i = 0; i < 10; i++){
					file = new File(context.getExternalCacheDir(), "temp_mp3_wfs"+i+".mp3");
					if (file.exists() && !file.delete())
						alldeleted = false;
					file = new File(context.getExternalCacheDir(), "temp_compressed_"+i+"_zip");
					if (file.exists() && !file.delete())
						alldeleted = false;
				}
				if (alldeleted)
					(new AlertDialog.Builder(context)).setIcon(R.drawable.app_icon).setTitle(R.string.temp_files_deleted_title).setMessage(String.format(
							context.getResources().getString(R.string.temp_files_deleted_message), sizeText)).setPositiveButton(R.string.ok, null).show();
				else
					(new AlertDialog.Builder(context)).setIcon(R.drawable.app_icon).setTitle(R.string.temp_files_delete_failed_title).setMessage(R.string.temp_files_delete_failed_message)
					.setPositiveButton(R.string.ok, null).show();
			}
			else
				(new AlertDialog.Builder(context)).setIcon(R.drawable.app_icon).setTitle(R.string.temp_files_delete_no_file_title).setMessage(R.string.temp_files_delete_no_file_message)
				.setPositiveButton(R.string.ok, null).show();
		}
	}
}
