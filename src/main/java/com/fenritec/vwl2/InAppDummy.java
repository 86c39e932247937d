package com.fenritec.vwl2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Opened by a locked test chapter: says that the tests must be bought. It unlocks nothing.
 */
public class InAppDummy extends Activity {

	private static final String TAG = InAppDummy.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_in_app_dummy);
		((TextView) findViewById(R.id.text)).setText("Dieses Kapitel ist gesperrt. Kaufen Sie die Tests, um alle Kapitel zu öffnen. Kapitel "
				+ getResources().getString(R.string.TestChapter) + " ist frei.");
		// Inside a tab group, finish reaches finishFromChild, which shows the previous screen
		// instead of closing the tab.
		findViewById(R.id.weiter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
