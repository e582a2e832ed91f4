/*
 * Shows an alert whose positive button opens the market page of the paid package and whose
 * negative button only closes the dialog. The activity passed in builds the dialog, supplies its
 * strings and starts the store.
 */
package polis.app.callrecorder.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import polis.app.callrecorder.R;

/**
 * Tells that a feature is in the paid version and offers its store page; it unlocks nothing.
 */
public class BuyProDialog {

    /**
     * Kept for the click listener, which starts the store from it after the dialog is up.
     */
    private Activity activity;

    public BuyProDialog(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.buy_pro))
                .setPositiveButton(activity.getString(R.string.buy_pro_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri
                                        .parse("market://details?id=polis.app.callrecorder.pro"));
                                // With no app that handles market URIs, startActivity throws
                                // ActivityNotFoundException; catching it keeps the app running.
                                try {
                                    activity.startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                .setNegativeButton(activity.getString(R.string.buy_pro_cancel), null);

        AlertDialog alert = builder.create();
        alert.show();
    }
}
