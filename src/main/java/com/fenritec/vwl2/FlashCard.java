/*
 * Flash-card screen. It reads the chapter and volume filter from the app preferences and asks
 * DbHelper.findNextItem for the matching cards, then walks the returned cursor one row at a time.
 * Show reveals the definition. Right or wrong records the answer for the current row through the
 * database helper, updates the chapter's stars when a chapter is chosen, and moves on. When the
 * cursor runs out it is queried again. If that also finds nothing, the screen says when the next
 * card is due, or that there are none, and hides all three buttons.
 */
package com.fenritec.vwl2;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows the cards that DbHelper.findNextItem finds for the filter SelectCards2 stored, one at a
 * time, and records each answer.
 */
public class FlashCard extends Activity {

	private static final String TAG = FlashCard.class.getSimpleName();

	private GlossarApp app;
	// the found cards, positioned on the shown card's row; flashCardright and flashCardFalse read it
	private Cursor card;
	private int chapter;
	private int volume;

	private TextView title;
	private TextView definition;
	private Button showButton;
	private Button rightButton;
	private Button wrongButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flash_card);
		app = (GlossarApp) getApplication();
		// 0 means no single chapter was stored, and answered then skips the star update.
		chapter = app.prefs.getInt("onlyChapter", 0);
		volume = app.prefs.getInt("onlyVolume", 0);

		title = (TextView) findViewById(R.id.cardTitle);
		definition = (TextView) findViewById(R.id.cardDefinition);
		showButton = (Button) findViewById(R.id.showButton);
		rightButton = (Button) findViewById(R.id.rightButton);
		wrongButton = (Button) findViewById(R.id.wrongButton);

		showButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				definition.setVisibility(View.VISIBLE);
			}
		});
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				app.dbHelper.flashCardright(card);
				answered();
			}
		});
		wrongButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				app.dbHelper.flashCardFalse(card);
				answered();
			}
		});

		showNextCard(false);
	}

	private void answered() {
		if (chapter != 0) {
			// the same steps as the test stars in Test.gotoNextQuestion
			float known = ((float) app.dbHelper.countMarkedItemForStars(chapter, volume)) / app.dbHelper.countItems(chapter, volume);
			// Worked case: 7 marked of 10 items gives known = 0.7, which reaches 0.5 but not 0.75,
			// so stars ends at 1.
			int stars = 0;
			if (known >= 0.5) {
				stars = 1;
			}
			if (known >= 0.75) {
				stars = 2;
			}
			if (known >= 0.95) {
				stars = 3;
			}
			app.dbHelper.setHepStarsItems(chapter, volume, stars);
		}
		// moveToNext returns false past the last row, which makes showNextCard run the query again
		// rather than end the session.
		showNextCard(card.moveToNext());
	}

	/** Shows the card's current row when onRow, else the first card that findNextItem finds anew. */
	private void showNextCard(boolean onRow) {
		definition.setVisibility(View.GONE);
		if (!onRow) {
			if (card != null) {
				card.close();
			}
			card = app.dbHelper.findNextItem(false);
			// An empty result leaves onRow false and falls through to the no-card text below.
			onRow = card.moveToFirst();
		}
		if (onRow) {
			title.setText(card.getString(card.getColumnIndex(DbHelper.COLUMN_NAME_ITEM_TITLE)));
			definition.setText(Html.fromHtml(card.getString(card.getColumnIndex(DbHelper.COLUMN_NAME_ITEM_HTMLDEFINITION))));
			return;
		}
		card.close();
		Cursor next = app.dbHelper.findNextItem(true);
		// Column 0 of the second query is read as seconds since the epoch, hence the factor 1000
		// for Date; a null there selects the no-cards text.
		if (next.getCount() > 0 && !next.isNull(0)) {
			String due = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(next.getInt(0) * 1000L));
			title.setText("Keine Karte ist fällig. Die nächste Karte ist am " + due + " fällig.");
		} else {
			title.setText("Es gibt keine Karten.");
		}
		next.close();
		showButton.setVisibility(View.GONE);
		rightButton.setVisibility(View.GONE);
		wrongButton.setVisibility(View.GONE);
	}
}
