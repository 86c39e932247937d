/*
 * Searchable term list shared by several tabs. With a type extra it lists DbHelper.query results
 * for that type, sorted alphabetically or by chapter. Without one it lists queryFavoriten results,
 * either favourites or own cards, and shows a new-card button. Each search edit, mode toggle and
 * database-changed broadcast calls refresh, which reloads the whole result into the adapter as id,
 * title and chapter short title strings. A tapped row opens ItemDetail through show, which starts
 * screens inside the enclosing TabGroupActivitiy.
 */
package com.fenritec.vwl2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The term list of the Begriffe and Personen tabs (intent extra "type") and, with no "type", of
 * the Favoriten tab: favourites or own cards.
 */
public class ItemList extends Activity {

	private static final String TAG = ItemList.class.getSimpleName();

	public MyAdapter adapter;

	private GlossarApp app;
	private String type;
	private EditText search;
	private Button modeButton;
	private boolean isSortAlphabetically = true;
	private boolean onlyFavorites = true;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_item_list);
		app = (GlossarApp) getApplication();
		type = getIntent().getStringExtra("type");

		search = (EditText) findViewById(R.id.search);
		modeButton = (Button) findViewById(R.id.modeButton);
		adapter = new MyAdapter(this, R.layout.chapter_row, new ArrayList<String[]>());
		ListView listView = (ListView) findViewById(R.id.ItemListView);
		listView.setAdapter(adapter);

		if (type == null) {
			modeButton.setText("Eigene Karten");
			Button newButton = (Button) findViewById(R.id.newButton);
			newButton.setVisibility(View.VISIBLE);
			newButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					show(ItemList.this, "ItemEdit", new Intent(ItemList.this, ItemEdit.class));
				}
			});
		}
		modeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (type == null) {
					onlyFavorites = !onlyFavorites;
					// The label names the mode a tap switches to: while favourites are listed it
					// reads Eigene Karten.
					modeButton.setText(onlyFavorites ? "Eigene Karten" : "Favoriten");
				} else {
					isSortAlphabetically = !isSortAlphabetically;
					modeButton.setText(isSortAlphabetically ? "Nach Kapitel" : "Alphabetisch");
				}
				refresh();
			}
		});

		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit of the field, so each typed character queries the database
				// again.
				refresh();
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				// Column 0 holds the id as a string, so it is parsed back to int for the extra.
				show(ItemList.this, "ItemDetail", new Intent(ItemList.this, ItemDetail.class)
						.putExtra("id", Integer.parseInt(adapter.getItem(position)[0])));
			}
		});

		registerDbUpdated(this, receiver);
		refresh();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * Registers receiver for the broadcast that DbHelper sends after each change.
	 */
	static void registerDbUpdated(Activity activity, BroadcastReceiver receiver) {
		IntentFilter filter = new IntentFilter("com.fenritec.GlossarApp.dbupdated");
		// From API level 33 registerReceiver takes an export flag; RECEIVER_NOT_EXPORTED limits
		// delivery to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= 33) {
			activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			activity.registerReceiver(receiver, filter);
		}
	}

	/**
	 * Shows the screen of intent in this tab's group, under id.
	 */
	static void show(Activity activity, String id, Intent intent) {
		// The caller must run inside a TabGroupActivitiy, whose group field refers to itself after
		// its onCreate.
		TabGroupActivitiy group = ((TabGroupActivitiy) activity.getParent()).group;
		View view = group.getLocalActivityManager().startActivity(id, intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
		// replaceView trims the stack at a repeated id: with ItemList, ItemDetail, ItemEdit shown,
		// starting ItemDetail again leaves ItemList, ItemDetail.
		group.replaceView(view);
	}

	public void refresh() {
		String text = search.getText().toString();
		Cursor c;
		if (type == null) {
			c = app.dbHelper.queryFavoriten(text, onlyFavorites);
		} else {
			c = app.dbHelper.query(text, isSortAlphabetically, false, type);
		}
		// Emptying first keeps rows of the previous query from staying in the list.
		adapter.clear();
		// column 0 is the item's _id; the chapter's _id comes later under the same name
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			adapter.add(new String[] {
					c.getString(0),
					c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_ITEM_TITLE)),
					c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_CHAPTER_TITLE_SHORT)) });
		}
		c.close();
	}

	/**
	 * A row: id, title, the chapter's short title.
	 */
	private class MyAdapter extends ArrayAdapter<String[]> {

		public MyAdapter(Context context, int layoutResourceId, ArrayList<String[]> data) {
			super(context, layoutResourceId, data);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused; both text views are overwritten below, so no text of its
			// earlier item remains.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.chapter_row, parent, false);
			}
			String[] item = getItem(position);
			((TextView) convertView.findViewById(R.id.chapter)).setText(item[1]);
			((TextView) convertView.findViewById(R.id.chapterTitle)).setText(item[2]);
			return convertView;
		}
	}
}
