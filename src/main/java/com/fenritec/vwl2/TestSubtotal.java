/*
 * Shows the score screen for one chapter's test inside a tab group. It reads the chapter, volume,
 * an optional star message and an end-result flag from the launching intent. It fills the texts
 * from the database's counts and star total, and paints up to three gold stars. The continue
 * button either sends the tab group back to its first activity or restarts the test for the same
 * chapter and volume, and a second button opens the Facebook login.
 */
package com.fenritec.vwl2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class TestSubtotal extends Activity {

	private static final String TAG = TestSubtotal.class.getSimpleName();

	private GlossarApp app;
	
	private int volume, chapter;
	/**
	 * Read again later by the continue button's listener to choose between going back to the start
	 * and resuming the test.
	 */
	private Boolean isEndResult;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_subtotal);

		app = (GlossarApp) getApplication();
		chapter = getIntent().getIntExtra("chapter", 0);
        volume = getIntent().getIntExtra("volume", 0);
        // When this is present and non-empty, it replaces the star sentence built below.
        String reason = getIntent().getStringExtra("INTENT_REASON_FOR_NEW_STAR");
        isEndResult = getIntent().getBooleanExtra("INTENT_IS_ENDRESULT", false);
        
		int stars = app.dbHelper.getChapter(chapter, volume).hepStarsTests;
		
		// counts[0] is the number answered correctly, counts[1] the total and counts[2] the
		// questions still open, as the texts below use them.
		int counts[] = app.dbHelper.counts(chapter, volume);
		
		if (isEndResult) {
			((TextView) findViewById(R.id.header)).setText("Ergebnis");
			((TextView) findViewById(R.id.text)).setText("Sie haben " + counts[0] + " von " + counts[1] + " Fragen richtig beantwortet.");
			((Button) findViewById(R.id.weiter)).setText("Fertig");
		} else {
			((TextView) findViewById(R.id.text)).setText("Bis jetzt haben Sie " + counts[0] + " von " + counts[1] + " Fragen richtig beantwortet."
					+ "\n" + counts[2] + " Fragen sind noch offen.");
		}
		
		// This default wording is kept for 2, 3 or any other count. For example, 5 stars gives
		// "Sie haben 5 hep-Sterne" and no star image changes.
		String starString = "Sie haben "+stars+" hep-Sterne";
		switch (stars) {
			case 0:
				starString = "Sie haben noch keinen hep-Stern";
				break;
			case 1:
				starString = "Sie haben einen hep-Stern";
				((ImageView)findViewById(R.id.star1)).setImageDrawable(getResources().getDrawable(R.drawable.stargold));
				break;
			case 2:
				((ImageView)findViewById(R.id.star1)).setImageDrawable(getResources().getDrawable(R.drawable.stargold));
				((ImageView)findViewById(R.id.star2)).setImageDrawable(getResources().getDrawable(R.drawable.stargold));
				break;
			case 3:
				((ImageView)findViewById(R.id.star1)).setImageDrawable(getResources().getDrawable(R.drawable.stargold));
				((ImageView)findViewById(R.id.star2)).setImageDrawable(getResources().getDrawable(R.drawable.stargold));
				((ImageView)findViewById(R.id.star3)).setImageDrawable(getResources().getDrawable(R.drawable.stargold));
				break;
			default:
				break;
		}
		
		if (reason != null && reason.length() != 0) {
			starString = reason;
		}
		// With the NoStars statistic type, the whole star table is removed from its parent and the
		// star sentence is blanked, so the reason text is not shown either.
		if (getString(R.string.StatisticType).equalsIgnoreCase("NoStars")) {
			View table = findViewById(R.id.stars);
			((ViewGroup) table.getParent()).removeView(table);
			((TextView) findViewById(R.id.text2)).setText("");
		} else {
			((TextView) findViewById(R.id.text2)).setText(starString);
		}
		
		
		findViewById(R.id.weiter).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				if (isEndResult) {
					((TabGroupActivitiy)TestSubtotal.this.getParent()).group.gotoFirst();
				} else {
			        Intent i = new Intent(v.getContext(),Test.class);
			        i.putExtra("chapter", chapter).putExtra("volume", volume);
			        // The test is started in the tab group's activity manager under the id "tests"
			        // with CLEAR_TOP. Its window then replaces the group's current view, so the
			        // subtotal screen is swapped out rather than stacked.
			        View view = ((TabGroupActivitiy)TestSubtotal.this.getParent()).group.getLocalActivityManager()
			        		.startActivity("tests", i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
			        ((TabGroupActivitiy)TestSubtotal.this.getParent()).group.replaceView(view);				
				}
			}
		});
		
		
		
		findViewById(R.id.faceBookLogin).setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) {
		        Intent i2 = new Intent(app,FacebookLogin.class);
		        startActivity(i2);
			}
		});
	}
			

}
