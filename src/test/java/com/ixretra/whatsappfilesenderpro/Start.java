/*
 * Starts MainActivity without the first-run preference that Support.start sets, so it prints the
 * screen a new user meets: the title, the tabs with the shown one marked, the Send tab's views in
 * layout order, and the latest dialog if there is one.
 */
package com.ixretra.whatsappfilesenderpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app in Robolectric and prints what its screen shows (mvn test -Dtest=Start).
 * It asserts nothing and is no test.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	
	@Test
	public void start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("Title: " + activity.getTitle());
		ViewPager pager = (ViewPager)activity.findViewById(R.id.viewpager);
		for(int i = 0; i < pager.getAdapter().getCount(); i++)
			System.out.println("Tab: " + pager.getAdapter().getPageTitle(i) + (i == pager.getCurrentItem() ? " (shown)" : ""));
		print(activity.sendFragment.getView());
		// Any dialog shown during start-up is picked up here, because nothing dismisses it.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if(dialog != null)
			System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
	}
	
	private static void print(View view) {
		// EditText and Button both extend TextView, so they are tested first or they would print
		// as plain text; a view of no listed kind prints nothing, and groups are walked depth
		// first.
		if(view instanceof EditText)
			System.out.println("Field, hint: " + ((EditText)view).getHint());
		else if(view instanceof Button)
			System.out.println("[" + ((Button)view).getText() + "]");
		else if(view instanceof TextView)
			System.out.println(((TextView)view).getText());
		else if(view instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				print(((ViewGroup)view).getChildAt(i));
	}
}
