/*
 * Lists chapters to learn from and opens SelectCards2 for the chosen row inside the hosting
 * TabGroupActivitiy. onCreate builds a Chapter array whose first three slots are null placeholders
 * for the all-chapters row, the headline and the favorites row, with the chapters after them.
 * getItemViewType and getView pick each row's layout and text from its position and flags, and the
 * click listener maps the same positions to intent extras. In single-volume mode the list ends
 * with a delete row whose dialog resets the flash cards through dbHelper.
 */
package com.fenritec.vwl2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class SelectCards1 extends Activity {

	private static final String TAG = SelectCards1.class.getSimpleName();

	public MyAdapter adapter;
	public Chapter[] content = null;

	private ListView listView;
	private GlossarApp app;
	private Activity activity;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_cards1);
		// init
		app = (GlossarApp) getApplication();
		activity = this;

		Chapter[] newContent = app.dbHelper.getChapters(true, false);
		
		// Multi-volume layout: three placeholders, then each volume heading followed by its
		// chapters. A heading is added whenever a chapter's volume differs from the one before,
		// starting at volume 1. Chapters of volumes 1, 1, 2 give heading 1, two chapters, heading
		// 2, one chapter. This branch adds no delete row.
		if (app.prefs.getBoolean("IsMutliVolume", false)) {
			ArrayList<Chapter> tmpContent = new ArrayList<Chapter>();
			tmpContent.add(null); // All Chapters Item
			tmpContent.add(null); // Headline: Only spezific Chapters
			tmpContent.add(null); // Favorites Item
			int volume = 1;
			// Certain Chapters : First Volume One
			tmpContent.add(new Chapter(volume, true)); 
			for (Chapter chapter : newContent) {
				if (volume != chapter.volume) {
					volume = chapter.volume;
					tmpContent.add(new Chapter(volume, true));
				}
				tmpContent.add(chapter);
			}
			content = tmpContent.toArray(new Chapter[] {});
		} else {
			// Single-volume layout: three placeholders, the chapters from index 3 on, then the
			// delete row in the last slot. With exactly one chapter the array holds only the three
			// placeholders and the delete row, so no chapter row is listed.
			if (newContent.length == 1) {
				content = new Chapter[newContent.length + 3];
			} else {
				content = new Chapter[newContent.length + 4];
				System.arraycopy(newContent, 0, content, 3, newContent.length);
			}
			Chapter deleteButton = new Chapter();
			deleteButton.isDeleteButton = true;
			content[content.length - 1] = deleteButton;
		}
		

		adapter = new MyAdapter(this, R.layout.chapter_row, content);
		listView = (ListView) findViewById(R.id.ChapterListView);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			private static final String TAG = "OnItemClickListener";

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long rowId) {
				// Position 1 is the headline and does nothing. Position 0 opens SelectCards2 with
				// no extras, position 2 with select_is_favorite, and later positions with the
				// row's chapter and volume, unless that row is a volume heading.
				if (position != 1) {
					Intent intent = new Intent(view.getContext(),
							SelectCards2.class);
					if (position > 2) {
						Chapter chapter = adapter.getChapterAtPosition(position);
						if (!chapter.isVolumeTitle) {
							intent.putExtra("chapter", chapter.chapter)
							  .putExtra("volume", chapter.volume);
						} else {
							return;
						}
					} else if (position == 2) {
						intent.putExtra("select_is_favorite", true);
					}
					// SelectCards2 is started with CLEAR_TOP through the parent tab group's local
					// activity manager under the id "show_city2", and its decor view then replaces
					// the group's current content.
					View newView = ((TabGroupActivitiy) SelectCards1.this
							.getParent()).group
							.getLocalActivityManager()
							.startActivity(
									"show_city2",
									intent
											.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
							.getDecorView();
					((TabGroupActivitiy) SelectCards1.this.getParent()).group
							.replaceView(newView);
				}
			}
		});
	}

	private class MyAdapter extends ArrayAdapter<Chapter> {

		Context context;
		Chapter[] data = null;

		public MyAdapter(Context context, int textViewResourceId,
				Chapter[] data) {
			super(context, textViewResourceId, data);
			this.context = context;
			this.data = data;
		}

		/**
		 * Returns null for positions 0 to 2, so the click listener only calls it above position 2.
		 */
		public Chapter getChapterAtPosition(int position) {
			return this.data[position];
		}

		@Override
		public int getItemViewType(int position) {
			int viewType;
			switch (position) {
			case 0: // All Chapter Button
				viewType = 0;
				break;
			case 1: // Only spezific Chapters - Headline
				viewType = 1;
				break;
			default:
				viewType = 2; // Favorites and chapter rows
				break;
			}
			if (position > 2) {
				Chapter chapter = this.data[position];
				if (chapter.isVolumeTitle) {
					viewType = 1;
				} else if (chapter.isDeleteButton)
					viewType = 3;
			}
			return viewType;
		}

		@Override
		public int getViewTypeCount() {
			// Matches the four types above, so recycled views are only handed back to rows with
			// the same type and layout.
			return 4;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The layout is chosen only when inflating; a recycled convertView already has the
			// layout of this row's type.
			if (convertView == null) {
				int viewID;
				switch (getItemViewType(position)) {
				case 0: // All Chapter Button
					viewID = R.layout.chapter_row_all_chapters;
					break;
				case 1: // Only spezific Chapters - Headline
					viewID = R.layout.chapter_row_subtitle;
					break;
				case 3: // DeleteButton
					viewID = R.layout.chapter_delete;
					break;
				default: // Other Rows
					viewID = R.layout.chapter_row;
					break;
				}
				LayoutInflater inflater = ((Activity) context)
						.getLayoutInflater();
				convertView = inflater.inflate(viewID, parent, false);
			}
			// Position 0 keeps its layout text. Every other row sets its text on each bind,
			// because a recycled view still shows the previous row's text.
			if (position > 0) {
				if (position == 1) {
					((TextView) convertView.findViewById(R.id.subTitle))
							.setText(SelectCards1.this.getResources().getString(
									R.string.learn_only_certain_chapter));
				} else {
					if (position == 2) {
						((TextView) convertView.findViewById(R.id.chapter))
								.setText("Favoriten");
						((TextView) convertView.findViewById(R.id.chapterTitle))
								.setText("");
					} else {
						Chapter chapter = this.data[position];
						if (chapter.isVolumeTitle) {
							((TextView) convertView.findViewById(R.id.subTitle))
							 	.setText(chapter.title);
						} else {
							if (chapter.isDeleteButton) {
								((TextView) convertView.findViewById(R.id.text)).setText("Alle Karten zurücksetzen");
								// A new click listener is attached on each bind of the delete row,
								// and its dialog is built on the parent activity.
								convertView.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										AlertDialog.Builder builder = new AlertDialog.Builder(SelectCards1.this.activity.getParent());
										builder.setMessage("Alle Lernkarten zurücksetzen");
										builder.setPositiveButton(
												"OK",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														// Passes null to resetFlashCards and confirms with a
														// toast; the list itself is not rebuilt afterwards.
														SelectCards1.this.app.dbHelper
																.resetFlashCards(null);
														Toast.makeText(
																SelectCards1.this
																		.getApplicationContext(),
																"Lernkarten Zurückgesetzt",
																Toast.LENGTH_SHORT)
																.show();

													}
												});
										builder.setNegativeButton(
												"Abbrechen",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
													}
												});
												builder.show();
										}
									});
								
							} else {
								// Multi-volume rows show the chapter number and single-volume rows
								// the chapter's shortTitle, each after "Kapitel ", e.g. "Kapitel
								// 3".
								Boolean isMulti = SelectCards1.this.app.prefs.getBoolean("IsMutliVolume", false);
								if (isMulti) {
									((TextView) convertView.findViewById(R.id.chapter))
										.setText("Kapitel " + chapter.chapter);
								} else {
									((TextView) convertView.findViewById(R.id.chapter))
										.setText("Kapitel " + chapter.shortTitle);
								}
								((TextView) convertView.findViewById(R.id.chapterTitle))
									.setText(chapter.title);
							}
							
						}
					}

				}

			}
			return convertView;
		}
	}
}
