/*
 * Shows three help pages for the send screen in a swipeable ViewPager, each a HelpFragment built
 * from its own layout, with page titles taken from the tab_titles string array.
 */
package com.ixretra.whatsappfilesenderpro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;

public class SendHelp extends FragmentActivity
{
	WAFSPageAdapter pageAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Passing null means the fragment manager restores no earlier fragments, so the three
		// pages are always built fresh.
		super.onCreate(null);
		
		
		//Show the app icon in the title bar:
		this.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		// The left-icon feature is requested before setContentView, and its drawable can only be
		// set after it.
		setContentView(R.layout.activity_send_help);
		this.getWindow().setFeatureDrawableResource(
				Window.FEATURE_LEFT_ICON, R.drawable.app_icon);
		
		List<Fragment> fragments = new ArrayList<Fragment>();
		fragments.add(new HelpFragment(R.layout.help_activity_send_page1));
		fragments.add(new HelpFragment(R.layout.help_activity_send_page2));
		fragments.add(new HelpFragment(R.layout.help_activity_send_page3));
		
		pageAdapter = new WAFSPageAdapter(getSupportFragmentManager(), fragments,
				getResources().getStringArray(R.array.tab_titles), false);
		ViewPager pager = (ViewPager)findViewById(R.id.viewpager);
		pager.setAdapter(pageAdapter);
	}
}
