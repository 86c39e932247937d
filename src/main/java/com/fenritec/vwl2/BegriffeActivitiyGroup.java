package com.fenritec.vwl2;

import android.content.Intent;
import android.os.Bundle;

/**
 * The Begriffe and Personen tabs: the term list of the intent's "type".
 */
public class BegriffeActivitiyGroup extends TabGroupActivitiy {

	private static final String TAG = BegriffeActivitiyGroup.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hands this group's "type" on to ItemList, which is the tab's first screen, so back from
		// it finishes the group.
		replaceView(getLocalActivityManager().startActivity("ItemList",
				new Intent(this, ItemList.class).putExtra("type", getIntent().getStringExtra("type")).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView());
	}
}
