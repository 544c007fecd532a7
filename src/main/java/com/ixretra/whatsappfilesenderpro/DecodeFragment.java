/*
 * Lets the user pick a file that MainActivity.wasWAFSAudioFile accepts, shows live under the path
 * field whether it is recognised and what it holds, and then asks for an output folder; it also
 * lists recently decoded files. The buttons and the path field hand work to MainActivity, setting
 * audioSource and reading its check results, and launch FileDialog with request codes 0 and 2 that
 * the activity tells apart. The recents come from a private internal-storage file of line pairs,
 * which is de-duplicated, filtered by preferences and shown in the fragment's ListView, and
 * tapping an entry opens that file through openFile.
 */
package com.ixretra.whatsappfilesenderpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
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

public class DecodeFragment extends ListFragment{

	public static final String PARENT_CONTEXT = "parent_context";
	/**
	 * Holds the decode button's listener, assigned in onActivityCreated, so it can be reached
	 * outside that method.
	 */
	View.OnClickListener decodeListener;
	
	public DecodeFragment(){
		super();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_decode, container, false);
		return v;
	}
	
	/**
	 * Wiring is done here rather than in onCreateView because getView() and getListView() only
	 * return the created views from this point on; it ends by filling the recents list and
	 * registering the list for context menus.
	 */
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		
		Button explore2 = ((Button)(getView().findViewById(R.id.explore_button2)));
		Button decode = ((Button)(getView().findViewById(R.id.decode_button)));
		
		explore2.setOnClickListener(new onButtonExplore2());
		
		decode.setOnClickListener(decodeListener = new onButtonDecode());
		
		final EditText decodePath = ((EditText)(getView().findViewById(R.id.path_text2)));
		decodePath.addTextChangedListener(new TextWatcher(){
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// One-element array used as an out-parameter: wasWAFSAudioFile receives it, and
				// result[0], which starts as an empty string, is shown in the summary.
				String[] result = {""};
				String path = decodePath.getText().toString();
				TextView decFileNameTV = ((TextView)(getView().findViewById(R.id.decoded_file_textview)));
				// An empty field clears the label, while a path that doesn't exist gets the same
				// "not recognised" text as a file that fails the check.
				if (path.equals(""))
					decFileNameTV.setText("");
				else{
					if (!(new File(path).exists()))
						decFileNameTV.setText(getResources().getString(R.string.decoded_file_name_notWAFSfile));
					else{
						if (((MainActivity)getActivity()).wasWAFSAudioFile(path, result)){
							// The multi-file flag is read from MainActivity straight after the
							// check on this path; when it is set, the label also shows the two
							// numbers from getActualAndTotalParts, parts[1] first and then
							// parts[0].
							if (((MainActivity)getActivity()).lastFileCheckedIsMultiFile){
								int[] parts = MainActivity.getActualAndTotalParts(new File(path));
								decFileNameTV.setText(getResources().getString(R.string.decoded_file_name_summary)+" "+result[0]+" "+getString(R.string.multifile_label_1)+" "+parts[1]+" "+getString(R.string.multifile_label_2)+" "+parts[0]);
							}else{
								decFileNameTV.setText(getResources().getString(R.string.decoded_file_name_summary)+" "+result[0]);
							}
						}
						else
							decFileNameTV.setText(getResources().getString(R.string.decoded_file_name_notWAFSfile));
					}
				}
			}
			public void afterTextChanged(Editable s){}
		});

		updateRecents();

		registerForContextMenu(getListView());
	}

	/**
	 * Rebuilds the recents list from the internal file decode_recent_file, where each entry is two
	 * lines, the decoded file path and then its source path, with the oldest entry first.
	 */
	public void updateRecents(){
		final ArrayList<String> recentFiles = new ArrayList<String>();
		final ArrayList<String> sourcePaths = new ArrayList<String>();
		// The outer try catches NullPointerException, so if getActivity() or getView() returns
		// null the method stops without updating the list.
		try{
			//reading the recents file saved in internal storage
			try{
				//opening the stream to the file
				FileInputStream ifs = getActivity().openFileInput("decode_recent_file");
				BufferedReader br = new BufferedReader(new FileReader(ifs.getFD()));

				String line, sourceLine;
				// Both lines of a pair must be read, so a trailing unpaired line is dropped;
				// inserting at index 0 reverses the order so the newest entry comes first.
				while ((line=br.readLine())!=null && (sourceLine=br.readLine())!=null){
					recentFiles.add(0, line);
					sourcePaths.add(0, sourceLine);
				}
				//closing resources
				br.close();
				ifs.close();
			}catch (FileNotFoundException e){e.printStackTrace();}
			catch (IOException e){e.printStackTrace();}

			// If the file doesn't exist yet, the catch leaves both lists empty and the empty-list
			// title is shown.
			boolean someonecleaned = false;
			//cleaning duplicate values
			for (int i = 0; i < recentFiles.size(); i++){
				String file = recentFiles.get(i);
				for (int j = (i+1); j < recentFiles.size(); j++)
					if (file.equals(recentFiles.get(j))){
						someonecleaned = true;
						recentFiles.remove(j);
						sourcePaths.remove(j);
						j--;
					}
			}

			//now rewriting the cleaned files list
			if (someonecleaned){
				try{
					OutputStreamWriter osw;
					FileOutputStream fos = getActivity().openFileOutput("decode_recent_file", android.content.Context.MODE_PRIVATE);
					osw = new OutputStreamWriter(fos);
					String item;
					for (int i = (recentFiles.size()-1); i >= 0; i--){
						item = recentFiles.get(i);
						osw.write(item+"\n"+sourcePaths.get(i)+"\n");
					}
					//closing resources
					osw.close();
					fos.close();
				}catch (IOException e) {}
			}
			//cleaning the unused array
			sourcePaths.clear();

			//removing all Non-existent files if asked by preferences
			boolean hideInexistent = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(getString(R.string.SET_KEY_HIDE_INEXISTENT_FILES_IN_RECENTS), true);
			// This filter and the trimming below run after the rewrite, so they only change the
			// displayed list and leave the stored file intact.
			if (hideInexistent){
				for (int i = 0; i < recentFiles.size(); i++){
					if (!(new File(recentFiles.get(i)).exists())){
						recentFiles.remove(i);
						i--;
					}
				}
			}

			// The limit is stored as a string preference with default "25"; trimming removes index
			// maxfiles repeatedly, dropping the oldest entries, so with 27 entries and 25 allowed,
			// index 25 is removed twice.
			int maxfiles = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.SET_KEY_MAX_DECODED_RECENTS), "25"));

			while (recentFiles.size() > maxfiles)
				recentFiles.remove(maxfiles);

			//now filling the recents ListView
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
			        android.R.layout.simple_list_item_1, recentFiles);
			ListView lv = (ListView)(getView().findViewById(android.R.id.list));
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> arg0, View v,
						int position, long id) {
					// The row text is the full file path, so it is passed straight to openFile.
					openFile(getActivity(), ((TextView)v).getText().toString());
				}
			});

			if (recentFiles.size() > 0)
				((TextView)(getView().findViewById(R.id.decode_recent_title))).setText(R.string.recent_files_title);
			else
				((TextView)(getView().findViewById(R.id.decode_recent_title))).setText(R.string.recent_files_title_empty);


		}catch (NullPointerException e) {e.printStackTrace();}
	}

	/**
	 * Static and given the Activity explicitly, so it does not depend on this fragment being
	 * attached.
	 */
	static void openFile(Activity activity, String path){
		//attempting to open the decoded file in recents with default app associated with it
		Intent openFile = new Intent(Intent.ACTION_VIEW);
		File file = new File(path);
		if (!file.exists())
			Toast.makeText(activity, String.format(activity.getString(R.string.file_not_found), path), Toast.LENGTH_LONG).show();
		else{
			Uri fileUri = Uri.fromFile(file);
			String MIME = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileUri.toString()));
			if (MIME == null)
				MIME = "*/*";
			openFile.setDataAndType(fileUri, MIME);

			//checking if the device has any app now associated with this file
			int size = activity.getPackageManager().queryIntentActivities(openFile, PackageManager.MATCH_DEFAULT_ONLY).size();
			if (size > 0){
				if (size > 1)
					activity.startActivity(Intent.createChooser(openFile, activity.getString(R.string.open_request_appchooser)));
				else
					activity.startActivity(openFile);
			}else
				Toast.makeText(activity, R.string.open_request_error_toast, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Checks in order for an empty field, a missing, unreadable or directory path, and a file that
	 * isn't recognised; the first failing check shows its message and stops.
	 */
	protected class onButtonDecode implements android.view.View.OnClickListener{

		@Override
		public void onClick(View v) {
			final String path = ((EditText)(getView().findViewById(R.id.path_text2))).getText().toString();
			if (path.equals(""))
				Toast.makeText(getActivity(), R.string.warning_empty_field, Toast.LENGTH_SHORT).show();
			else{
				final File file = new File(path);
				if (!file.exists())
					Toast.makeText(getActivity(), String.format(getResources().getString(R.string.file_not_found), path), Toast.LENGTH_LONG).show();
				else if (!file.canRead())
					Toast.makeText(getActivity(), String.format(getResources().getString(R.string.toast_unreadable_file), path), Toast.LENGTH_LONG).show();
				else if (file.isDirectory())
					Toast.makeText(getActivity(), String.format(getString(R.string.file_is_directory), path), Toast.LENGTH_LONG).show();
				else if (!((MainActivity)getActivity()).wasWAFSAudioFile(path, null))
					new AlertDialog.Builder(getActivity()).setIcon(R.drawable.app_icon).setTitle(R.string.not_WAFS_file_title).setMessage(R.string.not_WAFS_file_text).
						setPositiveButton(R.string.ok, null).show();
				else{
					((MainActivity)getActivity()).audioSource = path;
					// The source path is stored on MainActivity before the picker opens, since
					// this intent carries only the pick mode and the start folder; request code 0
					// separates this folder pick from the file pick sent with code 2.
					Intent fileDialog = new Intent(getActivity(), FileDialog.class);
					fileDialog.putExtra("com.ixretra.whatsappfilesenderpro.open_dir", true);
					fileDialog.putExtra("com.ixretra.whatsappfilesenderpro.open_file", false);
					// Starts from the saved effective decode path, or from the external storage
					// root when none is saved.
					fileDialog.putExtra("com.ixretra.whatsappfilesenderpro.start_path", PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.SET_KEY_DECODE_EFFECTIVE_PATH),
							Environment.getExternalStorageDirectory().getPath()));
					getActivity().startActivityForResult(fileDialog, 0);
				}
			}
		}
	}
	
	/**
	 * Opens FileDialog to pick one file, limited by the wafs_only extra, starting from the saved
	 * decode path or else the WhatsApp Audio folder on external storage; the result returns under
	 * request code 2.
	 */
	protected class onButtonExplore2 implements android.view.View.OnClickListener{

		@Override
		public void onClick(View v) {
			Intent fileDialog = new Intent(getActivity(), FileDialog.class);
			fileDialog.putExtra("com.ixretra.whatsappfilesenderpro.open_dir", false);
			fileDialog.putExtra("com.ixretra.whatsappfilesenderpro.open_file", true);
			fileDialog.putExtra("com.ixretra.whatsappfilesenderpro.wafs_only", true);
			fileDialog.putExtra("com.ixretra.whatsappfilesenderpro.start_path", PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.SET_KEY_DECODE_PATH),
					Environment.getExternalStorageDirectory().getPath()+"/WhatsApp/Media/WhatsApp Audio"));
			getActivity().startActivityForResult(fileDialog, 2);
		}
	}

}
