/*
 * Deletes old, unlocked call recordings in the background while a progress dialog blocks the
 * screen. startCleaning reads the configured clean period and, unless it is "never", shows a
 * non-cancellable dialog and runs cleanStorage on a new thread. When that thread finishes, the
 * dialog is dismissed and the callback is fired back on the UI thread. Nothing is shown or called
 * back when the period is "never".
 */
package polis.app.callrecorder.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import polis.app.callrecorder.R;
import polis.app.callrecorder.helpers.CallRecord;
import polis.app.callrecorder.helpers.Config;
import polis.app.callrecorder.helpers.DB;

public class CleanStorage
{
    Activity activity;
    Context context;
    Config config;
    ProgressDialog progressDialog;
    CleanStorageCallBack storageCallBack;
    /**
     * Refilled from the database on each run and cleared first, so repeated runs do not stack up
     * old entries.
     */
    List<CallRecord> callRecordList = new ArrayList<>();

    public CleanStorage(Context context, Activity activity, CleanStorageCallBack storageCallBack)
    {
        this.context = context;
        this.activity = activity;
        this.storageCallBack = storageCallBack;
        config = Config.getInstance();
        config.Init(context);
    }

    public void startCleaning()
    {
        String deleteTime = config.getCleanPeriod();
        if (!deleteTime.equalsIgnoreCase("never")) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle(context.getString(R.string.cleaning));
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
            progressDialog.show();
            Thread backgroundThread = new Thread(new Runnable() {
                public void run() {
                    cleanStorage(deleteTime);
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.dismiss();
                            storageCallBack.storageCleaned();
                        }
                    });
                }
            });
            backgroundThread.start();
        }
    }

    private void cleanStorage(String deleteTime)
    {
        // The cutoff starts at now and is moved back by the period, e.g. "1week" gives now minus 7
        // days. A value that matches none of the four checks leaves the cutoff at the current
        // time.
        Calendar cal = Calendar.getInstance();
        if (deleteTime.equalsIgnoreCase("2days")) {cal.add(Calendar.DAY_OF_MONTH, -2);}
        if (deleteTime.equalsIgnoreCase("1week")) {cal.add(Calendar.DAY_OF_MONTH, -7);}
        if (deleteTime.equalsIgnoreCase("2weeks")) {cal.add(Calendar.DAY_OF_MONTH, -14);}
        if (deleteTime.equalsIgnoreCase("1month")) {cal.add(Calendar.MONTH, -1);}
        Date periodDate = cal.getTime();
        DB db = new DB(context);
        callRecordList.clear();
        callRecordList.addAll(db.getAllRecords());
        // The maximum is the full record count, although only some records may be deleted.
        progressDialog.setMax(callRecordList.size());
        // One Date is reused for every record and reset from that record's call time in
        // milliseconds.
        Date recordDate = new Date();
        for (int i = 0; i < callRecordList.size(); i++) {
            recordDate.setTime(callRecordList.get(i).getCallTime());
            if (recordDate.before(periodDate)) {
                // Only records with lock status 0 are removed, and both the audio file and its
                // database row go.
                if (callRecordList.get(i).getLockStatus() == 0) {
                    File file = new File(callRecordList.get(i).getFileName());
                    file.delete();
                    db.deleteRecord(callRecordList.get(i));
                }
            }
            // Progress runs from 0 to size minus 1 against a maximum equal to the list size.
            progressDialog.setProgress(i);
        }
        db.close();
    }

    public interface CleanStorageCallBack
    {
        void storageCleaned();
    }

}
