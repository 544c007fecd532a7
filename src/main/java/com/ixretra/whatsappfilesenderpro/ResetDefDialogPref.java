/*
 * Resets the app's settings from a confirmation dialog: accepting it empties the default shared
 * preferences, reloads the defaults declared in the preferences XML, then stores the paths built
 * from external storage and the already-run flag, and finally updates the shown checkbox and list
 * widgets to match.
 */
package com.ixretra.whatsappfilesenderpro;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

public class ResetDefDialogPref extends DialogPreference {
	
	/**
	 * Kept so the click handler can reach the default shared preferences and the string resources
	 * that hold the keys.
	 */
	protected Context context;
	
	public ResetDefDialogPref(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}


@Override
public void onClick (DialogInterface dialog, int which)
	{
    super.onClick (dialog, which);
    
    // Only the positive button resets; any other button leaves every setting untouched.
    if (which == DialogInterface.BUTTON_POSITIVE)
    	{
    	    SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    		
    		preferencesEditor.clear();
    		// The clear has to be committed before setDefaultValues, which only fills keys that
    		// are absent, so the XML defaults land in the emptied store.
    		preferencesEditor.commit();
    		PreferenceManager.setDefaultValues(context, R.xml.preferences, true);
    		
    		// Paths are built from the external storage root at reset time; the decode path is
    		// that root plus "/WhatsApp/Media/WhatsApp Audio".
    		preferencesEditor.putString(context.getString(R.string.SET_KEY_SEND_PATH), Environment.getExternalStorageDirectory().getPath());
    		preferencesEditor.putString(context.getString(R.string.SET_KEY_DECODE_PATH), Environment.getExternalStorageDirectory().getPath()+"/WhatsApp/Media/WhatsApp Audio");
    		preferencesEditor.putString(context.getString(R.string.SET_KEY_DECODE_EFFECTIVE_PATH), Environment.getExternalStorageDirectory().getPath());
    		preferencesEditor.putBoolean(context.getString(R.string.SET_KEY_ALREADY_RUN), true);
    		
    		preferencesEditor.commit();
    		
    		// Reflect the restored defaults in the preference widgets currently shown
    		CheckBoxPreference cbp = (CheckBoxPreference) findPreferenceInHierarchy(context.getString(R.string.SET_KEY_SHOW_INFOS));
    		// Each listed checkbox is set to true, and setChecked also persists that value.
    		cbp.setChecked(true);
    		cbp = (CheckBoxPreference) findPreferenceInHierarchy(context.getString(R.string.SET_KEY_SHOW_DECFILENAME));
    		cbp.setChecked(true);
    		cbp = (CheckBoxPreference) findPreferenceInHierarchy(context.getString(R.string.SET_KEY_HIDE_INEXISTENT_FILES_IN_RECENTS));
    		cbp.setChecked(true);
    		cbp = (CheckBoxPreference) findPreferenceInHierarchy(context.getString(R.string.SET_KEY_NOTIFICATION_ACTIVATION));
    		cbp.setChecked(true);
    		cbp = (CheckBoxPreference) findPreferenceInHierarchy(context.getString(R.string.SET_KEY_NOTIFICATION_RINGTONE));
    		cbp.setChecked(true);
    		cbp = (CheckBoxPreference) findPreferenceInHierarchy(context.getString(R.string.SET_KEY_NOTIFICATION_VIBRATION));
    		cbp.setChecked(true);
    		cbp = (CheckBoxPreference) findPreferenceInHierarchy(context.getString(R.string.SET_KEY_NOTIFICATION_LED));
    		cbp.setChecked(true);
    		ListPreference lp = (ListPreference) findPreferenceInHierarchy(context.getString(R.string.SET_KEY_MAX_SENT_RECENTS));
    		// Index 4 picks the fifth entry value of each list, and setValueIndex stores it.
    		lp.setValueIndex(4);
    		lp = (ListPreference) findPreferenceInHierarchy(context.getString(R.string.SET_KEY_MAX_DECODED_RECENTS));
    		lp.setValueIndex(4);
    	}
	}

}
