/*
 * Drives MainActivity through its drawer, the storage check, the first-launch import and the
 * rating prompt, with each test starting from a mounted storage. TestUtil's launchMain, pick and
 * press do the launching, drawer taps and dialog buttons, and waitForDialogs lets the background
 * import and clean jobs end before any assertion. TestUtil.record writes both a recording file and
 * its DB row.
 */
package polis.app.callrecorder;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import polis.app.callrecorder.dropbox.DropboxPreferencesFragment;
import polis.app.callrecorder.help.HelpPreferencesFragment;
import polis.app.callrecorder.helpers.CallRecord;
import polis.app.callrecorder.helpers.DB;
import polis.app.callrecorder.passcode.PasscodePreferencesFragment;
import polis.app.callrecorder.recordings.RecordingsListFragment;
import polis.app.callrecorder.recordings.RecordingsNoDataFragment;
import polis.app.callrecorder.settings.SettingsPreferencesFragment;
import polis.app.callrecorder.storage.StorageFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static polis.app.callrecorder.TestUtil.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        mountStorage();
    }

    @Test
    public void eachDrawerItemShowsItsScreen() throws Exception {
        MainActivity main = launchMain();
        Class<?>[] screens = {RecordingsNoDataFragment.class, SettingsPreferencesFragment.class,
                StorageFragment.class, DropboxPreferencesFragment.class,
                PasscodePreferencesFragment.class, HelpPreferencesFragment.class};
        // Going from the last position down makes each pick differ from the screen shown before
        // it, beginning with the records screen shown at launch.
        for (int i = screens.length - 1; i >= 0; i--) {
            assertEquals(screens[i], pick(main, i).getClass());
        }
    }

    @Test
    public void emptyStateComesBackOnceEveryRecordIsGone() throws Exception {
        // A single record is enough to make the records screen a list instead of the empty screen.
        record("Bob", "5550001", "In", time(2026, 3, 5, 14, 30), 0);
        MainActivity main = launchMain();
        assertEquals(RecordingsListFragment.class, pick(main, 0).getClass());
        // Empties the records without the activity knowing, so picking position 0 again must
        // rebuild the screen from the database.
        new DB(app()).clean();
        assertEquals(RecordingsNoDataFragment.class, pick(main, 0).getClass());
    }

    @Test
    public void withoutStorageTheDialogClosesTheApp() throws Exception {
        // A removed storage makes the activity show the R.string.sd dialog, whose positive button
        // must finish it.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState("removed");
        MainActivity main = launchMain();
        press(R.string.sd, AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void firstLaunchImportsTheRecordingsFolderOnce() throws Exception {
        // The installed contacts provider names only 5551234, as Alice Smith, so the other number
        // is imported as "unknown".
        Contacts.install();
        File folder = new File(config().getCallRecorderFolder());
        new File(folder, "2026_03_05_14_30_5551234_In.3gp").createNewFile();
        new File(folder, "2026_03_06_09_05_5559876_Out_lock.3gp").createNewFile();
        // This name lacks the date_number_state pattern of the two recordings, so it is not
        // imported.
        new File(folder, "notes.txt").createNewFile();
        launchMain();

        DB db = new DB(app());
        List<CallRecord> records = db.getAllRecords();
        assertEquals(2, records.size());
        // Records come newest first: 6 March comes before 5 March.
        CallRecord out = records.get(0);
        assertEquals(time(2026, 3, 6, 9, 5), (long) out.getCallTime());
        assertEquals("5559876", out.getPhoneNumber());
        assertEquals("Out", out.getCallState());
        // The "_lock" suffix in the file name becomes lock status 1.
        assertEquals(1, (int) out.getLockStatus());
        assertEquals("unknown", out.getContactName());
        CallRecord in = records.get(1);
        assertEquals(time(2026, 3, 5, 14, 30), (long) in.getCallTime());
        assertEquals("In", in.getCallState());
        assertEquals(0, (int) in.getLockStatus());
        assertEquals("Alice Smith", in.getContactName());
        assertEquals(new File(folder, "2026_03_05_14_30_5551234_In.3gp").getAbsolutePath(), in.getFileName());

        // A file added after the first launch is not picked up by a later launch, so the count
        // stays at 2.
        new File(folder, "2026_03_07_10_00_5550000_In.3gp").createNewFile();
        launchMain();
        assertEquals(2, recordCount());
    }

    @Test
    public void the25thLaunchAsksForARating() throws Exception {
        // From 23, the first launch here shows no prompt, and the next launch, the 25th, does.
        config().setRunCount(23);
        launchMain();
        assertNull(dialog(R.string.rate));

        launchMain();
        press(R.string.rate, AlertDialog.BUTTON_NEUTRAL);
        // The neutral button sets the count back to 0, so the prompt starts over.
        assertEquals(0, config().getRunCount());

        config().setRunCount(24);
        MainActivity main = launchMain();
        press(R.string.rate, AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=polis.app.callrecorder", store.getDataString());

        // With no store app the tap does nothing instead of crashing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        config().setRunCount(24);
        main = launchMain();
        press(R.string.rate, AlertDialog.BUTTON_POSITIVE);
        assertFalse(main.isFinishing());
    }
}
