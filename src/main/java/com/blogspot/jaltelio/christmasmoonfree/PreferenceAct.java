/*
 * Builds the settings screen from R.xml.settings and gives the "share" entry a listener holding a
 * plain-text ACTION_SEND intent with the share text.
 */
package com.blogspot.jaltelio.christmasmoonfree;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The wallpaper's settings screen. Its preferences live in the file that MoonWallpaperEngine
 * listens to.
 */
@SuppressWarnings("deprecation")
public class PreferenceAct extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before addPreferencesFromResource, so defaults and edits go to this file, not the
		// default one.
		getPreferenceManager().setSharedPreferencesName("winterfreesettings");
		addPreferencesFromResource(R.xml.settings);

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
		findPreference("share").setOnPreferenceClickListener(new ShareClickListener(this, shareIntent));
	}
}
