/*
 * Opens the app's lock screen. It shows the passcode layout only when Config holds a
 * four-character passcode; otherwise it forwards straight to MainActivity and finishes. Any other
 * stored length, including the empty string written when the lock is turned off, counts as having
 * no lock.
 */
package polis.app.callrecorder.passcode;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;

import polis.app.callrecorder.MainActivity;
import polis.app.callrecorder.R;
import polis.app.callrecorder.helpers.Config;

public class PasscodeActivity extends ActionBarActivity
{
	Config config = null;

	private void setupActionBar()
	{
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		Drawable d = getResources().getDrawable(R.drawable.bg_actionbar);
		actionBar.setBackgroundDrawable(d);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		config = Config.getInstance();
		// The application context is used so the singleton holds no reference to this activity.
		config.Init(getApplicationContext());

		if (config.getPasscode().length() == 4)
		{
			setupActionBar();
			setContentView(R.layout.activity_passcode);
		} else
		{
			startMain();
		}
	}

	private void startMain()
	{
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		// Finishing here keeps this screen out of the back stack once MainActivity opens.
		finish();
	}
}
