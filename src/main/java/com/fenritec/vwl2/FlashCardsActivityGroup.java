/*
 * Tab group for the flash cards: on creation it starts SelectCards1 in its activity manager and
 * shows that screen as the group's first view.
 */
package com.fenritec.vwl2;

import android.content.Intent;
import android.os.Bundle;

/**
 * The Lernkarten tab.
 */
public class FlashCardsActivityGroup extends TabGroupActivitiy {

	private static final String TAG = FlashCardsActivityGroup.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		replaceView(getLocalActivityManager().startActivity("SelectCards1",
				new Intent(this, SelectCards1.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView());
	}
}
