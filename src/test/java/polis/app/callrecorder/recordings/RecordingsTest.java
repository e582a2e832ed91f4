/*
 * Robolectric tests for the recordings list, which write call recordings into mounted storage with
 * record, launch MainActivity and inspect the rows through the ListView and its RecordListAdapter.
 * They cover row order and icons, the recording checkbox, the hint, playback, selection in action
 * mode, locking by renaming, deferred deletion with undo, the share dialog, cleanup by age and
 * contact photos. launchWithTwoRecords fills the fields main, alice and bob, which most tests then
 * use. Helpers idle the main looper so that layout and posted work are finished before values are
 * read.
 */
package polis.app.callrecorder.recordings;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

import polis.app.callrecorder.MainActivity;
import polis.app.callrecorder.R;
import polis.app.callrecorder.helpers.DB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static polis.app.callrecorder.TestUtil.*;

@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {

    /**
     * One day in milliseconds, 86,400,000, used to date the recordings for the cleanup test.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private MainActivity main;
    private File alice;
    private File bob;

    @Before
    public void setUp() throws Exception {
        mountStorage();
    }

    /** Alice's call, unlocked and incoming, then Bob's, locked, outgoing and newer. */
    private void launchWithTwoRecords() throws Exception {
        alice = record("Alice Smith", "5551234", "In", time(2026, 3, 5, 14, 30), 0);
        bob = record("Bob", "5559876", "Out", time(2026, 3, 6, 9, 5), 1);
        main = launchMain();
    }

    private ListView list() {
        return (ListView) main.findViewById(R.id.recordList);
    }

    /**
     * Idling first lets the list lay out its children; getChildAt counts visible children, which
     * match list positions only while the list is not scrolled.
     */
    private View row(int position) {
        idle();
        return list().getChildAt(position);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * An empty image gives 0, so a test can assert that no icon is shown, as for Alice's lock
     * state.
     */
    private int resource(View row, int id) {
        Drawable drawable = ((ImageView) row.findViewById(id)).getDrawable();
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    private RecordListAdapter adapter() {
        return (RecordListAdapter) list().getAdapter();
    }

    /**
     * Needs an action mode that was already started by a long press or a photo tap; otherwise
     * mActionMode is null.
     */
    private void action(int id) {
        adapter().mActionMode.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    @Test
    public void listShowsEveryRecordNewestFirst() throws Exception {
        launchWithTwoRecords();
        assertEquals(2, list().getCount());
        // Bob's call is newer, so it comes first even though it was recorded second.
        View first = row(0);
        assertEquals("Bob", text(first, R.id.contactName));
        assertEquals("5559876", text(first, R.id.contactPhone));
        assertEquals("2026.03.06 09:05", text(first, R.id.callDate));
        assertEquals(R.drawable.ic_phone2_out, resource(first, R.id.callState));
        assertEquals(R.drawable.ic_content_lock, resource(first, R.id.lockState));
        View second = row(1);
        assertEquals("Alice Smith", text(second, R.id.contactName));
        assertEquals(R.drawable.ic_phone2_in, resource(second, R.id.callState));
        assertEquals(0, resource(second, R.id.lockState));
    }

    @Test
    public void recordingCheckboxIsKeptInConfigOnBothScreens() throws Exception {
        main = launchMain();
        CheckBox recording = (CheckBox) main.findViewById(R.id.ch_status);
        assertEquals(main.getString(R.string.start_recording), text(main.getWindow().getDecorView(), R.id.text_emptydata));
        // The click clears the service flag in config and swaps the empty-list texts to the stop
        // messages.
        recording.performClick();
        assertFalse(config().isServiceStarted());
        assertEquals(main.getString(R.string.stop_recording), text(main.getWindow().getDecorView(), R.id.text_emptydata));
        assertEquals(main.getString(R.string.stop_recording_details), text(main.getWindow().getDecorView(), R.id.text_emptydata_details));

        // Launching again shows that the checkbox reads the stored flag, which is false from the
        // click above, and a click sets it back to true.
        launchWithTwoRecords();
        recording = (CheckBox) main.findViewById(R.id.ch_status);
        assertFalse(recording.isChecked());
        recording.performClick();
        assertTrue(config().isServiceStarted());
    }

    @Test
    public void hintClosesForGood() throws Exception {
        launchWithTwoRecords();
        View hint = main.findViewById(R.id.frame_layout_hint_tap_on_photo);
        assertEquals(View.VISIBLE, hint.getVisibility());
        main.findViewById(R.id.button_close_hint).performClick();
        assertEquals(View.GONE, hint.getVisibility());
        // The hint stays gone after a relaunch, so closing it is kept between launches.
        main = launchMain();
        assertEquals(View.GONE, main.findViewById(R.id.frame_layout_hint_tap_on_photo).getVisibility());
    }

    @Test
    public void tapOnARowPlaysItsFile() throws Exception {
        launchWithTwoRecords();
        // Row 1 is Alice's older call; the view intent carries a file URI for her path and the
        // type audio/3gp.
        row(1).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("file://" + alice.getAbsolutePath(), play.getDataString());
        assertEquals("audio/3gp", play.getType());
    }

    @Test
    public void longPressOrPhotoSelectsAndSelectAllChecksEveryRow() throws Exception {
        // Carol's call is the oldest of the three, so it becomes the third row.
        record("Carol", "5550003", "In", time(2026, 3, 1, 8, 0), 0);
        launchWithTwoRecords();
        row(0).performLongClick();
        assertEquals("1", adapter().mActionMode.getTitle());
        assertEquals(R.drawable.contact_photo_checked, resource(row(0), R.id.contactPhoto));
        // Tapping a photo toggles that row's selection, moving the count in the title from 1 to 2
        // and back to 1.
        row(1).findViewById(R.id.contactPhoto).performClick();
        assertEquals("2", adapter().mActionMode.getTitle());
        row(1).findViewById(R.id.contactPhoto).performClick();
        assertEquals("1", adapter().mActionMode.getTitle());
        // Select all checks every row and sets the title to the total, 3.
        action(R.id.menu_select_all);
        assertEquals("3", adapter().mActionMode.getTitle());
        for (int i = 0; i < 3; i++) {
            assertTrue(adapter().getItem(i).isChecked);
        }
    }

    @Test
    public void lockTogglesTheSelectedRecordings() throws Exception {
        // A storage folder with a dot in its name: only the file name gets the marker.
        config().setSDCard(new File(Environment.getExternalStorageDirectory(), "card.1").getPath());
        launchWithTwoRecords();
        // The locked name inserts "_lock" before ".3gp", so "x.3gp" becomes "x_lock.3gp".
        File locked = new File(alice.getPath().replace(".3gp", "_lock.3gp"));
        row(1).performLongClick();
        action(R.id.menu_lock);
        assertTrue(locked.exists());
        assertFalse(alice.exists());
        assertEquals(1, (int) new DB(app()).getAllRecords().get(1).getLockStatus());
        assertEquals(R.drawable.ic_content_lock, resource(row(1), R.id.lockState));

        // Locking a locked row unlocks it, renaming the file back and clearing its icon.
        row(1).performLongClick();
        action(R.id.menu_lock);
        assertTrue(alice.exists());
        assertEquals(alice.getPath(), new DB(app()).getAllRecords().get(1).getFileName());
        assertEquals(0, resource(row(1), R.id.lockState));

        // A file that is gone cannot be renamed, so the record stays as it was.
        alice.delete();
        row(1).performLongClick();
        action(R.id.menu_lock);
        assertEquals(0, (int) new DB(app()).getAllRecords().get(1).getLockStatus());
        assertEquals(alice.getPath(), new DB(app()).getAllRecords().get(1).getFileName());
        assertEquals(0, resource(row(1), R.id.lockState));
    }

    @Test
    public void theUndoBarHandsItsDoTokenToTheOwnerWhenItHides() throws Exception {
        launchWithTwoRecords();
        final Parcelable[] done = new Parcelable[1];
        UndoDeletedRecord bar = new UndoDeletedRecord(main.findViewById(R.id.undobar), null,
                new UndoDeletedRecord.DoListener() {
                    @Override
                    public void onDo(Parcelable token) {
                        done[0] = token;
                    }
                });
        Bundle token = new Bundle();
        // hideUndoBar must hand the listener the same token object that showUndoBar got, which
        // assertSame checks by identity.
        bar.showUndoBar(true, "1 deleted", null, token);
        bar.hideUndoBar(true);
        assertSame(token, done[0]);
    }

    @Test
    public void deleteKeepsLockedRowsAndUndoBringsThemBack() throws Exception {
        launchWithTwoRecords();
        // Both rows are selected, but Bob's is locked, so only Alice's row leaves the list and the
        // bar reports one deletion.
        row(0).performLongClick();
        row(1).performLongClick();
        action(R.id.menu_delete);
        assertEquals(1, list().getCount());
        assertFalse(adapter().getItem(0).isChecked);
        assertEquals(View.VISIBLE, main.findViewById(R.id.undobar).getVisibility());
        assertEquals("1 deleted", text(main.getWindow().getDecorView(), R.id.undo_message));

        // Undo restores the row, hides the bar and keeps both the file and the database record,
        // since nothing has been removed yet.
        main.findViewById(R.id.button_undo).performClick();
        idle();
        assertEquals(2, list().getCount());
        assertEquals(View.GONE, main.findViewById(R.id.undobar).getVisibility());
        assertTrue(alice.exists());
        assertEquals(2, recordCount());
    }

    /**
     * The file still exists right after the delete action, because removal waits until the
     * deletion is committed.
     */
    private void deleteAlice() {
        row(1).performLongClick();
        action(R.id.menu_delete);
        assertTrue(alice.exists());
    }

    @Test
    public void deletionIsDoneWhenTheBarHidesTheListScrollsOrTheScreenCloses() throws Exception {
        launchWithTwoRecords();
        deleteAlice();
        // Advancing the clock by eleven seconds lets the bar time out, which commits the deletion
        // of the file and its record.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(alice.exists());
        assertEquals(1, recordCount());
        assertEquals(View.GONE, main.findViewById(R.id.undobar).getVisibility());

        alice = record("Alice Smith", "5551234", "In", time(2026, 3, 5, 14, 30), 0);
        pick(main, 0);
        deleteAlice();
        // A touch scroll commits the pending deletion at once, without waiting for the timeout.
        shadowOf(list()).getOnScrollListener().onScrollStateChanged(list(), AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        assertFalse(alice.exists());
        assertEquals(1, recordCount());

        alice = record("Alice Smith", "5551234", "In", time(2026, 3, 5, 14, 30), 0);
        pick(main, 0);
        deleteAlice();
        // Moving to another screen with pick commits the pending deletion as well.
        pick(main, 5);
        assertFalse(alice.exists());
        assertEquals(1, recordCount());
    }

    @Test
    public void shareShowsThePaidVersionDialog() throws Exception {
        launchWithTwoRecords();
        row(0).performLongClick();
        action(R.id.menu_share);
        assertNotNull(dialog(R.string.buy_pro));

        // With no store app the tap does nothing instead of crashing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        press(R.string.buy_pro, android.app.AlertDialog.BUTTON_POSITIVE);
        assertFalse(main.isFinishing());
    }

    @Test
    public void openingTheListCleansUnlockedRecordingsOlderThanThePeriod() throws Exception {
        long now = System.currentTimeMillis();
        // With a one-week period, the ten-day-old unlocked call is removed, while the locked one
        // of the same age and the one-day-old call are kept.
        File old = record("Old", "5550001", "In", now - 10 * DAY, 0);
        File oldLocked = record("Old locked", "5550002", "In", now - 10 * DAY, 1);
        File recent = record("Recent", "5550003", "Out", now - DAY, 0);
        config().setCleanPeriod("1week");
        main = launchMain();
        assertFalse(old.exists());
        assertTrue(oldLocked.exists() && recent.exists());
        assertEquals(2, recordCount());
        assertEquals(2, list().getCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rowPhotoComesFromTheContactOrIsThePlaceholder() throws Exception {
        Contacts.install();
        Contacts.setRedPhoto();
        launchWithTwoRecords();
        ImageView photo = (ImageView) row(1).findViewById(R.id.contactPhoto);
        // The photo loads off the main thread, so this polls up to 200 times, about two seconds,
        // until pixel (24, 24) turns red.
        for (int i = 0; i < 200 && !(photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(24, 24) == Color.RED); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(Color.RED, ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(24, 24));
        // Bob's row shows the placeholder drawable.
        assertEquals(R.drawable.contact_photo, resource(row(0), R.id.contactPhoto));

        // Found photos are cached: showing the rows again looks up no contact.
        int lookups;
        // Waits until the lookup counter stays unchanged over a 100 ms pause, so that late loads
        // do not move the baseline.
        do {
            lookups = Contacts.lookups;
            Thread.sleep(100);
            idle();
        } while (lookups != Contacts.lookups);
        // Binding the rows again and waiting 200 ms must leave the counter where it was.
        adapter().notifyDataSetChanged();
        row(0);
        Thread.sleep(200);
        idle();
        assertEquals(lookups, Contacts.lookups);
    }
}
