package com.fenritec.vwl2.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenritec.vwl2.R;
import com.fenritec.vwl2.TabHost;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on the Robolectric host, as a device starts it from the launcher: TabHost on a
 * fresh install with the shipped assets. It prints the tab titles and the text that the current
 * tab's screen shows. This is the host's part only, not a test.
 */
public class AppHost {

	/**
	 * Runs Launch through JUnit, prints each failure's trace to stderr and exits 0 only on
	 * success, so a script can check the status.
	 */
	public static void main(String[] args) {
		Result result = new JUnitCore().run(Launch.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * A JUnit class only so that RobolectricTestRunner sets up the Android environment for main.
	 */
	@RunWith(RobolectricTestRunner.class)
	public static class Launch {

		@Test
		public void launch() {
			TabHost host = Robolectric.buildActivity(TabHost.class).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			ViewGroup tabs = host.getTabWidget();
			StringBuilder titles = new StringBuilder("Tabs:");
			for (int i = 0; i < tabs.getChildCount(); i++) {
				// The current tab is bracketed, e.g. "Tabs: [Begriffe] Favoriten ...".
				titles.append(i == host.getTabHost().getCurrentTab() ? " [" : " ")
						.append(((TextView) tabs.getChildAt(i).findViewById(R.id.title)).getText())
						.append(i == host.getTabHost().getCurrentTab() ? "]" : "");
			}
			System.out.println(titles);
			print(host.getTabHost().getCurrentView());
		}

		/**
		 * Prints, depth first, each non-empty text on view; a hidden view is skipped with all its
		 * children.
		 */
		private static void print(View view) {
			if (!view.isShown()) {
				return;
			}
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				System.out.println("  " + ((TextView) view).getText());
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					print(((ViewGroup) view).getChildAt(i));
				}
			}
		}
	}
}
