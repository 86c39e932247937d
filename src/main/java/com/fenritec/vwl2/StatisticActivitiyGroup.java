/*
 * Tab group for the statistics: on creation it starts StatisticOverview in its activity manager
 * and shows it as the group's first screen.
 */
package com.fenritec.vwl2;

import android.content.Intent;
import android.os.Bundle;

/**
 * The Statistik tab.
 */
public class StatisticActivitiyGroup extends TabGroupActivitiy {

	private static final String TAG = StatisticActivitiyGroup.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		replaceView(getLocalActivityManager().startActivity("StatisticOverview",
				new Intent(this, StatisticOverview.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView());
	}
}
