/*
 * Shows learning progress from the app's database helper in one of two layouts, chosen by the
 * StatisticType string. One layout gives percentages with progress bars for flashcards and tests.
 * The other draws a star count as up to four ten-star icons plus nine single-star icons, with a
 * rating sentence. loadContent does all reading and drawing and is rerun from onCreate, onResume
 * and after the reset dialog, so each run must fully repaint. The two detail buttons open
 * StatisticDetail inside the parent tab group rather than as a normal activity, so this activity
 * must be hosted by a TabGroupActivitiy.
 */
package com.fenritec.vwl2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class StatisticOverview extends Activity {
	
	private static final String TAG = StatisticOverview.class.getSimpleName();
	/**
	 * Kept so the anonymous listeners can reach this activity's parent when building the reset
	 * dialog.
	 */
	private Activity activity;
	/**
	 * Application object whose dbHelper supplies all counts and performs the reset; it is set in
	 * onCreate before loadContent, which dereferences it.
	 */
	private GlossarApp app;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same string check is repeated in loadContent, and both must agree, since each branch
		// there looks up the views of the layout picked here.
		if(getString(R.string.StatisticType).equalsIgnoreCase("NoStars")) {
			this.setContentView(R.layout.activity_statistic_overview_nostars);
		} else {
			this.setContentView(R.layout.activity_statistic_overview);
		}
		app = (GlossarApp) getApplication();
		activity = this;
		
		// Runs only after app is set. The activity lifecycle calls onResume right after onCreate,
		// so the first display loads the counts twice.
		loadContent();

		findViewById(R.id.lernkartenButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		          // IS_FLASHCARDS true asks for the flashcard statistics; the tests button sends
		          // false.
		          Intent intent = new Intent(app, StatisticDetail.class).putExtra("IS_FLASHCARDS", true);
		          // The detail activity is started in the parent group's local activity manager
		          // under the fixed id StatisticDetail, which both buttons share. CLEAR_TOP lets
		          // the manager restart an existing activity with that id so the new extra is
		          // read, and its decor view then replaces the shown view. getParent() must be a
		          // TabGroupActivitiy or the cast throws.
		          View newView = ((TabGroupActivitiy)getParent()).group.getLocalActivityManager().startActivity("StatisticDetail",  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
		          ((TabGroupActivitiy)getParent()).group.replaceView(newView);
			}
		});
		
		findViewById(R.id.testsButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		          Intent intent = new Intent(app, StatisticDetail.class).putExtra("IS_FLASHCARDS", false);
		          View newView = ((TabGroupActivitiy)getParent()).group.getLocalActivityManager().startActivity("StatisticDetail",  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
		          ((TabGroupActivitiy)getParent()).group.replaceView(newView);
				
			}
		});
		
		findViewById(R.id.deleteButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Built on the parent activity, because this activity runs embedded in the tab
				// group.
				AlertDialog.Builder dialog = new AlertDialog.Builder(activity.getParent());
				dialog.setMessage("Test und Lernkarten zurücksetzen?");
				dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Flashcard and test progress are both cleared before the toast, and
						// loadContent then repaints from the reset counts.
						app.dbHelper.resetFlashCards(null);
						app.dbHelper.resetTests();
						Toast.makeText(StatisticOverview.this.getApplicationContext(), "Tests und Lernkarten Zurückgesetzt", Toast.LENGTH_SHORT).show();
						loadContent();
					}
				});
				// Cancel does nothing beyond closing the dialog.
				dialog.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				dialog.show();
			}
		});
		
	}

	/**
	 * Reads counts from the database and writes them into the current layout's views. It
	 * overwrites every view it touches, so repeated calls always show current values.
	 */
	private void loadContent() {
		if(getString(R.string.StatisticType).equalsIgnoreCase("NoStars")) {
			int cardsTotalCount = app.dbHelper.countAllCards();
			int cardsAnswerdCorrectly = app.dbHelper.countAllCardsAnswered();
			TextView cards = (TextView) findViewById(R.id.titleFlashCards);
			// The float cast makes the division fractional; int division would give 0 for anything
			// below 100%. Example: 45 of 60 cards gives 0.75 * 100, shown as Lernkarten: 75%. The
			// bar gets max 60 and progress 45, so it needs no percentage.
			cards.setText("Lernkarten: " + String.format("%.0f",((float)cardsAnswerdCorrectly/cardsTotalCount)*100)+"%");
			((ProgressBar)findViewById(R.id.cardsProgressBar)).setMax(cardsTotalCount);
			((ProgressBar)findViewById(R.id.cardsProgressBar)).setProgress(cardsAnswerdCorrectly);

			// Same calculation as for the cards above, applied to test questions.
			int questionsTotalCount = app.dbHelper.countAllQuestions();
			int questionsAnsweredCorrectly = app.dbHelper.countAllQuestionsAnswered();
			TextView questions = (TextView) findViewById(R.id.titleQuestions);
			Log.d(TAG, questionsAnsweredCorrectly + " / " + questionsTotalCount + " = " + ((float)questionsAnsweredCorrectly/questionsTotalCount));
			questions.setText("Tests: " + String.format("%.0f",((float)questionsAnsweredCorrectly/questionsTotalCount)*100)+"%");
			((ProgressBar)findViewById(R.id.questionsProgressBar)).setMax(questionsTotalCount);
			((ProgressBar)findViewById(R.id.questionsProgressBar)).setProgress(questionsAnsweredCorrectly);
		} else {
		    // 2 results per chapter, 3 stars each
			int totalStars = app.dbHelper.getChapters().length * 2 * 3;
			int stars = app.dbHelper.countStars();
			// Example: 10 chapters allow 60 stars, and 37 stars give 0.6167. That is shown as 62%
			// and falls in the Schon ganz gut! band below.
			float percent = (float) stars / totalStars;
			((TextView)findViewById(R.id.starInfo)).setText(String.format("%.0f",100*percent) + "% - " + stars + " hep-Sterne");
			Log.d(TAG, String.format("STARS: %d total: %d", stars, totalStars));
			// Example: 37 stars gives 3 big stars and 7 small ones.
			int bigstars = stars / 10;
			// stars now holds only the remainder 0 to 9, which the small-star checks below rely
			// on.
			stars = stars - (bigstars * 10);
			Log.d(TAG, String.format("Big %d small %d", bigstars, stars));
			
			((ImageView) findViewById(R.id.bigStar1)).setImageDrawable(getResources().getDrawable(R.drawable.star10grey));
			((ImageView) findViewById(R.id.bigStar2)).setImageDrawable(getResources().getDrawable(R.drawable.star10grey));
			((ImageView) findViewById(R.id.bigStar3)).setImageDrawable(getResources().getDrawable(R.drawable.star10grey));
			((ImageView) findViewById(R.id.bigStar4)).setImageDrawable(getResources().getDrawable(R.drawable.star10grey));
			
			// Every icon was set grey first, so a lower count after a reset leaves no gold icons
			// from an earlier run. With only four big icons, 50 or more stars still show four.
			if(bigstars >= 1) ((ImageView) findViewById(R.id.bigStar1)).setImageDrawable(getResources().getDrawable(R.drawable.star10gold));
			if(bigstars >= 2) ((ImageView) findViewById(R.id.bigStar2)).setImageDrawable(getResources().getDrawable(R.drawable.star10gold));
			if(bigstars >= 3) ((ImageView) findViewById(R.id.bigStar3)).setImageDrawable(getResources().getDrawable(R.drawable.star10gold));
			if(bigstars >= 4) ((ImageView) findViewById(R.id.bigStar4)).setImageDrawable(getResources().getDrawable(R.drawable.star10gold));
			
			((ImageView) findViewById(R.id.star1)).setImageDrawable(getResources().getDrawable(R.drawable.stargrey));
			((ImageView) findViewById(R.id.star2)).setImageDrawable(getResources().getDrawable(R.drawable.stargrey));
			((ImageView) findViewById(R.id.star3)).setImageDrawable(getResources().getDrawable(R.drawable.stargrey));
			((ImageView) findViewById(R.id.star4)).setImageDrawable(getResources().getDrawable(R.drawable.stargrey));
			((ImageView) findViewById(R.id.star5)).setImageDrawable(getResources().getDrawable(R.drawable.stargrey));
			((ImageView) findViewById(R.id.star6)).setImageDrawable(getResources().getDrawable(R.drawable.stargrey));
			((ImageView) findViewById(R.id.star7)).setImageDrawable(getResources().getDrawable(R.drawable.stargrey));
			((ImageView) findViewById(R.id.star8)).setImageDrawable(getResources().getDrawable(R.drawable.stargrey));
			((ImageView) findViewById(R.id.star9)).setImageDrawable(getResources().getDrawable(R.drawable.stargrey));
			
			// A remainder of 0 lights no small star, and 9 lights all nine.
			if(stars >= 1) ((ImageView) findViewById(R.id.star1)).setImageDrawable(getResources().getDrawable(R.drawable.stargold));
			if(stars >= 2) ((ImageView) findViewById(R.id.star2)).setImageDrawable(getResources().getDrawable(R.drawable.stargold));
			if(stars >= 3) ((ImageView) findViewById(R.id.star3)).setImageDrawable(getResources().getDrawable(R.drawable.stargold));
			if(stars >= 4) ((ImageView) findViewById(R.id.star4)).setImageDrawable(getResources().getDrawable(R.drawable.stargold));
			if(stars >= 5) ((ImageView) findViewById(R.id.star5)).setImageDrawable(getResources().getDrawable(R.drawable.stargold));
			if(stars >= 6) ((ImageView) findViewById(R.id.star6)).setImageDrawable(getResources().getDrawable(R.drawable.stargold));
			if(stars >= 7) ((ImageView) findViewById(R.id.star7)).setImageDrawable(getResources().getDrawable(R.drawable.stargold));
			if(stars >= 8) ((ImageView) findViewById(R.id.star8)).setImageDrawable(getResources().getDrawable(R.drawable.stargold));
			if(stars >= 9) ((ImageView) findViewById(R.id.star9)).setImageDrawable(getResources().getDrawable(R.drawable.stargold));
			
			
			TextView starComment = (TextView)findViewById(R.id.starComment);
			Log.d(TAG, String.format("percent: %f", percent));
			// Bands are tested from low to high, so each threshold is the exclusive upper bound of
			// its band. A value of 0.9 or more, including anything above 1, gets the last text.
			if(percent < 0.15f) starComment.setText("Aller Anfang ist schwer.");
			else if(percent < 0.3f) starComment.setText("üben, üben, üben.");
			else if(percent < 0.45f) starComment.setText("Sie machen Fortschritte.");
			else if(percent < 0.6f) starComment.setText("Sie sind auf dem richtigen Weg.");
			else if(percent < 0.75f) starComment.setText("Schon ganz gut!");
			else if(percent < 0.9f) starComment.setText("Wow! Sie können was!");
			else starComment.setText("Gratulation, absolute Topleistung!");
		}
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		// Repaints on every return, so counts changed while this screen was hidden are shown.
		loadContent();
		super.onResume();
	}

}
