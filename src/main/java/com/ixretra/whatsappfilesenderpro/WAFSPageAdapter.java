/*
 * Feeds a view pager from a fragment list fixed at construction. Page count and items come
 * straight from that list, and titles come from a parallel array.
 */
package com.ixretra.whatsappfilesenderpro;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pager over a fixed list of fragments. The titles are shown only when asked, so the help pagers
 * can pass the tab titles and still show none.
 */
public class WAFSPageAdapter extends FragmentPagerAdapter {
	
	private List<Fragment> fragments;
	private String[] titles;
	private boolean showTitles;
	
	public WAFSPageAdapter(FragmentManager fm, List<Fragment> fragments, String[] titles, boolean showTitles) {
		super(fm);
		// The list is kept by reference, so the pager sees any later change made to it by the
		// caller.
		this.fragments = fragments;
		this.titles = titles;
		this.showTitles = showTitles;
	}
	
	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}
	
	@Override
	public int getCount() {
		return fragments.size();
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		// When titles are off, the array is never read, so it may be shorter than the fragment
		// list or null. When titles are on, it needs an entry for every position.
		return showTitles ? titles[position] : null;
	}
}
