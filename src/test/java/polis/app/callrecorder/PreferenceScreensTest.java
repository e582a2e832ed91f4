/*
 * Opens the preference screens through the drawer on a freshly launched MainActivity and works
 * them as a user would: tapping a row, picking in its list dialog or pressing a dialog button. The
 * result is then read back through Config, the DB or the started intent. Drawer positions used
 * here: 1 settings, 2 storage, 3 Dropbox, 5 help.
 */
package polis.app.callrecorder;

import android.app.AlertDialog;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import polis.app.callrecorder.helpers.CallRecord;
import polis.app.callrecorder.helpers.DB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static polis.app.callrecorder.TestUtil.*;

@RunWith(RobolectricTestRunner.class)
public class PreferenceScreensTest {

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        mountStorage();
        main = launchMain();
    }

    @Test
    public void settingsPickedOnTheScreenAreReadByConfig() {
        Fragment settings = pick(main, 1);
        clickPreference(settings, "audioQuality");
        // Index 0 of the audio quality list holds the value "8000".
        pickInDialog(0);
        assertEquals("8000", config().getAudioQuality());
        clickPreference(settings, "notificationStatus");
        // One tap on the notification row turns it on; the channel, not touched here, reads as
        // "stereo".
        assertTrue(config().isShowNotificationEnabled());
        assertEquals("stereo", config().getAudioChannal());
    }

    @Test
    public void helpListsItsEntries() {
        // The screen's view is the ListView made in onCreateView, filled by the bound
        // PreferenceScreen.
        ListAdapter entries = ((ListView) pick(main, 5).getView()).getAdapter();
        assertEquals(5, entries.getCount());
        assertEquals(main.getString(R.string.help_record), ((Preference) entries.getItem(0)).getTitle());
    }

    @Test
    public void dropboxSyncIsOffAndLinkOffersThePaidVersion() {
        Fragment dropbox = pick(main, 3);
        // Row 1 of the Dropbox screen must be shown but disabled.
        assertFalse(((Preference) ((ListView) dropbox.getView()).getAdapter().getItem(1)).isEnabled());
        clickPreference(dropbox, "link");
        // The link row opens BuyProDialog, whose positive button starts the store page of the paid
        // package.
        press(R.string.buy_pro, AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=polis.app.callrecorder.pro",
                shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void anotherStorageRebuildsTheRecordsFromItsRecordings() throws Exception {
        record("Bob", "5559876", "Out", time(2026, 3, 6, 9, 5), 0);
        String root = app().getExternalFilesDirs(null)[0].getPath();
        // Derives the root the same way StorageFragment does, cutting the first external files
        // folder before "/Android/", so it matches entry 0 of the sd_card list.
        root = root.substring(0, root.indexOf("/Android/"));
        File folder = new File(root, "CallRecorder");
        folder.mkdirs();
        // This is the only recording on the new storage, so after the switch Bob's record gives
        // way to 5550000.
        new File(folder, "2026_03_07_10_00_5550000_In.3gp").createNewFile();

        clickPreference(pick(main, 2), "sd_card");
        pickInDialog(0);
        // The re-import runs behind a progress dialog, so the DB is read only once that dialog is
        // gone.
        waitForDialogs();
        assertEquals(root + "/CallRecorder/", config().getCallRecorderFolder());
        assertTrue(new File(folder, ".nomedia").exists());
        List<CallRecord> records = new DB(app()).getAllRecords();
        assertEquals(1, records.size());
        assertEquals("5550000", records.get(0).getPhoneNumber());
    }

    @Test
    public void aChosenCleanPeriodCleansTheNextRecordsList() throws Exception {
        clickPreference(pick(main, 2), "clean_period");
        // Index 2 of the clean period list holds the value "1week".
        pickInDialog(2);
        assertEquals("1week", config().getCleanPeriod());
        // Eight days old, which is past one week, so showing the records list must delete both the
        // file and its row.
        File old = record("Old", "5550001", "In", System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000, 0);
        pick(main, 0);
        waitForDialogs();
        assertFalse(old.exists());
        assertEquals(0, recordCount());
    }
}
