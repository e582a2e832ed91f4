/*
 * Rebuilds the call-record database from the audio files in the configured recordings folder.
 * startImporting can first wipe the database, then shows a non-cancellable progress dialog and
 * runs firstRun on a new thread, dismissing the dialog on the UI thread afterwards. firstRun
 * parses each file name into time, number, direction and lock flag. It looks up a contact name for
 * the number and adds one record for each file that parses.
 */
package polis.app.callrecorder.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.format.Time;

import java.io.File;

import polis.app.callrecorder.R;
import polis.app.callrecorder.helpers.CallRecord;
import polis.app.callrecorder.helpers.Config;
import polis.app.callrecorder.helpers.DB;
import polis.app.callrecorder.helpers.PhoneContacts;

public class ImportRecordings
{
    Activity activity;
    Context context;
    Config config;
    ProgressDialog progressDialog;

    public ImportRecordings(Context context, Activity activity)
    {
        this.context = context;
        this.activity = activity;
        config = Config.getInstance();
        config.Init(context);
    }

    public void startImporting(boolean isCleanDB)
    {
        if (isCleanDB) {
            DB db = new DB(context);
            // Wiping happens on the calling thread before the dialog appears, so the import starts
            // from an empty table.
            db.clean();
            db.close();
        }
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(context.getString(R.string.importing_recordings));
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.show();
        Thread backgroundThread = new Thread(new Runnable() {
            public void run() {
                firstRun();
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        progressDialog.dismiss();
                    }
                });
            }
        });
        backgroundThread.start();
    }

    private void firstRun()
    {
        DB db = new DB(context);
        PhoneContacts contact = new PhoneContacts(context);
        String callState = "Not set";
        File folder = new File(config.getCallRecorderFolder());
        // The folder is created if it is missing, so a first run finds an empty listing instead of
        // a missing directory.
        if (!folder.isDirectory()) {
            folder.mkdirs();
        }
        Integer fileCount = 0;
        try
        {
            String[] fileList = folder.list();
            fileCount = fileList.length;
        }
        catch (Exception ex) {}
        if (fileCount != 0) {
            progressDialog.setMax(fileCount - 1);
        }
        for (int i = 0; i < fileCount; i++)
        {
            progressDialog.setProgress(i + 1);
            // Expected file name: year_month_day_hour_minute_number_direction[_locked]
            String[] parts = folder.list()[i].split("_");
            if ((parts.length == 7) || (parts.length == 8)) {
                try {
                    Time time = new Time();
                    // Time.set takes second, minute, hour, day, month, year. Seconds are fixed at
                    // 0, and the month is reduced by one because Time months count from 0, so a
                    // month field of 1 becomes 0.
                    time.set(0, Integer.parseInt(parts[4]), Integer.parseInt(parts[3]), Integer.parseInt(parts[2]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[0]));
                    Long callTime = time.toMillis(false);
                    String fileName = folder.listFiles()[i].getAbsolutePath();

                    // Reset per file, so an unrecognised suffix stays "Not set".
                    callState = "Not set";
                    if (parts[6].startsWith("Out")) {
                        callState = "Out";
                    }
                    if (parts[6].startsWith("In")) {
                        callState = "In";
                    }
                    // The contact lookup uses the number part exactly as it appears in the file
                    // name.
                    String contactName = contact.getContactName(parts[5]);
                    String phoneNumber = parts[5];
                    Integer isLocked = 0;
                    // The eighth part is not inspected; its presence alone marks the record as
                    // locked.
                    if (parts.length == 8) {
                        isLocked = 1;
                    }
                    CallRecord callRecord = new CallRecord(contactName, phoneNumber, callState, callTime, fileName, isLocked);
                    db.addRecord(callRecord);

                }
                catch (Exception ex) {}
            }
        }
        db.close();
    }
}
