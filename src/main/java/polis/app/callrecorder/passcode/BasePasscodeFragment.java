/*
 * Base class for the four-digit passcode screens. It inflates the shared keypad layout and
 * initialises the Config singleton with the view's context. It then gathers the four digit slots
 * and twelve keypad buttons into lists in a fixed order and calls the subclass hook, which
 * attaches listeners. Subclasses depend on that order: button indices 0 to 9 are the digits, 10 is
 * exit and 11 is delete, while slots 0 to 3 run left to right.
 */
package polis.app.callrecorder.passcode;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import polis.app.callrecorder.R;
import polis.app.callrecorder.helpers.Config;

public abstract class BasePasscodeFragment extends Fragment {
    /**
     * Subclasses set this prompt's text as their entry steps change.
     */
    public TextView textEnterPasscode;
    /**
     * Subclasses index the slots 0..3 and build the entered passcode by joining their texts in
     * order.
     */
    public ArrayList<TextView> chars = new ArrayList<TextView>();
    /**
     * A button's index doubles as the key value passed to subclass handlers, which is why the
     * digit buttons are added in numeric order before exit and delete.
     */
    public ArrayList<Button> buttons = new ArrayList<Button>();
    public View view;
    public Config config;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_passcode, container, false);
        // Config is ready before handlePasscode runs, so subclasses can read the stored passcode
        // straight away.
        config = Config.getInstance();
        config.Init(view.getContext());

        textEnterPasscode = (TextView) view.findViewById(R.id.text_enter_passcode);

        TextView t;
        t = (TextView) view.findViewById(R.id.text_passcode1);
        chars.add(t);
        t = (TextView) view.findViewById(R.id.text_passcode2);
        chars.add(t);
        t = (TextView) view.findViewById(R.id.text_passcode3);
        chars.add(t);
        t = (TextView) view.findViewById(R.id.text_passcode4);
        chars.add(t);
        Button btn;

        btn = (Button) view.findViewById(R.id.button_passcode0);
        buttons.add(btn);
        btn = (Button) view.findViewById(R.id.button_passcode1);
        buttons.add(btn);
        btn = (Button) view.findViewById(R.id.button_passcode2);
        buttons.add(btn);
        btn = (Button) view.findViewById(R.id.button_passcode3);
        buttons.add(btn);
        btn = (Button) view.findViewById(R.id.button_passcode4);
        buttons.add(btn);
        btn = (Button) view.findViewById(R.id.button_passcode5);
        buttons.add(btn);
        btn = (Button) view.findViewById(R.id.button_passcode6);
        buttons.add(btn);
        btn = (Button) view.findViewById(R.id.button_passcode7);
        buttons.add(btn);
        btn = (Button) view.findViewById(R.id.button_passcode8);
        buttons.add(btn);
        btn = (Button) view.findViewById(R.id.button_passcode9);
        buttons.add(btn);
        btn = (Button) view.findViewById(R.id.button_passcode_exit);
        buttons.add(btn);
        btn = (Button) view.findViewById(R.id.button_passcode_del);
        buttons.add(btn);
        // Called last, after both lists are full, because subclasses index buttons 0..11 at once.
        handlePasscode();

        return view;
    }

    abstract void handlePasscode();
}
