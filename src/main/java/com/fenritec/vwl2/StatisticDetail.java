/*
 * Shows per-chapter progress for either flash cards or tests, chosen by the IS_FLASHCARDS intent
 * extra, with a last row that resets everything of that kind. onCreate sets the header and finds
 * the list. onResume calls refresh, which runs getData to fetch chapters from dbHelper, appends a
 * delete row and installs a new adapter. The adapter's getView asks dbHelper for known and total
 * counts per chapter and draws the text, progress bar and up to three stars. Confirming the reset
 * dialog calls refresh again so the rows reload.
 */
package com.fenritec.vwl2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class StatisticDetail extends Activity {

	private static final String TAG = StatisticDetail.class.getSimpleName();
	private Boolean isFlashCards;
	public MyAdapter adapter;
	public Chapter[] content;

	private ListView listView;
	private GlossarApp app;
	private Activity activity;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_statistic_detail);
		// init
		this.app = (GlossarApp) getApplication();
		this.activity = this;
		// Defaults to tests when the extra is missing. The flag then chooses the header, the
		// chapter query, the star counts and the reset action throughout.
		this.isFlashCards = getIntent().getBooleanExtra("IS_FLASHCARDS", false);
		TextView header = (TextView) findViewById(R.id.header);
		if(isFlashCards){
			header.setText("Lernkarten");
		}else{
			header.setText("Tests");
		}
		// onResume, which always follows, fills the list
		listView = (ListView) findViewById(R.id.ChapterListView);
		listView.setCacheColorHint(Color.TRANSPARENT);
	}
	
	/**
	 * Flash cards use getChapters(true, false) and tests use getChapters(false, true). The array
	 * gets one extra slot so the delete row is always last: 5 chapters give 6 rows, and no
	 * chapters give only the delete row.
	 */
	private void getData(){
		Chapter[] newContent;
		if(isFlashCards){
			newContent = app.dbHelper.getChapters(true, false);
		}else{
			newContent = app.dbHelper.getChapters(false, true);
		}
		Log.d(TAG, "content: " + newContent.length);
		content = new Chapter[newContent.length + 1];
		System.arraycopy(newContent, 0, content, 0, newContent.length);
		Chapter deleteButton = new Chapter();
		deleteButton.isDeleteButton = true;
		content[content.length - 1] = deleteButton;
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		// Rebuilding here means that returning to this screen shows counts fetched again, not
		// those held by the old adapter.
		refresh();
		super.onResume();
	}

	/**
	 * A new adapter takes the chapters and their stars fetched again from the database.
	 */
	private void refresh() {
		getData();
		adapter = new MyAdapter(this, R.layout.chapter_row, content);
		listView.setAdapter(adapter);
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

		@Override
		public int getItemViewType(int position) {
			// Only the last slot, the delete row, is type 2, and every chapter row is type 1, so a
			// recycled chapter view is never reused for the delete row or the other way round.
			return (position == data.length - 1 ? 2 : 1);
		}

		@Override
		public int getViewTypeCount() {
			return 4;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Log.d(TAG, "(int position " + position + ", View convertView, ViewGroup parent)");
			Log.d(TAG, "getItemViewType(position) = " + getItemViewType(position));
			if (convertView == null) {
				int viewID;
				switch (getItemViewType(position)) {
				case 2: // DeleteButton
					viewID = R.layout.chapter_delete;
					break;
				default: // Other Rows
					viewID = R.layout.statistic_detail_row;
					break;
				}
				LayoutInflater inflater = ((Activity) context)
						.getLayoutInflater();
				convertView = inflater.inflate(viewID, parent, false);
				// When the StatisticType string resource is "NoStars", the star group is removed
				// once at inflation. Recycled views of the same type already lack it, and the star
				// drawing below is skipped under the same test. The null check covers layouts
				// without a Stars view.
				View stars = convertView.findViewById(R.id.Stars);
				if(getString(R.string.StatisticType).equalsIgnoreCase("NoStars") && stars != null){
					ViewGroup parentView = (ViewGroup) stars.getParent();
					parentView.removeView(stars);
				}
			}
			// Read for every row, including the delete row, whose Chapter is the bare one built in
			// getData with only isDeleteButton set.
			Chapter chapter = this.data[position];
			if (position == data.length-1) {
				if(isFlashCards){
					((TextView) convertView.findViewById(R.id.text)).setText("Alle Karten zurücksetzen");
				}else{
					((TextView) convertView.findViewById(R.id.text)).setText("Alle Tests zurücksetzen");
				}
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								StatisticDetail.this.activity.getParent());
						if(isFlashCards){
							builder.setMessage("Alle Lernkarten zurücksetzen");
						}else{
							builder.setMessage("Alle Tests zurücksetzen");
						}
						builder.setPositiveButton(
								"OK",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										// Flash cards are reset with resetFlashCards(null) and
										// tests with resetTests; refresh then rebuilds the list so
										// the cleared counts show.
										if(isFlashCards){
											StatisticDetail.this.app.dbHelper
													.resetFlashCards(null);
											Toast.makeText(StatisticDetail.this.getApplicationContext(),
													"Lernkarten Zurückgesetzt",
													Toast.LENGTH_SHORT)
													.show();
										}else{
											StatisticDetail.this.app.dbHelper.resetTests();
											Toast.makeText(StatisticDetail.this.getApplicationContext(),
													"Tests Zurückgesetzt",
													Toast.LENGTH_SHORT)
													.show();
										}
										refresh();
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
				 Log.d(TAG, "convertView: " + convertView.findViewById(R.id.chapter) + " chapter: " + chapter);
				// Multi-volume rows read e.g. "B2 5 Markt" for volume 2, chapter 5, title Markt.
				// Otherwise the row shows shortTitle and title, e.g. "3 Markt".
				if (StatisticDetail.this.app.prefs.getBoolean("IsMutliVolume", false)) {
					((TextView) convertView.findViewById(R.id.chapter)).setText(String.format("B%d %d %s", chapter.volume, chapter.chapter, chapter.title));
				} else {
					((TextView) convertView.findViewById(R.id.chapter)).setText(String.format("%s %s", chapter.shortTitle, chapter.title));
				}

				// stats[0] is the known count and stats[1] the total, as the subtitle and progress
				// bar use them. With 7 and 20 the row reads "7 von 20 gewusst" and the bar fills 7
				// of 20. hepStars comes from the Chapter fetched in getData, not from this query.
				int[] stats;
				int hepStars;
				if(isFlashCards) {
					stats = StatisticDetail.this.app.dbHelper.getItemStarsForChapter(chapter);
					hepStars = chapter.hepStarsFlashcards;
				} else {
					stats = StatisticDetail.this.app.dbHelper.getQuestionStarsForChapter(chapter);
					hepStars = chapter.hepStarsTests;
				}
				((TextView) convertView.findViewById(R.id.subTitle)).setText(String.format("%d von %d gewusst", stats[0], stats[1]));
				if(!getString(R.string.StatisticType).equalsIgnoreCase("NoStars")){
					// hepStars of 1 to 3 shows that many gold stars from the left; 0 or any other
					// value shows three grey ones. Every star is set each time, because a recycled
					// row still shows the previous images.
					switch (hepStars) {
					case 1:
						((ImageView) convertView.findViewById(R.id.star1)).setImageDrawable(getResources().getDrawable(R.drawable.stargold));
						((ImageView) convertView.findViewById(R.id.star2)).setImageDrawable(getResources().getDrawable(R.drawable.stargrey));
						((ImageView) convertView.findViewById(R.id.star3)).setImageDrawable(getResources().getDrawable(R.drawable.stargrey));
						break;
					case 2:
						((ImageView) convertView.findViewById(R.id.star1)).setImageDrawable(getResources().getDrawable(R.drawable.stargold));
						((ImageView) convertView.findViewById(R.id.star2)).setImageDrawable(getResources().getDrawable(R.drawable.stargold));
						((ImageView) convertView.findViewById(R.id.star3)).setImageDrawable(getResources().getDrawable(R.drawable.stargrey));
						break;
					case 3:
						((ImageView) convertView.findViewById(R.id.star1)).setImageDrawable(getResources().getDrawable(R.drawable.stargold));
						((ImageView) convertView.findViewById(R.id.star2)).setImageDrawable(getResources().getDrawable(R.drawable.stargold));
						((ImageView) convertView.findViewById(R.id.star3)).setImageDrawable(getResources().getDrawable(R.drawable.stargold));
						break;
					default:
						((ImageView) convertView.findViewById(R.id.star1)).setImageDrawable(getResources().getDrawable(R.drawable.stargrey));
						((ImageView) convertView.findViewById(R.id.star2)).setImageDrawable(getResources().getDrawable(R.drawable.stargrey));
						((ImageView) convertView.findViewById(R.id.star3)).setImageDrawable(getResources().getDrawable(R.drawable.stargrey));
						break;
					}
				}
				((ProgressBar) convertView.findViewById(R.id.progressBar)).setMax(stats[1]);
				((ProgressBar) convertView.findViewById(R.id.progressBar)).setProgress(stats[0]);
			}
			return convertView;
		}

	}
}
