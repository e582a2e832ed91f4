/*
 * Robolectric tests that drive the passcode keypad by clicking digit buttons, then check the
 * prompt text, the latest toast, the passcode stored in config, the passcode preference checkbox
 * and which activity gets started. The helpers type, press and text all act on the shared activity
 * field, so each test must set it before typing. That field may still point at an older passcode
 * screen after another screen has been launched. The tests cover turning the code on and off,
 * changing it, unlocking at launch and deleting recordings after repeated wrong codes.
 */
package polis.app.callrecorder.passcode;

import android.app.Activity;
import android.preference.CheckBoxPreference;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import polis.app.callrecorder.MainActivity;
import polis.app.callrecorder.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static polis.app.callrecorder.TestUtil.*;

@RunWith(RobolectricTestRunner.class)
public class PasscodeTest {

    private static final int EXIT = R.id.button_passcode_exit;
    private static final int DEL = R.id.button_passcode_del;
    private Activity activity;

    @Before
    public void setUp() {
        mountStorage();
    }

    /**
     * Each character picks the button whose id name is "button_passcode" plus that character, so
     * "12" clicks button_passcode1 and then button_passcode2.
     */
    private void type(String digits) {
        for (char digit : digits.toCharArray()) {
            press(activity.getResources().getIdentifier("button_passcode" + digit, "id",
                    activity.getPackageName()));
        }
    }

    /**
     * Idling after the click lets posted work, such as prompt changes, toasts and activity starts,
     * finish before the caller asserts.
     */
    private void press(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Fragment screen() {
        return ((MainActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * The casts only hold while the passcode preferences fragment is the one in the container.
     */
    private boolean passcodeOn() {
        return ((CheckBoxPreference) ((PasscodePreferencesFragment) screen())
                .findPreference("passcode_status")).isChecked();
    }

    @Test
    public void turningItOnSetsACodeEnteredTwiceAlike() throws Exception {
        MainActivity main = launchMain();
        activity = main;
        clickPreference(pick(main, 4), "passcode_status");
        assertTrue(screen() instanceof SetPasscodeFragment);
        type("1234");
        assertEquals(activity.getString(R.string.reenter_passcode), text(R.id.text_enter_passcode));
        // A second entry that differs is rejected: a toast is shown, the prompt goes back to the
        // first step and nothing is stored.
        type("1235");
        assertEquals(activity.getString(R.string.passcode_did_not_match), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.enter_passcode), text(R.id.text_enter_passcode));
        assertEquals("", config().getPasscode());
        // Because the flow restarted, these eight digits are a fresh first entry and a matching
        // re-entry, which stores "1234".
        type("12341234");
        assertEquals("1234", config().getPasscode());
        assertTrue(passcodeOn());

        // Clicking the checked preference again turns the code off and clears the stored value.
        clickPreference(screen(), "passcode_status");
        assertEquals("", config().getPasscode());
        assertFalse(passcodeOn());

        clickPreference(screen(), "passcode_status");
        // Leaving part way through entry keeps the code off and stored as empty.
        type("12");
        press(EXIT);
        assertEquals("", config().getPasscode());
        assertFalse(passcodeOn());
    }

    @Test
    public void changeAsksForTheOldCodeThenTheNewOneTwice() throws Exception {
        config().setPasscode("1234");
        MainActivity main = launchMain();
        activity = main;
        clickPreference(pick(main, 4), "passcode_change");
        assertTrue(screen() instanceof ChangePasscodeFragment);
        type("9999");
        assertEquals(activity.getString(R.string.wrong_passcode), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.enter_old_passcode), text(R.id.text_enter_passcode));
        type("1234");
        assertEquals(activity.getString(R.string.enter_new_passcode), text(R.id.text_enter_passcode));
        type("5678");
        assertEquals(activity.getString(R.string.reenter_new_passcode), text(R.id.text_enter_passcode));
        // The stored code stays "1234" after this mismatch, and typing 5678 twice then succeeds,
        // so the retry starts again at the new-code step rather than asking for the old code.
        type("5679");
        assertEquals(activity.getString(R.string.passcode_did_not_match), ShadowToast.getTextOfLatestToast());
        assertEquals("1234", config().getPasscode());
        type("56785678");
        assertEquals("5678", config().getPasscode());
        assertTrue(passcodeOn());
    }

    @Test
    public void launcherUnlocksWithTheRightCodeOnly() throws Exception {
        config().setPasscode("1234");
        activity = Robolectric.buildActivity(PasscodeActivity.class).setup().get();
        assertEquals(activity.getString(R.string.enter_passcode), text(R.id.text_enter_passcode));
        // Delete drops the last digit, so typing "12" and pressing DEL leaves "1" in the first
        // slot.
        type("12");
        press(DEL);
        assertEquals("1", text(R.id.text_passcode1));
        assertEquals("", text(R.id.text_passcode2));
        // These digits follow the remaining "1" to make "1111", a wrong code that clears the slots
        // and starts nothing.
        type("111");
        assertEquals(activity.getString(R.string.wrong_passcode), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(R.id.text_passcode1));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        type("1234");
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // A fresh lock screen that is exited finishes without starting MainActivity.
        activity = Robolectric.buildActivity(PasscodeActivity.class).setup().get();
        press(EXIT);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tenWrongCodesInARowDeleteTheRecordingsWhenAsked() throws Exception {
        config().setPasscode("1234");
        File recording = record("Bob", "5559876", "Out", time(2026, 3, 6, 9, 5), 0);
        activity = Robolectric.buildActivity(PasscodeActivity.class).setup().get();
        // While the delete option is off, a wrong code does not raise the counter.
        type("0000");
        assertEquals(0, config().getPasscodeDeleteCount());

        // The option is turned on in settings while activity still points at the lock screen from
        // above, so later codes typed there are counted.
        clickPreference(pick(launchMain(), 4), "passcode_delete");
        type("0000");
        assertEquals(1, config().getPasscodeDeleteCount());
        // A correct code resets the counter to zero.
        type("1234");
        assertEquals(0, config().getPasscodeDeleteCount());
        activity = Robolectric.buildActivity(PasscodeActivity.class).setup().get();
        // Starting from zero, nine wrong codes leave the file in place and the tenth removes its
        // whole folder.
        for (int i = 0; i < 9; i++) {
            type("0000");
        }
        assertTrue(recording.exists());
        type("0000");
        assertFalse(recording.getParentFile().exists());
    }
}
