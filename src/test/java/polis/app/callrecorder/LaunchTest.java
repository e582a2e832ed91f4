/*
 * Checks the hand-off from the passcode launcher to the main activity under Robolectric. The
 * intent the launcher starts is fed back in to build MainActivity, so both screens run in turn
 * within one test. Native graphics mode lets the decor view draw into a real bitmap, and
 * collectTexts walks the view tree to gather the shown texts.
 */
package polis.app.callrecorder;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import polis.app.callrecorder.passcode.PasscodeActivity;
import polis.app.callrecorder.recordings.RecordingsNoDataFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the launcher with no passcode set opens the main screen, whose texts are printed and
 * whose picture is saved as target/records-screen.png. The README's start command runs it alone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

    @Test
    public void launcherWithoutPasscodeOpensRecordsScreen() throws Exception {
        // Without a mounted storage the main screen shows its missing storage dialog instead of
        // the records.
        TestUtil.mountStorage();
        PasscodeActivity launcher = Robolectric.buildActivity(PasscodeActivity.class).setup().get();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The launcher must finish itself once it has handed off.
        assertTrue(launcher.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        // The records screen is only settled after the first-launch import's progress dialog is
        // gone.
        TestUtil.waitForDialogs();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container)
                instanceof RecordingsNoDataFragment);

        View screen = main.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(screen, texts);
        System.out.println("Records screen shows:" + texts);
        // The size comes from the decor view, which has been laid out by setup().
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(picture));
        File file = new File("target/records-screen.png");
        FileOutputStream out = new FileOutputStream(file);
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Picture saved as " + file.getAbsolutePath());
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // isShown is false for any view under a hidden parent, so whole hidden subtrees are left
        // out.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are skipped, and each text goes on its own indented line of the printout.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
