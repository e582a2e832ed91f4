/*
 * Drives an undo bar view. showUndoBar sets the message and tokens, shows the bar and starts a
 * 10-second auto-hide timer. hideUndoBar, either immediate or faded, clears the message and undo
 * token and then calls DoListener.onDo so the owner can commit. The Undo button calls
 * UndoListener.onUndo and then hides the bar at once, so onDo follows every undo as well. Fading
 * uses ViewPropertyAnimator only above API 11. Message and undo token can be carried through a
 * Bundle.
 */
package polis.app.callrecorder.recordings;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.TextView;

import polis.app.callrecorder.R;

/**
 * Undo bar show/hide logic for the record list when the delete button is clicked.
 */
public class UndoDeletedRecord {

    public interface UndoListener {
        public void onUndo(Parcelable token);
    }

    public interface DoListener {
        public void onDo(Parcelable token);
    }

    /**
     * The handler is bound to the creating thread's looper, which runs the delayed auto-hide.
     */
    private Handler mHideHandler = new Handler();
    private View mBarView;
    private DoListener mDoListener;
    private TextView mMessageView;
    private CharSequence mUndoMessage;

    private Parcelable mUndoToken;
    private Parcelable mDoToken;

    private UndoListener mUndoListener;

    private ViewPropertyAnimator mBarAnimator;
    private Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            // Fades out when an animator exists; otherwise it hides immediately, since the fade
            // branch does nothing without one.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB){
                hideUndoBar(false);
            } else {
                hideUndoBar(true);
            }

        }
    };

    public UndoDeletedRecord(View undoBarView, UndoListener undoListener, DoListener doListener) {
        mBarView = undoBarView;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB){
            // The animator is created only above API 11, and every use of it checks the same
            // condition.
            mBarAnimator = mBarView.animate();
        }

        mUndoListener = undoListener;
        mDoListener = doListener;

        mMessageView = (TextView) mBarView.findViewById(R.id.undo_message);
        mBarView.findViewById(R.id.button_undo).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Undo the deletion and clear the undo state
                        mUndoListener.onUndo(mUndoToken);
                        hideUndoBar(true);
                    }
                });

        // Must come after the listeners are assigned, because an immediate hide calls
        // mDoListener.onDo.
        hideUndoBar(true);
    }

    public void showUndoBar(boolean immediate, CharSequence message, Parcelable undoToken, Parcelable doToken) {
        mUndoToken = undoToken;
        mDoToken = doToken;
        mUndoMessage = message;
        mMessageView.setText(mUndoMessage);

        // Removing before posting restarts the 10000 ms window. A new delete while the bar is
        // showing therefore extends the time to undo it.
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, 10000);

        mBarView.setVisibility(View.VISIBLE);

        if (immediate) {
            mBarView.setAlpha(1);
        } else {
            // The bar is only animated where ViewPropertyAnimator is available.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                // Cancelling first stops a running fade-out from hiding the bar again when it
                // ends.
                mBarAnimator.cancel();
                mBarAnimator
                        .alpha(1)
                        .setDuration(
                                mBarView.getResources().getInteger(
                                        android.R.integer.config_longAnimTime))
                        .setListener(null);
            }
        }
    }

    public void hideUndoBar(boolean immediate) {
        // Cancels the timer so a manual hide is not followed by a second, timed one.
        mHideHandler.removeCallbacks(mHideRunnable);
        if (immediate) {
            mBarView.setVisibility(View.GONE);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                // Alpha is left at 0 so the next animated show fades in from transparent.
                mBarView.setAlpha(0);
            }
            mUndoMessage = null;
            mUndoToken = null;

            mDoListener.onDo(mDoToken);
        } else {
            // The bar is only animated where ViewPropertyAnimator is available.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB){
                mBarAnimator.cancel();
                mBarAnimator
                        .alpha(0)
                        .setDuration(
                                mBarView.getResources().getInteger(
                                        android.R.integer.config_shortAnimTime))
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mBarView.setVisibility(View.GONE);
                                mUndoMessage = null;
                                mUndoToken = null;

                                mDoListener.onDo(mDoToken);
                            }
                        });
            }
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        // Only the message and undo token are saved; the do token is not written.
        outState.putCharSequence("undo_message", mUndoMessage);
        outState.putParcelable("undo_token", mUndoToken);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mUndoMessage = savedInstanceState.getCharSequence("undo_message");
            mUndoToken = savedInstanceState.getParcelable("undo_token");

            // The bar is shown again at once if either a token or a non-empty message was
            // restored.
            if (mUndoToken != null || !TextUtils.isEmpty(mUndoMessage)) {
                showUndoBar(true, mUndoMessage, mUndoToken, mDoToken);
            }
        }
    }

    public void Finish(){
        // Cancels the pending auto-hide without hiding the bar or calling onDo.
        mHideHandler.removeCallbacks(mHideRunnable);
    }
}
