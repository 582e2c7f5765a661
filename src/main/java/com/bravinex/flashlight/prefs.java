package com.bravinex.flashlight;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen. The values land in the default shared preferences, where MainActivity reads
 * them back.
 */
public class prefs extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
	}
}
