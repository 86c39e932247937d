package com.fenritec.vwl2;

import android.database.Cursor;

/**
 * A row of table chapter, or one of the extra rows of the chapter lists: a volume heading or the
 * delete button.
 */
public class Chapter {

	public int chapter;
	public int volume;
	public String title;
	public String shortTitle;
	public int hepStarsTests;
	public int hepStarsFlashcards;
	public boolean isVolumeTitle = false;
	public boolean isDeleteButton = false;

	public Chapter() {
	}

	/**
	 * A heading row: chapter and shortTitle keep their defaults, 0 and null.
	 */
	public Chapter(int volume, boolean isVolumeTitle) {
		this.volume = volume;
		this.isVolumeTitle = isVolumeTitle;
		this.title = "Band " + volume;
	}

	/**
	 * Reads the cursor's current row, which the caller positions. Every chapter column must be in
	 * the result.
	 */
	public Chapter(Cursor c) {
		this.chapter = c.getInt(c.getColumnIndex(DbHelper.COLUMN_NAME_CHAPTER_CHAPTER));
		this.volume = c.getInt(c.getColumnIndex(DbHelper.COLUMN_NAME_CHAPTER_VOLUME));
		this.title = c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_CHAPTER_TITLE));
		this.shortTitle = c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_CHAPTER_TITLE_SHORT));
		this.hepStarsTests = c.getInt(c.getColumnIndex(DbHelper.COLUMN_NAME_CHAPTER_HEPSTARS_TESTS));
		this.hepStarsFlashcards = c.getInt(c.getColumnIndex(DbHelper.COLUMN_NAME_CHAPTER_HEPSTARS_FLASHCARDS));
	}
}
