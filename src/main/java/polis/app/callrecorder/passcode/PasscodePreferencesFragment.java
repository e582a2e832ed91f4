/*
 * Preference screen for the passcode lock. A checkbox shows whether a four-character passcode is
 * stored, and the change and delete entries are enabled only when one is. Checking the box opens
 * SetPasscodeFragment, which stores the result in Config and returns to a new instance of this
 * screen; unchecking clears the passcode. The change entry opens ChangePasscodeFragment, which
 * also returns here.
 */
package polis.app.callrecorder.passcode;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v4.app.FragmentManager;

import polis.app.callrecorder.R;
import polis.app.callrecorder.helpers.Config;
import polis.app.callrecorder.helpers.PreferenceCompatFragment;

public class PasscodePreferencesFragment extends PreferenceCompatFragment {
    Config config = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = Config.getInstance();
        config.Init(getActivity().getApplicationContext());
        addPreferencesFromResource(R.xml.passcode_preferances);
        CheckBoxPreference passcodeStatusPref = (CheckBoxPreference) findPreference("passcode_status");
        final Preference changePasscodePref = findPreference("passcode_change");
        final Preference deleteDataPref = findPreference("passcode_delete");

        // A stored passcode of exactly four characters is the only state treated as the lock being
        // on.
        if (config.getPasscode().length() != 4) {
            passcodeStatusPref.setChecked(false);
            changePasscodePref.setEnabled(false);
            deleteDataPref.setEnabled(false);
        } else {
            passcodeStatusPref.setChecked(true);
            changePasscodePref.setEnabled(true);
            deleteDataPref.setEnabled(true);
        }

        passcodeStatusPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue instanceof Boolean) {
                    Boolean b = (Boolean) newValue;
                    // Checking the box stores nothing by itself. SetPasscodeFragment writes the
                    // passcode, or an empty string on exit, so the rebuilt screen shows the real
                    // state.
                    if (b) {
                        FragmentManager fragmentManager = getFragmentManager();
                        SetPasscodeFragment setPasscodeFragment = new SetPasscodeFragment();
                        fragmentManager.beginTransaction()
                                .replace(R.id.container, setPasscodeFragment).commit();
                    } else {
                        // The empty string is the off state that the length test above recognises.
                        config.setPasscode("");
                        changePasscodePref.setEnabled(false);
                        deleteDataPref.setEnabled(false);
                    }
                }
                // Returning true lets the checkbox keep its new value.
                return true;
            }
        });

        changePasscodePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FragmentManager fragmentManager = getFragmentManager();
                ChangePasscodeFragment changePasscodeFragment = new ChangePasscodeFragment();
                fragmentManager.beginTransaction()
                        .replace(R.id.container, changePasscodeFragment).commit();
                // Returning false leaves the click unconsumed, so the preference's default click
                // handling still runs.
                return false;
            }
        });
    }
}
