/*
 * Second step of the flash-card selection. It reads the chapter, volume and favourites flag from
 * the intent and lists DbHelper.getCardGroups for them. Row 0 shows the due count, row 1 the
 * total, and each later row one success count. A tap writes the whole filter to the app
 * preferences with commit, before FlashCard starts and reads it in onCreate, then opens FlashCard
 * in the same tab group.
 */
package com.fenritec.vwl2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists the card groups of the choice made in SelectCards1 (a chapter, the favourites or all
 * cards): the due cards, all cards and one row per success count. A tap stores the filter that
 * DbHelper.findNextItem reads and opens the card screen.
 */
public class SelectCards2 extends Activity {

	private static final String TAG = SelectCards2.class.getSimpleName();

	public MyAdapter adapter;

	private ListView listView;
	private GlossarApp app;
	private int chapter;
	private int volume;
	private boolean isFavorite;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses SelectCards1's layout, which holds the ChapterListView looked up below.
		setContentView(R.layout.activity_select_cards1);
		app = (GlossarApp) getApplication();

		chapter = getIntent().getIntExtra("chapter", 0);
		volume = getIntent().getIntExtra("volume", 0);
		isFavorite = getIntent().getBooleanExtra("select_is_favorite", false);

		CardGroups[] content = app.dbHelper.getCardGroups(chapter, volume, isFavorite);
		adapter = new MyAdapter(this, R.layout.chapter_row, content);
		listView = (ListView) findViewById(R.id.ChapterListView);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				// Rows 0 (due cards) and 1 (all cards) take every success count; only row 0
				// keeps to the learning system.
				int knownTimes = -1;
				// Example: a tap on position 3 whose group has success 2 stores onlyKnownTimes 2,
				// and learningSystem false because the position is not 0.
				if (position > 1) {
					knownTimes = adapter.getItem(position).success;
				}
				app.prefs.edit()
						.putInt("onlyChapter", chapter)
						.putInt("onlyVolume", volume)
						.putBoolean("onlyFavorites", isFavorite)
						.putInt("onlyKnownTimes", knownTimes)
						.putBoolean("learningSystem", position == 0)
						.commit();

				ItemList.show(SelectCards2.this, "FlashCard", new Intent(view.getContext(), FlashCard.class));
			}
		});
	}

	private class MyAdapter extends ArrayAdapter<CardGroups> {

		Context context;

		public MyAdapter(Context context, int textViewResourceId, CardGroups[] data) {
			super(context, textViewResourceId, data);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = ((Activity) context).getLayoutInflater();
				convertView = inflater.inflate(R.layout.chapter_row, parent, false);
			}
			CardGroups group = getItem(position);
			String label;
			int count = group.count;
			// Row 0 shows allCardsCount, the due cards; every other row shows count, and a group
			// with success 0 is labelled Nie gewusst instead of 0 mal gewusst.
			if (position == 0) {
				label = "Fällige Karten";
				count = group.allCardsCount;
			} else if (position == 1) {
				label = "Alle Karten";
			} else if (group.success == 0) {
				label = "Nie gewusst";
			} else {
				label = group.success + " mal gewusst";
			}
			((TextView) convertView.findViewById(R.id.chapter)).setText(label);
			((TextView) convertView.findViewById(R.id.chapterTitle)).setText(count + " Karten");
			return convertView;
		}
	}
}
