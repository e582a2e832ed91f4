/*
 * Hosts the main screen: a navigation drawer whose selections swap a fragment into R.id.container,
 * plus a search entry point that shows a filtered recordings list. onCreate sets up the Config
 * singleton first, because the later steps and other screens read from it. It then builds the
 * action bar, checks external storage, wires the drawer and the search button, handles a launch
 * that is itself a search, runs a one-time import of existing recordings, and counts launches for
 * the rating prompt. Search intents, whether from launch or from onNewIntent, replace the
 * container with a RecordingsListFragment that carries the query in its "query" argument.
 */
package polis.app.callrecorder;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import polis.app.callrecorder.dropbox.DropboxPreferencesFragment;
import polis.app.callrecorder.help.HelpPreferencesFragment;
import polis.app.callrecorder.helpers.CallRecord;
import polis.app.callrecorder.helpers.Config;
import polis.app.callrecorder.helpers.DB;
import polis.app.callrecorder.passcode.PasscodePreferencesFragment;
import polis.app.callrecorder.recordings.RecordingsListFragment;
import polis.app.callrecorder.recordings.RecordingsNoDataFragment;
import polis.app.callrecorder.settings.SettingsPreferencesFragment;
import polis.app.callrecorder.storage.StorageFragment;
import polis.app.callrecorder.utils.ImportRecordings;

/**
 * The drawer fragment calls back into onNavigationDrawerItemSelected with the index of the item
 * the user picks.
 */
