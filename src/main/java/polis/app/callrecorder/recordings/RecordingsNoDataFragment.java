/*
 * Empty-state screen used when there are no recordings. It syncs the action bar checkbox with
 * Config's service-started flag and switches the headline and detail texts to match, both at start
 * and on every toggle. Toggling the checkbox also writes the new state back to Config.
 */
package polis.app.callrecorder.recordings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import polis.app.callrecorder.R;
import polis.app.callrecorder.helpers.Config;

/**
 * Fragment shown when there are no recordings; reflects the recording state.
 */
public class RecordingsNoDataFragment extends Fragment{

    Config config;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_main_no_data, container, false);

        config  = Config.getInstance();
        config.Init(view.getContext());
        boolean recordingState = config.isServiceStarted();

        ActionBar supportActionBar = ((ActionBarActivity)getActivity()).getSupportActionBar();

        // This is the same ch_status checkbox in the activity's custom action bar view that the
        // list screen uses. Setting a listener here replaces any listener set earlier.
        final CheckBox checkBox = (CheckBox) supportActionBar.getCustomView().findViewById(R.id.ch_status);
        checkBox.setChecked(recordingState);

        // The text is set from the stored state before the listener exists, so the screen is
        // correct from the start.
        changeBgImage(recordingState, view);

        checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                config.setServiceStarted(isChecked);
                changeBgImage(isChecked, view);
            }
        });

        return view;
    }

    private void changeBgImage(boolean isChecked, View view){
        // Skipped while detached, because getString needs an attached fragment.
        if (isAdded()){
            TextView text = (TextView)view.findViewById(R.id.text_emptydata);
            TextView textDetails = (TextView)view.findViewById(R.id.text_emptydata_details);
            if (isChecked){
                text.setText(getString(R.string.start_recording));
                textDetails.setText(getString(R.string.start_recording_details));
            } else {
                text.setText(getString(R.string.stop_recording));
                textDetails.setText(getString(R.string.stop_recording_details));
            }
        }
    }
}
