package com.fenritec.vwl2.host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shadows that let Robolectric run the real tab host, tab activity and activity groups, as the app
 * needs them: they replace Robolectric's own fakes of these classes (robolectric.properties).
 */
public class HostShadows {

	/**
	 * getParent() is the real parent, so that an embedded screen finds its group, and an embedded
	 * screen that finishes tells its parent, as on a device.
	 */
	@Implements(Activity.class)
	public static class EmbeddedActivity extends ShadowActivity {

		@RealObject
		private Activity realActivity;

		@Override
		@Implementation
		protected Activity getParent() {
			// Activity's own mParent, read by reflection; null for a top-level activity.
			return ReflectionHelpers.getField(realActivity, "mParent");
		}

		@Override
		@Implementation
		protected void finish() {
			// An embedded screen hands its finish to the group through finishFromChild; a
			// top-level one finishes through ShadowActivity.
			if (getParent() != null) {
				getParent().finishFromChild(realActivity);
			} else {
				super.finish();
			}
		}
	}

	/**
	 * Empty, so that ActivityGroup and TabActivity get the parent-aware shadow too.
	 */
	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends EmbeddedActivity {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends EmbeddedActivity {
	}

	/**
	 * No overrides: TabHost runs its real code on top of ShadowViewGroup.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** Asks no package manager, so that LocalActivityManager starts the embedded screens. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class SdkSandboxAuthority {

		/**
		 * Always false, so no intent counts as a sandbox activity intent.
		 */
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}
