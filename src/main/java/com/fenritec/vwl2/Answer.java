/*
 * Loads one row of table answers, keyed by question and answerid, into public fields when
 * constructed. The constructor reads through the helper's readable database and closes its cursor
 * before returning. givenAnswer starts false.
 */
package com.fenritec.vwl2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * One answer of a question, loaded from table answers. givenAnswer is what the user chose.
 */
public class Answer {

	public int question;
	public int answerid;
	public String answer;
	public boolean istrue;
	public boolean givenAnswer = false;

	public Answer(int question, int answerid, DbHelper dbHelper) {
		this.question = question;
		this.answerid = answerid;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select answer, istrue from answers where question = ? and answerid = ?",
				new String[] { String.valueOf(question), String.valueOf(answerid) });
		cursor.moveToFirst();
		this.answer = cursor.getString(cursor.getColumnIndex("answer"));
		// Any stored value other than 1, including 0, leaves istrue false.
		this.istrue = cursor.getInt(cursor.getColumnIndex("istrue")) == 1;
		cursor.close();
	}
}
