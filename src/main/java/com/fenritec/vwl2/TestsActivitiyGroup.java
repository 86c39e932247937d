package com.fenritec.vwl2;

import android.content.Intent;
import android.os.Bundle;

/**
 * The Tests tab. Back at its first screen the overview shows the progress of the tests done since.
 */
public class TestsActivitiyGroup extends TabGroupActivitiy {

	private static final String TAG = TestsActivitiyGroup.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		replaceView(getLocalActivityManager().startActivity("TestsOverview",
				new Intent(this, TestsOverview.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView());
	}

	@Override
	public void gotoFirst() {
		// The overview is refreshed after returning so that tests done since show. The id must
		// match the one started in onCreate.
		super.gotoFirst();
		((TestsOverview) getLocalActivityManager().getActivity("TestsOverview")).refresh();
	}
}
