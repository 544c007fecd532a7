/*
 * Lets the user build a semicolon-separated list of file paths, either typed, picked through a
 * file browser or tapped from a recent-files list, and hands them to the hosting MainActivity for
 * sharing. onActivityCreated wires the buttons, restores the compression checkbox from the default
 * shared preferences, may fill the path field from values MainActivity left in static fields, and
 * then calls updateRecents. updateRecents reads the private "send_recent_file" history, removes
 * duplicates, filters and trims it, and binds it to the list. The send and item handlers cast the
 * activity to MainActivity, so this fragment only works inside it.
 */
package com.ixretra.whatsappfilesenderpro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class SendFragment extends ListFragment{
	
	public static final String PARENT_CONTEXT = "parent_context";
	
	/**
	 * Holds the send button's handler once onActivityCreated has created and attached it.
	 */
	View.OnClickListener sendListener;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.fragment_send, container, false);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Button explore1 = (Button)this.getView().findViewById(R.id.explore_button1);
		Button send = (Button)this.getView().findViewById(R.id.send_button);
		explore1.setOnClickListener(new onButtonExplore1());
		send.setOnClickListener(sendListener = new onButtonSend());

		CheckBox check_compress = (CheckBox) this.getView().findViewById(R.id.check_compress);
		
		// Defaults to checked when the preference has never been saved.
		boolean b = PreferenceManager.getDefaultSharedPreferences(this.getActivity()).getBoolean
				(this.getString(R.string.SET_KEY_COMPRESS), true);
		
		check_compress.setChecked(b);
		check_compress.setOnCheckedChangeListener(new onCompressCheckChanged());
		
		// MainActivity leaves a path in static fields for a fragment that is not yet built; the
		// flag is cleared so a later recreation does not overwrite what the user typed since.
		if(MainActivity.setTextOnPostCreate)
		{
			((EditText)getView().findViewById(R.id.path_text1)).setText(MainActivity.stringToSet);
			MainActivity.setTextOnPostCreate = false;
		}
		updateRecents();
		
		registerForContextMenu(getListView());
	}
	
	
	/**
	 * The history file stores one path per line, oldest first, and the reading loop reverses it to
	 * newest first. The whole body sits inside a NullPointerException catch, so if getActivity()
	 * or getView() returns null because the fragment is not attached, the refresh is skipped and
	 * only a stack trace is printed.
	 */
	public void updateRecents()
	{
		ArrayList<String> recentFiles = new ArrayList<String>();
		
		try
		{
			//Extract the history from file
			try
			{
				// On first run the file does not exist, so FileNotFoundException leaves the list
				// empty and the title switches to its empty form.
				FileInputStream ifs = getActivity().openFileInput("send_recent_file");
				BufferedReader br = new BufferedReader(new FileReader(ifs.getFD()));
				String line;
				while((line = br.readLine()) != null)
				{
					// Newest entries first
					recentFiles.add(0, line);
				}
				br.close();
				ifs.close();
			}
			catch(FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
			// Remove duplicates, keeping the newest occurrence
			int i, j;
			boolean someonecleaned = false;
			// Keeps the first, newest copy of each path. For example, file lines a, b, c, a give
			// [a, c, b, a], and the older a is removed to leave [a, c, b]; j-- re-checks the index
			// that the removal shifted into.
			for(i = 0 ; i < recentFiles.size() ; i++)
			{
				String file = recentFiles.get(i);
						
				for(j = i + 1 ; j < recentFiles.size() ; j++)
				{
					if(file.equals(recentFiles.get(j)))
					{
						someonecleaned = true;
						recentFiles.remove(j);
						j--;
					}
				}
			}
			// The file is rewritten only when duplicates were found, in reverse order so it stays
			// oldest first; a failed write is ignored and the cleaned list is still shown.
			if(someonecleaned == true)
			{
				try
				{
					FileOutputStream fos = this.getActivity().openFileOutput("send_recent_file", Context.MODE_PRIVATE);
					OutputStreamWriter osw = new OutputStreamWriter(fos);
					// Write back oldest first
					for(i = recentFiles.size() - 1 ; i >= 0 ; i--)
					{
						osw.write(recentFiles.get(i) + "\n");
					}
					osw.close();
					fos.close();
				}
				catch(IOException e)
				{
					// Too bad if we cant write to the file.
				}
			}
			//Check for 'hide inexistent files from recents' preference:
			boolean hideInexistent = PreferenceManager.getDefaultSharedPreferences(this.getActivity())
					.getBoolean(this.getString(R.string.SET_KEY_HIDE_INEXISTENT_FILES_IN_RECENTS), true);
			// Missing files are hidden only from the display and are not removed from the history
			// file.
			if(hideInexistent)
			{
				for(i = 0 ; i < recentFiles.size() ; i++)
				{
					File file = new File(recentFiles.get(i));
					if(file.exists() == false)
					{
						recentFiles.remove(i);
						i--;
					}
				}
			}
			
			//Max files settings:
			int maxfiles = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(getActivity())
					.getString(this.getString(R.string.SET_KEY_MAX_SENT_RECENTS), "25"));
			
			// Drops entries past the limit from the tail, the oldest ones; with 30 entries and a
			// limit of 25, index 25 is removed five times.
			while(recentFiles.size() > maxfiles)
			{
				recentFiles.remove(maxfiles);
			}
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getActivity(),
					android.R.layout.simple_list_item_1, recentFiles);
			
			ListView lv = (ListView)getView().findViewById(android.R.id.list);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id)
				{
					EditText edit = (EditText)SendFragment.this.getView().findViewById(R.id.path_text1);
					String actualText = edit.getText().toString();
					// Joins with ";" to match the split in onButtonSend; a field holding /a
					// followed by a tap on /b gives /a;/b.
					if(actualText.equals("") == false)
					{
						actualText = actualText + ";";
					}
					actualText += ((TextView)v).getText();
					edit.setText(actualText);
				}
			});

			if(recentFiles.size() > 0)
			{
				((TextView)getView().findViewById(R.id.send_recent_title)).setText(R.string.recent_files_title); 
			}
			else
			{
				((TextView)getView().findViewById(R.id.send_recent_title)).setText(R.string.recent_files_title_empty); 
			}
		}
		catch(NullPointerException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens FileDialog in file-only mode, starting at the saved send path or the external storage
	 * root; because the activity starts it, the activity rather than the fragment receives the
	 * result under request code 1.
	 */
	protected class onButtonExplore1 implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			Intent fileDialog = new Intent(SendFragment.this.getActivity(), FileDialog.class);
			fileDialog.putExtra("com.ixretra.whatsappfilesenderpro.open_dir", false);
			fileDialog.putExtra("com.ixretra.whatsappfilesenderpro.open_file", true);
			fileDialog.putExtra("com.ixretra.whatsappfilesenderpro.start_path", PreferenceManager.getDefaultSharedPreferences(SendFragment.this.getActivity())
					.getString(SendFragment.this.getString(R.string.SET_KEY_SEND_PATH), Environment.getExternalStorageDirectory().getPath()));
			SendFragment.this.getActivity().startActivityForResult(fileDialog, 1);
		}
	}

	/**
	 * Resets MainActivity's alreadyCompressed flag on each press, then validates the path field
	 * before handing off to MainActivity's share or shareCombo.
	 */
	protected class onButtonSend implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			((MainActivity)SendFragment.this.getActivity()).alreadyCompressed = false;
			
			String path = ((EditText)SendFragment.this.getView().findViewById(R.id.path_text1)).getText().toString();
			
			if(path.equals(""))
			{
				//Warning of empty field
				Toast.makeText(SendFragment.this.getActivity(), R.string.warning_empty_field, Toast.LENGTH_SHORT).show();
			}
			else
			{
				String[] splitted = path.split(";");
				// More than ten paths only shows a toast; nothing is sent.
				if(splitted.length > 10)
				{
					Toast.makeText(SendFragment.this.getActivity(), R.string.toast_max_ten_files, Toast.LENGTH_LONG).show();
				}
				else
				{				
					// Each path becomes a file Uri and the whole list goes to shareCombo in one
					// call; the existence, readability and directory checks below apply only to a
					// single path.
					if(splitted.length > 1)
					{							
						ArrayList<Uri> uris = new ArrayList<Uri>();
						for(String s : splitted)
						{
							uris.add(Uri.fromFile(new File(s)));
						}
						((MainActivity)SendFragment.this.getActivity()).shareCombo(uris, false);
					}
					else
					{
						File file = new File(path);
						if(file.exists() == false)
						{
							//Warning of inexistent file
							Toast.makeText(SendFragment.this.getActivity(), String.format(SendFragment.this.getResources()
									.getString(R.string.file_not_found), path), Toast.LENGTH_LONG).show();
						}
						else
						{
							if(file.canRead() == false)
							{
								Toast.makeText(SendFragment.this.getActivity(), String.format(SendFragment.this
												.getResources().getString(R.string.toast_unreadable_file),
												path), Toast.LENGTH_LONG).show();
							}
							else
							{
								//Is exists and we have privileges to read it.
								if(file.isDirectory())
								{
									Toast.makeText(SendFragment.this.getActivity(),
											String.format(SendFragment.this.getString(R.string.file_is_directory),
													path), Toast.LENGTH_LONG).show();
								}
								else
								{
									// The result of wasWAFSAudioFile is passed straight through as
									// share's first argument.
									if(((MainActivity)SendFragment.this.getActivity())
											.wasWAFSAudioFile(path, null))
									{
										((MainActivity)SendFragment.this.getActivity()).share(true,
												Uri.fromFile(new File(path)));
									}
									else
									{
										((MainActivity)SendFragment.this.getActivity()).share(false,
												Uri.fromFile(new File(path)));
									}
								}
							}
						}
					}
				}
			}
		}
	}

	private class onCompressCheckChanged implements
			CheckBox.OnCheckedChangeListener
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked)
		{
			// commit writes the new checkbox state as soon as it changes, so the next
			// onActivityCreated reads it back.
			SharedPreferences.Editor preferencesEditor = PreferenceManager
					.getDefaultSharedPreferences(SendFragment.this.getActivity()).edit();
			preferencesEditor.putBoolean(SendFragment.this
					.getString(R.string.SET_KEY_COMPRESS), isChecked);
			preferencesEditor.commit();
		}
	}

}
