/*
 * Opens the app's preference screen under the settings title, with its entries built from the
 * preferences XML resource.
 */
package com.ixretra.whatsappfilesenderpro;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class Settings extends PreferenceActivity {
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.settings_title);
		addPreferencesFromResource(R.xml.preferences);
	}
}
