/*
 * Sets a new passcode in two steps: the first four digits are held in enteredPasscode and a second
 * entry must match them. A match saves the passcode to Config and returns to the preferences
 * screen. A mismatch starts over from the first entry. The exit key saves an empty string, which
 * leaves the lock off.
 */
package polis.app.callrecorder.passcode;

import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Toast;

import polis.app.callrecorder.R;

public class SetPasscodeFragment extends BasePasscodeFragment {
    /**
     * Holds the first complete entry until the second one is checked against it.
     */
    private String enteredPasscode = "";
    private boolean isPasscodeEntered = false;
    private String passcode = "";

    @Override
    void handlePasscode() {
        setPasscode();
    }

    public void setPasscode() {
        // Each button's index is its key value: 0 to 9 digits, 10 exit, 11 delete.
        for (int i = 0; i < 12; i++) {
            final int finalI = i;
            buttons.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setPasswordButtonPressed(finalI);
                }
            });
        }
    }

    /**
     * Recounts the filled slots, applies the key, and once four digits are present joins them in
     * slot order and hands them on.
     */
    private void setPasswordButtonPressed(int number) {
        int length = 0;
        for (int i = 0; i < 4; i++) {
            if (chars.get(i).getText().length() > 0) length++;
        }
        switch (number) {
            case 10:
                exit();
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
            setPasscodeDone(passcode);
        }
    }

    private void setPasscodeDone(String passcode) {
        // The first full entry is only recorded, and the prompt switches to asking for it again.
        if (isPasscodeEntered == false) {
            isPasscodeEntered = true;
            enteredPasscode = passcode;
            textEnterPasscode.setText(R.string.reenter_passcode);
            cleanChars();
        } else if (enteredPasscode.contentEquals(passcode)) {
            showPrefPasscode(passcode);
        } else {
            // On a mismatch the first entry is discarded and both steps start again.
            isPasscodeEntered = false;
            textEnterPasscode.setText(R.string.enter_passcode);
            cleanChars();
            Toast.makeText(getActivity().getApplicationContext(), R.string.passcode_did_not_match, Toast.LENGTH_LONG).show();
        }
    }

    private void cleanChars() {
        for (int i = 0; i < 4; i++) {
            chars.get(i).setText("");
        }
    }

    private void exit() {
        // Storing an empty string on exit matches the off state checked by the preferences screen.
        showPrefPasscode("");
    }

    private void showPrefPasscode(String passcode) {
        // Config is written before the preferences screen is created, so that screen's onCreate
        // reads the new value.
        config.setPasscode(passcode);
        FragmentManager fragmentManager = getFragmentManager();
        PasscodePreferencesFragment passcodePreferencesFragment = new PasscodePreferencesFragment();
        fragmentManager.beginTransaction()
                .replace(R.id.container, passcodePreferencesFragment).commit();
    }
}
