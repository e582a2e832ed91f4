/*
 * Loads contact photos for list rows off the UI thread and keeps recent ones in memory. A caller
 * asks for a phone number's photo for an ImageView; a cached drawable is shown at once, otherwise
 * the placeholder is shown and a job is queued on a small thread pool. The job looks up the
 * contact photo, scales it to the size given at construction, caches it, and posts it back through
 * a Handler made on the caller's thread. That Handler applies the result only if the view still
 * maps to the same number in mImageViews, so recycled rows never show a late photo for an earlier
 * number.
 */
package polis.app.callrecorder.recordings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import polis.app.callrecorder.R;
import polis.app.callrecorder.helpers.PhoneContacts;

public class DrawableBackgroundDownloader {

    /**
     * Bound on mChacheController; once the list grows past it, the older half is dropped.
     */
    public static int MAX_CACHE_SIZE = 40;
    /**
     * Values are soft references, so the garbage collector may clear them under memory pressure; a
     * cleared entry reads as a miss and the photo is loaded again.
     */
    private final Map<String, SoftReference<Drawable>> mCache = new HashMap<String, SoftReference<Drawable>>();
    /**
     * Holds strong references to the most recently cached drawables, so their soft references in
     * mCache are not cleared while they stay in this list.
     */
    private final LinkedList<Drawable> mChacheController = new LinkedList<Drawable>();
    /**
     * Latest phone number requested for each view; a result is applied only while this entry still
     * matches its number.
     */
    private final Map<ImageView, String> mImageViews = Collections
            .synchronizedMap(new WeakHashMap<ImageView, String>());
    public int THREAD_POOL_SIZE = 3;
    private ExecutorService mThreadPool;
    Context context;
    int contactImageWidth=0;
    int contactImageheight=0;
    PhoneContacts contact;

    public DrawableBackgroundDownloader(Context current,int contactImageWidth,int contactImageheight) {
        this.context = current;
        this.contactImageWidth =  contactImageWidth;
        this.contactImageheight = contactImageheight;
        this.contact = new PhoneContacts(current);
        this.mThreadPool = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
    }

    /**
     * The new pool is installed before the old one is shut down, so loads queued afterwards go to
     * a live pool. shutdownNow drops queued jobs and interrupts running ones, and clearing
     * mImageViews makes the handler of any job that still finishes find no entry and drop its
     * result.
     */
    public void Reset() {
        ExecutorService oldThreadPool = mThreadPool;
        mThreadPool = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
        oldThreadPool.shutdownNow();
        mChacheController.clear();
        mCache.clear();
        mImageViews.clear();
    }

    /**
     * Must run on a thread with a Looper, normally the UI thread, because queueJob builds its
     * Handler on the calling thread.
     */
    public void loadDrawable(final String phoneNumber,
                          final ImageView imageView, Drawable placeholder) {
        mImageViews.put(imageView, phoneNumber);
        Drawable drawable = getDrawableFromCache( phoneNumber);

        if (drawable != null) {
            imageView.setImageDrawable(drawable);
        } else {
            imageView.setImageDrawable(placeholder);
            queueJob(phoneNumber, imageView, placeholder);
        }
    }

    /**
     * Returns null both when the number was never cached and when its soft reference has been
     * cleared.
     */
    private Drawable getDrawableFromCache(String url) {
        if (mCache.containsKey(url)) {
            return mCache.get(url).get();
        }
        return null;
    }

    /**
     * Example with MAX_CACHE_SIZE 40: at 41 held drawables, the first 20 are removed, leaving 21,
     * and the add brings it to 22.
     */
    private synchronized void putDrawableInCache(String phoneNumber,Drawable drawable) {
        int chacheControllerSize = mChacheController.size();
        if (chacheControllerSize > MAX_CACHE_SIZE)
            mChacheController.subList(0, MAX_CACHE_SIZE / 2).clear();
        mChacheController.addLast(drawable);
        mCache.put(phoneNumber, new SoftReference<Drawable>(drawable));
    }

    private void queueJob(final String phoneNumber,
                          final ImageView imageView, final Drawable placeholder) {
        /* Create handler in UI thread. */
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Runs on the thread that called loadDrawable. The view must still be mapped to
                // this number and be visible, so a row reused for another contact keeps its own
                // image.
                String tag = mImageViews.get(imageView);
                if (tag != null && tag.equals(phoneNumber)&&imageView.isShown()) {
                    if (msg.obj != null) {
                        imageView.setImageDrawable((Drawable) msg.obj);
                    } else {
                        imageView.setImageDrawable(placeholder);
                    }
                }
            }
        };

        mThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                // The result is cached even when the view is no longer shown, but it is only
                // posted back to the view while the view is shown.
                final Drawable bmp = downloadDrawable(phoneNumber);
                putDrawableInCache(phoneNumber, bmp);
                if (imageView.isShown()) {
                    Message message = Message.obtain();
                    message.obj = bmp;
                    Log.d(null, "Item downloaded: " + phoneNumber);
                    handler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Starts from the default contact drawable and replaces it only when a photo is found. The
     * photo is then scaled to the configured width and height without filtering.
     */
    private Drawable downloadDrawable(String phoneNumber) {
        Drawable drawable = context.getResources().getDrawable(R.drawable.contact_photo);
        Bitmap photo = null;
        contact = new PhoneContacts(context);
        photo = contact.openPhoto(phoneNumber);
        if(photo!=null) {
            photo =  Bitmap.createScaledBitmap(photo, contactImageWidth, contactImageheight, false);
            drawable = new BitmapDrawable(context.getResources(), photo);
        }
        return drawable;
    }
}
