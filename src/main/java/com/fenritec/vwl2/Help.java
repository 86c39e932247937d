/*
 * Help screen: fills a plain one-line list with the string array help, one row per string. No
 * click listener is set, so the rows are only read.
 */
package com.fenritec.vwl2;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The help tab: one entry per tab, from the string array help.
 */
public class Help extends Activity {

	private static final String TAG = Help.class.getSimpleName();

	public ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		listView = (ListView) findViewById(R.id.HelpListView);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.help)));
	}
}
