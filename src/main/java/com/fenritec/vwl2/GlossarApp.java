/*
 * Creates, once per process, the state the screens reach through getApplication: the private
 * preferences file, the tests product id from resources, an empty purchase inventory and the
 * database helper.
 */
package com.fenritec.vwl2;

import android.app.Application;
import android.content.SharedPreferences;

import com.fenritec.vwl2.util.Inventory;

/**
 * The application: holds the database helper, the app's preferences and the purchases.
 */
public class GlossarApp extends Application {

	private static final String TAG = GlossarApp.class.getSimpleName();

	public DbHelper dbHelper;
	public SharedPreferences prefs;
	public String SKU_TESTS;
	public Inventory inventory;

	@Override
	public void onCreate() {
		super.onCreate();
		prefs = getSharedPreferences("GlossarApp", MODE_PRIVATE);
		SKU_TESTS = getResources().getString(R.string.sku_tests);
		inventory = new Inventory();
		dbHelper = new DbHelper(this);
	}
}
