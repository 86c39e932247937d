package com.fenritec.vwl2;

import android.app.Activity;
import android.app.ActivityGroup;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

/**
 * The activity group that a tab runs in. Its screens start in its LocalActivityManager and are
 * shown with replaceView; back goes to the screen before, gotoFirst to the tab's first screen.
 */
public class TabGroupActivitiy extends ActivityGroup {

	private static final String TAG = TabGroupActivitiy.class.getSimpleName();

	public TabGroupActivitiy group;

	// the shown screens, oldest first, with the ids they were started under
	private ArrayList<String> ids = new ArrayList<String>();
	private ArrayList<View> views = new ArrayList<View>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every group refers to itself, so its screens reach it as getParent().group.
		group = this;
	}

	/**
	 * Shows the screen last started in this group. A screen started again under an id that is
	 * already shown replaces it and every screen after it.
	 */
	public void replaceView(View view) {
		// The id of the activity just started, so replaceView must run right after startActivity.
		String id = getLocalActivityManager().getCurrentId();
		int index = ids.indexOf(id);
		if (index >= 0) {
			// Example: with A, B, C shown and B started again, what remains is A and the new B.
			ids.subList(index, ids.size()).clear();
			views.subList(index, views.size()).clear();
		}
		ids.add(id);
		views.add(view);
		setContentView(view);
	}

	public void gotoFirst() {
		// Keeps only the first screen. At least one screen must have been shown, or views.get(0)
		// throws.
		ids.subList(1, ids.size()).clear();
		views.subList(1, views.size()).clear();
		setContentView(views.get(0));
	}

	public void back() {
		// On the first screen, back finishes the whole group.
		if (views.size() > 1) {
			ids.remove(ids.size() - 1);
			views.remove(views.size() - 1);
			setContentView(views.get(views.size() - 1));
		} else {
			finish();
		}
	}

	/**
	 * A screen of this group that finishes, as back does, leaves the group showing the screen
	 * before it.
	 */
	@Override
	public void finishFromChild(Activity child) {
		back();
	}
}
