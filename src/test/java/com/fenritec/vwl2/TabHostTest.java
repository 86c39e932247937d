/*
 * Holds the package-private static helpers that the other tab tests import, along with tests of
 * the main TabHost: its seven tab titles, the dialog raised by Msg and Link extras, and the Help
 * and Info tabs. Every helper that changes state idles the Robolectric main looper, so screens
 * that are started or posted are in place when the caller reads them.
 */
package com.fenritec.vwl2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TabHostTest {

	static TabHost start(Intent intent) {
		// setup() creates, starts and resumes the activity with the given intent, and null gives a
		// plain launch. The idle that follows finishes work the tabs posted.
		TabHost host = Robolectric.buildActivity(TabHost.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return host;
	}

	/** The screen that the current tab's group shows last. */
	static Activity screen(TabHost host) {
		// Only valid while the current tab's activity is a TabGroupActivitiy. The Help tab, for
		// example, would make this cast throw ClassCastException.
		return ((TabGroupActivitiy) host.getCurrentActivity()).getLocalActivityManager().getCurrentActivity();
	}

	/** The view that a tab's group shows now. */
	static View shown(TabHost host) {
		// Child 0 of the group's content frame is the decor view of the screen on display. Tests
		// compare it with a screen's decor view to tell which screen is visible.
		return ((ViewGroup) host.getCurrentActivity().findViewById(android.R.id.content)).getChildAt(0);
	}

	static View row(ListView list, int position) {
		// A null convertView makes the adapter build a new row, so the row holds the adapter's
		// current data.
		return list.getAdapter().getView(position, null, list);
	}

	static void idle() {
		// The Robolectric main looper is paused, so posted work runs only when the test idles it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String tabTitle(TabHost host, int index) {
		return ((TextView) host.getTabWidget().getChildAt(index).findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void startShowsTheTabsAndTheTermList() {
		TabHost host = start(null);
		String[] titles = { "Begriffe", "Favoriten", "Lernkarten", "Tests", "Statistik", "Hilfe", "Info" };
		assertEquals(titles.length, host.getTabWidget().getChildCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], tabTitle(host, i));
		}
		// The first tab opens on the term group.
		assertTrue(host.getCurrentActivity() instanceof BegriffeActivitiyGroup);
	}

	@Test
	public void msgExtraShowsADialogWhoseYesOpensTheLink() {
		// The Msg text becomes the dialog message. Its positive button starts an ACTION_VIEW
		// intent with the Link as data, which the application's shadow records as the next started
		// activity.
		start(new Intent().putExtra("Msg", "Neue Version").putExtra("Link", "http://localhost/neu"));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Neue Version", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://localhost/neu", opened.getDataString());
	}

	@Test
	public void helpListsTheTabsAndInfoTellsOfTheApp() {
		TabHost host = start(null);
		host.getTabHost().setCurrentTab(5);
		idle();
		Help help = (Help) host.getCurrentActivity();
		// The Help list has 6 rows. Tapping Help's own tab while it is selected moves the
		// selection from 4 back to 0, with no idle in between.
		assertEquals(6, help.listView.getCount());
		help.listView.setSelection(4);
		host.getTabWidget().getChildAt(5).performClick();
		assertEquals(0, help.listView.getSelectedItemPosition());

		host.getTabHost().setCurrentTab(6);
		idle();
		// The Info tab's text must mention "Volkswirtschaftslehre".
		assertTrue(((TextView) host.getCurrentActivity().findViewById(R.id.text)).getText().toString().contains("Volkswirtschaftslehre"));
	}
}
