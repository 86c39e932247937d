/*
 * Info screen: the layout is set first so findViewById finds the text view, which then gets the
 * app name from resources, a blank line and a fixed German description of the features.
 */
package com.fenritec.vwl2;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The info tab: a short text about the app.
 */
public class Info extends Activity {

	private static final String TAG = Info.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
		((TextView) findViewById(R.id.text)).setText(getResources().getString(R.string.app_name) + "\n\n"
				+ "Die wichtigsten Begriffe der Volkswirtschaftslehre zum Nachschlagen und Lernen: "
				+ "ein Glossar mit Suche und Favoriten, eigene Karten, Lernkarten, Tests mit hep-Sternen "
				+ "und eine Statistik Ihres Fortschritts.");
	}
}
