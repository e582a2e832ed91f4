/*
 * Static helpers shared by the Robolectric tests, all working on the application from
 * RuntimeEnvironment. Most helpers idle the main looper after acting, so posted work runs before
 * the test looks. Config is a singleton reached through config(), which inits it on every call;
 * each DB opened here for a read or a write is closed before returning. The dialog helpers find
 * dialogs through ShadowDialog, and Contacts is registered under the contacts authority so that
 * the app's contact lookups reach it.
 */
package polis.app.callrecorder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Calendar;

import polis.app.callrecorder.helpers.CallRecord;
import polis.app.callrecorder.helpers.Config;
import polis.app.callrecorder.helpers.DB;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the tests: a mounted storage as on a phone, records on it, waiting for the
 * background import and clean threads, the drawer, preferences and dialogs, and a contacts
 * provider with one contact.
 */
public class TestUtil {

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    public static Config config() {
        Config config = Config.getInstance();
        // Init runs on every call, so a test can call config() first, before any activity exists.
        config.Init(app());
        return config;
    }

    public static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    public static void idle() {
        // Runs the tasks queued on the main looper, such as results that background threads post
        // back.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until no progress dialog of a background job is showing. */
    public static void waitForDialogs() throws InterruptedException {
        // 500 rounds with a 10 ms sleep give a job roughly five seconds, plus the time spent
        // running the looper.
        for (int i = 0; i < 500; i++) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only the latest dialog is looked at: this returns once it is not a progress dialog
            // or has been dismissed.
            if (!(dialog instanceof ProgressDialog) || !dialog.isShowing()) {
                return;
            }
            // The sleep gives the background thread time to move on before the looper runs again.
            Thread.sleep(10);
        }
        throw new AssertionError("a background job did not end");
    }

    /** Millis of a local time; month from 1. */
    public static long time(int year, int month, int day, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        // clear() zeroes the seconds and milliseconds, so the result is a whole minute instead of
        // carrying the current seconds.
        cal.clear();
        // Calendar months count from 0, so month 3 is set as 2, which is March.
        cal.set(year, month - 1, day, hour, minute);
        return cal.getTimeInMillis();
    }

    /** A recording file in the recordings folder with its DB row, as the recorder leaves them. */
    public static File record(String name, String number, String state, long time, int locked)
            throws Exception {
        Config config = config();
        // Marks the first run as done, so a later launch does not run the first-launch import over
        // this row.
        config.setFirstRun(false);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        // For 5 March 2026 14:30, 5551234, In, unlocked, this gives
        // 2026_03_05_14_30_5551234_In.3gp; a locked one ends _lock.3gp. Each %< reuses the
        // calendar argument.
        File file = new File(config.getCallRecorderFolder(), String.format("%tY_%<tm_%<td_%<tH_%<tM_%s_%s%s.3gp",
                c, number, state, locked == 1 ? "_lock" : ""));
        file.createNewFile();
        DB db = new DB(app());
        db.addRecord(new CallRecord(name, number, state, time, file.getAbsolutePath(), locked));
        db.close();
        return file;
    }

    public static int recordCount() {
        DB db = new DB(app());
        int count = db.getAllRecords().size();
        db.close();
        return count;
    }

    public static MainActivity launchMain() throws InterruptedException {
        // setup() takes the activity through create, start and resume, and makes it visible.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForDialogs();
        return main;
    }

    /** Taps a drawer item and returns the screen it puts into the container. */
    public static Fragment pick(MainActivity main, int position) {
        ListView drawer = (ListView) main.getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer).getView();
        // No row view is passed; the position also serves as the id.
        drawer.performItemClick(null, position, position);
        // Lets the fragment transaction commit, so findFragmentById returns the new screen.
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    public static Preference clickPreference(Fragment screen, String key) {
        ListView list = (ListView) screen.getView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // The click reaches the listener that PreferenceScreen.bind set on the list.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return (Preference) item;
            }
        }
        // Only the rows of the shown screen are searched; a missing key fails the test.
        throw new AssertionError("no preference " + key);
    }

    /** Picks the entry at index in the list dialog that a ListPreference shows. */
    public static void pickInDialog(int index) {
        // Expects the latest dialog to be the list dialog of the preference just clicked; any
        // other latest dialog makes the cast fail.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(null, index, index);
        idle();
    }

    /** The shown alert dialog with that message, or null. */
    public static AlertDialog dialog(int messageId) {
        String message = app().getString(messageId);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs also keeps dismissed dialogs, hence the isShowing check; the first
            // match is returned.
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && message.contentEquals(shadowOf((AlertDialog) dialog).getMessage())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** Presses a button of the shown alert dialog with that message. */
    public static void press(int messageId, int button) {
        AlertDialog dialog = dialog(messageId);
        if (dialog == null) {
            throw new AssertionError("no dialog: " + app().getString(messageId));
        }
        // button is an AlertDialog.BUTTON_ constant; a button the dialog lacks gives null here and
        // the click throws.
        dialog.getButton(button).performClick();
        idle();
    }

    /** Contacts provider with one contact, Alice Smith, 5551234, id 7, whose photo is red. */
    public static class Contacts extends ContentProvider {
        public static final String NUMBER = "5551234";
        /**
         * PNG bytes of contact 7's photo; null makes the photo query return null, and install
         * resets it.
         */
        public static byte[] photo;
        /**
         * Counts phone lookup queries; install does not reset it.
         */
        public static int lookups;

        public static void install() {
            photo = null;
            // Registers the provider under the contacts authority, so content resolver queries for
            // contacts reach it.
            Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String path = uri.getPath();
            // Phone lookup URIs end with the number, and only 5551234 gets a row.
            if (path.startsWith("/phone_lookup/")) {
                lookups++;
                // A number other than 5551234 gets an empty cursor with the requested columns.
                MatrixCursor cursor = new MatrixCursor(projection);
                if (NUMBER.equals(uri.getLastPathSegment())) {
                    Object[] row = new Object[projection.length];
                    for (int i = 0; i < row.length; i++) {
                        // Each requested column is filled: _ID gets 7, and every other column gets
                        // the name.
                        row[i] = projection[i].equals(ContactsContract.PhoneLookup._ID) ? 7 : "Alice Smith";
                    }
                    cursor.addRow(row);
                }
                return cursor;
            }
            // The photo of contact 7 is answered only after setRedPhoto has run.
            if (path.equals("/contacts/7/photo") && photo != null) {
                MatrixCursor cursor = new MatrixCursor(projection);
                cursor.addRow(new Object[]{photo});
                return cursor;
            }
            // Any other URI gets null.
            return null;
        }

        public static void setRedPhoto() {
            // Builds a 96 by 96 bitmap filled red and keeps it as PNG bytes.
            android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(96, 96,
                    android.graphics.Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(android.graphics.Color.RED);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
            photo = out.toByteArray();
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