public class MainActivity extends ActionBarActivity implements
        NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Looked up in onCreate after setContentView, so it is null before that point.
     */
    ImageButton searchButton;
    private NavigationDrawerFragment mNavigationDrawerFragment;
    private CharSequence mTitle;
    /**
     * Refilled from DB every time the Records item is picked; it is only read to decide between
     * the empty and list screens.
     */
    List<CallRecord> callRecordList = new ArrayList<CallRecord>(); // Call
    // record
    // list
    Config config;

    /**
     * onSearchRequested opens the activity's search UI. A submitted query that comes back here as
     * ACTION_SEARCH is then handled by handleIntent.
     */
    View.OnClickListener filterList = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            onSearchRequested();
        }
    };

    /**
     * Returns true only when the external storage state equals MEDIA_MOUNTED. Otherwise it shows a
     * dialog that cannot be cancelled, whose OK button finishes the activity, and it returns
     * false.
     */
    private boolean checkIfSDCardMount() {

        boolean connected = false;
        Boolean isSDPresent = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        if (isSDPresent) {
            // yes SD-card is present
            connected = true;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.sd))
                    .setCancelable(false)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    MainActivity.this.finish();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        }
        return connected;
    }

    /**
     * Triggered by the run counter in onCreate. "Rate" opens the Play Store listing; if no app can
     * handle the market URI, the exception is only printed. "Later" resets the run count to 0, so
     * the prompt comes back after another 25 launches. "Rate" leaves the count as it is, so the
     * count passes 25 and the == 25 check never matches again.
     */
    private void rateApp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.rate))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.rateOk),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri
                                        .parse("market://details?id=polis.app.callrecorder"));
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                .setNeutralButton(getString(R.string.rateLater),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                config.setRunCount(0);
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Inflates the custom action bar layout and shows it alongside the home icon and title, on top
     * of the bg_actionbar background.
     */
    private void setupActionBar() {

        ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(
                R.layout.action_bar, null);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(actionBarLayout);
        Drawable d = getResources().getDrawable(R.drawable.bg_actionbar);
        actionBar.setBackgroundDrawable(d);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Init must run before any Config getter or setter, because its preference stores are only
        // assigned there. Init also creates the recordings folder on the current storage path.
        config = Config.getInstance();
        config.Init(getApplicationContext());
        setupActionBar();
        checkIfSDCardMount();
        setContentView(R.layout.main);

        // The drawer fragment is declared in the main layout, so this lookup only works after
        // setContentView.
        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        mTitle = getTitle();

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        searchButton = (ImageButton) findViewById(R.id.search);
        searchButton.setOnClickListener(filterList);

        // Lets an activity that was started directly by a search open straight onto the filtered
        // list.
        handleIntent(getIntent());

        // The import runs once: after it starts, the flag is stored as false, so later launches
        // skip it.
        if (config.isFirstRun()) {

            ImportRecordings importRecordings = new ImportRecordings(
                    getApplicationContext(), this);
            importRecordings.startImporting(false);
            config.setFirstRun(false);
        }

        // Incremented on every onCreate, which also runs when the activity is recreated. For
        // example, a stored 24 becomes 25, and the prompt below is shown.
        int runCount = config.getRunCount();
        runCount++;
        config.setRunCount(runCount);

        // Uses an exact match, so the prompt appears only on the launch that brings the count to
        // 25.
        if (config.getRunCount() == 25) {
            rateApp();
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // update the main content by replacing fragments
        FragmentManager fragmentManager = getSupportFragmentManager();

        // Positions 0 to 5 follow the drawer's item order; any other position leaves the container
        // unchanged.
        switch (position) {
            case 0: // Records

                ActionBar actionBar = getSupportActionBar();
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setTitle(getString(R.string.app_name)); // Main
                // application
                // tittle

                DB db = new DB(getApplicationContext());
                // Cleared before refilling so the list reflects the database at this moment, not
                // earlier picks.
                callRecordList.clear();
                callRecordList.addAll(db.getAllRecords()); // Get all records

                // With no records, a placeholder screen is shown; otherwise the full list is
                // shown.
                if (callRecordList.isEmpty()) {

                    fragmentManager
                            .beginTransaction()
                            .replace(R.id.container,
                                    new RecordingsNoDataFragment()).commit();
                } else {

                    Bundle bundle = new Bundle();
                    // RecordingsListFragment reads its filter from the "query" argument, the same
                    // key that handleIntent fills.
                    bundle.putString("query", "");

                    RecordingsListFragment recordingsListFragment = new RecordingsListFragment();
                    recordingsListFragment.setArguments(bundle);
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, recordingsListFragment)
                            .commit();

                }

                // The helper is closed once the records have been copied into callRecordList.
                db.close();

                break;

            case 1: // Setings

                SettingsPreferencesFragment settingsFragment = new SettingsPreferencesFragment();

                fragmentManager.beginTransaction()
                        .replace(R.id.container, settingsFragment).commit();
                break;

            case 2: // Storage

                StorageFragment storageFragment = new StorageFragment();

                fragmentManager.beginTransaction()
                        .replace(R.id.container, storageFragment).commit();

                break;

            case 3: // Dropbox

                DropboxPreferencesFragment dropboxFragment = new DropboxPreferencesFragment();

                fragmentManager.beginTransaction()
                        .replace(R.id.container, dropboxFragment).commit();

                break;

            case 4: // Passcode

                PasscodePreferencesFragment passcodePrefFragment = new PasscodePreferencesFragment();

                fragmentManager.beginTransaction()
                        .replace(R.id.container, passcodePrefFragment).commit();

                break;

            case 5: // Help

                HelpPreferencesFragment helpFragment = new HelpPreferencesFragment();

                fragmentManager.beginTransaction()
                        .replace(R.id.container, helpFragment).commit();

                break;

        }

    }

    @Override
    protected void onNewIntent(Intent intent) {

        // Replaces the stored intent so that later getIntent calls see this search and not the
        // original launch intent.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {

        // Intents that are not searches are ignored.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);

            // When there is no query extra, the text comes from the last path segment of the
            // intent data, lower-cased with the default locale. This matches the lower-casing that
            // DB.getSearchSuggestions applies.
            if (query == null) {
                query = intent.getData().getLastPathSegment()
                        .toLowerCase(Locale.getDefault());
            }

            Bundle bundle = new Bundle();
            bundle.putString("query", query);

            RecordingsListFragment recordingsListFragment = new RecordingsListFragment();
            recordingsListFragment.setArguments(bundle);
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.container, recordingsListFragment).commit();

        }

    }

}
