/*
 * Tests for the term list and the favourites tab: search by text, switching the sort order,
 * starring a term, and the full life of an own card (create, edit, delete). screen(host) returns
 * the activity on top of the current tab's group, so after each navigation the next screen is read
 * from there. click and setText idle after each change, so list updates made by posted work are in
 * place before the adapter is counted.
 */
package com.fenritec.vwl2;

import static com.fenritec.vwl2.TabHostTest.idle;
import static com.fenritec.vwl2.TabHostTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemListTest {

	private static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		// Click handlers may post their work to the main looper, and idle() runs it.
		idle();
	}

	private static void setText(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
		// Lets work queued by the text change run before the list is counted.
		idle();
	}

	private static String row(ListView listView, int position, int id) {
		// Builds a fresh row view for the position. R.id.chapter holds the term's title, and
		// R.id.chapterTitle holds the number beside it, "5" for "Geld".
		return ((TextView) listView.getAdapter().getView(position, null, listView).findViewById(id)).getText().toString();
	}

	private static void open(ListView listView, int position) {
		listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, position);
		idle();
	}

	@Test
	public void searchFindsATermByItsDefinitionAndTheButtonSwitchesTheOrder() {
		TabHost host = TabHostTest.start(null);
		Activity list = screen(host);
		ListView listView = (ListView) list.findViewById(R.id.ItemListView);
		// The one hit for "Tauschmittel" is titled "Geld", so the search must also look at the
		// definition text.
		setText(list, R.id.search, "Tauschmittel");
		assertEquals(1, listView.getAdapter().getCount());
		assertEquals("Geld", row(listView, 0, R.id.chapter));
		assertEquals("5", row(listView, 0, R.id.chapterTitle));

		setText(list, R.id.search, "");
		// An empty search brings back all 17 terms. After the mode button, the first row changes
		// from "2-Sektoren-Modell" to "Bedürfnis".
		assertEquals(17, listView.getAdapter().getCount());
		assertEquals("2-Sektoren-Modell", row(listView, 0, R.id.chapter));
		click(list, R.id.modeButton);
		// by chapter, Knappheit is listed in chapters 1 and 2
		assertEquals(18, listView.getAdapter().getCount());
		assertEquals("Bedürfnis", row(listView, 0, R.id.chapter));
	}

	@Test
	public void aMarkedFavouriteIsShownInFavoriten() {
		TabHost host = TabHostTest.start(null);
		ListView listView = (ListView) screen(host).findViewById(R.id.ItemListView);
		assertEquals("Angebot", row(listView, 1, R.id.chapter));
		// Opening a row puts the detail screen on top of the same group, so screen(host) now
		// returns it.
		open(listView, 1);
		Activity detail = screen(host);
		assertEquals("Angebot", ((TextView) detail.findViewById(R.id.title)).getText().toString());
		click(detail, R.id.star);
		ImageButton star = (ImageButton) detail.findViewById(R.id.star);
		// The star's drawable must have been created from stargold, as read through its
		// Robolectric shadow.
		assertEquals(R.drawable.stargold, shadowOf(star.getDrawable()).getCreatedFromResId());

		// Tab 1 must list exactly the one term starred above.
		host.getTabHost().setCurrentTab(1);
		idle();
		listView = (ListView) screen(host).findViewById(R.id.ItemListView);
		assertEquals(1, listView.getAdapter().getCount());
		assertEquals("Angebot", row(listView, 0, R.id.chapter));
	}

	@Test
	public void anOwnCardIsCreatedEditedAndDeleted() {
		TabHost host = TabHostTest.start(null);
		host.getTabHost().setCurrentTab(1);
		idle();
		TabGroupActivitiy group = (TabGroupActivitiy) host.getCurrentActivity();
		Activity list = screen(host);
		ListView listView = (ListView) list.findViewById(R.id.ItemListView);
		// In this tab the mode button leads to a list that is empty before the own card is made.
		click(list, R.id.modeButton);
		assertEquals(0, listView.getAdapter().getCount());

		// The new button puts the edit screen on top of the group.
		click(list, R.id.newButton);
		Activity edit = screen(host);
		setText(edit, R.id.title, "Meine Karte");
		setText(edit, R.id.definition, "Eigener Text");
		click(edit, R.id.saveButton);
		assertEquals(1, listView.getAdapter().getCount());
		assertEquals("Meine Karte", row(listView, 0, R.id.chapter));
		assertEquals("1", row(listView, 0, R.id.chapterTitle));

		open(listView, 0);
		Activity detail = screen(host);
		click(detail, R.id.editButton);
		edit = screen(host);
		assertEquals("Meine Karte", ((EditText) edit.findViewById(R.id.title)).getText().toString());
		setText(edit, R.id.title, "Meine neue Karte");
		click(edit, R.id.saveButton);
		// After saving an edit, the group's visible view must be the detail's decor view again, so
		// saving returns to the detail and not to the list. The detail shows the new title and
		// keeps the definition.
		assertSame(detail.getWindow().getDecorView(), ((ViewGroup) group.findViewById(android.R.id.content)).getChildAt(0));
		assertEquals("Meine neue Karte", ((TextView) detail.findViewById(R.id.title)).getText().toString());
		assertEquals("Eigener Text", ((TextView) detail.findViewById(R.id.definition)).getText().toString());
		assertEquals("Meine neue Karte", row(listView, 0, R.id.chapter));

		// Deleting empties the list and puts the list screen back on view.
		click(detail, R.id.deleteButton);
		assertEquals(0, listView.getAdapter().getCount());
		assertSame(list.getWindow().getDecorView(), ((ViewGroup) group.findViewById(android.R.id.content)).getChildAt(0));
	}
}
