package com.fenritec.vwl2;

import android.content.Intent;
import android.os.Bundle;

/**
 * The Favoriten tab: the term list with no "type" lists favourites and own cards.
 */
public class FavoriteActivitiyGroup extends TabGroupActivitiy {

	private static final String TAG = FavoriteActivitiyGroup.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a "type" extra, ItemList lists favourites or own cards instead of terms.
		replaceView(getLocalActivityManager().startActivity("ItemList",
				new Intent(this, ItemList.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView());
	}
}
