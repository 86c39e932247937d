/*
 * Loads one test question and its answers from the questions and answers tables by testid, can
 * shuffle the answers, and writes the result back. The constructor must run first, because it
 * fills every public field that save, getAnswerTextWithPrefix and the drag-and-drop helpers read.
 * Before calling save, callers set givenAnswer on each Answer, or set answeredcorrectly themselves
 * for Cloze types. Each answer text starts with a one-character group prefix, and both the text
 * lookup and the drag-and-drop helpers key on it.
 */
package com.fenritec.vwl2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Question {

	private DbHelper dbHelper;

	public int testID;
	public int chapter;
	public int volume;
	public String explanation;
	public String image1;
	public String image2;
	public String question;
	public String title;
	public String type;
	public boolean answeredcorrectly;
	public boolean hepStar;
	public boolean random;
	public Answer[] answers;
	public int allQuestionsInChapter;
	public int solvedQuestionsInChapter;

	public Question(int testID, DbHelper dbHelper) {
		this.dbHelper = dbHelper;
		this.testID = testID;

		SQLiteDatabase db = this.dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from questions where testid = "
				+ this.testID, null);
		// If no row matches testID, the cursor is empty and the column reads below throw.
		cursor.moveToFirst();
		this.chapter = cursor.getInt(cursor.getColumnIndex("chapter"));
		this.volume = cursor.getInt(cursor.getColumnIndex("volume"));
		this.explanation = cursor.getString(cursor
				.getColumnIndex("explanation"));
		this.image1 = cursor.getString(cursor.getColumnIndex("image1"));
		this.image2 = cursor.getString(cursor.getColumnIndex("image2"));
		this.question= cursor.getString(cursor.getColumnIndex("question"));
		this.title= cursor.getString(cursor.getColumnIndex("title"));
		this.type = cursor.getString(cursor.getColumnIndex("type"));
		// These integer flags are true only when stored as 1; 0 or any other value reads as false.
		this.answeredcorrectly = (cursor.getInt(cursor
				.getColumnIndex("answeredcorrectly")) == 1 ? true : false);
		this.hepStar = (cursor.getInt(cursor.getColumnIndex("hepStar")) == 1 ? true
				: false);
		this.random = (cursor.getInt(cursor.getColumnIndex("random")) == 1 ? true
				: false);
		cursor.close();

		cursor = db
				.rawQuery(
						"select question, answerid from answers where question = "
								+ this.testID, null);

		// The array is sized from the row count, and each answer goes into the slot of its cursor
		// position, so answers keep query order until the shuffle.
		this.answers = new Answer[cursor.getCount()];
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			this.answers[cursor.getPosition()] = new Answer(cursor.getInt(cursor
					.getColumnIndex("question")), cursor.getInt(cursor
					.getColumnIndex("answerid")), dbHelper);
			cursor.moveToNext();
		}
		cursor.close();

		if (random) {
			// swap every answer with one at a random position
			Random rgen = new Random();
		    // Each index swaps with a random one, which may be itself; with 3 answers, i runs from
		    // 0 to 2 and nextInt(3) picks each partner.
		    for (int i=0; i<this.answers.length; i++) {
		    	int randomPosition = rgen.nextInt(this.answers.length);
		    	Answer temp = answers[i];
		        answers[i] = answers[randomPosition];
		        answers[randomPosition] = temp;
		    }
		}
	}

	public void save() {
		// For non-Cloze types the question counts as correct only if every answer's givenAnswer
		// matches istrue, and a single mismatch clears it. Cloze types keep whatever value the
		// caller set.
		if (!this.type.contains("Cloze")) {
			this.answeredcorrectly = true;
			for (Answer a : this.answers) {
				if (a.givenAnswer != a.istrue) {
					this.answeredcorrectly = false;
				}
			}
		}
		// hepStar is only ever set here and never cleared, so one correct save keeps the star
		// through later wrong ones.
		if (this.answeredcorrectly) {
			this.hepStar = true;
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("answeredcorrectly", this.answeredcorrectly);
			values.put("hepStar", this.hepStar);
			db.update("questions", values, "testid = " + this.testID, null);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			System.exit(99);
		} finally {
			db.endTransaction();
		}
	}

	public String getAnswerTextWithPrefix(String prefix) {
		List<String> out = new ArrayList<String>();
		for (int i=0; i<this.answers.length; i++) {
			// Each answer is read as a prefix character, one separator character, then the text:
			// with prefix "a", the answer "A:Geld" yields "Geld". An answer shorter than two
			// characters makes these substring calls throw.
			String prefix2 = this.answers[i].answer.substring(0, 1);
			if (prefix.equalsIgnoreCase(prefix2)) {
				String answerText = this.answers[i].answer.substring(2);
				out.add(answerText);
			}
		}	
		// Matches are joined with "___"; no match gives an empty string.
		return TextUtils.join("___", out);
		
	}
	
	public String getdndClient() {
		List<String> prefixlist = new ArrayList<String>();
		boolean isMulti = false;
		// The loop stops at the first prefix seen twice, ignoring case. Prefixes A, B, a select
		// the Multi page, while A, B, C or no answers at all select the single one. getdndChecker
		// repeats the same check.
		next: 
			for (int i=0; i<this.answers.length; i++) {
				String prefix = this.answers[i].answer.substring(0, 1);
				for (String p : prefixlist) {
					if (prefix.equalsIgnoreCase(p)) {
						isMulti = true;
						break next;
					}
				}
				prefixlist.add(prefix);
			}
		if (isMulti) {
			return "dndGlossarMulti/DndGlossarMulti";
		}
		return "dndGlossar/DndGlossar";
	}
	
	public String getdndChecker() {
		List<String> prefixlist = new ArrayList<String>();
		boolean isMulti = false;
		next: 
			for (int i=0; i<this.answers.length; i++) {
				String prefix = this.answers[i].answer.substring(0, 1);
				for (String p : prefixlist) {
					if (prefix.equalsIgnoreCase(p)) {
						isMulti = true;
						break next;
					}
				}
				prefixlist.add(prefix);
			}
		if (isMulti) {
			return "dndcheckerMulti/DndCheckerMulti";
		}
		return "dndchecker/DndChecker";
	}
}
