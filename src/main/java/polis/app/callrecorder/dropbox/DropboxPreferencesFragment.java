/*
 * Shows the Dropbox preference screen with its "sync" entry disabled. Tapping "link" opens
 * BuyProDialog instead of linking an account.
 */
package polis.app.callrecorder.dropbox;

import android.os.Bundle;
import android.preference.Preference;

import polis.app.callrecorder.R;
import polis.app.callrecorder.helpers.BuyProDialog;
import polis.app.callrecorder.helpers.PreferenceCompatFragment;

public class DropboxPreferencesFragment extends PreferenceCompatFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.dropbox_preferances);

		Preference syncButton = findPreference("sync");
		syncButton.setEnabled(false);

		Preference linkButton = findPreference("link");
		linkButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				BuyProDialog buyProDialog = new BuyProDialog(getActivity());
				buyProDialog.show();
				// Returning false leaves the click unconsumed, so the preference's default click
				// handling still runs after the dialog is shown.
				return false;
			}
		});

	}
}
