/*
 * Binds a list of call records to rows showing contact name, number, call time, call direction,
 * lock state and a contact photo, where the photo is loaded lazily through
 * DrawableBackgroundDownloader. A tap on a row plays the recording, and a long press or a tap on
 * the photo toggles the row's isChecked flag. The count of checked records drives a contextual
 * action bar whose menu locks, deletes, selects all or shows the pro dialog. The checked flags
 * live on the CallRecord objects themselves, so getView, the selection handlers and the action
 * mode callback all read and reset the same list. Deleted records move into the caller's
 * deleteRecordList and an undo bar is shown.
 */
package polis.app.callrecorder.recordings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import polis.app.callrecorder.R;
import polis.app.callrecorder.helpers.BuyProDialog;
import polis.app.callrecorder.helpers.CallRecord;
import polis.app.callrecorder.helpers.DB;

public class RecordListAdapter extends ArrayAdapter<CallRecord> {

    private LayoutInflater mInflater;
    private Activity activity;
    private List<CallRecord> callRecordList;
    /**
     * Caller-owned list that receives each record removed by deleteSelectedRecords; nothing here
     * clears it.
     */
    private List<CallRecord> deleteRecordList;
    /**
     * Non-null only while the contextual bar is open; updateActionBar opens and finishes it, and
     * onDestroyActionMode sets it back to null.
     */
    ActionMode mActionMode;
    int checkBoxCount = 0;

    private UndoDeletedRecord mUndoDeletedRecord;
    DrawableBackgroundDownloader contactIconLazyLoad;
    int contactImageWidth;
    int contactImageHeight;


    public RecordListAdapter(Activity activity, int textViewResourceId,
                             List<CallRecord> callRecordList, List<CallRecord> deleteRecordsList,
                             UndoDeletedRecord mUndoDeletedRecord) {
        super(activity, textViewResourceId, callRecordList);
        mInflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.callRecordList = callRecordList;
        this.deleteRecordList = deleteRecordsList;
        this.mUndoDeletedRecord = mUndoDeletedRecord;

        // Downloaded photos are scaled to the placeholder's intrinsic size, so every row image has
        // the same dimensions.
        contactImageWidth = getContext().getResources().getDrawable(R.drawable.contact_photo).getIntrinsicWidth();
        contactImageHeight = getContext().getResources().getDrawable(R.drawable.contact_photo).getIntrinsicHeight();

        contactIconLazyLoad = new DrawableBackgroundDownloader(getContext(),contactImageWidth,contactImageHeight);
    }

    /**
     * Recounts checked records on each call. For example, with 3 checked it opens the bar if none
     * is open and sets the title to "3"; with 0 it finishes the bar. The activity must be an
     * ActionBarActivity for the cast to succeed.
     */
    private void updateActionBar() {
        checkBoxCount=0;
        for (int i = 0; i < callRecordList.size(); i++) {
            if (callRecordList.get(i).isChecked) {
                checkBoxCount++;
            }
        }
        if (checkBoxCount==0) {
            if (mActionMode!=null) {
                mActionMode.finish();
                mActionMode = null;
            }
        }
        else {
            if (mActionMode==null) {
                mActionMode = ((ActionBarActivity)activity).startSupportActionMode(mActionModeCallback);
            }
        }
        if (mActionMode!=null)
            mActionMode.setTitle(String.valueOf(checkBoxCount));
    }
    /**
     * Keeps a row's image views so recycled rows can be rebound without looking them up again; it
     * is stored as the row's tag.
     */
    static class ViewHolder {
        protected TextView text;
        protected ImageView imgContactPhoto;
        protected ImageView imgLockState;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder viewHolder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.record, null);

