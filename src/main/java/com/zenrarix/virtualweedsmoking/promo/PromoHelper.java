/*
 * Opens store pages by starting ACTION_VIEW intents with market URIs. It also keeps a static list
 * of promo icon ids, which showStartPromo later makes visible on a given activity.
 * prepareOtherAppsIcons must run first, or the empty starting array leaves nothing to show.
 */
package com.zenrarix.virtualweedsmoking.promo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Store pages and the promo icons of the menu.
 */
public final class PromoHelper {

	// ids of the promo icon views, hidden by the layout until showStartPromo
	private static int[] otherAppsIconIds = new int[0];

	// the app's page in the store
	public static void openStorePage(Activity activity, String packageName) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + packageName)));
	}

	// the publisher's page in the store
	public static void openAppOfDay(Activity activity, String publisher) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://search?q=pub:" + publisher)));
	}

	public static void prepareOtherAppsIcons(int[] ids) {
		// The caller's array is kept by reference and replaces any earlier list.
		otherAppsIconIds = ids;
	}

	public static void showStartPromo(Activity activity) {
		for (int id : otherAppsIconIds) {
			View icon = activity.findViewById(id);
			// An id that is not in this activity's layout is skipped rather than failing.
			if (icon != null)
				icon.setVisibility(View.VISIBLE);
		}
	}
}
