/*
 * Detail screen of one term, chosen by the intent's id extra. load reads the title, the HTML
 * definition and the favourite flag through the database helper. The screen reloads whenever the
 * database-changed broadcast arrives, so the text and star follow changes made here or in the
 * editor. A star tap only writes the inverted flag and relies on that broadcast to redraw. For own
 * cards, edit opens the editor in the same tab group, and delete removes the row.
 */
package com.fenritec.vwl2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * A term: its title, its definition and the favourite star. Own cards (id 1000000 or more) can
 * be edited and deleted here.
 */
public class ItemDetail extends Activity {

	private static final String TAG = ItemDetail.class.getSimpleName();

	private GlossarApp app;
	private int id;
	private boolean isFavorite;
	private ImageButton star;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			load();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_item_detail);
		app = (GlossarApp) getApplication();
		id = getIntent().getIntExtra("id", 0);

		star = (ImageButton) findViewById(R.id.star);
		star.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				app.dbHelper.setFavorite(id, !isFavorite);
			}
		});

		if (id >= 1000000) {
			findViewById(R.id.ownCardButtons).setVisibility(View.VISIBLE);
			findViewById(R.id.editButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ItemList.show(ItemDetail.this, "ItemEdit", new Intent(ItemDetail.this, ItemEdit.class).putExtra("id", id));
				}
			});
			findViewById(R.id.deleteButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// After deletion load finds no row to show, so the group returns to its first
					// screen instead of going back one step.
					app.dbHelper.deleteItem(id);
					((TabGroupActivitiy) getParent()).group.gotoFirst();
				}
			});
		}

		ItemList.registerDbUpdated(this, receiver);
		load();
	}

	@Override
	protected void onDestroy() {
		// Drops the receiver registered in onCreate, so broadcasts stop reaching this finished
		// screen.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void load() {
		Cursor c = app.dbHelper.getItem(id);
		// a deleted card has no row any more
		if (c.moveToFirst()) {
			((TextView) findViewById(R.id.title)).setText(c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_ITEM_TITLE)));
			((TextView) findViewById(R.id.definition)).setText(Html.fromHtml(c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_ITEM_HTMLDEFINITION))));
			isFavorite = c.getInt(c.getColumnIndex(DbHelper.COLUMN_NAME_ITEM_FAVORITE)) == 1;
			star.setImageResource(isFavorite ? R.drawable.stargold : R.drawable.stargrey);
		}
		c.close();
	}
}
