/*
 * Shows the decoding help as three swipeable pages, each a HelpFragment built from its own layout,
 * in a ViewPager fed by a WAFSPageAdapter titled with the tab_titles strings.
 */
package com.ixretra.whatsappfilesenderpro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Window;

import java.util.ArrayList;

public class DecodeHelp extends FragmentActivity {
	WAFSPageAdapter pageAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing null means no saved state, fragments included, is restored, so the pages are
		// always rebuilt below; the left-icon feature must be requested before setContentView, and
		// its drawable set afterwards.
		super.onCreate(null);
		this.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.activity_decode_help);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.app_icon);
		ArrayList<Fragment> tabs = new ArrayList<Fragment>();
		tabs.add(new HelpFragment(R.layout.help_activity_decode_page1));
		tabs.add(new HelpFragment(R.layout.help_activity_decode_page2));
		tabs.add(new HelpFragment(R.layout.help_activity_decode_page3));
		pageAdapter = new WAFSPageAdapter(getSupportFragmentManager(), tabs, getResources().getStringArray(R.array.tab_titles), false);
		ViewPager pager = ((ViewPager)findViewById(R.id.viewpager));
		pager.setAdapter(pageAdapter);
	}

}
