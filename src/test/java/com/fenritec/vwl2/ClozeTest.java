/*
 * Robolectric tests of the drag-and-drop cloze questions in the tests tab. The helper answer
 * narrows the sample chapter to one open question, opens tab 3 and the first chapter row, and
 * checks which asset page the question web view loaded and that the asset exists. It then hands
 * the page's report to the web view client and presses weiter. Each test reads the URL of the
 * checker page, whose check parameter has one comma-terminated entry per gap, and the stored
 * correct-answer count.
 */
package com.fenritec.vwl2;

import static com.fenritec.vwl2.TabHostTest.idle;
import static com.fenritec.vwl2.TabHostTest.row;
import static com.fenritec.vwl2.TabHostTest.screen;
import static com.fenritec.vwl2.TestsTabTest.answeredCorrectly;
import static com.fenritec.vwl2.TestsTabTest.leaveOnly;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class ClozeTest {

	private final GlossarApp app = (GlossarApp) RuntimeEnvironment.getApplication();

	/** Opens the sample chapter's only open question, reports the page's answers and checks them. */
	private Activity answer(int testId, String page, String report) throws IOException {
		leaveOnly(app, testId);
		TabHost host = TabHostTest.start(null);
		host.getTabHost().setCurrentTab(3);
		idle();
		ListView chapters = (ListView) screen(host).findViewById(R.id.ChapterListView);
		chapters.performItemClick(row(chapters, 0), 0, 0);
		idle();
		Activity test = screen(host);
		WebView question = (WebView) test.findViewById(R.id.clozeWebview2);
		Uri url = Uri.parse(shadowOf(question).getLastLoadedUrl());
		assertEquals("/android_asset/" + page + ".html", url.getPath());
		// open throws IOException if the page is missing from the assets, which fails the test;
		// the stream is closed at once.
		app.getAssets().open(url.getPath().substring("/android_asset/".length())).close();
		// The report goes in as the query of a file URL, e.g. 0=Ertrag&1=Preisniveau for two gaps.
		shadowOf(question).getWebViewClient().shouldOverrideUrlLoading(question, "file://" + url.getPath() + "?" + report);
		test.findViewById(R.id.weiter).performClick();
		return test;
	}

	private static Uri checked(Activity test) {
		return Uri.parse(shadowOf((WebView) test.findViewById(R.id.clozeWebview)).getLastLoadedUrl());
	}

	@Test
	public void zuordnungOffersTheGapsAnswersAndDistractorsAndChecksTheReport() throws IOException {
		Activity test = answer(104, "dndGlossar/DndGlossar", "0=Ertrag&1=Preisniveau");
		Uri question = Uri.parse(shadowOf((WebView) test.findViewById(R.id.clozeWebview2)).getLastLoadedUrl());
		// Plus signs in the parameter are turned into spaces before the sentence is searched.
		assertTrue(question.getQueryParameter("question").replace('+', ' ')
				.contains("möglichst großer bORDERbORDERErtragbORDERbORDER erzielt"));
		assertTrue(question.getQueryParameter("question").contains("bORDERbORDERMitteleinsatzbORDERbORDER"));
		assertEquals("Preisniveau", question.getQueryParameter("distraktor"));

		assertEquals("/android_asset/dndchecker/DndChecker.html", checked(test).getPath());
		// Ertrag in gap 0 scores 1, the distractor Preisniveau in gap 1 scores 0, so check is 1,0,
		// and no correct answer is counted.
		assertEquals("1,0,", checked(test).getQueryParameter("check"));
		assertTrue(checked(test).getQueryParameter("question").contains("bORDERbORDERPreisniveaubORDERbORDER"));
		assertEquals(0, answeredCorrectly(app, 104));
	}

	@Test
	public void aSharedLetterTakesSeveralAnswersInOneGap() throws IOException {
		Activity test = answer(105, "dndGlossarMulti/DndGlossarMulti", "0=Boden___Arbeit&1=Kapital");
		assertEquals("/android_asset/dndcheckerMulti/DndCheckerMulti.html", checked(test).getPath());
		// Three underscores join two answers put in one gap; both right gives 1___1 for that gap
		// and the question counts as correct.
		assertEquals("1___1,1,", checked(test).getQueryParameter("check"));
		assertEquals(1, answeredCorrectly(app, 105));
	}

	@Test
	public void lueckentextIsMatchedIgnoringCase() throws IOException {
		// %C3%BC is the URL-encoded ü; the lowercase bedürfnis and uppercase KNAPPHEIT still score
		// 1,1,.
		Activity test = answer(106, "dndGlossar/DndGlossar", "0=bed%C3%BCrfnis&1=KNAPPHEIT");
		assertEquals("1,1,", checked(test).getQueryParameter("check"));
		WebView explanation = (WebView) test.findViewById(R.id.explanationWebview);
		assertEquals("cloze2", Uri.parse(shadowOf(explanation).getLastLoadedUrl()).getQueryParameter("type"));
		assertEquals(1, answeredCorrectly(app, 106));
	}
}
