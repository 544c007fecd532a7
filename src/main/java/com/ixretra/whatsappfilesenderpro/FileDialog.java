package com.ixretra.whatsappfilesenderpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * File browser that returns a file (file mode) or a folder (folder mode) to its caller in
 * RESULT_PATH.
 */
public class FileDialog extends ListActivity {
	
	public static final String RESULT_PATH = "com.ixretra.whatsappfilesenderpro.result_path";
	private static final String EXTRA = "com.ixretra.whatsappfilesenderpro.";
	
	private boolean openDir;
	private boolean wafsOnly;
	private File currentDir;
	// The rows shown; when hasParent, the first one is the parent folder shown as "..".
	private List<File> items = new ArrayList<File>();
	private boolean hasParent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_dialog_main);
		openDir = getIntent().getBooleanExtra(EXTRA + "open_dir", false);
		wafsOnly = getIntent().getBooleanExtra(EXTRA + "wafs_only", false);
		setTitle(openDir ? R.string.file_dialog_dir : R.string.file_dialog_file);
		
		findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		if(openDir)
			findViewById(R.id.button_open).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finishWith(currentDir);
				}
			});
		else
			findViewById(R.id.button_open).setVisibility(View.GONE);
		registerForContextMenu(getListView());
		
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			new AlertDialog.Builder(this).setIcon(R.drawable.app_icon).setTitle(R.string.unmounted_storage_title).setMessage(R.string.unmounted_storage_message)
					.setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();
			return;
		}
		String startPath = getIntent().getStringExtra(EXTRA + "start_path");
		File start = new File(startPath == null ? "" : startPath);
		if(!start.isDirectory() || !start.canRead())
			start = Environment.getExternalStorageDirectory();
		showDir(start);
	}
	
	private void showDir(File dir) {
		currentDir = dir;
		((TextView)findViewById(R.id.path)).setText(String.format(getString(R.string.file_dialog_location), dir.getPath()));
		
		List<File> folders = new ArrayList<File>();
		List<File> files = new ArrayList<File>();
		File[] list = dir.listFiles();
		for(File file : list == null ? new File[0] : list)
		{
			if(file.isDirectory())
				folders.add(file);
			else if(!wafsOnly || WAFSNotifier.wasWAFSAudioFile(this, file.getPath(), null))
				files.add(file);
		}
		Comparator<File> byName = new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return a.getName().compareToIgnoreCase(b.getName());
			}
		};
		File[] sortedFolders = folders.toArray(new File[0]);
		File[] sortedFiles = files.toArray(new File[0]);
		Arrays.sort(sortedFolders, byName);
		Arrays.sort(sortedFiles, byName);
		
		items = new ArrayList<File>();
		hasParent = dir.getParentFile() != null;
		if(hasParent)
			items.add(dir.getParentFile());
		items.addAll(Arrays.asList(sortedFolders));
		items.addAll(Arrays.asList(sortedFiles));
		setListAdapter(new RowAdapter());
	}
	
	/**
	 * A row's layout follows the settings: with or without date and size, and for a WAFS audio
	 * file with the name it carries.
	 */
	private class RowAdapter extends ArrayAdapter<File> {
		
		RowAdapter() {
			super(FileDialog.this, R.layout.row, items);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FileDialog.this);
			boolean infos = prefs.getBoolean(getString(R.string.SET_KEY_SHOW_INFOS), true);
			File file = items.get(position);
			boolean isParent = hasParent && position == 0;
			String[] carried = {""};
			boolean wafs = !isParent && file.isFile() && prefs.getBoolean(getString(R.string.SET_KEY_SHOW_DECFILENAME), true)
					&& WAFSNotifier.wasWAFSAudioFile(FileDialog.this, file.getPath(), carried);
			View row = getLayoutInflater().inflate(wafs ? (infos ? R.layout.wafs_row : R.layout.wafs_row_without_infos)
					: (infos ? R.layout.row : R.layout.row_without_infos), parent, false);
			((ImageView)row.findViewById(R.id.rowimage)).setImageResource(file.isDirectory() ? R.drawable.folder : R.drawable.file);
			((TextView)row.findViewById(R.id.rowtext)).setText(isParent ? getString(R.string.layout_ellipsis) : file.getName());
			if(infos)
			{
				((TextView)row.findViewById(R.id.rowtextdate)).setText(DateFormat.getDateTimeInstance().format(new Date(file.lastModified())));
				((TextView)row.findViewById(R.id.rowtextsize)).setText(file.isDirectory() ? "" : convertBytes(file.length()));
			}
			if(wafs)
				((TextView)row.findViewById(R.id.rowdecfilename)).setText(getString(R.string.decoded_file_name_summary) + " " + carried[0]);
			return row;
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File file = items.get(position);
		if(file.isDirectory())
		{
			if(file.canRead())
				showDir(file);
			else
				new AlertDialog.Builder(this).setIcon(R.drawable.app_icon).setTitle(R.string.unreadable_folder_title)
						.setMessage(String.format(getString(R.string.unreadable_folder_message), file.getPath()))
						.setPositiveButton(R.string.ok, null).show();
		}
		else if(openDir)
			Toast.makeText(this, R.string.toast_select_folder, Toast.LENGTH_SHORT).show();
		else
			finishWith(file);
	}
	
	private void finishWith(File file) {
		Intent result = new Intent();
		result.putExtra(RESULT_PATH, file.getPath());
		setResult(RESULT_OK, result);
		finish();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The ".." row has no file menu.
		if(!hasParent || ((AdapterView.AdapterContextMenuInfo)menuInfo).position > 0)
			getMenuInflater().inflate(R.menu.file_dialog_context_menu, menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		File file = items.get(((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position);
		return onFileMenuItem(this, item.getItemId(), file, new Runnable() {
			@Override
			public void run() {
				showDir(currentDir);
			}
		}) || super.onContextItemSelected(item);
	}
	
	/**
	 * The file menu, shared with the recents lists: open, delete after asking (then onDeleted
	 * runs), or show the file's or folder's properties.
	 */
	static boolean onFileMenuItem(final Activity activity, int itemId, final File file, final Runnable onDeleted) {
		switch(itemId)
		{
		case R.id.menu_open_file:
			DecodeFragment.openFile(activity, file.getPath());
			return true;
		case R.id.menu_delete_file:
			new AlertDialog.Builder(activity).setIcon(R.drawable.kg_widget_delete_drop_target).setTitle(R.string.delete_file_title)
					.setMessage(String.format(activity.getString(R.string.delete_file_text), file.getName()))
					.setPositiveButton(R.string.delete_request_pos, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(file.delete())
								onDeleted.run();
							else
								Toast.makeText(activity, R.string.toast_cannot_delete_file, Toast.LENGTH_LONG).show();
						}
					}).setNegativeButton(R.string.delete_request_neg, null).show();
			return true;
		case R.id.menu_show_file_info:
			String info;
			if(file.isDirectory())
			{
				int files = 0, folders = 0;
				File[] list = file.listFiles();
				for(File f : list == null ? new File[0] : list)
				{
					if(f.isDirectory())
						folders++;
					else
						files++;
				}
				info = String.format(activity.getString(R.string.folder_properties), file.getPath(),
						activity.getResources().getQuantityString(R.plurals.file, files, files),
						activity.getResources().getQuantityString(R.plurals.folder, folders, folders));
			}
			else
				info = String.format(activity.getString(R.string.file_properties), file.getPath(), convertBytes(file.length()),
						DateFormat.getDateTimeInstance().format(new Date(file.lastModified())));
			new AlertDialog.Builder(activity).setIcon(file.isDirectory() ? R.drawable.folder : R.drawable.file).setTitle(file.getName())
					.setMessage(info).setPositiveButton(R.string.ok, null).show();
			return true;
		}
		return false;
	}
	
	/**
	 * Size text in bytes, KB, MB or GB (1024 steps), with two decimals above bytes.
	 */
	static String convertBytes(long bytes) {
		if(bytes < 1024)
			return bytes + " B";
		String[] units = {"KB", "MB", "GB"};
		double size = bytes / 1024.0;
		int unit = 0;
		while(size >= 1024 && unit < units.length - 1)
		{
			size /= 1024;
			unit++;
		}
		return String.format("%.2f %s", size, units[unit]);
	}
}