            // The ViewHolder avoids calling findViewById() every time
            viewHolder = new ViewHolder();
            viewHolder.imgContactPhoto = (ImageView) convertView.findViewById(R.id.contactPhoto);
            viewHolder.imgLockState = (ImageView) convertView.findViewById(R.id.lockState);
            convertView.setTag(viewHolder);
            viewHolder.imgContactPhoto.setTag(callRecordList.get(position));
            viewHolder.imgLockState.setTag(callRecordList.get(position));
        } else {
            // The viewHolder allows to avoid to always call findViewById() on
            // each row.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Text, icons, selection state and the photo listener are bound only when the record at
        // this position is non-null.
        if (callRecordList.get(position) != null) {
            TextView contactName = (TextView) convertView.findViewById(R.id.contactName);
            contactName.setText(callRecordList.get(position).getContactName());
            TextView contactPhone = (TextView) convertView
                    .findViewById(R.id.contactPhone);
            contactPhone.setText(callRecordList.get(position).getPhoneNumber());
            TextView callDate = (TextView) convertView.findViewById(R.id.callDate);
            // Shows the call time as year.month.day hour:minute in the device's local time zone.
            Time tmpTime = new Time();
            tmpTime.set(callRecordList.get(position).getCallTime());
            callDate.setText(tmpTime
                    .format("%Y.%m.%d %H:%M"));
            ImageView callState = (ImageView) convertView.findViewById(R.id.callState);
            // Any call state containing "In" gets the incoming icon; every other value gets the
            // outgoing icon.
            if (callRecordList.get(position).getCallState().contains("In")) {
                callState.setImageResource(R.drawable.ic_phone2_in);
            } else {
                callState.setImageResource(R.drawable.ic_phone2_out);
            }
            // Only lock status 1 shows the lock icon; any other value clears the image so a
            // recycled row loses an earlier lock icon.
            if(callRecordList.get(position).getLockStatus()==1){
                viewHolder.imgLockState.setImageResource(R.drawable.ic_content_lock);
            }
            else {
                viewHolder.imgLockState.setImageDrawable(null);
            }
            // A checked row shows the checked image instead of loading a photo. setActivated
            // exists only from Honeycomb on, hence the version check.
            if(callRecordList.get(position).isChecked==true) {
                viewHolder.imgContactPhoto.setImageResource(R.drawable.contact_photo_checked);
                convertView.setSelected(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    convertView.setActivated(true);
                }
            }
            else {
                // loadDrawable also remaps this recycled ImageView to the current number, so a
                // pending photo for the row's earlier record is discarded when it arrives.
                contactIconLazyLoad.loadDrawable(
                        callRecordList.get(position).getPhoneNumber(),
                        viewHolder.imgContactPhoto, getContext().getResources().getDrawable(R.drawable.contact_photo));
                convertView.setSelected(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    convertView.setActivated(false);
                }
            }

            // Final copies let the anonymous listener capture them. The listener is replaced on
            // every bind, so it always toggles the current position.
            final View finalConvertView = convertView;
            final ViewHolder finalViewHolder = viewHolder;
            viewHolder.imgContactPhoto.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    selectItem(position,finalConvertView, finalViewHolder, v);
                }
            });
        }
        // Returning true consumes the long press, so the row's click listener does not also start
        // playback.
        final View finalConvertView = convertView;
        final ViewHolder finalViewHolder = viewHolder;
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                selectItem(position,finalConvertView, finalViewHolder, v);
                return true;
            }
        });
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playItem(position);
            }
        });
        return convertView;
    }

    /**
     * Sets the checked image first, then plays the scale animation on it and clears the animation
     * when it ends.
     */
    private void StartPhotoToCheckboxAnimation(View view,final ViewHolder viewHolder){
        Animation anim = AnimationUtils.loadAnimation(view.getContext(), R.anim.scale);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                viewHolder.imgContactPhoto.clearAnimation();
            }


            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
       viewHolder.imgContactPhoto.setImageResource(R.drawable.contact_photo_checked);
       viewHolder.imgContactPhoto.startAnimation(anim);
    }
    /**
     * Does not set an image itself; selectItem calls loadDrawable first, so the photo or
     * placeholder is already in place before the animation starts.
     */
    private void StartCheckboxToPhotoAnimation(View view,final ViewHolder viewHolder){
        Animation anim = AnimationUtils.loadAnimation(view.getContext(), R.anim.scale);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                viewHolder.imgContactPhoto.clearAnimation();
            }


            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        viewHolder.imgContactPhoto.startAnimation(anim);
    }

    /**
     * Toggles the lock on each checked record. Locking inserts "_lock" before the last "." of the
     * file name, and unlocking removes that "_lock". The stored path and lock state change only
     * when the file was renamed.
     */
    private void lockSelectedRecords () {
        // The lookahead matches only a dot with no later dot or slash, i.e. the one before the
        // extension. For example, "/rec/a.b.3gp" becomes "/rec/a.b_lock.3gp" when locked and
        // returns to "/rec/a.b.3gp" when unlocked. Each checked record is written to the database
        // whether or not its rename succeeded.
        DB db = new DB(getContext());
        for (int i = 0; i < callRecordList.size(); i++) {
            if (callRecordList.get(i).isChecked == true) {
                if(callRecordList.get(i).getLockStatus()==0) {
                    File from = new File(callRecordList.get(i).getFileName());
                    String newFileName = callRecordList.get(i).getFileName().replaceFirst("\\.(?=[^./]*$)", "_lock.");
                    File to = new File(newFileName);
                    if (from.renameTo(to)) {
                        callRecordList.get(i).setLock(1);
                        callRecordList.get(i).setFileName(newFileName);
                    }
                }
                else {
                    File from = new File(callRecordList.get(i).getFileName());
                    String newFileName = callRecordList.get(i).getFileName().replaceFirst("_lock\\.(?=[^./]*$)", ".");
                    File to = new File(newFileName);
                    if (from.renameTo(to)) {
                        callRecordList.get(i).setLock(0);
                        callRecordList.get(i).setFileName(newFileName);
                    }
                }
                db.updateRecord(callRecordList.get(i));
            }
        }
        notifyDataSetChanged();
        db.close();
    }

    /**
     * Only shows the pro dialog; selection and the action bar stay as they are.
     */
    private void shareSelectedRecords () {
        BuyProDialog buyProDialog = new BuyProDialog(activity);
        buyProDialog.show();
    }

    /**
     * Two passes avoid changing callRecordList while iterating over it. The first pass collects
     * unlocked checked records and unchecks locked ones, which stay in the list. The second pass
     * removes every entry of deleteRecordList from callRecordList. Removing a record that is
     * already gone has no effect. Since the adapter was built on callRecordList,
     * notifyDataSetChanged is enough to update the rows. countDeleted counts only this call's
     * additions; two deletions give "2 " followed by the deleted string.
     */
    private void deleteSelectedRecords () {
        int countDeleted = 0;
        for (Iterator<CallRecord> iterator = callRecordList.iterator(); iterator
                .hasNext();) {
            CallRecord element = iterator.next();
            if (element.isChecked == true) {
                if ((element.getLockStatus() != 1)) {
                    deleteRecordList.add(element);
                    countDeleted++;
                }
                else {
                    element.isChecked=false;
                    notifyDataSetChanged();
                }
            }
        }
        for (Iterator<CallRecord> iterator = deleteRecordList.iterator(); iterator
                .hasNext();) {
            CallRecord element = iterator.next();
            callRecordList.remove(element);
        }
        notifyDataSetChanged();
        if (countDeleted > 0) {
            mUndoDeletedRecord.showUndoBar(
                    false,
                    String.valueOf(countDeleted) + " "
                            + getContext().getResources().getString(R.string.deleted), null,
                    null);
        }
    }
    /**
     * After all rows are checked, Reset cancels pending photo loads and clears the view map, so no
     * late photo replaces a checked image.
     */
    private void selectAll (MenuItem item) {
        for (int i = 0; i < callRecordList.size(); i++) {
            if (callRecordList.get(i).isChecked == false) {
                callRecordList.get(i).isChecked = true;
            }
        }
        updateActionBar();
        contactIconLazyLoad.Reset();
        notifyDataSetChanged();
    }
    /**
     * Lock and delete finish the mode, which runs onDestroyActionMode and unchecks every record.
     * Share and select-all leave the bar open.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_lock:
                    lockSelectedRecords();
                    mode.finish(); // Action picked, so close the CAB
                    return true;
                case R.id.menu_share:
                    shareSelectedRecords();
                    return true;
                case R.id.menu_delete:
                    deleteSelectedRecords();
                    mode.finish(); // Action picked, so close the CAB
                    return true;
                case R.id.menu_select_all:
                    selectAll(item);
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Unchecks every record. The downloader is reset and the list redrawn only when
            // something was actually unchecked, so the rows reload their photos. Nulling
            // mActionMode lets updateActionBar open a new bar on the next selection.
            boolean isChanged=false;
            for (int i = 0; i < callRecordList.size(); i++) {
                if (callRecordList.get(i).isChecked == true) {
                    callRecordList.get(i).isChecked = false;
                    isChanged=true;
                }
            }
            if(isChanged) {
                contactIconLazyLoad.Reset();
                notifyDataSetChanged();
            }
            mActionMode = null;
        }
    };

    private void playItem(int position) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        Uri uri = Uri.parse("file://" + callRecordList.get(position).getFileName());
        intent.setDataAndType(uri, "audio/3gp");
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles the record's flag, then updates the row. When unchecking, the photo load is queued
     * before the animation so the placeholder or cached photo is shown as the image scales in.
     * updateActionBar runs last, so the title reflects the new count.
     */
    private void selectItem(int position,View converView,ViewHolder holder,View v) {
        callRecordList.get(position).isChecked = !callRecordList
                .get(position).isChecked;
        if (callRecordList.get(position).isChecked == true) {
            StartPhotoToCheckboxAnimation(v,holder);
            converView.setSelected(true);
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                converView.setActivated(true);
            }
        }
        else {
            contactIconLazyLoad.loadDrawable(callRecordList.get(position).getPhoneNumber(),holder.imgContactPhoto,getContext().getResources().getDrawable(R.drawable.contact_photo));
            StartCheckboxToPhotoAnimation(v,holder);
            converView.setSelected(false);
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                converView.setActivated(false);
            }
        }
        updateActionBar();
    }
}
