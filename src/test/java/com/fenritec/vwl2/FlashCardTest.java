/*
 * Robolectric tests that drive the flash-card tab from its chapter list, through a chapter's card
 * groups, to the card screen. They check the screen text and the success, failed and nexttry
 * columns of the item table. Each test seeds the database through the application's DbHelper, the
 * same object the screens read. openLernkarten starts the TabHost, switches to tab 2 and stores
 * that tab's group in group. current(), click(), text() and press() all read that field, so
 * openLernkarten must run first. Each UI step ends with idle(), so queued main-looper work such as
 * a newly started screen is done before any view is read.
 */
package com.fenritec.vwl2;

import static com.fenritec.vwl2.TabHostTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.Html;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FlashCardTest {

	/**
	 * Set by openLernkarten and replaced when it is called again, as in messageWhenNoCardIsLeft.
	 */
	private TabGroupActivitiy group;

	private DbHelper db() {
		return ((GlossarApp) RuntimeEnvironment.getApplication()).dbHelper;
	}

	private Activity current() {
		// The group shows the activity its LocalActivityManager started last, so this is the
		// screen on top of the tab.
		return group.getLocalActivityManager().getCurrentActivity();
	}

	private void click(int position) {
		ListView list = (ListView) current().findViewById(R.id.ChapterListView);
		// Builds a fresh row view and passes it with the position, which doubles as the id, so the
		// list's item-click listener fires as it would on a tap.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	private void openLernkarten() {
		TabHost host = TabHostTest.start(null);
		host.getTabHost().setCurrentTab(2);
		idle();
		group = (TabGroupActivitiy) host.getCurrentActivity();
	}

	/** Opens the card groups of chapter 1 (SelectCards1 row 3) and taps row groupRow. */
	private void openChapter1Cards(int groupRow) {
		openLernkarten();
		// Row 3 is the chapter that selectCards1OpensAChapterAndItsLastRowResetsAllCards checks as
		// chapter 1, volume 1.
		click(3);
		click(groupRow);
	}

	private String text(int id) {
		return ((TextView) current().findViewById(id)).getText().toString();
	}

	private void press(int id) {
		current().findViewById(id).performClick();
		idle();
	}

	private void setNexttry(String ids, int nexttry) {
		// ids is a comma-separated list spliced straight into the SQL, for example "1,3,4".
		// nexttry is in seconds, like getNowInt, which messageWhenNoCardIsLeft relies on when it
		// builds a Date.
		db().getWritableDatabase().execSQL("UPDATE item SET nexttry = " + nexttry + " WHERE _id IN (" + ids + ")");
	}

	private void knowCard(int id) {
		Cursor c = db().getItem(id);
		// The cursor must rest on the item row before flashCardright reads it.
		c.moveToFirst();
		db().flashCardright(c);
		c.close();
	}

	private int[] progress(String title) {
		// Returns { success, failed, nexttry } of the first item with that title.
		Cursor c = db().getReadableDatabase().rawQuery("SELECT success, failed, nexttry FROM item WHERE title = ?", new String[] { title });
		c.moveToFirst();
		int[] out = { c.getInt(0), c.getInt(1), c.getInt(2) };
		c.close();
		return out;
	}

	@Test
	public void selectCards1OpensAChapterAndItsLastRowResetsAllCards() {
		// One answered card first, so that countAllCardsAnswered would be 1 if the reset did
		// nothing.
		knowCard(1);
		openLernkarten();
		ListView list = (ListView) current().findViewById(R.id.ChapterListView);
		int last = list.getAdapter().getCount() - 1;
		// The last row gets a click on its own view rather than an item click, and that click
		// opens a confirm dialog.
		list.getAdapter().getView(last, null, list).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, db().countAllCardsAnswered());

		click(3);
		assertTrue(current() instanceof SelectCards2);
		assertEquals(1, current().getIntent().getIntExtra("chapter", 0));
		assertEquals(1, current().getIntent().getIntExtra("volume", 0));
	}

	@Test
	public void selectCards2ListsTheGroupsOfAChapter() {
		knowCard(1);
		openLernkarten();
		click(3);
		ListView list = (ListView) current().findViewById(R.id.ChapterListView);
		// Each row reads as its chapter text and chapterTitle text joined by a space. With card 1
		// known once, 3 of 4 cards are due, 3 were never known and 1 was known once.
		String[] rows = { "Fällige Karten 3 Karten", "Alle Karten 4 Karten", "Nie gewusst 3 Karten", "1 mal gewusst 1 Karten" };
		assertEquals(rows.length, list.getAdapter().getCount());
		for (int i = 0; i < rows.length; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(rows[i], ((TextView) row.findViewById(R.id.chapter)).getText() + " "
					+ ((TextView) row.findViewById(R.id.chapterTitle)).getText());
		}
	}

	@Test
	public void rightAnswerSchedulesLaterAndWrongAnswerComesBackInFiveMinutes() {
		openChapter1Cards(0);
		assertTrue(current() instanceof FlashCard);
		String first = text(R.id.cardTitle);
		press(R.id.showButton);
		assertEquals(View.VISIBLE, current().findViewById(R.id.cardDefinition).getVisibility());
		Cursor c = db().getReadableDatabase().rawQuery("SELECT htmldefinition FROM item WHERE title = ?", new String[] { first });
		c.moveToFirst();
		// The screen shows the stored htmldefinition rendered through Html.fromHtml, so the two
		// are compared as plain text.
		assertEquals(Html.fromHtml(c.getString(0)).toString(), text(R.id.cardDefinition));
		c.close();

		press(R.id.rightButton);
		int now = db().getNowInt();
		int[] known = progress(first);
		assertEquals(1, known[0]);
		// A right answer must set success to 1 and push nexttry at least 700 seconds past now.
		assertTrue(known[2] >= now + 700);

		String second = text(R.id.cardTitle);
		assertNotEquals(first, second);
		press(R.id.wrongButton);
		int[] failed = progress(second);
		assertEquals(0, failed[0]);
		assertEquals(1, failed[1]);
		// A wrong answer must set failed to 1 and nexttry to now + 300 seconds. The tolerance of 5
		// covers the clock moving between the press and getNowInt.
		assertTrue(Math.abs(failed[2] - (db().getNowInt() + 300)) <= 5);
	}

	@Test
	public void dueRowSkipsCardsThatAreNotDue() {
		// Of the cards 1, 3, 4 and 5 that messageWhenNoCardIsLeft moves together, only card 5
		// stays due here, so its title must be the one shown.
		setNexttry("1,3,4", db().getNowInt() + 3600);
		openChapter1Cards(0);
		assertEquals("Produktionsfaktoren", text(R.id.cardTitle));
	}

	@Test
	public void allCardsShowsEachCardOnceAndStarsRiseWithTheKnownCards() {
		openChapter1Cards(1);
		// flashCardright closes the database; the found cards' rows stay readable
		Set<String> shown = new HashSet<>();
		// The expected star count after each of the four right answers, from 0 after the first up
		// to 3 after the fourth.
		int[] stars = { 0, 1, 2, 3 };
		for (int i = 0; i < stars.length; i++) {
			shown.add(text(R.id.cardTitle));
			press(R.id.rightButton);
			assertEquals(stars[i], db().getChapter(1, 1).hepStarsFlashcards);
		}
		// Four distinct titles in four presses means no card repeated. After the last press, the
		// card shown is again one of the four.
		assertEquals(4, shown.size());
		assertTrue(shown.contains(text(R.id.cardTitle)));
	}

	@Test
	public void messageWhenNoCardIsLeft() {
		int later = db().getNowInt() + 7200;
		setNexttry("1,3,4,5", later);
		openChapter1Cards(0);
		// later is in seconds. Multiplying by 1000L gives milliseconds for Date, and the long
		// keeps the product out of int overflow.
		String due = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(later * 1000L));
		assertEquals("Keine Karte ist fällig. Die nächste Karte ist am " + due + " fällig.", text(R.id.cardTitle));
		// With no card left, the answer button is hidden completely.
		assertEquals(View.GONE, current().findViewById(R.id.rightButton).getVisibility());

		openLernkarten();
		// Row 2 and then its first group lead to a group without cards, which shows a different
		// message from the "not due" case.
		click(2);
		click(0);
		assertEquals("Es gibt keine Karten.", text(R.id.cardTitle));
	}
}
