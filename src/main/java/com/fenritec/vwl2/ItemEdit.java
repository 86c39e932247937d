/*
 * Form for an own card: a title, a plain definition and a chapter picked from a spinner. The
 * spinner is filled from DbHelper.getChapters, in that array's order. With a non-zero id, the
 * card's row fills the fields and the spinner moves to the chapter whose chapter and volume both
 * match. Save passes the id, the texts and the selected Chapter to saveItem, then finishes. Inside
 * a tab group, finishing shows the screen before.
 */
package com.fenritec.vwl2;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Edits an own card, or with no "id" creates one, and goes back on saving.
 */
public class ItemEdit extends Activity {

	private static final String TAG = ItemEdit.class.getSimpleName();

	private GlossarApp app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_item_edit);
		app = (GlossarApp) getApplication();
		final int id = getIntent().getIntExtra("id", 0);

		final EditText title = (EditText) findViewById(R.id.title);
		final EditText definition = (EditText) findViewById(R.id.definition);
		final Spinner spinner = (Spinner) findViewById(R.id.chapter);
		final Chapter[] chapters = app.dbHelper.getChapters();
		String[] names = new String[chapters.length];
		for (int i = 0; i < chapters.length; i++) {
			names[i] = chapters[i].shortTitle + " " + chapters[i].title;
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		// 0 is the default for a missing extra and marks a new card; saveItem receives it
		// unchanged.
		if (id != 0) {
			Cursor c = app.dbHelper.getItem(id);
			c.moveToFirst();
			title.setText(c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_ITEM_TITLE)));
			definition.setText(c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_ITEM_DEFINITION)));
			// The loop has no break, so with several matches the last one is selected; with none
			// the spinner stays on its first entry.
			for (int i = 0; i < chapters.length; i++) {
				if (chapters[i].chapter == c.getInt(c.getColumnIndex(DbHelper.COLUMN_NAME_ITEM_CHAPTER))
						&& chapters[i].volume == c.getInt(c.getColumnIndex(DbHelper.COLUMN_NAME_ITEM_VOLUME))) {
					spinner.setSelection(i);
				}
			}
			c.close();
		}

		findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				app.dbHelper.saveItem(id, title.getText().toString(), definition.getText().toString(),
						chapters[spinner.getSelectedItemPosition()]);
				finish();
			}
		});
	}
}
