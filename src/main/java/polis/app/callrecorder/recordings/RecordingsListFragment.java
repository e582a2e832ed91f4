/*
 * Shows the saved call recordings in a list, reloading them from DB into callRecordList and
 * filtering by the "query" argument when it is not empty. It also ties the action bar checkbox to
 * Config's service-started flag, and shows a dismissible hint. deleteRecordList is shared with
 * RecordListAdapter and the undo bar. Records queued in it are deleted for good (audio file and DB
 * row) in three places: when the undo bar reports onDo, when the list's scroll state changes, and
 * in onDestroy. onUndo instead reloads from DB and drops the queue. With no filter, CleanStorage
 * runs once and storageCleaned reloads the list.
 */
package polis.app.callrecorder.recordings;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import polis.app.callrecorder.R;
import polis.app.callrecorder.helpers.CallRecord;
import polis.app.callrecorder.helpers.Config;
import polis.app.callrecorder.helpers.DB;
import polis.app.callrecorder.utils.CleanStorage;

/**
 * Fragment showing the list of call recordings, with undo support for deleted records.
 */
public class RecordingsListFragment extends Fragment implements UndoDeletedRecord.UndoListener,
        UndoDeletedRecord.DoListener, CleanStorage.CleanStorageCallBack{

    /**
     * Backing list handed to RecordListAdapter; it is refreshed in place with clear/addAll so the
     * adapter keeps seeing the same list object.
     */
    List<CallRecord> callRecordList = new ArrayList<CallRecord>();
    /**
     * Records waiting to be deleted for good, shared with the adapter; every commit or undo path
     * clears it afterwards.
     */
    List<CallRecord> deleteRecordList = new ArrayList<CallRecord>();

    ListView recordsListView;
    RecordListAdapter recordsListAdapter;
    Config config;

    ActionMode mActionMode;
    /**
     * An exact empty string means no filter and enables storage cleaning; any other value,
     * including null, is used as a DB search filter.
     */
    String query = "";

    private UndoDeletedRecord mUndoDeletedRecord;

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
        final View view = inflater.inflate(R.layout.fragment_main_list, container, false);

        config  = Config.getInstance();
        // Config is a singleton that must be initialised with a context before its flags are read.
        config.Init(view.getContext());
        boolean recordingState = config.isServiceStarted();

        //set recording status to checkbox
        final ActionBar supportActionBar = ((ActionBarActivity)getActivity()).getSupportActionBar();
        // The checkbox is in the activity's custom action bar view, so the host must be an
        // ActionBarActivity whose custom view contains ch_status.
        final CheckBox recordingCheckbox = (CheckBox) supportActionBar.getCustomView().findViewById(R.id.ch_status);
        // The listener below is attached only after this, so the initial sync does not go through
        // it.
        recordingCheckbox.setChecked(recordingState);

        //set recording status change listener
        recordingCheckbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                config.setServiceStarted(isChecked);
            }
        });

        // This fragment acts as both listeners. Because the UndoDeletedRecord constructor hides
        // the bar at once, onDo runs here once, before the adapter exists.
        mUndoDeletedRecord = new UndoDeletedRecord(view.findViewById(R.id.undobar), this, this);

        //Add handler for record touch hint frame.
        final FrameLayout hintFrameLayout = (FrameLayout) view.findViewById(R.id.frame_layout_hint_tap_on_photo);
        if (config.isShowHintsEnabled()){
            hintFrameLayout.setVisibility(View.VISIBLE);
        } else {
            hintFrameLayout.setVisibility(View.GONE);
        }

        //add hide hint button functionality handler
        final ImageButton hintCloseImageButton = (ImageButton) view.findViewById(R.id.button_close_hint);
        hintCloseImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Persisting the flag keeps the hint hidden on later visits, not only in this
                // view.
                config.setShowHintsEnabled(false);
                hintFrameLayout.setVisibility(View.GONE);
            }
        });

        // Arguments must be set. A missing key gives null, which takes the filtered branch,
        // because only an exact empty string counts as no filter.
        query = this.getArguments().getString("query");

        if (!"".equals(query)){
            updateRecordList(query);
        }else{
            // The list is loaded now. CleanStorage reports back through storageCleaned, which
            // reloads it after cleaning.
            updateRecordList();

            //Clean record
            CleanStorage cleanStorage = new CleanStorage(getActivity().getApplicationContext(),
                    (Activity)view.getContext(),
                    this);
            cleanStorage.startCleaning();
        }

        recordsListView = (ListView) view.findViewById(R.id.recordList);
        recordsListAdapter = new RecordListAdapter(getActivity(), R.id.record, callRecordList, deleteRecordList, mUndoDeletedRecord);
        recordsListView.setAdapter(recordsListAdapter);
        recordsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll state change commits the pending deletions, so scrolling ends the
                // undo window. The immediate hide then calls onDo again, but the queue is already
                // empty, so nothing more is deleted.
                if (!deleteRecordList.isEmpty()){
                    DB db = new DB(getActivity().getApplicationContext());
                    for (CallRecord cr : deleteRecordList){
                        File file = new File(cr.getFileName());
                        // Delete record
                        file.delete();
                        db.deleteRecord(cr);
                    }
                    db.close();
                    deleteRecordList.clear();
                    mUndoDeletedRecord.hideUndoBar(true);
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        return view;
    }

    @Override
    public void onUndo(Parcelable token) {
        // Queued records are removed from DB only on commit. Reloading with the same filter
        // therefore brings them back into the list.
        if (!"".equals(query)){
            updateRecordList(query);
        }else{
            updateRecordList();
        }
        // Refresh the list with the restored data
        recordsListAdapter.notifyDataSetChanged();
        // Clearing the queue matters because the undo button hides the bar straight after this
        // call, which triggers onDo; an empty queue means nothing is deleted.
        deleteRecordList.clear();
    }

    @Override
    public void onDo(Parcelable token) {
        // Called each time the undo bar hides, whether by timeout, scroll or construction. Each
        // queued record loses its file and its DB row.
        DB db = new DB(getActivity().getApplicationContext());
        for (CallRecord cr: deleteRecordList) {
            File file = new File(cr.getFileName());
            // Delete record
            file.delete();
            db.deleteRecord(cr);
        }
        deleteRecordList.clear();
        db.close();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Commits any deletions still waiting so they are not lost when the fragment goes away.
        DB db = new DB(getActivity().getApplicationContext());
        for (CallRecord cr: deleteRecordList) {
            File file = new File(cr.getFileName());
            // Delete record
            file.delete();
            db.deleteRecord(cr);
        }
        if (!deleteRecordList.isEmpty()){
            deleteRecordList.clear();
            // Cancels the bar's pending auto-hide, which would otherwise call onDo later. This
            // runs only when the queue was not empty.
            mUndoDeletedRecord.Finish();
        }
        db.close();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(
            Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Updates the action bar to show the global app title.
     */
    private void showGlobalContextActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(R.string.app_name);
    }

    private ActionBar getActionBar() {
        ActionBarActivity ab =  (ActionBarActivity) getActivity();
        return ab.getSupportActionBar();
    }

    public static interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position);
    }

    @Override
    public void storageCleaned(){
        // Reloads the full list and ignores the query. Cleaning is only started when the query is
        // empty.
        updateRecordList();

        recordsListAdapter.notifyDataSetChanged();
    }

    private void updateRecordList(){
        // The guard avoids calling getActivity while detached, for example if the cleaning
        // callback arrives late.
        if (isAdded()){
            DB db = new DB(getActivity().getApplicationContext());
            callRecordList.clear();
            callRecordList.addAll(db.getAllRecords());
            db.close();
        }
    }
    /**
     * This overload has no isAdded guard, so the fragment must be attached when it is called.
     */
    public void updateRecordList(String query){
        DB db = new DB(getActivity().getApplicationContext());
        callRecordList.clear();
        callRecordList.addAll(db.getAllRecords(query));
        db.close();
    }

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_menu, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_share:
                    return true;
                default:
                    return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Resetting the field lets mActionMode tell whether a contextual mode is active.
            mActionMode = null;
        }
    };
}
