/*
 * Runs the change-passcode flow in three steps: verify the old passcode against Config, take a new
 * one, then require it a second time. Two flags record which step is active. Each keypress
 * recounts the filled slots and updates them. Once four are filled, the digits are joined and
 * passed to changePasscodeDone. Finishing by a match or by the exit key stores a passcode in
 * Config and swaps the container to the preferences fragment.
 */
package polis.app.callrecorder.passcode;

import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Toast;

import polis.app.callrecorder.R;

public class ChangePasscodeFragment extends BasePasscodeFragment {
    private String enteredOldPasscode = "";
    private String enteredNewPasscode = "";
    private boolean isOldPasscodeEntered = false;
    private boolean isNewPasscodeEntered = false;
    private String passcode = "";

    public void changePasscode() {
        textEnterPasscode.setText(R.string.enter_old_passcode);
        // The loop index is captured as the key value: 0 to 9 enter digits, 10 exits, 11 deletes.
        for (int i = 0; i < 12; i++) {
            final int finalI = i;
            buttons.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changePasscodeButtonPressed(finalI);
                }
            });
        }
    }

    private void changePasscodeButtonPressed(int number) {
        // The length is recounted from the slot texts on every press rather than kept in a field,
        // since slots always fill left to right and clearing empties all of them.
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
                // For example, with slots "1","2","","" the length is 2. Pressing 5 fills slot 2
                // and makes the length 3, and the next digit makes it 4, which triggers the check
                // below.
                if (length < 4) chars.get(length).setText(String.valueOf(number));
                length++;
                break;
        }
        if (length >= 4) {
            passcode = "";
            for (int i = 0; i < 4; i++) {
                passcode += chars.get(i).getText();
            }
            changePasscodeDone(passcode);
        }
    }

    private void changePasscodeDone(String passcode) {
        // At the first step a wrong old passcode only clears the slots and shows a toast, so the
        // user stays at that step.
        if (isOldPasscodeEntered == false && passcode.contentEquals(config.getPasscode()) == false) {
            cleanChars();
            Toast.makeText(getActivity().getApplicationContext(), R.string.wrong_passcode, Toast.LENGTH_LONG).show();
        } else if (isOldPasscodeEntered == false && passcode.contentEquals(config.getPasscode())) {
            enteredOldPasscode = passcode;
            isOldPasscodeEntered = true;
            textEnterPasscode.setText(R.string.enter_new_passcode);
            cleanChars();
        } else if (isNewPasscodeEntered == false) {
            isNewPasscodeEntered = true;
            enteredNewPasscode = passcode;
            textEnterPasscode.setText(R.string.reenter_new_passcode);
            cleanChars();
        } else if (enteredNewPasscode.contentEquals(passcode)) {
            showPrefPasscode(passcode);
        } else {
            // On a mismatch only the new-passcode step restarts; the old passcode stays verified.
            isNewPasscodeEntered = false;
            textEnterPasscode.setText(R.string.enter_new_passcode);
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
        // Writing back the current passcode leaves it unchanged while reusing the same return
        // path.
        showPrefPasscode(config.getPasscode());
    }

    private void showPrefPasscode(String passcode) {
        config.setPasscode(passcode);
        FragmentManager fragmentManager = getFragmentManager();
        PasscodePreferencesFragment passcodePreferencesFragment = new PasscodePreferencesFragment();
        fragmentManager.beginTransaction()
                .replace(R.id.container, passcodePreferencesFragment).commit();
    }

    @Override
    void handlePasscode() {
        changePasscode();
    }
}
