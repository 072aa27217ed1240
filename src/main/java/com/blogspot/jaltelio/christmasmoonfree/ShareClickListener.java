/*
 * Opens the system share chooser for an intent supplied by the preferences activity when a
 * preference is clicked.
 */
package com.blogspot.jaltelio.christmasmoonfree;

import android.content.Intent;
import android.preference.Preference;

/** An on click listener to share this program with other applications. */
class ShareClickListener implements Preference.OnPreferenceClickListener {
	private final Intent shareIntent;
	final PreferenceAct activity;

	ShareClickListener(PreferenceAct activity, Intent shareIntent) {
		this.activity = activity;
		this.shareIntent = shareIntent;
	}
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Returning true tells the preference framework that the click was handled.
		activity.startActivity(Intent.createChooser(shareIntent, activity.getResources().getString(R.string.share_use)));
		return true;
	}
}
