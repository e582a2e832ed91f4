/*
 * Shows the help preference screen from help_preferances and adds no behaviour of its own.
 */
package polis.app.callrecorder.help;

import android.os.Bundle;

import polis.app.callrecorder.R;
import polis.app.callrecorder.helpers.PreferenceCompatFragment;

public class HelpPreferencesFragment extends PreferenceCompatFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.help_preferances);
	}

}
