/*
 * Stores and queries the app's SQLite data: glossary and person cards, the chapters they belong
 * to, and test questions with their answers. On first creation and on every version upgrade, the
 * tables are filled from pipe-separated text assets and two CSV assets. Upgrades re-insert cards
 * in place, so learning progress on cards survives, while chapters and questions are rebuilt from
 * the assets. Flashcard methods read filter settings from the app's shared preferences, select due
 * cards and reschedule each answer with a spacing formula that grows with successes. Test methods
 * pick unanswered questions at random per chapter, count progress and store per-chapter star
 * counts. Reads go through one cached database handle that is reopened whenever a method has
 * closed it; favorite changes, saved items and deleted items send a broadcast.
 */
package com.fenritec.vwl2;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import au.com.bytecode.opencsv.CSVReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

/**
 * As a SQLiteOpenHelper subclass, the framework calls onCreate when the database file does not
 * exist yet and onUpgrade when the stored schema version is lower than DB_VERSION.
 */
public class DbHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes the next open run onUpgrade, which reloads every asset file into
     * the existing tables; an old version of 21 or below also has its database file deleted first.
     */
    public static final int DB_VERSION = 54;
    private static final String TAG = DbHelper.class.getSimpleName();
    /**
     * File name of the database; onUpgrade also passes it to deleteDatabase for very old versions.
     */
    public static final String DB_NAME = "VWL.sqldb";

    /**
     * Holds both glossary cards and person cards, told apart by itemType, together with their
     * learning state (success, failed, lastTry, nexttry, star, favourite).
     */
    public static final String TABLE_NAME_ITEM = "item";
    public static final String COLUMN_NAME_ITEM_ID = "_id";
    public static final String COLUMN_NAME_ITEM_TITLE = "title";
    public static final String COLUMN_NAME_ITEM_DEFINITION = "definition";
    public static final String COLUMN_NAME_ITEM_SORTTITLE = "sortTitle";
    public static final String COLUMN_NAME_ITEM_TITLEINDEX = "titleIndex";
    public static final String COLUMN_NAME_ITEM_FAVORITE = "favourite";
    public static final String COLUMN_NAME_ITEM_CHAPTER = "chapter";
    public static final String COLUMN_NAME_ITEM_HTMLDEFINITION = "htmldefinition";
    public static final String COLUMN_NAME_ITEM_LASTTRY = "lastTry";
    public static final String COLUMN_NAME_ITEM_NEXTTRY = "nexttry";
    public static final String COLUMN_NAME_ITEM_FAILED = "failed";
    public static final String COLUMN_NAME_ITEM_SUCCESS = "success";
    public static final String COLUMN_NAME_ITEM_VOLUME = "volume";
    public static final String COLUMN_NAME_ITEM_STAR = "star";
    public static final String COLUMN_NAME_ITEM_TYPE = "itemType";

    /**
     * The two values written to itemType: the person loader stores the first, while the glossary
     * loader and saveItem store the second; query filters rows by one of them.
     */
    public static final String COLUMN_NAME_ITEM_TYPE_VALUE_PERSON = "person";
    public static final String COLUMN_NAME_ITEM_TYPE_VALUE_ITEM = "item";

    /**
     * Link table with one row per item and chapter pair, so an item listed under several chapters
     * gets several rows; it has no key, so the same link can be stored twice.
     */
    public static final String TABLE_NAME_ITEMCHAPTER = "itemChapter";
    public static final String COLUMN_NAME_ITEMCHAPTER_ITEMID = "item_id";
    public static final String COLUMN_NAME_ITEMCHAPTER_CHAPTERID = "chapter_id";
    public static final String COLUMN_NAME_ITEMCHAPTER_VOLUMEID = "volume_id";

    /**
     * Chapters are keyed by the pair of chapter number and volume, so the same chapter number can
     * exist in several volumes; every join and filter below therefore matches both columns.
     */
    public static final String TABLE_NAME_CHAPTER = "chapter";
    public static final String COLUMN_NAME_CHAPTER_CHAPTER = "_id";
    public static final String COLUMN_NAME_CHAPTER_TITLE = "chapter_title";
    /**
     * Although created as bool columns, these two receive whole star counts from
     * setHepStarsQuestions and setHepStarsItems, which SQLite stores as integers.
     */
    public static final String COLUMN_NAME_CHAPTER_HEPSTARS_TESTS = "hepstars";
    public static final String COLUMN_NAME_CHAPTER_HEPSTARS_FLASHCARDS = "hepstarsflashcard";
    public static final String COLUMN_NAME_CHAPTER_VOLUME = "chapter_volume";
    public static final String COLUMN_NAME_CHAPTER_TITLE_SHORT = "chapter_title_short";

    /**
     * One row per test question, keyed by testid; answeredcorrectly stays NULL until the question
     * is answered, which getNextQuestion and counts rely on.
     */
    public static final String TABLE_NAME_QUESTIONS = "questions";
    public static final String COLUMN_NAME_QUESTIONS_TESTID = "testid";
    public static final String COLUMN_NAME_QUESTIONS_ANSWEREDCORRECTLY = "answeredcorrectly";
    public static final String COLUMN_NAME_QUESTIONS_CHAPTER = "chapter";
    public static final String COLUMN_NAME_QUESTIONS_EXPLANATION = "explanation";
    public static final String COLUMN_NAME_QUESTIONS_HEPSTAR = "hepStar";
    public static final String COLUMN_NAME_QUESTIONS_IMAGE1 = "image1";
    public static final String COLUMN_NAME_QUESTIONS_IMAGE2 = "image2";
    public static final String COLUMN_NAME_QUESTIONS_QUESTION = "question";
    public static final String COLUMN_NAME_QUESTIONS_RANDOM = "random";
    public static final String COLUMN_NAME_QUESTIONS_TITLE = "title";
    public static final String COLUMN_NAME_QUESTIONS_TYPE = "type";
    public static final String COLUMN_NAME_QUESTIONS_VOLUME = "volume";

    /**
     * Answer options for a question; answerid is the CSV column index the answer came from, so the
     * pair of answerid and question is unique per question.
     */
    public static final String TABLE_NAME_ANSWERS = "answers";
    public static final String COLUMN_NAME_ANSWERS_ANSWER = "answer";
    public static final String COLUMN_NAME_ANSWERS_ANSWERID = "answerid";
    public static final String COLUMN_NAME_ANSWERS_GIVENANSWER = "givenAnswer";
    public static final String COLUMN_NAME_ANSWERS_ISTRUE = "istrue";
    public static final String COLUMN_NAME_ANSWERS_QUESTION = "question";

    /**
     * A left outer join keeps chapters that have no questions (their question columns come out
     * NULL), so aggregates can report a count of 0 or a HAVING clause can drop them.
     */
    public static final String JOIN_QUESTIONS_TO_CHAPTERS = " left outer join " + DbHelper.TABLE_NAME_QUESTIONS + " on " +
            DbHelper.TABLE_NAME_CHAPTER + "." + DbHelper.COLUMN_NAME_CHAPTER_CHAPTER + " = " + DbHelper.TABLE_NAME_QUESTIONS + "." + DbHelper.COLUMN_NAME_QUESTIONS_CHAPTER + " and " +
            DbHelper.TABLE_NAME_CHAPTER + "." + DbHelper.COLUMN_NAME_CHAPTER_VOLUME + " = " + DbHelper.TABLE_NAME_QUESTIONS + "." + DbHelper.COLUMN_NAME_QUESTIONS_VOLUME + " ";

    /**
     * An inner join, so chapters without any matching item disappear from the result.
     */
    public static final String JOIN_ITEMS_TO_CHAPTERS = " join " + DbHelper.TABLE_NAME_ITEM + " on " +
            DbHelper.TABLE_NAME_CHAPTER + "." + DbHelper.COLUMN_NAME_CHAPTER_CHAPTER + " = " + DbHelper.TABLE_NAME_ITEM + "." + DbHelper.COLUMN_NAME_ITEM_CHAPTER + " and " +
            DbHelper.TABLE_NAME_CHAPTER + "." + DbHelper.COLUMN_NAME_CHAPTER_VOLUME + " = " + DbHelper.TABLE_NAME_ITEM + "." + DbHelper.COLUMN_NAME_ITEM_VOLUME + " ";


    /**
     * The constructor casts the context to GlossarApp, so this helper must be built with the
     * application object; its prefs supply filter settings and the IsMutliVolume flag.
     */
    private GlossarApp app;
    private Context context;
    /**
     * Cached read handle shared by every read method; several methods close the database, and
     * getReadableDB replaces a handle it finds closed.
     */
    private SQLiteDatabase readableDB;

    /**
     * Throws ClassCastException if the given context is not a GlossarApp.
     */
    public DbHelper(final Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
        this.app = (GlossarApp) context;
    }

    /**
     * Opens the handle lazily on first use; if an earlier call closed it (getCardGroups,
     * setFavorite and the flashcard updates call close), a fresh handle is fetched before
     * returning.
     */
    private SQLiteDatabase getReadableDB() {
        if (this.readableDB == null) {
            this.readableDB = this.getReadableDatabase();
        } else if (!this.readableDB.isOpen()) {
            this.readableDB.close();
            this.readableDB = this.getReadableDatabase();
        }
        return this.readableDB;
    }

    /**
     * Builds one WHERE clause from five independent filters read from preferences and either
     * returns the time of the next due card (onlyTime) or a cursor over all matching cards in
     * study order.
     */
    public Cursor findNextItem(boolean onlyTime) {
        final SQLiteDatabase db = this.getReadableDB();
        int now = getNowInt();
        // A chapter of 0 means no chapter filter; the volume preference is only applied when a
        // chapter is set.
        int chapter = this.app.prefs.getInt("onlyChapter", 0);
        int volume = this.app.prefs.getInt("onlyVolume", 0);
        // -1 disables the success filter; any other value keeps only cards whose success count
        // equals it.
        int success = this.app.prefs.getInt("onlyKnownTimes", -1);
        Boolean isFavorite = this.app.prefs.getBoolean("onlyFavorites", false);
        Boolean isLearnSystem = this.app.prefs.getBoolean("learningSystem", true);

        // Each disabled filter becomes the literal "1" (always true), so the clauses can always be
        // joined with AND without special cases.
        String whereLearnSystem = "1";
        if (isLearnSystem) {
            whereLearnSystem = "(" + DbHelper.COLUMN_NAME_ITEM_NEXTTRY + " < " + now + " OR " + DbHelper.COLUMN_NAME_ITEM_NEXTTRY + " IS NULL)";
        }

        String whereFavorite = "1";
        if (isFavorite) {
            whereFavorite = DbHelper.COLUMN_NAME_ITEM_FAVORITE + " = 1";
        }

        String where = "1";
        if (chapter != 0) {
            where = DbHelper.COLUMN_NAME_ITEM_CHAPTER + " = " + chapter + " AND " + DbHelper.COLUMN_NAME_ITEM_VOLUME + " = " + volume;
        }

        String whereSuccess = "1";
        if (success != -1) {
            // Cards never answered right have success NULL (new rows and rows cleared by
            // resetFlashCards), so asking for 0 must also accept NULL.
            if (success == 0) {
                whereSuccess = "(" + DbHelper.COLUMN_NAME_ITEM_SUCCESS + " = " + success + " OR " + DbHelper.COLUMN_NAME_ITEM_SUCCESS + " IS NULL)";
            } else {
                whereSuccess = DbHelper.COLUMN_NAME_ITEM_SUCCESS + " = " + success;
            }
        }

        Cursor c;
        // In SQLite NULL sorts before any value in ascending order, so if any matching card has
        // never been scheduled the single returned value is NULL rather than a time.
        if (onlyTime) {
            // only the earliest next try, regardless of whether it is already due
            String sql = "SELECT " + DbHelper.COLUMN_NAME_ITEM_NEXTTRY + " FROM " + DbHelper.TABLE_NAME_ITEM + " WHERE 1 AND " +
                    whereFavorite + " AND " + where + " AND " + whereSuccess +
                    " ORDER BY " + DbHelper.COLUMN_NAME_ITEM_NEXTTRY + " ASC LIMIT 1";
            Log.d(TAG, sql);
            c = db.rawQuery(sql, null);
            c.moveToFirst();
        } else {
            // Cards with more successes come first, ties go to fewer failures, and RANDOM()
            // shuffles the rest; the cursor is returned unpositioned and the caller must move and
            // close it.
            String sql = "SELECT * FROM " + DbHelper.TABLE_NAME_ITEM + " WHERE " + whereLearnSystem + " AND " +
                    whereFavorite + " AND " + where + " AND " + whereSuccess +
                    " ORDER BY " + DbHelper.COLUMN_NAME_ITEM_SUCCESS + " DESC, " + DbHelper.COLUMN_NAME_ITEM_FAILED + ", RANDOM()";
            Log.d(TAG, sql);
            c = db.rawQuery(sql, null);
        }
        return c;
    }

    /**
     * Runs three count queries with the same chapter and favorite filters and packs all results
     * into one array of CardGroups.
     */
    public CardGroups[] getCardGroups(int chapter, int volume, Boolean isFavorite) {
        final SQLiteDatabase db = this.getReadableDB();

        String where = "1";
        if (chapter != 0) {
            where = DbHelper.COLUMN_NAME_ITEM_CHAPTER + " = " + chapter + " AND " + DbHelper.COLUMN_NAME_ITEM_VOLUME + " = " + volume;
        }

        String whereFavorite = "1";
        if (isFavorite) {
            whereFavorite = DbHelper.COLUMN_NAME_ITEM_FAVORITE + " = 1";
        }

        String sql = "SELECT COUNT(" + DbHelper.COLUMN_NAME_ITEM_ID + ") FROM " + DbHelper.TABLE_NAME_ITEM + " WHERE " +
                where + " AND " + whereFavorite + " AND (" + DbHelper.COLUMN_NAME_ITEM_NEXTTRY + " < " + getNowInt() + " OR " + DbHelper.COLUMN_NAME_ITEM_NEXTTRY + " IS NULL)";
        Cursor c = db.rawQuery(sql, null);
        // An aggregate without GROUP BY always yields exactly one row, so content1 and content2
        // each hold one element.
        CardGroups[] content1 = new CardGroups[c.getCount()];


        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            content1[c.getPosition()] = new CardGroups();
            content1[c.getPosition()].allCardsCount = c.getInt(0);
        }
        c.close();

        sql = "SELECT COUNT(" + DbHelper.COLUMN_NAME_ITEM_ID + ") FROM " + DbHelper.TABLE_NAME_ITEM + " WHERE " +
                where + " AND " + whereFavorite;
        c = db.rawQuery(sql, null);
        CardGroups[] content2 = new CardGroups[c.getCount()];

        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            content2[c.getPosition()] = new CardGroups();
            content2[c.getPosition()].count = c.getInt(0);
        }
        c.close();

        // One row per distinct success value, ascending, with the NULL group first because SQLite
        // sorts NULL lowest.
        sql = "SELECT " + DbHelper.COLUMN_NAME_ITEM_SUCCESS + ", COUNT(" + DbHelper.COLUMN_NAME_ITEM_ID + ") FROM " + DbHelper.TABLE_NAME_ITEM + " WHERE " +
                where + " AND " + whereFavorite + " GROUP BY " + DbHelper.COLUMN_NAME_ITEM_SUCCESS + " ORDER BY " + DbHelper.COLUMN_NAME_ITEM_SUCCESS + " ASC";
        c = db.rawQuery(sql, null);
        CardGroups[] content3 = new CardGroups[c.getCount()];


        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            content3[c.getPosition()] = new CardGroups();
            content3[c.getPosition()].success = c.getInt(0);
            content3[c.getPosition()].count = c.getInt(1);
        }
        c.close();
        // Closes the shared handle, so the next getReadableDB call reopens it.
        db.close();

        // Layout: [0] holds the due count in allCardsCount, [1] the total in count, then one entry
        // per success group. For example, 10 cards of which 4 are due, with success NULL×5, 1×3
        // and 2×2, give five entries: due 4, total 10, then counts 5, 3 and 2.
        CardGroups[] content = new CardGroups[(content1.length + content2.length + content3.length)];
        System.arraycopy(content1, 0, content, 0, content1.length);
        System.arraycopy(content2, 0, content, content1.length, content2.length);
        System.arraycopy(content3, 0, content, content1.length + content2.length, content3.length);
        return content;
    }

    /**
     * Returns every chapter, ordered by volume and then chapter number.
     */
    public Chapter[] getChapters() {
        return this.getChapters(false, false);
    }

    /**
     * If both flags are set, the test filter replaces the flashcard filter, so only onlyWithTests
     * takes effect.
     */
    public Chapter[] getChapters(Boolean onlyWithFlashCards, Boolean onlyWithTests) {
        // Holds an optional join with GROUP BY and HAVING that narrows the chapter list; a single
        // space keeps the statement valid when no filter is chosen.
        String where = " ";
        if (onlyWithFlashCards) {
            where = JOIN_ITEMS_TO_CHAPTERS + " GROUP BY " + DbHelper.TABLE_NAME_CHAPTER + "." + DbHelper.COLUMN_NAME_CHAPTER_CHAPTER + ", " +  DbHelper.COLUMN_NAME_CHAPTER_VOLUME +  " HAVING COUNT(" + DbHelper.TABLE_NAME_ITEM + "." + DbHelper.COLUMN_NAME_ITEM_ID + ") > 0";
        }
        if (onlyWithTests) {
            where = JOIN_QUESTIONS_TO_CHAPTERS + " GROUP BY " + DbHelper.TABLE_NAME_CHAPTER + "." + DbHelper.COLUMN_NAME_CHAPTER_CHAPTER + ", " +  DbHelper.COLUMN_NAME_CHAPTER_VOLUME +  " HAVING COUNT(" + DbHelper.TABLE_NAME_QUESTIONS + "." + DbHelper.COLUMN_NAME_QUESTIONS_TESTID + ") > 0";
        }
        // Selecting only chapter.* keeps the joined item or question columns out of the cursor, so
        // the Chapter constructor sees the same columns in all three modes.
        String sql = "SELECT " + DbHelper.TABLE_NAME_CHAPTER + ".* FROM " + DbHelper.TABLE_NAME_CHAPTER + where + " ORDER BY " + DbHelper.COLUMN_NAME_CHAPTER_VOLUME + ", " + DbHelper.COLUMN_NAME_CHAPTER_CHAPTER + " ASC";
        Log.d(TAG, sql);
        Cursor c = this.getReadableDB().rawQuery(sql, null);
        Chapter[] content = new Chapter[c.getCount()];
        // The array is sized from the row count, and each cursor position maps to the same array
        // index.
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            content[c.getPosition()] = new Chapter(c);
        }
        c.close();
        return content;
    }

    /**
     * Current time in whole seconds since the epoch, the unit stored in lastTry and nexttry and
     * compared in the due filters.
     */
    public int getNowInt() {
        return (int) ((System.currentTimeMillis()) / 1000);
    }

    /**
     * Returns an unpositioned cursor with at most one row, because _id is the primary key; the
     * caller must move and close it.
     */
    public Cursor getItem(int i) {
        final SQLiteDatabase db = this.getReadableDB();
        return db.rawQuery("SELECT * FROM " + DbHelper.TABLE_NAME_ITEM + " WHERE " + DbHelper.COLUMN_NAME_ITEM_ID + " = " + i, null);
    }

    /**
     * The Boolean is stored as 1 or 0, which is what the "favourite = 1" filters elsewhere compare
     * against; listeners are told through the broadcast.
     */
    public void setFavorite(int id, Boolean isFavorite) {
        final SQLiteDatabase db = this.getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put(DbHelper.COLUMN_NAME_ITEM_FAVORITE, isFavorite);
        db.update(DbHelper.TABLE_NAME_ITEM, values, "_id = ?", new String[]{Integer.toString(id)});
        db.close();
        this.dbWasUpdated();
    }

    /**
     * The cursor must sit on the card's row; success and failed are read from that row, so the
     * interval uses the counts as they were before this answer.
     */
    public void flashCardright(Cursor c) {
        final SQLiteDatabase db = this.getWritableDatabase();
        final ContentValues values = new ContentValues();
        // success is incremented from the cursor value, and a NULL success is read as 0 here.
        values.put(DbHelper.COLUMN_NAME_ITEM_SUCCESS, c.getInt(c.getColumnIndex(DbHelper.COLUMN_NAME_ITEM_SUCCESS)) + 1);
        values.put(DbHelper.COLUMN_NAME_ITEM_LASTTRY, getNowInt());
        values.put(DbHelper.COLUMN_NAME_ITEM_STAR, true);

        // Interval in hours: 2^(success − 1.2·failed) − 3. For success 3 and failed 1, 2^1.8 − 3 ≈
        // 0.48 h, about 29 minutes; for a new card, 2^0 − 3 = −2, which the lower bound raises.
        final double countMin =
                Math.pow(2.0, c.getInt(c.getColumnIndex(DbHelper.COLUMN_NAME_ITEM_SUCCESS)) - c.getInt(c.getColumnIndex(DbHelper.COLUMN_NAME_ITEM_FAILED)) * 1.2d) - 3.0d;

        double min = countMin;
        // The lower bound of 0.2 h puts the next try at least 12 minutes away; the upper bound of
        // 8760 h (365 days) caps large success counts, for example success 15 gives 2^15 − 3 =
        // 32765 h.
        if (min < 0.2d) {
            min = 0.2d;
        }
        if (min > 8760.0d) {
            min = 8760.0d;
        }
        // Converts hours to seconds (× 3600) and adds them to the current time; the example above
        // gives now + ≈1741 s.
        values.put(DbHelper.COLUMN_NAME_ITEM_NEXTTRY, (int) ((System.currentTimeMillis() / 1000) + ((60.0d * min) * 60.0d)));
        int affected = db.update(DbHelper.TABLE_NAME_ITEM, values, "_id = ?", new String[]{Integer.toString(c.getInt(c.getColumnIndex(DbHelper.COLUMN_NAME_ITEM_ID)))});
        db.close();
        Log.d(TAG, "Rows affected: " + affected + " - " + values);
    }

    /**
     * A wrong answer increments failed and makes the card due again after a fixed 5 minutes (300
     * s); success and star are left untouched.
     */
    public void flashCardFalse(Cursor c) {
        final SQLiteDatabase db = this.getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put(DbHelper.COLUMN_NAME_ITEM_FAILED, c.getInt(c.getColumnIndex(DbHelper.COLUMN_NAME_ITEM_FAILED)) + 1);
        values.put(DbHelper.COLUMN_NAME_ITEM_LASTTRY, getNowInt());
        values.put(DbHelper.COLUMN_NAME_ITEM_NEXTTRY, (int) ((System.currentTimeMillis() / 1000) + ((60.0d * 5.0d))));

        int affected = db.update(DbHelper.TABLE_NAME_ITEM, values, "_id = ?", new String[]{Integer.toString(c.getInt(c.getColumnIndex(DbHelper.COLUMN_NAME_ITEM_ID)))});
        db.close();
        Log.d(TAG, "Rows affected: " + affected);
    }

    /**
     * Announces a change to the item data with a broadcast action string; only setFavorite,
     * saveItem and deleteItem(int) call it, while flashcard answers do not.
     */
    private void dbWasUpdated() {
        Intent in = new Intent("com.fenritec.GlossarApp.dbupdated");
        this.context.sendBroadcast(in);
    }

    /**
     * Returns a cursor over cards of one itemType for a list view, optionally text-filtered and
     * favorites-only, in either alphabetical or chapter order; the caller closes it.
     */
    public Cursor query(final String constraint, boolean isSortAlphabetically, boolean onlyFavorites, String itemType) {
        final SQLiteDatabase db = this.getReadableDB();

        // itemType is written into the SQL literally between quotes, so callers pass one of the
        // two itemType constants.
        String where = TABLE_NAME_ITEM + "." + COLUMN_NAME_ITEM_TYPE + " = '" + itemType + "'";
        String[] args = null;
        // The constraint is bound as a parameter and wrapped in % on both sides, so it matches
        // anywhere in the definition or the title; null or empty means no text filter.
        if (constraint != null && constraint.length() != 0) {
            where += " AND (" + DbHelper.COLUMN_NAME_ITEM_DEFINITION + " like ? OR " + DbHelper.COLUMN_NAME_ITEM_TITLE + " like ?)";
            args = new String[]{"%" + constraint + "%", "%" + constraint + "%"};
        }
        if (onlyFavorites) {
            where += " AND " + DbHelper.COLUMN_NAME_ITEM_FAVORITE + " = 1";
        }

        String join = "";
        String from = "";
        String order = "";
        // Alphabetical mode joins each item to the single chapter stored in item.chapter, giving
        // one row per item sorted by sortTitle.
        if (isSortAlphabetically) {
            from = DbHelper.TABLE_NAME_ITEM;
            order = DbHelper.COLUMN_NAME_ITEM_SORTTITLE;
            join = " JOIN " + DbHelper.TABLE_NAME_CHAPTER + " ON " +
                    DbHelper.TABLE_NAME_ITEM + "." + DbHelper.COLUMN_NAME_ITEM_CHAPTER + " = " + DbHelper.TABLE_NAME_CHAPTER + "." + DbHelper.COLUMN_NAME_CHAPTER_CHAPTER +
                    " AND " + DbHelper.TABLE_NAME_ITEM + "." + DbHelper.COLUMN_NAME_ITEM_VOLUME + " = " + DbHelper.TABLE_NAME_CHAPTER + "." + DbHelper.COLUMN_NAME_CHAPTER_VOLUME;
        }else{
            // Chapter mode starts from the link table, so an item linked to three chapters appears
            // three times, once under each chapter; links whose chapter row does not exist are
            // dropped by the inner joins.
            from = DbHelper.TABLE_NAME_ITEMCHAPTER;
            join = " inner JOIN " + DbHelper.TABLE_NAME_ITEM + " ON " +
                    DbHelper.TABLE_NAME_ITEM + "." + DbHelper.COLUMN_NAME_ITEM_ID + " = " + DbHelper.TABLE_NAME_ITEMCHAPTER + "." + DbHelper.COLUMN_NAME_ITEMCHAPTER_ITEMID +
                    "  " +
                    " inner JOIN " + DbHelper.TABLE_NAME_CHAPTER + " ON " +
                    DbHelper.TABLE_NAME_ITEMCHAPTER + "." + DbHelper.COLUMN_NAME_ITEMCHAPTER_CHAPTERID + " = " + DbHelper.TABLE_NAME_CHAPTER + "." + DbHelper.COLUMN_NAME_CHAPTER_CHAPTER +
                    " AND " + DbHelper.TABLE_NAME_ITEMCHAPTER + "." +DbHelper.COLUMN_NAME_ITEMCHAPTER_VOLUMEID + " = " + DbHelper.TABLE_NAME_CHAPTER + "." + DbHelper.COLUMN_NAME_CHAPTER_VOLUME;
            order = DbHelper.TABLE_NAME_CHAPTER + "." + DbHelper.COLUMN_NAME_CHAPTER_VOLUME + ", "
                    + DbHelper.TABLE_NAME_CHAPTER + "." + DbHelper.COLUMN_NAME_CHAPTER_CHAPTER + ", "
                    + DbHelper.COLUMN_NAME_ITEM_SORTTITLE;
        }

        // The chapter _id and volume are qualified with the table name because item, itemChapter
        // and chapter could otherwise make the names ambiguous; the unqualified columns are unique
        // to one table.
        String sql = "SELECT " +
                DbHelper.TABLE_NAME_ITEM + "." + DbHelper.COLUMN_NAME_ITEM_ID + "," +
                DbHelper.COLUMN_NAME_ITEM_TITLE + "," +
                DbHelper.COLUMN_NAME_ITEM_FAVORITE + "," +
                DbHelper.COLUMN_NAME_ITEM_DEFINITION + "," +
                DbHelper.TABLE_NAME_CHAPTER + "." + DbHelper.COLUMN_NAME_CHAPTER_CHAPTER +  "," +
                DbHelper.TABLE_NAME_CHAPTER + "." + DbHelper.COLUMN_NAME_CHAPTER_VOLUME +  "," +
                DbHelper.COLUMN_NAME_ITEM_TITLEINDEX + "," +
                DbHelper.COLUMN_NAME_CHAPTER_TITLE_SHORT + "," +
                DbHelper.COLUMN_NAME_CHAPTER_TITLE +
                " FROM " + from + " " + join + " " +
                "WHERE " + where + " ORDER BY " + order;
        Log.d(DbHelper.TAG, sql);
        Cursor c = db.rawQuery(sql, args);
        return c;
    }

    /**
     * Like the alphabetical mode of query but without an itemType filter: with onlyFavorites it
     * lists favorite cards, otherwise only cards whose _id is at least 1000000, the range saveItem
     * assigns to new cards.
     */
    public Cursor queryFavoriten(final String constraint, boolean onlyFavorites) {
        final SQLiteDatabase db = this.getReadableDB();
        Log.d(DbHelper.TAG, "queryFavoriten(String constraint, boolean isFavorite):" + constraint + ", " + onlyFavorites);
        // Starts from "1" so the AND clauses below can always be appended.
        String where = "1";
        String[] args = null;
        if (constraint != null && constraint.length() != 0) {
            where = "(" + DbHelper.COLUMN_NAME_ITEM_DEFINITION + " like ? OR " + DbHelper.COLUMN_NAME_ITEM_TITLE + " like ?)";
            args = new String[]{"%" + constraint + "%", "%" + constraint + "%"};
        }
        if (onlyFavorites) {
            where = where + " AND " + DbHelper.COLUMN_NAME_ITEM_FAVORITE + " = 1";
        } else {
            where = where + " AND " + DbHelper.TABLE_NAME_ITEM + "." + DbHelper.COLUMN_NAME_ITEM_ID + " >= 1000000";
        }
        String from = DbHelper.TABLE_NAME_ITEM;
        String order = DbHelper.COLUMN_NAME_ITEM_SORTTITLE;
        String join = " JOIN " + DbHelper.TABLE_NAME_CHAPTER +
                " ON " + DbHelper.TABLE_NAME_ITEM + "." + DbHelper.COLUMN_NAME_ITEM_CHAPTER + " = " + DbHelper.TABLE_NAME_CHAPTER + "." + DbHelper.COLUMN_NAME_CHAPTER_CHAPTER +
                " AND " + DbHelper.TABLE_NAME_ITEM + "." + DbHelper.COLUMN_NAME_ITEM_VOLUME + " = " + DbHelper.TABLE_NAME_CHAPTER + "." + DbHelper.COLUMN_NAME_CHAPTER_VOLUME;

        String sql = "" +
                "SELECT " +
                DbHelper.TABLE_NAME_ITEM + "." + DbHelper.COLUMN_NAME_ITEM_ID + "," +
                DbHelper.COLUMN_NAME_ITEM_TITLE + "," +
                DbHelper.COLUMN_NAME_ITEM_FAVORITE + "," +
                DbHelper.COLUMN_NAME_ITEM_DEFINITION + "," +
                DbHelper.COLUMN_NAME_ITEM_CHAPTER + "," +
                DbHelper.COLUMN_NAME_ITEM_VOLUME + "," +
                DbHelper.COLUMN_NAME_ITEM_TITLEINDEX+ "," +
                DbHelper.COLUMN_NAME_CHAPTER_TITLE_SHORT + "," +
                DbHelper.COLUMN_NAME_CHAPTER_TITLE +
                " FROM " + from + " " + join + " " +
                "WHERE " + where + " ORDER BY " + order;

        Log.d(DbHelper.TAG, sql);
        Cursor c = db.rawQuery(sql, args);
        return c;
    }

    /**
     * Creates the chapter table if needed and reloads all chapter rows from the chapter asset; it
     * runs on both create and upgrade.
     */
    private void createChapterTable(final SQLiteDatabase db){
        // On upgrade the table already exists, so the create statement fails; the exception is
        // printed and loading continues with the existing table.
        try {
            db.execSQL(
                            "create table " + TABLE_NAME_CHAPTER + " (" +
                                COLUMN_NAME_CHAPTER_CHAPTER + " int, " +
                                COLUMN_NAME_CHAPTER_HEPSTARS_TESTS + " bool, " +
                                COLUMN_NAME_CHAPTER_HEPSTARS_FLASHCARDS + " bool, " +
                                COLUMN_NAME_CHAPTER_TITLE + " text," +
                                COLUMN_NAME_CHAPTER_TITLE_SHORT + " text," +
                                COLUMN_NAME_CHAPTER_VOLUME + " int, " +
                                "PRIMARY KEY (" + COLUMN_NAME_CHAPTER_CHAPTER + ", " + COLUMN_NAME_CHAPTER_VOLUME + ")" +
                            ");");
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
        // All rows are removed first, which also clears both star-count columns; reloaded chapters
        // start with NULL star counts.
        db.delete(TABLE_NAME_CHAPTER, null, null);

        String dbLine;
        try {
            // The asset is read as plain text, one chapter per line.
            final InputStream is = this.context.getAssets().open("vwl.chapter.mp3");
            final BufferedReader br = new BufferedReader(new InputStreamReader(is));

            while ((dbLine = br.readLine()) != null) {

                // Fields by position: [0] volume, [1] chapter number, [2] short title, [3] full
                // title; any further fields are ignored.
                final String[] s = dbLine.split("\\|");
                final int volume = Integer.parseInt(s[0]);
                // A volume below 1 ends the whole process with exit status 1, and a non-numeric
                // volume throws NumberFormatException out of this method.
                if(volume < 1){
                    System.exit(1);
                }
                final ContentValues values = new ContentValues();
                values.put(DbHelper.COLUMN_NAME_CHAPTER_CHAPTER,s[1]);
                values.put(DbHelper.COLUMN_NAME_CHAPTER_TITLE,s[3]);
                // The flag is set by fillGlossar and fillPerson when a card has a volume above 1;
                // both run before this method in onCreate and onUpgrade, so the prefix is known
                // here. For volume 2 and short title "K1" the stored value is "B2 K1".
                if (this.app.prefs.getBoolean("IsMutliVolume", false)) {
                    values.put(DbHelper.COLUMN_NAME_CHAPTER_TITLE_SHORT,"B" + volume + " " + s[2]);
                }else{
                    values.put(DbHelper.COLUMN_NAME_CHAPTER_TITLE_SHORT,s[2]);
                }
                values.put(DbHelper.COLUMN_NAME_CHAPTER_VOLUME,volume);

                // Since the table was just emptied, a conflict only happens when the file repeats
                // a volume and chapter pair; the later line then overwrites the earlier one.
                long id = db.insertWithOnConflict(DbHelper.TABLE_NAME_CHAPTER,null,values,SQLiteDatabase.CONFLICT_IGNORE);
                if(id == -1){
                    db.update(DbHelper.TABLE_NAME_CHAPTER, values, DbHelper.COLUMN_NAME_CHAPTER_VOLUME + " = ? AND " + DbHelper.COLUMN_NAME_CHAPTER_CHAPTER + " = ?", new String[]{s[0],s[1]});
                }

            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Creation order matters: the item tables must exist before the card loaders run, the chapter
     * loader needs the IsMutliVolume flag they set, and fillTestTable empties the question tables
     * that createTestTable has just made.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {

        Log.d(DbHelper.TAG, "onCreate onCreate onCreate onCreate");
        // No key or index is declared, so duplicate links are stored as they come.
        db.execSQL("CREATE TABLE " + DbHelper.TABLE_NAME_ITEMCHAPTER + " (" + DbHelper.COLUMN_NAME_ITEMCHAPTER_CHAPTERID + " INT, "
                + DbHelper.COLUMN_NAME_ITEMCHAPTER_ITEMID + " INT, "
                + DbHelper.COLUMN_NAME_ITEMCHAPTER_VOLUMEID + " INT );");
        // _id is the only key, which makes the insert-or-update logic in the loaders possible;
        // lastTry is declared with a String type.
        String createItem = "create table " + DbHelper.TABLE_NAME_ITEM + " (" +
                DbHelper.COLUMN_NAME_ITEM_ID + " int primary key, " +
                DbHelper.COLUMN_NAME_ITEM_DEFINITION + " text, " +
                DbHelper.COLUMN_NAME_ITEM_FAILED + " int, " +
                DbHelper.COLUMN_NAME_ITEM_FAVORITE + " bool, " +
                DbHelper.COLUMN_NAME_ITEM_HTMLDEFINITION + " text, " +
                DbHelper.COLUMN_NAME_ITEM_LASTTRY + " String, " +
                DbHelper.COLUMN_NAME_ITEM_NEXTTRY + " int, " +
                DbHelper.COLUMN_NAME_ITEM_SORTTITLE + " text, " +
                DbHelper.COLUMN_NAME_ITEM_SUCCESS + " int, " +
                DbHelper.COLUMN_NAME_ITEM_TITLE + " text, " +
                DbHelper.COLUMN_NAME_ITEM_TITLEINDEX + " text, " +
                DbHelper.COLUMN_NAME_ITEM_CHAPTER + " int, " +
                DbHelper.COLUMN_NAME_ITEM_VOLUME + " int, " +
                DbHelper.COLUMN_NAME_ITEM_STAR + " bool, " +
                DbHelper.COLUMN_NAME_ITEM_TYPE + " text" +
                ");";
        db.execSQL(createItem);

        fillGlossar(db);

        fillPerson(db);

        createChapterTable(db);

        createTestTable(db);

        fillTestTable(db);


    }

    /**
     * Loads person cards from their asset with the same line format as fillGlossar; unlike that
     * loader it has no header check, and a line marked for deletion is just skipped, not removed
     * from the table.
     */
    private void fillPerson(SQLiteDatabase db) {

        String dbLine;
        try {
            final InputStream is = this.context.getAssets().open("persons.mp3");
            final BufferedReader br = new BufferedReader(new InputStreamReader(is));

            while ((dbLine = br.readLine()) != null) {

                // Fields by position: [0] id, [2] title, [3] comma-separated chapters, [4]
                // definition, [5] HTML definition, [8] optional volume; a line with fewer than six
                // fields throws ArrayIndexOutOfBoundsException.
                final String[] s = dbLine.split("\\|");
                int volume = 1;
                // Without a ninth field the card belongs to volume 1.
                if (s.length > 8) {
                    volume = Integer.parseInt(s[8]);
                }
                // One card with a higher volume is enough to turn the flag on permanently; nothing
                // here turns it off again.
                if (volume > 1) {
                    this.app.prefs.edit().putBoolean("IsMutliVolume", true).commit();
                }
                if (!s[4].startsWith("__DELETE__DELETE__DELETE__")) {
                    final ContentValues values = new ContentValues();
                    values.put(DbHelper.COLUMN_NAME_ITEM_ID,s[0]);
                    values.put(DbHelper.COLUMN_NAME_ITEM_DEFINITION,s[4]);
                    // The key differs in case from the declared htmldefinition column, which works
                    // because SQLite column names are case-insensitive.
                    values.put("htmlDefinition",s[5]);
                    values.put(DbHelper.COLUMN_NAME_ITEM_TITLE,s[2]);
                    values.put(DbHelper.COLUMN_NAME_ITEM_VOLUME,volume);
                    // Takes the first character, upper-cases it, folds Ä, Ö and Ü to A, O and U,
                    // and turns a leading digit into "#": "Ökonomie" gives "O", "3-Sektoren" gives
                    // "#". An empty title throws here.
                    values.put(DbHelper.COLUMN_NAME_ITEM_TITLEINDEX, s[2].substring(0, 1).toUpperCase().replaceAll("Ä", "A").replaceAll("Ö","O").replaceAll("Ü","U").replaceAll("^[0-9]","#"));
                    // The same folding over the whole title gives the sort key, for example
                    // "ÖKONOMIE" becomes "OKONOMIE".
                    values.put(DbHelper.COLUMN_NAME_ITEM_SORTTITLE, s[2].toUpperCase().replaceAll("Ä", "A").replaceAll("Ö","O").replaceAll("Ü","U").replaceAll("^[0-9]","#"));
                    values.put(DbHelper.COLUMN_NAME_ITEM_TYPE, COLUMN_NAME_ITEM_TYPE_VALUE_PERSON);
                    // Splits on commas with any spaces around them: "3, 5" gives two chapters.
                    String[] items = s[3].split("\\s*,\\s*");
                    Log.d(TAG, "....=========...." + s[2] + " - " + s[3] + " - " + items.length);

                    for (String item : items) {
                        Log.d(TAG, "........" + s[2]  + " - " + item);
                        // item.chapter is overwritten on each pass, so it ends up holding the last
                        // listed chapter, while every listed chapter gets its own link row; for
                        // "3, 5" item.chapter is 5 and two links are stored.
                        values.put(DbHelper.COLUMN_NAME_ITEM_CHAPTER, item);
                        final ContentValues value2 = new ContentValues();
                        value2.put(DbHelper.COLUMN_NAME_ITEMCHAPTER_ITEMID,s[0]);
                        value2.put(DbHelper.COLUMN_NAME_ITEMCHAPTER_CHAPTERID,item);
                        value2.put(DbHelper.COLUMN_NAME_ITEMCHAPTER_VOLUMEID,volume);
                        db.insert(DbHelper.TABLE_NAME_ITEMCHAPTER, null, value2);
                    }
                    // As in fillGlossar, an item that is already there is updated instead.
                    long id = db.insertWithOnConflict(DbHelper.TABLE_NAME_ITEM,null,values,SQLiteDatabase.CONFLICT_IGNORE);
                    if(id == -1){
                        db.update(DbHelper.TABLE_NAME_ITEM, values, "_id = ?", new String[]{s[0]});
                    }

                }
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads glossary cards from the main asset, applying deletions and inserting or updating each
     * remaining card along with its chapter links.
     */
    private void fillGlossar(SQLiteDatabase db) {
        String dbLine;
        try {
            final InputStream is = this.context.getAssets().open("vwl.data.mp3");
            final BufferedReader br = new BufferedReader(new InputStreamReader(is));

            while ((dbLine = br.readLine()) != null) {

                final String[] s = dbLine.split("\\|");

                // Lines whose first field starts with "ID" in any case are treated as a header and
                // skipped.
                if (!s[0].toUpperCase().startsWith("ID")) {
                    int volume = 1;
                    if (s.length > 8) {
                        volume = Integer.parseInt(s[8]);
                    }
                    if (volume > 1) {
                        this.app.prefs.edit().putBoolean("IsMutliVolume", true).commit();
                    }
                    // A definition starting with the delete marker removes the card and all its
                    // chapter links; the id field must then be a plain integer.
                    if (s[4].startsWith("__DELETE__DELETE__DELETE__")) {
                        deleteItem(Integer.parseInt(s[0]), db);
                    } else {
                        final ContentValues values = new ContentValues();
                        values.put(DbHelper.COLUMN_NAME_ITEM_ID,s[0]);
                        values.put(DbHelper.COLUMN_NAME_ITEM_DEFINITION,s[4]);
                        values.put("htmlDefinition",s[5]);
                        values.put(DbHelper.COLUMN_NAME_ITEM_TITLE,s[2]);
                        values.put(DbHelper.COLUMN_NAME_ITEM_VOLUME,volume);
                        values.put(DbHelper.COLUMN_NAME_ITEM_TITLEINDEX, s[2].substring(0, 1).toUpperCase().replaceAll("Ä", "A").replaceAll("Ö","O").replaceAll("Ü","U").replaceAll("^[0-9]","#"));
                        values.put(DbHelper.COLUMN_NAME_ITEM_SORTTITLE, s[2].toUpperCase().replaceAll("Ä", "A").replaceAll("Ö","O").replaceAll("Ü","U").replaceAll("^[0-9]","#"));
                        values.put(DbHelper.COLUMN_NAME_ITEM_TYPE, COLUMN_NAME_ITEM_TYPE_VALUE_ITEM);
                        String[] items = s[3].split("\\s*,\\s*");
                        Log.d(TAG, "....=========...." + s[2] + " - " + s[3] + " - " + items.length);

                        for (String item : items) {
                            Log.d(TAG, "........" + s[2]  + " - " + item);
                            values.put(DbHelper.COLUMN_NAME_ITEM_CHAPTER, item);
                            final ContentValues value2 = new ContentValues();
                            value2.put(DbHelper.COLUMN_NAME_ITEMCHAPTER_ITEMID,s[0]);
                            value2.put(DbHelper.COLUMN_NAME_ITEMCHAPTER_CHAPTERID,item);
                            value2.put(DbHelper.COLUMN_NAME_ITEMCHAPTER_VOLUMEID,volume);
                            db.insert(DbHelper.TABLE_NAME_ITEMCHAPTER, null, value2);
                        }
                        // On a duplicate _id the insert is ignored and the row is updated instead.
                        // This lets onUpgrade reload the asset file over existing items while
                        // keeping columns the file does not set, such as success, nexttry and
                        // favourite. onUpgrade deletes the file's itemChapter rows before this.
                        long id = db.insertWithOnConflict(DbHelper.TABLE_NAME_ITEM,null,values,SQLiteDatabase.CONFLICT_IGNORE);
                        if(id == -1){
                            db.update(DbHelper.TABLE_NAME_ITEM, values, "_id = ?", new String[]{s[0]});
                        }

                    }
                }
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the question and answer tables; it is only called from onCreate, so onUpgrade relies
     * on them already existing.
     */
    private void createTestTable(final SQLiteDatabase db){

        Log.i(TAG, "createTestTable!!!!! ");
        db.execSQL(
                        "create table " + DbHelper.TABLE_NAME_QUESTIONS + " (" +
                        COLUMN_NAME_QUESTIONS_TESTID + " int PRIMARY KEY , " +
                        COLUMN_NAME_QUESTIONS_ANSWEREDCORRECTLY + " bool," +
                        COLUMN_NAME_QUESTIONS_CHAPTER + " int," +
                        COLUMN_NAME_QUESTIONS_EXPLANATION + " text," +
                        COLUMN_NAME_QUESTIONS_HEPSTAR + " bool," +
                        COLUMN_NAME_QUESTIONS_IMAGE1 + " string," +
                        COLUMN_NAME_QUESTIONS_IMAGE2 + " string," +
                        COLUMN_NAME_QUESTIONS_QUESTION + " string," +
                        COLUMN_NAME_QUESTIONS_RANDOM + " bool," +
                        COLUMN_NAME_QUESTIONS_TITLE + " string," +
                        COLUMN_NAME_QUESTIONS_TYPE + " string, " +
                        COLUMN_NAME_QUESTIONS_VOLUME + " int);"
        );


        // The composite key lets the same answer column index be used by every question, but only
        // once within a question.
        db.execSQL(
                        "create table " + DbHelper.TABLE_NAME_ANSWERS + " (" +
                        COLUMN_NAME_ANSWERS_ANSWERID + " int, " +
                        COLUMN_NAME_ANSWERS_ANSWER + " text, " +
                        COLUMN_NAME_ANSWERS_GIVENANSWER + " bool, " +
                        COLUMN_NAME_ANSWERS_QUESTION + " int, " +
                        COLUMN_NAME_ANSWERS_ISTRUE + " bool , " +
                        "PRIMARY KEY (" + COLUMN_NAME_ANSWERS_ANSWERID + ", " + COLUMN_NAME_ANSWERS_QUESTION + ")" +
                        ");"
        );


    }
    /**
     * Rebuilds all test questions and answers from two CSV assets; because it empties both tables
     * first, answered states and question stars are lost every time it runs.
     */
    private void fillTestTable(final SQLiteDatabase db){
        db.delete(TABLE_NAME_ANSWERS,null,null);
        db.delete(TABLE_NAME_QUESTIONS,null,null);
        final AssetManager assetManager = this.context.getAssets();
        CSVReader reader;
        String[] nextLine;
        InputStream is;
        InputStreamReader isr;
        ContentValues values;
        int i;
        // Both files share one column layout and are read in this order; a testid repeated across
        // the files fails the insert because of the primary key, so only the first row with that
        // testid is kept.
        String[] csvFiles = {"vwl_tests.csv", "vwl_test2.csv"};
        try {
            for (String csvFile: csvFiles) {
                is = assetManager.open(csvFile);
                isr = new InputStreamReader(is);
                reader = new CSVReader(isr);
                // The first CSV row holds column titles and is discarded.
                reader.readNext(); // skip titles
                while ((nextLine = reader.readNext()) != null) {
                    values = new ContentValues();
                    // Every loaded question is put in volume 1.
                    values.put(COLUMN_NAME_QUESTIONS_VOLUME, 1);
                    values.put(COLUMN_NAME_QUESTIONS_TESTID, nextLine[0]);
                    values.put(COLUMN_NAME_QUESTIONS_CHAPTER, Integer.parseInt(nextLine[1]));

                    // Maps the type label in column 2 to the stored type code; Lückentext labels
                    // ending in "alwaysRight" keep that suffix after a "|".
                    if (nextLine[2].trim().equalsIgnoreCase("Multiple Choice")) {
                        values.put(COLUMN_NAME_QUESTIONS_TYPE, "multiple");
                    } else if (nextLine[2].trim().equalsIgnoreCase("Richtig/Falsch")) {
                        values.put(COLUMN_NAME_QUESTIONS_TYPE, "wrightWrong");
                    } else if (nextLine[2].trim().equalsIgnoreCase("Single Choice")) {
                        values.put(COLUMN_NAME_QUESTIONS_TYPE, "single");
                    } else if (nextLine[2].trim().equalsIgnoreCase("Zuordnung")) {
                        values.put(COLUMN_NAME_QUESTIONS_TYPE, "Cloze");
                    } else if (nextLine[2].trim().equalsIgnoreCase("ZuordnungReusable")) {
                        values.put(COLUMN_NAME_QUESTIONS_TYPE, "ClozeReusable");
                    } else if (nextLine[2].trim().startsWith("Lückentext")) {
                        if (nextLine[2].trim().endsWith("alwaysRight")) {
                            values.put(COLUMN_NAME_QUESTIONS_TYPE, "Cloze2|alwaysRight");
                        } else {
                            values.put(COLUMN_NAME_QUESTIONS_TYPE, "Cloze2");
                        }
                    } else {
                        // Any other label logs the question id and ends the process with exit
                        // status 3.
                        Log.d(TAG, "falscher typ: " + nextLine[0] + " - " + nextLine[2].trim());
                        System.exit(3);
                    }


                    // All four Cloze type codes contain "Cloze", so this check selects one of two
                    // layouts. Cloze: [3] title, [4] question, [5] explanation, [6..25] answers.
                    // Others: [3] random flag ("Ja" means true), [4] title, [5] question, [6]
                    // explanation, [7..25] answers.
                    if (((String) values.get(COLUMN_NAME_QUESTIONS_TYPE)).contains("Cloze")) {
                        values.put(COLUMN_NAME_QUESTIONS_TITLE, nextLine[3]);
                        values.put(COLUMN_NAME_QUESTIONS_RANDOM, false);
                    } else if (nextLine[3].trim().equalsIgnoreCase("Ja")) {
                        values.put(COLUMN_NAME_QUESTIONS_RANDOM, true);
                    } else {
                        values.put(COLUMN_NAME_QUESTIONS_RANDOM, false);
                    }
                    if (((String) values.get(COLUMN_NAME_QUESTIONS_TYPE)).contains("Cloze")) {
                        values.put(COLUMN_NAME_QUESTIONS_QUESTION, nextLine[4].trim());
                    } else {
                        values.put(COLUMN_NAME_QUESTIONS_TITLE, nextLine[4]);
                    }
                    if (((String) values.get(COLUMN_NAME_QUESTIONS_TYPE)).contains("Cloze")) {
                        values.put(COLUMN_NAME_QUESTIONS_EXPLANATION, nextLine[5]);
                    } else {
                        values.put(COLUMN_NAME_QUESTIONS_QUESTION, nextLine[5]);
                    }
                    // Columns 19 and 20 are image names; a short row or an empty cell stores NULL.
                    if (nextLine.length > 19 && nextLine[19].length() > 0) {
                        values.put(COLUMN_NAME_QUESTIONS_IMAGE1, nextLine[19]);
                    } else {
                        values.putNull(COLUMN_NAME_QUESTIONS_IMAGE1);
                    }
                    if (nextLine.length > 20 && nextLine[20].length() > 0) {
                        values.put(COLUMN_NAME_QUESTIONS_IMAGE2, nextLine[20]);
                    } else {
                        values.putNull(COLUMN_NAME_QUESTIONS_IMAGE2);
                    }

                    // Runs over every remaining column, but only columns below 26 and not 19 or 20
                    // can become answers; the column index becomes the answerid, so answer order
                    // follows the CSV.
                    for (i = 6; i < nextLine.length; i++) {
                        // columns 19 and 20 hold the images
                        if (i != 19 && i != 20) {
                            if (((String) values.get(COLUMN_NAME_QUESTIONS_TYPE)).contains("Cloze")) {
                                // Cloze answers are all stored as correct, and empty cells are
                                // skipped.
                                if (nextLine[i].length() > 0 && i < 26) {
                                    final ContentValues values2 = new ContentValues();
                                    values2.put(COLUMN_NAME_ANSWERS_QUESTION, nextLine[0]);
                                    values2.put(COLUMN_NAME_ANSWERS_ANSWERID, i);
                                    values2.put(COLUMN_NAME_ANSWERS_ANSWER, nextLine[i].trim());
                                    values2.put(COLUMN_NAME_ANSWERS_ISTRUE, true);
                                    db.insert(TABLE_NAME_ANSWERS, null, values2);
                                }
                            } else {
                                // For non-Cloze questions column 6 holds the explanation and is
                                // never an answer.
                                if (i == 6) {
                                    values.put(COLUMN_NAME_QUESTIONS_EXPLANATION, nextLine[i]);
                                } else {
                                    if (i < 26 && nextLine[i].length() > 0) {
                                        final ContentValues values2 = new ContentValues();
                                        values2.put(COLUMN_NAME_ANSWERS_QUESTION, nextLine[0]);
                                        values2.put(COLUMN_NAME_ANSWERS_ANSWERID, i);
                                        // answers are prefixed with "1" when correct
                                        if (nextLine[i].trim().startsWith("1")) {
                                            values2.put(COLUMN_NAME_ANSWERS_ISTRUE, true);
                                        } else {
                                            values2.put(COLUMN_NAME_ANSWERS_ISTRUE, false);
                                        }
                                        // The first two characters (the correctness digit and one
                                        // separator) are dropped, so "1 Angebot" gives the true
                                        // answer "Angebot"; a cell shorter than two characters
                                        // after trimming throws.
                                        values2.put(COLUMN_NAME_ANSWERS_ANSWER, nextLine[i].trim().substring(2));
                                        db.insert(TABLE_NAME_ANSWERS, null, values2);
                                    }
                                }
                            }
                        }
                    }
                    // The question row is inserted only after its answers, carrying the
                    // explanation and the other fields gathered above.
                    db.insert(TABLE_NAME_QUESTIONS, null, values);
                }
                reader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Re-reads every asset into the existing tables without dropping them, so card progress and
     * user-created cards survive while chapter and test data are rebuilt.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        Log.i(TAG, "update from " + oldVersion + " to " + newVersion);
        // Versions 21 and below also have their database file deleted through the context; the
        // steps below still run on the handle passed in.
        if(oldVersion <= 21){
            this.context.deleteDatabase(DB_NAME);
        }
        // Removes only the links of asset cards (ids below 1000000) because the loaders insert
        // them again; links of cards created with saveItem, whose ids start at 1000000, are kept.
        db.delete(TABLE_NAME_ITEMCHAPTER, COLUMN_NAME_ITEMCHAPTER_ITEMID + " < ?", new String[]{"1000000"});
        this.fillGlossar(db);
        this.fillPerson(db);
        // The create statement fails on the existing table and is ignored; the chapter rows are
        // then reloaded.
        createChapterTable(db);
        // Question and answer rows are replaced completely, which resets all test progress.
        this.fillTestTable(db);

    }

    /**
     * Picks a random unanswered question of a chapter; when all are answered, it marks every
     * question of that chapter as unanswered again and picks from the full set.
     */
    public Question getNextQuestion(int chapter, int volume) {

        SQLiteDatabase db = this.getReadableDB();

        String sql = "select " + DbHelper.COLUMN_NAME_QUESTIONS_TESTID + " from " + DbHelper.TABLE_NAME_QUESTIONS + " where " + DbHelper.COLUMN_NAME_QUESTIONS_CHAPTER + " = " + chapter + " and " + DbHelper.COLUMN_NAME_QUESTIONS_VOLUME + " = " + volume + " and " +
                DbHelper.COLUMN_NAME_QUESTIONS_ANSWEREDCORRECTLY + " is null";
        Cursor c = db.rawQuery(sql, null);
        // No unanswered rows means the chapter is finished, so answeredcorrectly is set back to
        // NULL for the whole chapter and the query runs again.
        if (c.getCount() == 0) {
            c.close();
            final ContentValues values = new ContentValues();
            values.putNull(DbHelper.COLUMN_NAME_QUESTIONS_ANSWEREDCORRECTLY);
            db.update(DbHelper.TABLE_NAME_QUESTIONS, values, DbHelper.COLUMN_NAME_QUESTIONS_CHAPTER + " = " + chapter + " and " + DbHelper.COLUMN_NAME_QUESTIONS_VOLUME + " = " + volume, null);
            c = db.rawQuery(sql, null);
        }
        Random r = new Random();
        Log.d(TAG, sql);
        Log.d(TAG, "---> " + String.valueOf(c.getCount()));

        // If the chapter has no questions at all, the count is still 0 after the reset and
        // Random.nextInt(0) throws IllegalArgumentException, so callers must pass a chapter that
        // has questions.
        c.moveToPosition(r.nextInt(c.getCount()));

        final Question question = new Question(c.getInt(c.getColumnIndex(DbHelper.COLUMN_NAME_QUESTIONS_TESTID)), this);
        question.solvedQuestionsInChapter = getSolvedQuestions(chapter, volume);
        // Total is unanswered plus answered: 10 questions with 3 answered give 7 rows, 3 solved
        // and 10 in all; right after a reset the values are 10, 0 and 10.
        question.allQuestionsInChapter = c.getCount() + question.solvedQuestionsInChapter;
        c.close();
        question.solvedQuestionsInChapter = getSolvedQuestions(chapter, volume);
        return question;

    }

    /**
     * Counts questions that have been answered in either way, right or wrong, since only NULL
     * means unanswered.
     */
    public int getSolvedQuestions(int chapter, int volume) {
        final SQLiteDatabase db = this.getReadableDB();
        String sql = "select count(" + DbHelper.COLUMN_NAME_QUESTIONS_TESTID + ") from " + DbHelper.TABLE_NAME_QUESTIONS + " where " + DbHelper.COLUMN_NAME_QUESTIONS_CHAPTER + " = " + chapter + " and " + DbHelper.COLUMN_NAME_QUESTIONS_VOLUME + " = " + volume + " and " +
                DbHelper.COLUMN_NAME_QUESTIONS_ANSWEREDCORRECTLY + " is not null";
        Cursor c = db.rawQuery(sql, null);

        c.moveToFirst();
        int out = c.getInt(0);
        c.close();
        return out;
    }

    /**
     * Builds one row per chapter with test data for an overview screen, returned as strings: [0]
     * volume, [1] chapter, [2] short title, [3] title, [4] answered count, [5] question count, [6]
     * sum of correct answers.
     */
    public String[][] getTestsOverview() {
        final SQLiteDatabase db = this.getReadableDB();
        // The left join keeps chapters without questions; HAVING drops them unless their short
        // title is exactly "SUBTITEL". The sum column is NULL when no question of the chapter has
        // been answered.
        String sql = "SELECT " + DbHelper.TABLE_NAME_CHAPTER + "." + DbHelper.COLUMN_NAME_CHAPTER_VOLUME + ", " +
                DbHelper.TABLE_NAME_CHAPTER + "." + DbHelper.COLUMN_NAME_CHAPTER_CHAPTER + ", " +
                DbHelper.TABLE_NAME_CHAPTER + "." + DbHelper.COLUMN_NAME_CHAPTER_TITLE_SHORT + ", " +
                DbHelper.TABLE_NAME_CHAPTER + "." + DbHelper.COLUMN_NAME_CHAPTER_TITLE +  ", " +
                "count(" + DbHelper.TABLE_NAME_QUESTIONS + "." + DbHelper.COLUMN_NAME_QUESTIONS_ANSWEREDCORRECTLY + "), " +
                "count(" + DbHelper.TABLE_NAME_QUESTIONS + "." + DbHelper.COLUMN_NAME_QUESTIONS_TESTID + "), " +
                "sum(" + DbHelper.TABLE_NAME_QUESTIONS + "." + DbHelper.COLUMN_NAME_QUESTIONS_ANSWEREDCORRECTLY + ")" +
                " FROM " + DbHelper.TABLE_NAME_CHAPTER + JOIN_QUESTIONS_TO_CHAPTERS +
                " group by " + DbHelper.TABLE_NAME_CHAPTER + "." + DbHelper.COLUMN_NAME_CHAPTER_CHAPTER + ", " + DbHelper.TABLE_NAME_CHAPTER + "." + DbHelper.COLUMN_NAME_CHAPTER_VOLUME +
                " HAVING count(" + DbHelper.COLUMN_NAME_QUESTIONS_TESTID + ") > 0" +
                " OR  chapter_title_short = 'SUBTITEL'" +
                " ORDER BY " + DbHelper.COLUMN_NAME_CHAPTER_VOLUME + ", " + DbHelper.COLUMN_NAME_CHAPTER_CHAPTER + " ASC";
        Log.d(TAG, "getTestsOverview: " + sql);
        Cursor c = db.rawQuery(sql, null);

        // Every value, including the counts, is read with getString, so callers parse numbers
        // themselves and must allow null in the sum column.
        String[][] data = new String[c.getCount()][c.getColumnCount()];
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) {
                Log.d(TAG, "data: " + c.getPosition() + " - " + i + " - " + c.getString(i));
                data[c.getPosition()][i] = c.getString(i);
            }
        }
        c.close();
        return data;
    }

    /**
     * Counts the questions of a chapter whose hepStar flag is 1.
     */
    public int countMarkedForStars(int chapter, int volume) {
        final SQLiteDatabase db = this.getReadableDB();
        String sql = "select count(" + DbHelper.COLUMN_NAME_QUESTIONS_HEPSTAR + ") from " + DbHelper.TABLE_NAME_QUESTIONS + " where " + DbHelper.COLUMN_NAME_QUESTIONS_CHAPTER + " = " + chapter + " and " + DbHelper.COLUMN_NAME_QUESTIONS_VOLUME + " = " + volume +  " and " + DbHelper.COLUMN_NAME_QUESTIONS_HEPSTAR + " = 1";
        Log.d(TAG, "countStars: " + sql);
        Cursor c = db.rawQuery(sql, null);

        c.moveToFirst();
        int out = c.getInt(0);
        c.close();
        return out;
    }

    /**
     * Counts all questions of a chapter, answered or not.
     */
    public int countQuestions(int chapter, int volume) {
        final SQLiteDatabase db = this.getReadableDB();
        String sql = "select count(" + DbHelper.COLUMN_NAME_QUESTIONS_TESTID + ") from " + DbHelper.TABLE_NAME_QUESTIONS + " where " + DbHelper.COLUMN_NAME_QUESTIONS_CHAPTER + " = " + chapter + " and " + DbHelper.COLUMN_NAME_QUESTIONS_VOLUME + " = " + volume;
        Cursor c = db.rawQuery(sql, null);

        c.moveToFirst();
        int out = c.getInt(0);
        c.close();
        return out;
    }

    /**
     * counts[0] is the number answered correctly, counts[1] the number answered at all, and
     * counts[2] the number unanswered. A chapter with no questions gives three zeros.
     */
    public int[] counts(int chapter, int volume) {
        final SQLiteDatabase db = this.getReadableDB();
        // Grouping by answeredcorrectly yields at most three rows: NULL, 0 and 1, where 0 and 1
        // are the stored forms of false and true.
        String sql = "select " + DbHelper.COLUMN_NAME_QUESTIONS_ANSWEREDCORRECTLY + " , count() from " + DbHelper.TABLE_NAME_QUESTIONS + " where " + DbHelper.COLUMN_NAME_QUESTIONS_CHAPTER + " = " + chapter+ " and " + DbHelper.COLUMN_NAME_QUESTIONS_VOLUME + " = " + volume + " group by " + DbHelper.COLUMN_NAME_QUESTIONS_ANSWEREDCORRECTLY;
        Cursor c = db.rawQuery(sql, null);

        // Java zero-fills the array, so groups that do not occur stay 0.
        int[] counts = new int[3];
        if (c.moveToFirst()) {
            Log.d(TAG, "JJJJJJJJJJJJJJJJJJJJJJJJ" + c.getString(0) + "-" + c.getString(1));
        }
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            // The NULL group fills counts[2]; the "1" group fills counts[0] and adds to counts[1];
            // the "0" group only adds to counts[1]. For 4 right, 2 wrong and 5 open this returns
            // [4, 6, 5].
            if (c.isNull(0) && !c.isNull(1)) {
                Log.d(TAG, "1 JJJJJJJJJJJJJJJJJJJJJJJJ" + c.getString(0) + "-" + c.getString(1));
                counts[2] = c.getInt(1);
            } else if (c.getString(0).equalsIgnoreCase("1") && !c.isNull(1)) {
                Log.d(TAG, "2 JJJJJJJJJJJJJJJJJJJJJJJJ" + c.getString(0) + "-" + c.getString(1));
                counts[0] = c.getInt(1);
                counts[1] = counts[1] + c.getInt(1);
            } else if (c.getString(0).equalsIgnoreCase("0") && !c.isNull(1)) {
                Log.d(TAG, "3 JJJJJJJJJJJJJJJJJJJJJJJJ" + c.getString(0) + "-" + c.getString(1));
                counts[1] = counts[1] + c.getInt(1);
            }
            Log.d(TAG, "4 JJJJJJJJJJJJJJJJJJJJJJJJ" + c.getString(0) + "-" + c.getString(1));
        }
        c.close();
        return counts;
    }

    /**
     * Looks up a single chapter by number and volume; the Chapter constructor receives the cursor
     * after moveToFirst whether or not a row was found.
     */
    public Chapter getChapter(int chapter, int volume) {
        SQLiteDatabase db = this.getReadableDB();
        String sql = "select * from " + DbHelper.TABLE_NAME_CHAPTER +
                " where " + DbHelper.COLUMN_NAME_CHAPTER_CHAPTER + " = " + chapter  +
                " and " + DbHelper.COLUMN_NAME_CHAPTER_VOLUME + " = " + volume ;
        Log.d(TAG, "getChapter: " + sql);
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        Chapter out = new Chapter(c);
        c.close();
        return out;
    }

    /**
     * Stores a chapter's test star count inside a transaction and closes the database afterwards,
     * so the next read reopens the shared handle.
     */
    public void setHepStarsQuestions(int chapter, int volume, int newStarCount) {
        final SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            final ContentValues values = new ContentValues();
            values.put(DbHelper.COLUMN_NAME_CHAPTER_HEPSTARS_TESTS, newStarCount);
            db.update(DbHelper.TABLE_NAME_CHAPTER, values, DbHelper.COLUMN_NAME_CHAPTER_CHAPTER + " = " + chapter + " and " + DbHelper.COLUMN_NAME_CHAPTER_VOLUME + " = " + volume, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // Any failure during the update ends the process with exit status 99; endTransaction
            // in finally does not run because the process is gone.
            System.exit(99);
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * Adds the flashcard star column and the test star column summed over all chapters, giving one
     * total number of stars.
     */
    public int countStars() {
        final SQLiteDatabase db = this.getReadableDB();
         String sql = "select sum(" + DbHelper.COLUMN_NAME_CHAPTER_HEPSTARS_FLASHCARDS + ")," + " sum(" + DbHelper.COLUMN_NAME_CHAPTER_HEPSTARS_TESTS + ") from " + DbHelper.TABLE_NAME_CHAPTER;
        Log.d(TAG, "countStars: " + sql);
        Cursor c = db.rawQuery(sql, null);

        c.moveToFirst();
        int out = c.getInt(0) + c.getInt(1);
        c.close();
        return out;
    }

    /**
     * Returns a cursor over all chapter rows already moved to the first row; the caller must read
     * and close it.
     */
    public Cursor getStatisticDetails() {
        SQLiteDatabase db = this.getReadableDB();
        String sql = "select * from " + DbHelper.TABLE_NAME_CHAPTER;
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        return c;
    }

    /**
     * Returns {number of starred cards, number of cards} for a chapter. star is set to true on a
     * right answer and cleared by resetFlashCards, so 12 cards with 5 answered right since the
     * last reset give {5, 12}. Cards are matched by item.chapter, not by the link table.
     */
    public int[] getItemStarsForChapter(Chapter chapter) {
        final SQLiteDatabase db = this.getReadableDB();
         String sql = String.format(
                 "SELECT sum(%s), count(%s) FROM %s WHERE %s = %d AND %s = %d",
                 DbHelper.COLUMN_NAME_ITEM_STAR,
                 DbHelper.COLUMN_NAME_ITEM_CHAPTER,
                 DbHelper.TABLE_NAME_ITEM,
                 DbHelper.COLUMN_NAME_ITEM_CHAPTER,
                 chapter.chapter,
                 DbHelper.COLUMN_NAME_ITEM_VOLUME,
                 chapter.volume
         );
        Log.d(TAG, "getItemStarsForChapter: " + sql);
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();

        int[] out = new int[] { c.getInt(0), c.getInt(1) };
        c.close();
        return out;
    }

    /**
     * Returns {sum of hepStar, number of questions with non-NULL question text} for a chapter, in
     * the same two-value layout as getItemStarsForChapter.
     */
    public int[] getQuestionStarsForChapter(Chapter chapter) {
        final SQLiteDatabase db = this.getReadableDB();
        String sql = String.format(
                "SELECT sum(%s), count(%s) FROM %s WHERE %s = %d AND %s = %d",
                DbHelper.COLUMN_NAME_QUESTIONS_HEPSTAR,
                DbHelper.COLUMN_NAME_QUESTIONS_QUESTION,
                DbHelper.TABLE_NAME_QUESTIONS,
                DbHelper.COLUMN_NAME_QUESTIONS_CHAPTER,
                chapter.chapter,
                DbHelper.COLUMN_NAME_QUESTIONS_VOLUME,
                chapter.volume
        );

        Log.d(TAG, "getItemStarsForChapter: " + sql);
        Cursor c = db.rawQuery(sql, null);

        c.moveToFirst();
        int[] out = new int[] { c.getInt(0), c.getInt(1) };
        c.close();
        return out;
    }

    /**
     * Counts cards of a chapter whose star flag is 1, matched by item.chapter.
     */
    public int countMarkedItemForStars(int chapter, int volume) {
        final SQLiteDatabase db = this.getReadableDB();
        String sql = "select count(" + DbHelper.COLUMN_NAME_ITEM_STAR + ") from " + DbHelper.TABLE_NAME_ITEM + " where " + DbHelper.COLUMN_NAME_ITEM_CHAPTER + " = " + chapter + " and " + DbHelper.COLUMN_NAME_ITEM_VOLUME + " = " + volume +  " and " + DbHelper.COLUMN_NAME_ITEM_STAR + " = 1";
        Log.d(TAG, "countStars: " + sql);
        Cursor c = db.rawQuery(sql, null);

        c.moveToFirst();
        int out = c.getInt(0);
        c.close();
        return out;
    }

    /**
     * Counts all cards whose item.chapter and volume match, regardless of any further chapter
     * links.
     */
    public int countItems(int chapter, int volume) {
        final SQLiteDatabase db = this.getReadableDB();
        String sql = "select count(" + DbHelper.COLUMN_NAME_ITEM_ID + ") from " + DbHelper.TABLE_NAME_ITEM + " where " + DbHelper.COLUMN_NAME_ITEM_CHAPTER + " = " + chapter + " and " + DbHelper.COLUMN_NAME_ITEM_VOLUME + " = " + volume ;
        Cursor c = db.rawQuery(sql, null);

        c.moveToFirst();
        int out = c.getInt(0);
        c.close();
        return out;
    }

    /**
     * Stores a chapter's flashcard star count, with the same transaction and exit-on-failure
     * handling as setHepStarsQuestions.
     */
    public void setHepStarsItems(int chapter, int volume, int newStarCount) {
        final SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            final ContentValues values = new ContentValues();
            values.put(DbHelper.COLUMN_NAME_CHAPTER_HEPSTARS_FLASHCARDS, newStarCount);
            db.update(DbHelper.TABLE_NAME_CHAPTER, values, DbHelper.COLUMN_NAME_CHAPTER_CHAPTER + " = " + chapter + " and " + DbHelper.COLUMN_NAME_CHAPTER_VOLUME + " = " + volume,null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            System.exit(99);
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * Creates a card when id is 0 or overwrites an existing one, links it to exactly one chapter
     * and returns the id used.
     */
    public int saveItem(int id, String title, String definition, Chapter chapter) {
        Boolean isNew = false;
        final SQLiteDatabase db = this.getReadableDB();
        final ContentValues values = new ContentValues();
        if (id == 0) {
            isNew = true;
            // New ids follow the current maximum but never fall below 1000000: a maximum of 1523
            // gives 1524, which is raised to 1000000; a maximum of 1000004 gives 1000005.
            Cursor c = db.rawQuery("select max(_id) from " + DbHelper.TABLE_NAME_ITEM, null);
            c.moveToFirst();
            id = c.getInt(0) + 1;
            c.close();
            Log.d(TAG, "max = " + id);
            // ids of user-created items start at 1000000
            if (id < 1000000) {
                id = 1000000;
            }
        }
        // An empty title would make substring(0, 1) below throw, so it is replaced with "-" first.
        if (title.length() == 0) {
            title = "-";
        }
        values.put(DbHelper.COLUMN_NAME_ITEM_ID, id);
        values.put(DbHelper.COLUMN_NAME_ITEM_DEFINITION, definition);
        // Newlines become <br/> tags so the HTML column can be shown as markup.
        values.put(DbHelper.COLUMN_NAME_ITEM_HTMLDEFINITION, definition.replace("\n", "<br/>"));
        values.put(DbHelper.COLUMN_NAME_ITEM_TITLE, title);
        values.put(DbHelper.COLUMN_NAME_ITEM_CHAPTER, chapter.chapter);
        values.put(DbHelper.COLUMN_NAME_ITEM_VOLUME, chapter.volume);
        // Same title folding as in the asset loaders, so saved cards sort and index like loaded
        // ones.
        values.put(DbHelper.COLUMN_NAME_ITEM_TITLEINDEX, (title.substring(0, 1).toUpperCase().replaceAll("\u00c4", "A").replaceAll("\u00d6", "O").replaceAll("\u00dc", "U").replaceAll("^[0-9]", "#")));
        values.put(DbHelper.COLUMN_NAME_ITEM_SORTTITLE, title.toUpperCase().replaceAll("\u00c4", "A").replaceAll("\u00d6", "O").replaceAll("\u00dc", "U").replaceAll("^[0-9]", "#"));
        values.put(DbHelper.COLUMN_NAME_ITEM_TYPE, COLUMN_NAME_ITEM_TYPE_VALUE_ITEM);
        // An existing card keeps its learning columns, since the update only sets the values
        // listed here; its old chapter links are deleted so that the one link inserted below
        // replaces them.
        if (isNew) {
            db.insert(DbHelper.TABLE_NAME_ITEM, null, values);
        } else {
            db.update(DbHelper.TABLE_NAME_ITEM, values, "_id = " + id,null);
            db.delete(DbHelper.TABLE_NAME_ITEMCHAPTER, DbHelper.COLUMN_NAME_ITEMCHAPTER_ITEMID+ " = " + id, null);
        }
        // Every save ends with exactly one link row for the given chapter and volume.
        final ContentValues value2 = new ContentValues();
        value2.put(DbHelper.COLUMN_NAME_ITEMCHAPTER_ITEMID,id);
        value2.put(DbHelper.COLUMN_NAME_ITEMCHAPTER_CHAPTERID,chapter.chapter);
        value2.put(DbHelper.COLUMN_NAME_ITEMCHAPTER_VOLUMEID,chapter.volume);
        db.insert(DbHelper.TABLE_NAME_ITEMCHAPTER, null, value2);
        Log.d(TAG, "id = " + id);
        this.dbWasUpdated();
        return id;
    }

    /**
     * Deletes a card on its own writable connection, closes it and broadcasts the change.
     */
    public void deleteItem(final int id) {
        Log.d(TAG, "deleteItem " + id);
        final SQLiteDatabase db = this.getWritableDatabase();
        deleteItem(id, db);
        db.close();
        this.dbWasUpdated();
    }

    /**
     * Removes the card row and all of its chapter links on a database the caller owns; it neither
     * closes it nor broadcasts, which lets fillGlossar call it during create or upgrade.
     */
    public void deleteItem(final int id, final SQLiteDatabase db) {
        Log.d(TAG, "deleteItem2 " + id);
        db.delete(DbHelper.TABLE_NAME_ITEM, "_id = " + id, null);
        db.delete(DbHelper.TABLE_NAME_ITEMCHAPTER, DbHelper.COLUMN_NAME_ITEMCHAPTER_ITEMID + " = " + id, null);
    }

    /**
     * Clears the learning state of one chapter's cards, or of all cards when chapter is null, and
     * clears the matching flashcard star counts.
     */
    public void resetFlashCards(Chapter chapter) {
        String whereItem = "1";
        String whereChapter = "1";
        if(chapter != null){
            whereItem = DbHelper.COLUMN_NAME_ITEM_CHAPTER + " = " + chapter.chapter + " AND " + DbHelper.COLUMN_NAME_ITEM_VOLUME + " = " + chapter.volume;
            whereChapter = DbHelper.COLUMN_NAME_CHAPTER_CHAPTER + " = " + chapter.chapter + " AND " + DbHelper.COLUMN_NAME_CHAPTER_VOLUME + " = " + chapter.volume;
        }

        final SQLiteDatabase db = this.getReadableDB();

        final ContentValues itemValues = new ContentValues();
        itemValues.putNull(DbHelper.COLUMN_NAME_ITEM_SUCCESS);
        itemValues.putNull(DbHelper.COLUMN_NAME_ITEM_LASTTRY);
        itemValues.putNull(DbHelper.COLUMN_NAME_ITEM_STAR);
        itemValues.putNull(DbHelper.COLUMN_NAME_ITEM_FAILED);
        itemValues.putNull(DbHelper.COLUMN_NAME_ITEM_NEXTTRY);
        // With nexttry NULL every reset card passes the due test again, and with success NULL it
        // falls into the 0 success group of findNextItem.
        db.update(DbHelper.TABLE_NAME_ITEM, itemValues, whereItem, null);

        final ContentValues chapterValues = new ContentValues();
        chapterValues.putNull(DbHelper.COLUMN_NAME_CHAPTER_HEPSTARS_FLASHCARDS);
        // Clears the flashcard star count of the same chapter, or of all chapters, so totals from
        // countStars drop accordingly.
        db.update(DbHelper.TABLE_NAME_CHAPTER, chapterValues, whereChapter, null);
    }

    /**
     * Clears the answered state and star of every question in every chapter and every chapter's
     * test star count; there is no per-chapter variant.
     */
    public void resetTests() {
        final SQLiteDatabase db = this.getReadableDB();

        final ContentValues values = new ContentValues();
        values.putNull(DbHelper.COLUMN_NAME_QUESTIONS_ANSWEREDCORRECTLY);
        values.putNull(DbHelper.COLUMN_NAME_QUESTIONS_HEPSTAR);
        db.update(DbHelper.TABLE_NAME_QUESTIONS, values, null, null);

        final ContentValues value2 = new ContentValues();
        value2.putNull(DbHelper.COLUMN_NAME_CHAPTER_HEPSTARS_TESTS);
        db.update(DbHelper.TABLE_NAME_CHAPTER, value2, null, null);
    }
    /**
     * Counts all cards of both item types.
     */
    public int countAllCards() {
        final SQLiteDatabase db = this.getReadableDB();
        String sql = "select count(" + DbHelper.COLUMN_NAME_ITEM_ID + ") from " + DbHelper.TABLE_NAME_ITEM;
        Cursor c = db.rawQuery(sql, null);

        c.moveToFirst();
        int out = c.getInt(0);
        c.close();
        return out;
    }

    /**
     * count() skips NULLs, so this counts cards whose star column has been set, that is cards
     * answered right at least once since the last reset.
     */
    public int countAllCardsAnswered() {
        final SQLiteDatabase db = this.getReadableDB();
        String sql = "select count(" + DbHelper.COLUMN_NAME_ITEM_STAR + ") from " + DbHelper.TABLE_NAME_ITEM;
        Cursor c = db.rawQuery(sql, null);

        c.moveToFirst();
        int out = c.getInt(0);
        c.close();
        return out;
    }
    /**
     * Counts all loaded questions.
     */
    public int countAllQuestions() {
        final SQLiteDatabase db = this.getReadableDB();
        String sql = "select count(" + DbHelper.COLUMN_NAME_QUESTIONS_TESTID + ") from " + DbHelper.TABLE_NAME_QUESTIONS;
        Cursor c = db.rawQuery(sql, null);

        c.moveToFirst();
        int out = c.getInt(0);
        c.close();
        return out;
    }

    /**
     * Counts questions whose hepStar flag equals 1, across all chapters.
     */
    public int countAllQuestionsAnswered() {
        final SQLiteDatabase db = this.getReadableDB();
        String sql = "select count(" + DbHelper.COLUMN_NAME_QUESTIONS_HEPSTAR + ") from " + DbHelper.TABLE_NAME_QUESTIONS + " WHERE " + DbHelper.COLUMN_NAME_QUESTIONS_HEPSTAR + " = 1";
        Cursor c = db.rawQuery(sql, null);

        c.moveToFirst();
        int out = c.getInt(0);
        c.close();
        return out;
    }

}
