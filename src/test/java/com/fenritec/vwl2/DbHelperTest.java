/*
 * Robolectric tests of DbHelper against the database the app builds from its assets on first
 * start. One test checks the counts and sample cells of the freshly built tables. The other marks
 * a favourite, a known flash card, an own card and answered questions, then runs onUpgrade for one
 * version step and checks what survives.
 */
package com.fenritec.vwl2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

	private DbHelper db;

	@Before
	public void setUp() {
		db = ((GlossarApp) RuntimeEnvironment.getApplication()).dbHelper;
	}

	/**
	 * Returns column 0 of the first row as a string; the query must return at least one row.
	 */
	private String first(String sql) {
		Cursor c = db.getReadableDatabase().rawQuery(sql, null);
		c.moveToFirst();
		String out = c.getString(0);
		c.close();
		return out;
	}

	private int count(Cursor c) {
		int out = c.getCount();
		c.close();
		return out;
	}

	@Test
	public void firstStartBuildsTheTablesFromTheAssets() {
		assertEquals(17, db.countAllCards());
		assertEquals(15, db.countAllQuestions());
		assertEquals(5, db.getChapters().length);
		// a term in two chapters is listed in each of them, by chapter
		assertEquals(18, count(db.query(null, false, false, "item")));
		// Sorted alphabetically, the term in two chapters appears once, so 17 rows instead of 18.
		assertEquals(17, count(db.query(null, true, false, "item")));
		assertEquals("O", first("select titleIndex from item where _id = 3"));
		assertEquals("#", first("select titleIndex from item where _id = 17"));
		assertEquals("1", first("select volume from item where _id = 13"));
		// a line with the two dashes but no volume
		assertEquals("1", first("select volume from item where _id = 12"));
		assertEquals("c:Preisniveau", first("select answer from answers where question = 104 and answerid = 8"));
		assertEquals("0", first("select istrue from answers where question = 103 and answerid = 7"));
		assertEquals("Richtig", first("select answer from answers where question = 103 and answerid = 7"));
		// the heading chapter 4 has no questions
		assertArrayEquals(new int[3], db.counts(4, 1));
	}

	@Test
	public void aVersionStepReloadsTheAssetsKeepingTermsProgressAndOwnCards() {
		db.setFavorite(6, true);
		Cursor card = db.getItem(6);
		card.moveToFirst();
		db.flashCardright(card);
		card.close();
		int own = db.saveItem(0, "Eigene Karte", "Text", db.getChapters()[0]);
		db.getWritableDatabase().execSQL("update questions set answeredcorrectly = 1, hepStar = 1");

		SQLiteDatabase writable = db.getWritableDatabase();
		// Called directly with the previous version number, which simulates an app update on the
		// open database.
		db.onUpgrade(writable, DbHelper.DB_VERSION - 1, DbHelper.DB_VERSION);

		assertEquals("1", first("select favourite from item where _id = 6"));
		assertEquals("1", first("select success from item where _id = 6"));
		assertEquals("Eigene Karte", first("select title from item where _id = " + own));
		// 19 is the 18 chapter-sorted rows plus the own card saved above.
		assertEquals(19, count(db.query(null, false, false, "item")));
		// The upgrade resets answer progress on questions, while the question count stays 15.
		assertEquals(0, db.countAllQuestionsAnswered());
		assertEquals(15, db.countAllQuestions());
	}
}
