/*
 * Gates access to the app with the stored passcode. Keypad entry is built exactly as in the other
 * passcode screens. A match opens MainActivity and resets the failed-attempt count. A mismatch
 * clears the slots and shows a toast. When the delete option is on, each mismatch also raises a
 * counter held in Config, and a tenth failure deletes the recorder folder recursively.
 */
package polis.app.callrecorder.passcode;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import java.io.File;

import polis.app.callrecorder.MainActivity;
import polis.app.callrecorder.R;

public class CheckPasscodeFragment extends BasePasscodeFragment {

    private String passcode = "";

    @Override
    void handlePasscode() {
        checkPasscode();
    }

    public void checkPasscode() {
        for (int i = 0; i < 12; i++) {
            final int finalI = i;
            buttons.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkPasscodeButtonPressed(finalI);
                }
            });
        }
    }

    private void checkPasscodeButtonPressed(int number) {
        int length = 0;
        for (int i = 0; i < 4; i++) {
            if (chars.get(i).getText().length() > 0) length++;
        }

        switch (number) {
            case 10:
                // The exit key closes the host activity, leaving the app locked.
                getActivity().finish();
                break;
            case 11:
                if (length != 0) {
                    chars.get(length - 1).setText("");
                    length--;
                }
                break;
            default:
                if (length < 4) chars.get(length).setText(String.valueOf(number));
                length++;
                break;
        }
        if (length >= 4) {
            passcode = "";
            for (int i = 0; i < 4; i++) {
                passcode += chars.get(i).getText();
            }
            checkPasscodeDone(passcode);
        }
    }

    private void checkPasscodeDone(String passcode) {
        if (passcode.contentEquals(config.getPasscode())) {
            startMain();
            // A correct entry sets the failure count back to zero, so only consecutive failures
            // reach the limit.
            config.setPasscodeDeleteCount(0);
        } else {
            cleanChars();
            Toast.makeText(getActivity().getApplicationContext(), R.string.wrong_passcode, Toast.LENGTH_LONG).show();
            if (config.isPasscodeDeleteEnabled()) {
                // The count lives in Config rather than in this fragment, so it persists across
                // fragment instances. For example, with 9 stored failures the next wrong entry
                // makes it 10 and deletes all files.
                config.setPasscodeDeleteCount(config.getPasscodeDeleteCount() + 1);
                if (config.getPasscodeDeleteCount() >= 10) deleteAllFiles();
            }
        }
    }

    private void cleanChars() {
        for (int i = 0; i < 4; i++) {
            chars.get(i).setText("");
        }
    }

    private void startMain() {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity to the top and drops the activities above it
        // instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        getActivity().finish();
    }

    private void deleteAllFiles() {
        File f = new File(config.getCallRecorderFolder());
        deleteRecursive(f);
    }

    /**
     * Children are removed before their directory because File.delete only removes a directory
     * once it is empty.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        }
        fileOrDirectory.delete();
    }
}
