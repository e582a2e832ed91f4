package polis.app.callrecorder.settings;

import android.os.Bundle;

import polis.app.callrecorder.R;
import polis.app.callrecorder.helpers.PreferenceCompatFragment;

/**
 * Recording settings; Config reads them from the default shared preferences.
 */
public class SettingsPreferencesFragment extends PreferenceCompatFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_preferances);
	}

}
