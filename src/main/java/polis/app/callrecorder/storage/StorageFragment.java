package polis.app.callrecorder.storage;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import polis.app.callrecorder.R;
import polis.app.callrecorder.helpers.Config;
import polis.app.callrecorder.helpers.PreferenceCompatFragment;
import polis.app.callrecorder.utils.ImportRecordings;

/**
 * Where the recordings are kept and how long unlocked ones stay. Config keeps both values in its
 * own store, so the preferences themselves are not persisted.
 */
public class StorageFragment extends PreferenceCompatFragment {
    Config config = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = Config.getInstance();
        config.Init(getActivity().getApplicationContext());
        addPreferencesFromResource(R.xml.storage_preferances);

        // Each storage root is the app's files folder on it, cut before "/Android/"; unmounted
        // ones come as null.
        List<String> roots = new ArrayList<String>();
        for (File dir : ContextCompat.getExternalFilesDirs(getActivity(), null)) {
            if (dir != null) {
                String path = dir.getAbsolutePath();
                int cut = path.indexOf("/Android/");
                roots.add(cut < 0 ? path : path.substring(0, cut));
            }
        }
        String[] paths = roots.toArray(new String[roots.size()]);
        ListPreference sdCardPref = (ListPreference) findPreference(Config.SD_CARD);
        sdCardPref.setEntries(paths);
        sdCardPref.setEntryValues(paths);
        sdCardPref.setValue(config.getSDCard());
        sdCardPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                config.setSDCard((String) newValue);
                // The records are rebuilt from the recordings on the new storage.
                new ImportRecordings(getActivity().getApplicationContext(), getActivity())
                        .startImporting(true);
                return true;
            }
        });

        ListPreference cleanPeriodPref = (ListPreference) findPreference(Config.CLEAN_PERIOD);
        cleanPeriodPref.setValue(config.getCleanPeriod());
        cleanPeriodPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                config.setCleanPeriod((String) newValue);
                return true;
            }
        });
    }
}
