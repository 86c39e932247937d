/*
 * Builds the main tab bar at start-up, adding tabs in a fixed order but skipping some. Personen
 * appears only when the assets hold persons.mp3 and Lernkarten only when they do not; Tests and
 * Statistik appear only when the sku_tests string is non-empty. Because positions shift, a running
 * index records each tab's position, and that tab's click handler captures it to compare with the
 * current tab. Tapping the tab already shown sends its content back to its start. The activity can
 * also show a message dialog from the launch intent, colours the selected tab, and hides the soft
 * keyboard when a non-EditText view is touched.
 */
package com.fenritec.vwl2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.Arrays;

public class TabHost extends TabActivity {
	
	private final static String TAG = TabHost.class.getSimpleName();

	/**
	 * Used by the touch listeners set in setupUI to hide the keyboard.
	 */
	private Activity activity;
	private GlossarApp app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.tab_host);
		activity = this;
	        
		Log.d("xxx", "XXXXXXXXXXX hhh +11");
		// A launch intent with a Msg extra shows that text in a dialog; the tabs are still built
		// behind it.
		if(getIntent().getExtras() != null && getIntent().getExtras().getString("Msg") != null) {
			Log.d("xxx", "XXXXXXXXXXX hhh +12");
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(null);
			builder.setMessage(getIntent().getExtras().getString("Msg"));
			// The Yes button is added only when a Link extra exists. It opens the link with
			// ACTION_VIEW, so the system picks the app that handles it.
			if(getIntent().getExtras().getString("Link") != null) {
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getIntent().getExtras().getString("Link")));
						startActivity(i);
					}
				});
			}
			// A null listener just closes the dialog.
			builder.setNegativeButton("Cancel", null);
			builder.show();
		}

		// number of tabs added so far
		int index;
		
		// Inflated with attachToRoot false, because addTab inserts the indicator into the tab
		// widget itself.
		View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_icon_text, getTabWidget(), false);
		((ImageView)tabIndicator.findViewById(R.id.icon)).setImageResource(R.drawable.book);
		((TextView)tabIndicator.findViewById(R.id.title)).setText("Begriffe");
		index = 0;
		getTabHost().addTab(getTabHost().newTabSpec("Begriffe").setIndicator(tabIndicator)
				.setContent(new Intent(getApplicationContext(), BegriffeActivitiyGroup.class).putExtra("type", "item")));
		index++;
		// Position of the tab just added, made final so the click handler can capture it.
		final int ixBegriffe = index-1;
		// Setting a click listener on an indicator replaces the tab widget's own switching, so the
		// handler must call setCurrentTab itself.
		getTabWidget().getChildAt(ixBegriffe).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the tab already shown returns its group to the first screen. The tab's
				// activity must be a TabGroupActivitiy for this cast.
				if(getTabHost().getCurrentTab() == ixBegriffe) {
					((TabGroupActivitiy)getCurrentActivity()).gotoFirst();
				} else {
					getTabHost().setCurrentTab(ixBegriffe);
				}
			}
		});
		
		try {
			// Lists the asset root. A listing failure lands in the catch below, and the tab is not
			// added.
			if(Arrays.asList(getResources().getAssets().list("")).contains("persons.mp3")) {
				tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_icon_text, getTabWidget(), false);
				((ImageView)tabIndicator.findViewById(R.id.icon)).setImageResource(R.drawable.personen);
				((TextView)tabIndicator.findViewById(R.id.title)).setText("Personen");
				getTabHost().addTab(getTabHost().newTabSpec("Personen").setIndicator(tabIndicator)
						.setContent(new Intent(getApplicationContext(), BegriffeActivitiyGroup.class).putExtra("type", "person")));
				index++;
				final int ixPersons = index-1;
				getTabWidget().getChildAt(ixPersons).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(getTabHost().getCurrentTab() == ixPersons) {
							((TabGroupActivitiy)getCurrentActivity()).gotoFirst();
						} else {
							getTabHost().setCurrentTab(ixPersons);
						}
					}
				});
			}
		} catch (IOException e) {
			// assets not listable, tab is left out
		}
		
		
		tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_icon_text, getTabWidget(), false);
		((ImageView)tabIndicator.findViewById(R.id.icon)).setImageResource(R.drawable.star);
		((TextView)tabIndicator.findViewById(R.id.title)).setText("Favoriten");
		// Favoriten is always added; its position is 1 or 2, depending on whether Personen came
		// first.
		getTabHost().addTab(getTabHost().newTabSpec("Favoriten").setIndicator(tabIndicator)
				.setContent(new Intent(getApplicationContext(), FavoriteActivitiyGroup.class)));
		index++;
		final int ix = index-1;
		getTabWidget().getChildAt(ix).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(getTabHost().getCurrentTab() == ix) {
					((TabGroupActivitiy)getCurrentActivity()).gotoFirst();
				} else {
					getTabHost().setCurrentTab(ix);
				}
			}
		});
		
		try {
			// The inverse of the earlier check, so when listing works, exactly one of Personen and
			// Lernkarten appears.
			if(!Arrays.asList(getResources().getAssets().list("")).contains("persons.mp3")) {
				tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_icon_text, getTabWidget(), false);
				((ImageView)tabIndicator.findViewById(R.id.icon)).setImageResource(R.drawable.shoebox);
				((TextView)tabIndicator.findViewById(R.id.title)).setText("Lernkarten");
				getTabHost().addTab(getTabHost().newTabSpec("Lernkarten").setIndicator(tabIndicator)
						.setContent(new Intent(getApplicationContext(), FlashCardsActivityGroup.class)));
				index++;
				final int ixCards = index-1;
				getTabWidget().getChildAt(ixCards).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(getTabHost().getCurrentTab() == ixCards) {
							((TabGroupActivitiy)getCurrentActivity()).gotoFirst();
						} else {
							getTabHost().setCurrentTab(ixCards);
						}
					}
				});
			}
		} catch (IOException e1) {
			// assets not listable, tab is left out
		}
		
		// Tests and Statistik are added or left out together, depending on the sku_tests string.
		if(getResources().getString(R.string.sku_tests).length() != 0) {
			tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_icon_text, getTabWidget(), false);
			((ImageView)tabIndicator.findViewById(R.id.icon)).setImageResource(R.drawable.test);
			((TextView)tabIndicator.findViewById(R.id.title)).setText("Tests");
			getTabHost().addTab(getTabHost().newTabSpec("Tests").setIndicator(tabIndicator)
					.setContent(new Intent(getApplicationContext(), TestsActivitiyGroup.class)));
			index++;
			// Example: with persons.mp3, the order is Begriffe, Personen, Favoriten, so Tests
			// lands at 3. Without it, the order is Begriffe, Favoriten, Lernkarten, so Tests is
			// again at 3 and Statistik at 4.
			final int ixTest = index-1;
			getTabWidget().getChildAt(ixTest).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(getTabHost().getCurrentTab() == ixTest) {
						((TabGroupActivitiy)getCurrentActivity()).gotoFirst();
					} else {
						getTabHost().setCurrentTab(ixTest);
					}
				}
			});
	
	
			tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_icon_text, getTabWidget(), false);
			((ImageView)tabIndicator.findViewById(R.id.icon)).setImageResource(R.drawable.statistics);
			((TextView)tabIndicator.findViewById(R.id.title)).setText("Statistik");
			getTabHost().addTab(getTabHost().newTabSpec("Statistik").setIndicator(tabIndicator)
					.setContent(new Intent(getApplicationContext(), StatisticActivitiyGroup.class)));
			index++;
			final int ixStatistics = index-1;
			getTabWidget().getChildAt(ixStatistics).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(getTabHost().getCurrentTab() == ixStatistics) {
						((TabGroupActivitiy)getCurrentActivity()).gotoFirst();
					} else {
						getTabHost().setCurrentTab(ixStatistics);
					}
				}
			});
		}

		tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_icon_text, getTabWidget(), false);
		((ImageView)tabIndicator.findViewById(R.id.icon)).setImageResource(R.drawable.helpicon);
		((TextView)tabIndicator.findViewById(R.id.title)).setText(getResources().getString(R.string.Hilfe));
		getTabHost().addTab(getTabHost().newTabSpec("Hilfe").setIndicator(tabIndicator)
				.setContent(new Intent(getApplicationContext(), Help.class)));
		index++;
		// Example: with Tests and Statistik present, Help sits at 5; without them it sits at 3.
		final int ixHelp = index-1;
		getTabWidget().getChildAt(ixHelp).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Help is not a group, so tapping it again scrolls its list to the top through its
				// listView field instead of calling gotoFirst.
				if(getTabHost().getCurrentTab() == ixHelp) {
					((Help)getCurrentActivity()).listView.setSelection(0);
				} else {
					getTabHost().setCurrentTab(ixHelp);
				}
			}
		});

		tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_icon_text, getTabWidget(), false);
		((ImageView)tabIndicator.findViewById(R.id.icon)).setImageResource(R.drawable.blackinfo);
		((TextView)tabIndicator.findViewById(R.id.title)).setText("Info");
		getTabHost().addTab(getTabHost().newTabSpec("Info").setIndicator(tabIndicator)
				.setContent(new Intent(getApplicationContext(), Info.class)));
		index++;
		final int ixInfo = index-1;
		getTabWidget().getChildAt(ixInfo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Info has no start screen to return to, so tapping it again does nothing.
				if(getTabHost().getCurrentTab() != ixInfo) {
					getTabHost().setCurrentTab(ixInfo);
				}
			}
		});

		// Recolours the bar whenever the selection changes, including changes made by the click
		// handlers above.
		getTabHost().setOnTabChangedListener(new android.widget.TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				setTabColor(getTabHost());
			}
		});
 
		// Gives every added tab the same minimum width, however many tabs were actually added.
		for (int i = 0; i < getTabWidget().getChildCount(); i++) {
			getTabWidget().getChildAt(i).setMinimumWidth(TAB_WIDTH);
		}
		// After the first addTab, tab 0 is already current, so this may fire no change event. The
		// explicit setTabColor call below ensures the first colouring.
		getTabHost().setCurrentTab(0);
		// Runs after all tabs exist, so their indicators get the keyboard-hiding listener; views
		// added later are not covered.
		setupUI(getTabHost().getRootView());
		setTabColor(getTabHost());
		
		getTabHost().getTabWidget().setStripEnabled(true);
		getTabHost().getTabWidget().setRightStripDrawable(R.drawable.tab_strip);
		getTabHost().getTabWidget().setLeftStripDrawable(R.drawable.tab_strip);
		
	}

	/**
	 * Minimum tab width in pixels. As an instance field it is set at construction, so it holds 141
	 * before onCreate reads it.
	 */
	private final int TAB_WIDTH = 141;

	/**
	 * Paints every indicator with the background colour, then the current tab with the foreground
	 * colour, so exactly one tab is highlighted.
	 */
	public static void setTabColor(android.widget.TabHost tabhost) {
		for (int i = 0; i < tabhost.getTabWidget().getChildCount(); i++) {
			tabhost.getTabWidget().getChildAt(i).setBackgroundColor(tabhost.getResources().getColor(R.color.background_color));
		}
		tabhost.getTabWidget().getChildAt(tabhost.getCurrentTab()).setBackgroundColor(tabhost.getResources().getColor(R.color.foreground_color));
	}

	/**
	 * Walks the view tree depth-first from the given view, attaching a keyboard-hiding touch
	 * listener along the way.
	 */
	public void setupUI(View view) {
		if (!(view instanceof EditText)) {
			// EditText views are skipped so that touching a text field does not hide the keyboard
			// it needs. setOnTouchListener replaces any touch listener the view already had.
			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					hideSoftKeyboard(activity);
					// Returning false leaves the touch unconsumed, so clicks, scrolling and tab
					// switches still work.
					return false;
				}
			});
		}
		// Containers get the listener themselves and are then recursed into for their children.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View innerView = ((ViewGroup) view).getChildAt(i);
				setupUI(innerView);
			}
		}
	}

	public static void hideSoftKeyboard(Activity activity) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// With no focused view or no window token there is nothing to hide, so the call is
		// skipped.
		if (activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null) {
			inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		}
	}
}
