/*
 * Tests for the tests tab, index 3. openTestsTab runs before each test and fills app, host and
 * overview, which the helpers read. The tests cover the per-chapter status texts, the lock on
 * chapters other than the first until a purchase is added to app.inventory, and the way chapters
 * of different volumes that share a number are kept apart. They also answer a choice question
 * through to the result screen, and check that tapping the selected tab returns to the overview.
 * leaveOnly and answeredCorrectly are static so that other classes in the package can seed and
 * read the questions table.
 */
package com.fenritec.vwl2;

import static com.fenritec.vwl2.TabHostTest.idle;
import static com.fenritec.vwl2.TabHostTest.row;
import static com.fenritec.vwl2.TabHostTest.screen;
import static com.fenritec.vwl2.TabHostTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TestsTabTest {

	private GlossarApp app;
	private TabHost host;
	/**
	 * Refilled before every test by openTestsTab.
	 */
	private TestsOverview overview;

	@Before
	public void openTestsTab() {
		app = (GlossarApp) RuntimeEnvironment.getApplication();
		host = TabHostTest.start(null);
		host.getTabHost().setCurrentTab(3);
		idle();
		overview = (TestsOverview) screen(host);
	}

	private ListView chapters() {
		return (ListView) overview.findViewById(R.id.ChapterListView);
	}

	private String status(int position) {
		// A row's chapterTitle view holds its status text, such as "Noch nie gelöst".
		return ((TextView) row(chapters(), position).findViewById(R.id.chapterTitle)).getText().toString();
	}

	private void click(int position) {
		chapters().performItemClick(row(chapters(), position), position, position);
		idle();
	}

	/** Leaves only the given question of its chapter unanswered; the others count as wrong. */
	static void leaveOnly(GlossarApp app, int testId) {
		// Marks every other question in testId's chapter as wrong (0) and leaves testId's own
		// value alone. testId is bound twice, once to find the chapter and once to exclude the
		// question. After leaveOnly(app, 101), only question 101 in its chapter can still count as
		// right.
		app.dbHelper.getWritableDatabase().execSQL("update questions set answeredcorrectly = 0 where chapter = "
				+ "(select chapter from questions where testid = ?) and testid != ?", new Object[] { testId, testId });
	}

	static int answeredCorrectly(GlossarApp app, int testId) {
		Cursor c = app.dbHelper.getReadableDatabase().rawQuery("select answeredcorrectly from questions where testid = " + testId, null);
		c.moveToFirst();
		// A NULL value returns -1, which keeps "never answered" apart from wrong (0).
		int out = c.isNull(0) ? -1 : c.getInt(0);
		c.close();
		return out;
	}

	@Test
	public void overviewShowsProgressAndOpensOnlyTheSampleChapterUntilBought() {
		// Row 0 joins the chapter number and title with ": ". Row 3 also carries a part heading in
		// subTitle.
		assertEquals("1: Grundbegriffe der VWL", ((TextView) row(chapters(), 0).findViewById(R.id.chapter)).getText().toString());
		assertEquals("Noch nie gelöst", status(0));
		// Without a purchase, row 1 offers to buy the tests instead of showing a status.
		assertEquals("Tests kaufen", status(1));
		assertEquals("Teil II: Makroökonomie", ((TextView) row(chapters(), 3).findViewById(R.id.subTitle)).getText().toString());

		// The locked row starts InAppDummy as a separate activity, not inside the group, so the
		// group still shows the overview.
		click(1);
		assertEquals(InAppDummy.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen(host) instanceof TestsOverview);
		// InAppDummy is built on its own here, and its weiter button must finish it.
		InAppDummy dummy = Robolectric.buildActivity(InAppDummy.class).setup().get();
		dummy.findViewById(R.id.weiter).performClick();
		assertTrue(dummy.isFinishing());

		SQLiteDatabase db = app.dbHelper.getWritableDatabase();
		// Two right answers out of the six questions in chapter 1 give "2 von 6". Every question
		// in chapter 2 is right, which shows as "3 von 3" once bought.
		db.execSQL("update questions set answeredcorrectly = 1 where testid in (101, 102)");
		db.execSQL("update questions set answeredcorrectly = 1 where chapter = 2");
		overview.refresh();
		assertEquals("2 von 6 Fragen gelöst", status(0));

		// status() builds a new row view, so the purchase shows without another refresh().
		app.inventory.addPurchase(app.SKU_TESTS);
		assertEquals("Gelöst mit 3 von 3 richtigen Antworten", status(1));
		click(1);
		// Named in full because org.junit.Test is imported under the same simple name.
		assertTrue(screen(host) instanceof com.fenritec.vwl2.Test);
	}

	@Test
	public void aChapterOfAnotherVolumeWithTheSameNumberHasARowOfItsOwn() {
		SQLiteDatabase db = app.dbHelper.getWritableDatabase();
		// A chapter with number 1 in volume 2, with one question answered right. The overview
		// gains a sixth row, and row 0 stays "Noch nie gelöst", so results from volume 2 do not
		// count toward volume 1.
		db.execSQL("insert into chapter (_id, chapter_volume, chapter_title_short, chapter_title) values (?, ?, ?, ?)", new Object[] { 1, 2, "1", "Band 2" });
		db.execSQL("insert into questions (testid, chapter, volume, answeredcorrectly) values (?, ?, ?, ?)", new Object[] { 901, 1, 2, 1 });
		overview.refresh();
		assertEquals(6, chapters().getCount());
		assertEquals("Noch nie gelöst", status(0));
	}

	@Test
	public void aChoiceQuestionIsAnsweredCheckedSavedAndEndsInTheResult() {
		leaveOnly(app, 101);
		click(0);
		ListView list = (ListView) screen(host).findViewById(R.id.TestListView);
		ListAdapter adapter = list.getAdapter();
		// Looks up the text of question 101's right answer, so the matching row can be found among
		// the choices.
		Cursor c = app.dbHelper.getReadableDatabase().rawQuery("select answer from answers where question = 101 and istrue = 1", null);
		c.moveToFirst();
		String right = c.getString(0);
		c.close();
		int chosen = -1;
		for (int i = 0; i < adapter.getCount(); i++) {
			@SuppressWarnings("unchecked")
			Map<String, String> item = (Map<String, String>) adapter.getItem(i);
			// Rows whose item map has viewType "2" are answer choices, and "t" is their text. Only
			// the choice matching the right answer gets a click.
			if ("2".equals(item.get("viewType")) && right.equals(item.get("t"))) {
				row(list, i).performClick();
				chosen = i;
			}
		}
		// a row bound again, as on scrolling, keeps the choice
		assertEquals(R.drawable.buttonon, shadowOf(((ImageButton) row(list, chosen).findViewById(R.id.button)).getDrawable()).getCreatedFromResId());
		View weiter = screen(host).findViewById(R.id.weiter);
		// The first weiter checks and saves the answer, so answeredcorrectly becomes 1. The second
		// weiter moves on to the result.
		weiter.performClick();
		assertEquals(1, answeredCorrectly(app, 101));

		weiter.performClick();
		idle();
		TestSubtotal subtotal = (TestSubtotal) screen(host);
		assertEquals("Ergebnis", ((TextView) subtotal.findViewById(R.id.header)).getText().toString());
		// 1 of 6, since leaveOnly marked the other five questions wrong.
		assertEquals("Sie haben 1 von 6 Fragen richtig beantwortet.", ((TextView) subtotal.findViewById(R.id.text)).getText().toString());
		assertEquals("Sie haben noch keinen hep-Stern", ((TextView) subtotal.findViewById(R.id.text2)).getText().toString());

		// The login button starts its activity outside the group, as recorded by the application's
		// shadow.
		subtotal.findViewById(R.id.faceBookLogin).performClick();
		assertEquals(FacebookLogin.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		// weiter on the result returns the group to the overview, and row 0 now reads "Gelöst mit
		// 1 von 6".
		subtotal.findViewById(R.id.weiter).performClick();
		idle();
		assertEquals(overview.getWindow().getDecorView(), shown(host));
		assertEquals("Gelöst mit 1 von 6 richtigen Antworten", status(0));
	}

	@Test
	public void tappingTheSelectedTabReturnsToItsFirstScreen() {
		click(0);
		assertTrue(screen(host) instanceof com.fenritec.vwl2.Test);
		// A tap on the indicator of the tab that is already selected must return the group to the
		// overview.
		host.getTabWidget().getChildAt(3).performClick();
		idle();
		assertEquals(overview.getWindow().getDecorView(), shown(host));
	}
}
