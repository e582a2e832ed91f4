/*
 * Builds the drawer's single-choice list of screen names and reports each pick to the host
 * activity. onAttach keeps the activity as the listener, onCreate reports position 0 at once,
 * onCreateView builds the list, and setUp, which the activity calls afterwards, wires in the
 * DrawerLayout and the action bar toggle. selectItem is the one path for every pick: it stores the
 * position, checks the row, closes the drawer and notifies the activity, and it skips each step
 * whose object does not exist yet.
 */
package polis.app.callrecorder;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Drawer with the list of screens. The activity it is attached to gets the picked position; item
 * 0, the records, is picked as soon as the fragment is created.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * The host activity as cast in onAttach; stays null until then, so selectItem guards it.
     */
    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    /**
     * Set only by setUp; before that, onOptionsItemSelected hands every item to the superclass.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    private ListView mDrawerListView;
    /**
     * This fragment's view in the activity layout, found by id in setUp and passed to closeDrawer.
     */
    private View mFragmentContainerView;
    /**
     * The last picked position, so that a list built after a pick checks that row.
     */
    private int mCurrentSelectedPosition = 0;

    public static interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // An activity that does not implement NavigationDrawerCallbacks fails here with
        // ClassCastException.
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment receive the home button tap in onOptionsItemSelected.
        setHasOptionsMenu(true);
        // Only mCallbacks is set this early, so this first pick just stores 0 and tells the
        // activity.
        selectItem(mCurrentSelectedPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = new ListView(getActivity());
        mDrawerListView.setBackgroundColor(Color.WHITE);
        mDrawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mDrawerListView.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_single_choice,
                getResources().getStringArray(R.array.navigation_items)));
        // Checks the stored pick, which is 0 unless a pick came before the view was built.
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row index is the position the activity receives, in the order of the
                // navigation_items array.
                selectItem(position);
            }
        });
        return mDrawerListView;
    }

    /**
     * Keeps the drawer and this fragment's view, and lets the action bar's home button open and
     * close the drawer.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // fragmentId must be the id under which this fragment's view sits in the activity layout.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // The host must be an ActionBarActivity; the home button is shown and made tappable for
        // the toggle.
        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Makes the toggle's indicator match the drawer's current open or closed state.
        mDrawerToggle.syncState();
    }

    private void selectItem(int position) {
        mCurrentSelectedPosition = position;
        // Null when the pick comes from onCreate, before onCreateView.
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
        // Null until setUp has run.
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button tap to open or close the drawer; any other item goes
        // to the default handling.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
