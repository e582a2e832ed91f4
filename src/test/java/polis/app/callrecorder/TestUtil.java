package polis.app.callrecorder;

import android.os.Environment;
import android.os.Looper;

import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the tests: a mounted storage as on a phone, and waiting for the background
 * import and clean threads, whose results come back through the main looper.
 */
public class TestUtil {

    public static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Runs the main looper until no progress dialog of a background job is showing. */
    public static void waitForDialogs() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            if (!(dialog instanceof android.app.ProgressDialog) || !dialog.isShowing()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("a background job did not end");
    }
}
