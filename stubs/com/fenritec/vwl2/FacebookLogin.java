/*
 * Stand-in for the Facebook sign-in screen: the sign-in service is not rebuilt here. The screen
 * says so and closes on its button.
 */
package com.fenritec.vwl2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class FacebookLogin extends Activity {

	private static final String TAG = FacebookLogin.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_in_app_dummy);
		((TextView) findViewById(R.id.text)).setText("Die Anmeldung bei Facebook ist in dieser Version nicht verfügbar.");
		((Button) findViewById(R.id.weiter)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
