/*
 * Checks the statistics tab, index 4. The test seeds star results through DbHelper before the
 * TabHost starts, then reads the overview's percentage text and star images, opens the tests
 * detail, and resets everything through the confirm dialog. The detail must pick up database
 * changes after the tab is left and entered again, and the back press must return to the overview.
 */
package com.fenritec.vwl2;

import static com.fenritec.vwl2.TabHostTest.idle;
import static com.fenritec.vwl2.TabHostTest.row;
import static com.fenritec.vwl2.TabHostTest.screen;
import static com.fenritec.vwl2.TabHostTest.shown;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StatisticTabTest {

	private static String text(android.view.View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the resource id that the image's drawable was created from, as the Robolectric
	 * shadow records it.
	 */
	private static int drawn(android.view.View parent, int id) {
		return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void overviewAndDetailShowTheStarsAndTheResetClearsThem() {
		DbHelper db = ((GlossarApp) RuntimeEnvironment.getApplication()).dbHelper;
		// 2 stars plus 1 star gives the 3 in the overview. 3 of the 30 possible stars in the
		// comment below is 10%.
		db.setHepStarsQuestions(1, 1, 2);
		db.setHepStarsItems(2, 1, 1);
		TabHost host = TabHostTest.start(null);
		host.getTabHost().setCurrentTab(4);
		idle();
		StatisticOverview overview = (StatisticOverview) screen(host);
		// five chapters, two results of three stars each
		assertEquals("10% - 3 hep-Sterne", text(overview.getWindow().getDecorView(), R.id.starInfo));
		// With 3 stars earned, star3 is gold and star4 stays grey.
		assertEquals(R.drawable.stargold, drawn(overview.getWindow().getDecorView(), R.id.star3));
		assertEquals(R.drawable.stargrey, drawn(overview.getWindow().getDecorView(), R.id.star4));

		// The tests button puts the detail on top of the tab's group.
		overview.findViewById(R.id.testsButton).performClick();
		idle();
		StatisticDetail detail = (StatisticDetail) screen(host);
		assertEquals("Tests", text(detail.getWindow().getDecorView(), R.id.header));
		ListView list = (ListView) detail.findViewById(R.id.ChapterListView);
		// the chapters with questions, without the heading chapter 4, and the reset row
		assertEquals(5, list.getCount());
		android.view.View first = row(list, 0);
		assertEquals("1 Grundbegriffe der VWL", text(first, R.id.chapter));
		// Chapter 1 was given 2 stars, so star2 is gold and star3 is grey.
		assertEquals(R.drawable.stargold, drawn(first, R.id.star2));
		assertEquals(R.drawable.stargrey, drawn(first, R.id.star3));
		// a third star won in the Tests tab shows on the way back
		db.setHepStarsQuestions(1, 1, 3);
		// Leaving for tab 3 and returning is what the test relies on to make the detail read the
		// database again. Row 0 is then rebuilt with the third star.
		host.getTabHost().setCurrentTab(3);
		idle();
		host.getTabHost().setCurrentTab(4);
		idle();
		assertEquals(R.drawable.stargold, drawn(row(list, 0), R.id.star3));
		// The back press takes the detail off the group, so the overview's decor view is the one
		// shown again.
		detail.onBackPressed();
		idle();
		assertEquals(overview.getWindow().getDecorView(), shown(host));

		// The delete button opens a confirm dialog. Its positive button runs the reset, and after
		// idle() the percentage reads 0% and star1 is grey.
		overview.findViewById(R.id.deleteButton).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("0% - 0 hep-Sterne", text(overview.getWindow().getDecorView(), R.id.starInfo));
		assertEquals(R.drawable.stargrey, drawn(overview.getWindow().getDecorView(), R.id.star1));
	}
}
