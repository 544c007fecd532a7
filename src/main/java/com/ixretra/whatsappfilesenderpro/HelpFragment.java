package com.ixretra.whatsappfilesenderpro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One page of a help pager: it only shows the layout it was built with.
 */
public class HelpFragment extends Fragment {
	
	private int layout;
	
	public HelpFragment(int layout) {
		super();
		this.layout = layout;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(layout, container, false);
	}
}
