/*
 * Backs a list of blacklist or whitelist entries read from a content URI, filling in contact names
 * and photos in the background. bindView reads number, name, contact id and photo id from each
 * row, queues a lookup when the cached contact info is missing or differs, and asks for the row's
 * photo. A low-priority caller-id thread drains that queue, queries the phone lookup provider,
 * caches the result and writes changed values back to the URI, which makes the hosting activity
 * query again. Photos take a separate path: pending image views are handed to a HandlerThread that
 * batch-loads photo blobs into a soft-reference cache and signals the UI thread to show them. Edit
 * mode shows check boxes tracked in a shared map keyed by per-number delete info objects, and
 * delete removes rows by contact id or by reversed number.
 */
package com.oppo.blacklist.adapter;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.oppo.blacklist.R;
import com.oppo.blacklist.activity.CustomBlackListActivity;
import com.oppo.blacklist.activity.CustomWhiteListActivity;
import com.oppo.blacklist.handler.BlacklistActionListener;
import com.oppo.blacklist.handler.BlacklistActionModeHandler;
import com.oppo.blacklist.handler.BlacklistItemDeleteInfo;
import com.oppo.blacklist.provider.BlacklistConstDefine;
import com.oppo.blacklist.utils.BlockUtils;
import com.oppo.blacklist.utils.ConfigUtils;
import com.oppo.util.OppoAnimationHelper;
import com.oppo.util.OppoMultiSelectHelper;
import com.oppo.widget.OppoOptionMenuBar;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as its own caller-id worker (run), as the pre-draw listener that starts that worker, and as
 * the callback for the photo handler. The UI thread, the caller-id thread and the photo loader
 * thread all share the caches declared below.
 */
public class BlackAndWhiteListAdapter extends ResourceCursorAdapter implements Runnable,
        ViewTreeObserver.OnPreDrawListener, BlacklistActionListener, Handler.Callback {
    private static final String TAG = "BlackAndWhiteListAdapter";
    private static final boolean DEBUG = true;

    /**
     * Maps a photo id to its decoded bitmap and is synchronized because the loader thread writes
     * it while the UI thread reads it. A key mapped to null marks a photo that could not be
     * loaded. A soft reference that has been cleared is dropped on the next lookup, so that photo
     * is fetched again.
     */
    private Map<Long, SoftReference<Bitmap>> mBitmapCache = null;
    /**
     * When false, updateOppoOptionMenuBar changes the delete item's enabled state without
     * invalidating the menu bar.
     */
    boolean mCanInvalidate = true;
    private OppoOptionMenuBar mOptionMenuBar;
    /**
     * When true, bindView animates a check box in or out only when its visibility actually
     * changes; otherwise it just sets the visibility.
     */
    protected boolean mCanDoAnimation = false;
    /**
     * Holds the entries selected in edit mode; bindView shows a row as checked when that row's
     * delete info object is a key here. setCheckBoxState replaces the map object and
     * getCheckBoxStates returns it, so the adapter and its callers work on the same instance.
     */
    private HashMap<BlacklistItemDeleteInfo, Boolean> mCheckBoxState =
            new HashMap<BlacklistItemDeleteInfo, Boolean>();
    /**
     * Must be set before the first bindView, which asks it whether edit mode is on; while it is
     * null every bindView ends in its catch block.
     */
    private BlacklistActionModeHandler mBlacklistActionModeHandler = null;
    private OppoAnimationHelper mAnimationIn = null;
    private OppoAnimationHelper mAnimationOut = null;
    /**
     * Starts true, so isEmpty reports a non-empty list until the host calls setLoading(false).
     */
    private boolean mLoading = true;
    /**
     * Refreshed from the config switch in onResume; it drives areAllItemsEnabled and the enabled
     * state of every name view.
     */
    private boolean mIsAllItemEnabled = false;

    /**
     * Created on the constructing thread, so its messages run on that thread's looper. REDRAW
     * rebinds the visible rows after the caller-id thread updates the cache, and START_THREAD
     * launches that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REDRAW:
                    log("handleMessage REDRAW");
                    notifyDataSetChanged();
                    break;
                case START_THREAD:
                    startRequestProcessing();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Set by the first bindView when it registers the pre-draw listener and cleared by the first
     * onPreDraw, so the start of the caller-id thread is scheduled only once.
     */
    private boolean mFirst;
    private static final int REDRAW = 1;
    private static final int START_THREAD = 2;
    /**
     * Loop flag of the caller-id thread; it is volatile because stopRequestProcessing sets it from
     * another thread.
     */
    private volatile boolean mDone;
    /**
     * True while a MESSAGE_REQUEST_LOADING is queued, so repeated loadPhoto calls collapse into
     * one message.
     */
    private boolean mLoadingRequested;
    /**
     * While paused, new photo requests are only recorded, loaded bitmaps are not cached and
     * MESSAGE_PHOTOS_LOADED is ignored.
     */
    private boolean mPaused;
    /**
     * Delivers photo loader messages to handleMessage below, on the constructing thread's looper;
     * the loader thread uses it to report MESSAGE_PHOTOS_LOADED.
     */
    private final Handler mMainThreadHandler = new Handler(this);
    /**
     * Replaced on every startRequestProcessing; stopRequestProcessing interrupts whichever thread
     * was started last.
     */
    private Thread mCallerIdThread;
    /**
     * Created lazily on the first MESSAGE_REQUEST_LOADING and discarded by stop.
     */
    private LoaderThread mLoaderThread;

    private static final String LOADER_THREAD_NAME = "PhotoLoader";
    private static final String[] EMPTY_STRING_ARRAY = new String[0];
    /**
     * These codes reuse the values of REDRAW and START_THREAD without clashing, because they are
     * sent only through mMainThreadHandler and never through mHandler.
     */
    private static final int MESSAGE_REQUEST_LOADING = 1;
    private static final int MESSAGE_PHOTOS_LOADED = 2;
    /**
     * Projection for the batched photo query. loadPhotosFromDatabase reads column 0 as the id and
     * column 1 as the photo blob, so the order matters.
     */
    private final String[] COLUMNS = new String[] {
            Data._ID, Photo.PHOTO
    };

    private Context mContext;
    /**
     * Set to this adapter by the first bindView. While it is null, each bindView tries to register
     * the pre-draw listener; once it is set, none does.
     */
    public ViewTreeObserver.OnPreDrawListener mPreDrawListener;

    /**
     * Contact name info
     */
    static final class BlacklistItemInfo {
        /**
         * Contact display name; null when the lookup found no contact.
         */
        public String name;

        public String number;

        /**
         * Set to -1 when no contact matched the number, which delete later reads as "remove by
         * number".
         */
        public long contactId;

        /**
         * Stays 0 when the contact has no photo or no contact matched, and loadPhoto then shows
         * the default picture.
         */
        public long photoId;

        /** Empty object */
        public final static BlacklistItemInfo EMPTY = new BlacklistItemInfo();
    }

    /**
     * ListView items
     */
    final class BlacklistItemViews {
        TextView nameView;
        TextView numberView;
        ImageView photoView;
        CheckBox checkBox;
    }

    /** Constructor */
    public BlackAndWhiteListAdapter(Context context, Uri uri) {
        // Passes a null cursor, so rows appear only once the host supplies a cursor.
        super(context, R.layout.oppo_black_and_white_list_item, null);

        mContext = context;
        // Both contact and photo caches are synchronized maps because background threads write
        // them while bindView reads them on the UI thread.
        mBitmapCache = Collections.synchronizedMap(new HashMap<Long, SoftReference<Bitmap>>());
        mBlacklistItemInfo = Collections.synchronizedMap(new HashMap<String, BlacklistItemInfo>());
        mRequests = new LinkedList<CallerInfoQuery>();
        mPreDrawListener = null;
        // A concurrent map, so the loader thread can walk the pending photo ids while the UI
        // thread adds and removes views.
        mPendingRequests = new ConcurrentHashMap<ImageView, Long>();
        mBlacklistItemDeleteInfo = new HashMap<String, BlacklistItemDeleteInfo>();
        // Every write-back in updateDataBase and every delete targets this URI.
        mUri = uri;
    }

    private Uri mUri;

    /** View.OnPreDrawListener */
    public boolean onPreDraw() {
        // Starts the caller-id thread one second after the first pre-draw pass, and clearing
        // mFirst ensures this start is scheduled only once.
        if (mFirst) {
            mHandler.sendEmptyMessageDelayed(START_THREAD, 1000);
            mFirst = false;
        }
        // Returning true lets every draw go ahead; after the first pass the listener stays
        // registered but does nothing.
        return true;
    }

    public void setLoading(boolean loading) {
        mLoading = loading;
    }

    public void onResume() {
        // Re-reads the switch and posts REDRAW, so every visible row picks up the new enabled
        // state.
        mIsAllItemEnabled = ConfigUtils.getSwitchSatus(mContext);
        mHandler.sendEmptyMessage(REDRAW);
    }

    /** BaseAdapater */
    public boolean isEmpty() {
        // While the host reports loading, the list never counts as empty, so a ListView does not
        // show its empty view before the first cursor arrives.
        if (mLoading) {
            return false;
        }
        return super.isEmpty();
    }

    public boolean areAllItemsEnabled() {
        return mIsAllItemEnabled;
    }

    /**
     * get contact info.
     */
    public BlacklistItemInfo getContactInfo(String number) {
        // Returns null for a number that has never been bound, and the EMPTY placeholder while
        // that number's lookup is still queued or was skipped.
        return mBlacklistItemInfo.get(number);
    }

    /**
     * Each call resets mDone and starts a new minimum-priority thread running run(); the reference
     * to any earlier thread is overwritten.
     */
    public void startRequestProcessing() {
        mDone = false;
        mCallerIdThread = new Thread(this, "blacklist_callerId");
        mCallerIdThread.setPriority(Thread.MIN_PRIORITY);
        mCallerIdThread.start();
    }

    public void stopRequestProcessing() {
        // The interrupt cuts short the 50 ms wait in run, so the loop sees mDone promptly; a
        // queryContactInfo call that is already running still completes.
        mDone = true;
        if (mCallerIdThread != null)
            mCallerIdThread.interrupt();
    }

    public void clearCache() {
        // After clearing, the next bind of each row queues a fresh lookup, because a missing cache
        // entry is what triggers enqueueRequest.
        synchronized (mBlacklistItemInfo) {
            mBlacklistItemInfo.clear();
        }
    }

    /**
     * clear action_mode cache.
     */
    public void clearActionModeCache() {
        // Afterwards, bindView and getBlacklistItemDeleteInfo create a fresh delete info object
        // for each number.
        synchronized (mBlacklistItemDeleteInfo) {
            mBlacklistItemDeleteInfo.clear();
        }
    }

    /** Callerlist qeury parameters */
    final class CallerInfoQuery {
        String number;
        String name;
        long photoId;
        long contactId;
    }

    /**
     * Update black list string.
     */
    private void updateDataBase(CallerInfoQuery ciq, BlacklistItemInfo ci) {

        // Compares the values the row holds (carried in the request) with the values the lookup
        // found. Only a difference in name, photo id or contact id causes a write, so a lookup
        // that confirms the row does not start another query-and-rebind cycle.
        if (TextUtils.equals(ciq.name, ci.name)
                && Long.compare(ciq.photoId, ci.photoId) == 0
                && Long.compare(ciq.contactId, ci.contactId) == 0) {
            log("same values not update!");
        } else {
            // Update the call log name and photoid with the new name and
            // photoid
            log("updateCallLog");
            // Writes the looked-up values into every row with this exact number. For example, a
            // row stored with name null and contactid -1, whose number now matches a contact, gets
            // that contact's name, photo id and id.
            ContentValues cv = new ContentValues();
            cv.put("name",
                    ci.name);
            cv.put("photoid",
                    ci.photoId);
            cv.put("contactid",
                    ci.contactId);
            try {
                mContext.getContentResolver().update(
                        mUri,
                        cv,
                        "number=?", new String[] {
                            ciq.number
                        });

                // Reloading through the hosting activity gives the adapter a cursor with the new
                // values, so on the next bindView the row and the cache agree and nothing is
                // queued.
                startQuery();
            } catch (SQLiteDiskIOException sqle) {
                Log.w(TAG, "Exception while updating call info", sqle);
            } catch (SQLiteFullException sqfe) {
                Log.w(TAG, "Exception while updating call info", sqfe);
            } catch (SQLiteDatabaseCorruptException sqce) {
                Log.w(TAG, "Exception while updating call info", sqce);
            }
        }

    }

    /**
     * FIFO queue of lookups, filled by bindView on the UI thread and drained by run on the
     * caller-id thread. It is also the monitor that both sides wait and notify on.
     */
    private final LinkedList<CallerInfoQuery> mRequests;

    /**
     * Called by caller id query handler to schedule caller-id db query
     */
    private void enqueueRequest(String number, String name, Long photoId,
            Long contactId) {
        CallerInfoQuery ciq = new CallerInfoQuery();
        ciq.number = number;
        ciq.name = name;
        ciq.photoId = photoId;
        ciq.contactId = contactId;

        synchronized (mRequests) {
            mRequests.add(ciq);
            // notifyAll wakes the caller-id thread if it is inside its 50 ms wait, so the request
            // is picked up without waiting out the timeout.
            mRequests.notifyAll();
        }
    }

    private void queryContactInfo(CallerInfoQuery ciq) {

        // Lookups run only when the block setting is on. Otherwise the request is dropped and the
        // number keeps its current cache entry, such as the EMPTY placeholder.
        if (BlockUtils.getBlockSetting(mContext)) {
            log("queryContactInfo+ number:" + ciq.number);
            BlacklistItemInfo info = mBlacklistItemInfo.get(ciq.number);
            log("queryContactInfo+ info:" + info);
            log("queryContactInfo+query");

            // An empty number is neither looked up nor written back.
            if (!ciq.number.isEmpty()) {
                // The PhoneLookup filter URI matches the number against contact phone numbers;
                // Uri.encode keeps characters such as '+' or '#' from breaking the path segment.
                final Cursor phonesCursor = mContext.getContentResolver().query(
                        Uri.withAppendedPath(
                                PhoneLookup.CONTENT_FILTER_URI,
                                Uri.encode(ciq.number)),
                        BlacklistConstDefine.PhoneContents.PHONES_PROJECTION, null, null,
                        null);
                if (phonesCursor != null) {
                    // When several contacts share the number, only the first matching contact is
                    // used.
                    if (phonesCursor.moveToFirst()) {
                        // query database success
                        info = new BlacklistItemInfo();
                        info.number = ciq.number;
                        info.name = phonesCursor.getString(phonesCursor
                                .getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME));
                        info.contactId = phonesCursor.getLong(phonesCursor
                                .getColumnIndexOrThrow(PhoneLookup._ID));

                        // A null photo id column leaves photoId at 0, which loadPhoto treats as no
                        // photo.
                        if (!phonesCursor.isNull(phonesCursor
                                .getColumnIndexOrThrow(PhoneLookup.PHOTO_ID))) {
                            info.photoId = phonesCursor
                                    .getLong(phonesCursor
                                            .getColumnIndexOrThrow(PhoneLookup.PHOTO_ID));
                        }

                        log("queryContactInfo+query info.photoId"
                                + info.photoId);

                        mBlacklistItemInfo.put(ciq.number, info);
                        // notify handler
                        synchronized (mRequests) {
                            // REDRAW is posted only when the queue is empty, so a burst of lookups
                            // ends in one rebind rather than one per number.
                            if (mRequests.isEmpty()) {
                                mHandler.sendEmptyMessage(REDRAW);
                            }
                        }
                    } else {// no matching contact
                        // No contact matched, so the cache gets a record with contact id -1 and no
                        // name. updateDataBase then writes that record into the row, and delete
                        // later treats -1 as "remove by number".
                        log("null phonesCursor count is zero name to null");
                        info = new BlacklistItemInfo();
                        info.number = ciq.number;
                        info.contactId = -1;
                        info.name = null;
                        mBlacklistItemInfo.put(ciq.number, info);

                        // notify handler
                        synchronized (mRequests) {
                            if (mRequests.isEmpty()) {
                                mHandler.sendEmptyMessage(REDRAW);
                            }
                        }

                    }

                    phonesCursor.close();
                } else {// the phonesCursor is null
                    // A null cursor is handled the same way as no match, so the row is marked as
                    // not belonging to a contact.
                    log("null phonesCursor update name  to null");
                    info = new BlacklistItemInfo();
                    info.number = ciq.number;
                    info.contactId = -1;
                    info.name = null;

                    mBlacklistItemInfo.put(ciq.number, info);

                    // notify handler
                    synchronized (mRequests) {
                        if (mRequests.isEmpty()) {
                            mHandler.sendEmptyMessage(REDRAW);
                        }
                    }
                }

                log("queryContactInfo+ before updateCallLoginfo:" + info);

                // info is non-null on every path that reaches this point; the write-back brings
                // the stored row in line with the cache.
                if (info != null) {
                    log("updateCallLog:info.name = " + info.name + ", info.number = "
                            + info.number + ", info.photoId = " + info.photoId
                            + ",info.contactId = " + info.contactId);

                    updateDataBase(ciq, info);
                }
            }
        }
    }

    // ////////////////////////////////////////////////////////////////////////////
    public void run() {
        // Polls with a 50 ms wait instead of blocking without limit, so a set mDone is noticed
        // within one wait even without an interrupt.
        while (!mDone) {
            CallerInfoQuery ciq = null;
            synchronized (mRequests) {
                if (!mRequests.isEmpty()) {
                    ciq = mRequests.removeFirst();
                } else {
                    try {
                        mRequests.wait(50L);
                    } catch (InterruptedException ie) {
                        // Ignore and continue processing requests
                    }
                }
            }

            // The lookup runs outside the lock, so bindView can keep enqueueing while a query is
            // in progress.
            if (ciq != null) {
                queryContactInfo(ciq);
            }
        }
    }

    // //////////////////////////////////////////////////////////////////////////////

    Map<String, BlacklistItemInfo> mBlacklistItemInfo;
    /**
     * Maps a number to the delete info object used for its row. Keeping one object per number lets
     * the same instance act as the key in mCheckBoxState across rebinds.
     */
    private HashMap<String, BlacklistItemDeleteInfo> mBlacklistItemDeleteInfo;

    /**
     * {@inheritDoc}
     * 
     * @see android.widget.ResourceCursorAdapter#newView(android.content.Context,
     *      android.database.Cursor, android.view.ViewGroup)
     */
    @Override
    public View newView(Context context, Cursor cur, ViewGroup parent) {
        // Stores the child views in a holder on the view's tag, so bindView does not search the
        // view hierarchy for every row.
        View view = super.newView(context, cur, parent);

        BlacklistItemViews views = new BlacklistItemViews();
        views.nameView = (TextView) view.findViewById(R.id.oppo_item_name);
        views.photoView = (ImageView) view.findViewById(R.id.oppo_blacklist_icon);
        views.checkBox = (CheckBox) view.findViewById(R.id.blacklist_delete_checkbox);

        log("newView, views.checkBox = " + views.checkBox);
        view.setTag(views);
        return view;
    }

    /**
     * {@inheritDoc}
     * 
     * @see android.widget.ResourceCursorAdapter#bindView(android.view.View,
     *      android.content.Context, android.database.Cursor)
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Binds one row in this order: reads the stored columns, refreshes the delete info, sets
        // the check box, reconciles the row with the contact cache, starts the photo load and
        // chooses the text. Any exception skips the rest of the row but not the listener
        // registration at the end.
        log("bindView, pos = " + cursor.getPosition());

        log("mCheckBoxState.size() = " + mCheckBoxState.size());
        String callerName;
        try {
            final BlacklistItemViews views = (BlacklistItemViews) view.getTag();
            // bind & identify the item views
            String callerNumber = cursor
                    .getString(cursor
                            .getColumnIndexOrThrow("number"));
            callerName = cursor
                    .getString(cursor
                            .getColumnIndexOrThrow("name"));

            // contactid is read as a string and later parsed with Long.valueOf, so a null or
            // non-numeric value throws and lands in the catch.
            final String contactId = cursor
                    .getString(cursor
                            .getColumnIndexOrThrow("contactid"));

            // A null photoid column counts as 0, meaning no photo.
            long photoId = 0;
            if (!cursor
                    .isNull(cursor
                            .getColumnIndexOrThrow("photoid"))) {
                photoId = cursor
                        .getLong(cursor
                                .getColumnIndexOrThrow("photoid"));
            }

            // The delete info object is created once per number and its fields are refreshed on
            // every bind, so it mirrors the latest row.
            BlacklistItemDeleteInfo info = mBlacklistItemDeleteInfo.get(callerNumber);
            if (info == null) {
                info = new BlacklistItemDeleteInfo();

                mBlacklistItemDeleteInfo.put(callerNumber, info);
            }

            info.contactId = contactId;
            info.number = callerNumber;

            // Set checkBox's state.
            if (mBlacklistActionModeHandler.isEditMode()) {
                if (mCanDoAnimation) {
                    if (views.checkBox.getVisibility() != View.VISIBLE) {
                        mAnimationIn = OppoMultiSelectHelper.makeRightIn(context, null, 0);
                        mAnimationIn.start(false, null, views.checkBox);
                        views.checkBox.setVisibility(View.VISIBLE);
                    }
                } else {
                    views.checkBox.setVisibility(View.VISIBLE);
                }
            } else {// the checkbox should be gone
                if (mCanDoAnimation) {
                    if (views.checkBox.getVisibility() == View.VISIBLE) {
                        mAnimationOut = OppoMultiSelectHelper.makeRightOut(context,
                                null, View.GONE);
                        mAnimationOut.start(false, null, views.checkBox);
                        views.checkBox.setVisibility(View.GONE);

                    }
                } else {
                    views.checkBox.setVisibility(View.GONE);
                }
            }

            // Selection is recorded by the presence of the key, not by the Boolean value stored
            // for it.
            if (mCheckBoxState.containsKey(info)) {
                views.checkBox.setChecked(true);
            } else {
                views.checkBox.setChecked(false);
            }

            // Look for the cached contact's name

            BlacklistItemInfo ci = mBlacklistItemInfo.get(callerNumber);
            log("bindView() info = " + ci);

            log("bindView()" + callerNumber + callerName);

            // A real cached contact overrides the row's photo id, so a new photo shows before the
            // write-back and reload finish.
            if (ci != null && ci != BlacklistItemInfo.EMPTY) {
                photoId = ci.photoId;
                Log.d(TAG, "info != null photoId = " + photoId);
            }
            // Check if we have the Contact Info present in our cache
            if (ci == null) {
                log("bindView(),null");
                ci = BlacklistItemInfo.EMPTY;
                mBlacklistItemInfo.put(callerNumber, ci);

                enqueueRequest(callerNumber, callerName, photoId, Long.valueOf(contactId));
            } else if (ci != BlacklistItemInfo.EMPTY) {
                if ((!TextUtils.equals(ci.name, callerName))
                        || (Long.compare(ci.photoId, photoId) != 0)
                        || (Long.compare(ci.contactId, Long.valueOf(contactId)) != 0)) {

                    log("bindView(),enqueueRequest callerName and PHOTOID");
                    enqueueRequest(callerNumber, callerName, photoId, Long.valueOf(contactId));
                }
            }

            // Set the photo
            final ImageView viewToUse = views.photoView;
            this.loadPhoto(viewToUse, photoId);

            // Chooses the text in this order: the cached contact name; then the row's stored name,
            // but only while the entry is EMPTY; then the number. For example, EMPTY with a stored
            // name shows that name, while a looked-up record without a name shows the number.
            String displayName = ci.name;

            log("bindView(),info.name  = " + ci.name);
            log("bindView(), CallerName = " + callerName);
            log("bindView(),info.photoId  = " + ci.photoId);
            // if contact name is empty,show callerName
            if ((ci == BlacklistItemInfo.EMPTY) && !TextUtils.isEmpty(callerName)) {
                displayName = callerName;
            }

            if (TextUtils.isEmpty(displayName)) {
                views.nameView.setText(callerNumber);
            } else {
                views.nameView.setText(displayName);
            }
            
            // The enabled state follows the switch read in onResume, the same value that
            // areAllItemsEnabled reports.
            if(mIsAllItemEnabled){
                views.nameView.setEnabled(true);
            }else{
                views.nameView.setEnabled(false);
            }

        } catch (Exception e) {
            log("bindView() occur exceptions!");
        }
        // Registration happens once, on the view tree of the first row to bind; onPreDraw then
        // schedules the start of the caller-id thread.
        if (this.mPreDrawListener == null) {
            mFirst = true;
            this.mPreDrawListener = this;
            view.getViewTreeObserver().addOnPreDrawListener(this);
        }
    }

    /**
     * DEBUG is a compile-time constant, so every call writes to the info log.
     */
    private void log(String debugs) {
        if (DEBUG)
            Log.i(TAG, debugs);
    }

    /**
     * Fetches a single photo on the calling thread: it looks up the Data row by id, decodes its
     * photo blob with the given options, and returns null when the row or the blob is missing. The
     * cursor is closed even if decoding throws.
     */
    public Bitmap loadContactPhoto(Context context, long photoId,
            BitmapFactory.Options options) {

        Cursor photoCursor = null;
        Bitmap photoBm = null;

        try {
            Uri photoUri = ContentUris.withAppendedId(
                    Data.CONTENT_URI, photoId);
            photoCursor = context.getContentResolver().query(
                    photoUri,
                    new String[] {
                        Photo.PHOTO
                    },
                    null, // Selection
                    null, // Selection args
                    null);

            // Column 0 is the only projected column, the photo blob.
            if (photoCursor.moveToFirst() && !photoCursor.isNull(0)) {
                byte[] photoBytes = photoCursor.getBlob(0);
                photoBm = BitmapFactory.decodeByteArray(photoBytes, 0,
                        photoBytes.length, options);
            }

        } finally {
            if (photoCursor != null) {
                photoCursor.close();
            }
        }

        return photoBm;
    }

    public void setCanInvalidate(boolean mCanInvalidate) {
        this.mCanInvalidate = mCanInvalidate;
    }

    public void setCanDoAnimation(boolean mCanDoAnimation) {
        this.mCanDoAnimation = mCanDoAnimation;
    }

    public void setBlacklistActionModeHandler(
            BlacklistActionModeHandler blacklistActionModeHandler) {
        this.mBlacklistActionModeHandler = blacklistActionModeHandler;
    }

    public void setCheckBoxState(HashMap<BlacklistItemDeleteInfo, Boolean> checkBoxState) {
        this.mCheckBoxState = checkBoxState;
    }

    /**
     * Reads the adapter's cursor at its current position, so the caller must first move the cursor
     * to the wanted row. The returned object is the same one bindView uses for that number, with
     * its fields refreshed.
     */
    public BlacklistItemDeleteInfo getBlacklistItemDeleteInfo() {
        String contactId = getCursor().getString(
                getCursor().getColumnIndexOrThrow("contactid"));

        String callerNumber = getCursor().getString(
                getCursor().getColumnIndexOrThrow("number"));

        BlacklistItemDeleteInfo info = mBlacklistItemDeleteInfo.get(callerNumber);

        if (info == null) {
            info = new BlacklistItemDeleteInfo();
        }

        info.contactId = contactId;
        info.number = callerNumber;

        mBlacklistItemDeleteInfo.put(callerNumber, info);

        Log.d(TAG, "getBlacklistItemDeleteInfo info = " + info + ",info.num = " + info.number
                + ", info.contactId" + info.contactId);
        return info;
    }

    /**
     * Removes rows for the entry. With contact id -1 it matches on the reverse_number column;
     * otherwise it removes every row with that contact id, so all numbers of one contact go
     * together. The return value is always 0, however many rows were removed.
     */
    public int delete(BlacklistItemDeleteInfo blacklistItemDeleteInfo) {

        String callerNumber = blacklistItemDeleteInfo.number;
        String contactId = blacklistItemDeleteInfo.contactId;

        String checkNumber = BlacklistConstDefine
                .removeNumberPrefix(callerNumber);
        // getStrippedReversed drops non-dialable characters and reverses the rest, so "123-45"
        // becomes "54321", the form compared against the reverse_number column.
        String reverseNumber = PhoneNumberUtils
                .getStrippedReversed(checkNumber);

        Log.d(TAG, "delete num = " + callerNumber + ",number = "
                + checkNumber + ",strNormalizedNumber " + reverseNumber
                + ",contactId = " + contactId);
        // Long.valueOf throws on a null or non-numeric contact id; -1 is the value that
        // queryContactInfo stores when no contact matched.
        if ((Long.valueOf(contactId)) == -1) {
            mContext.getContentResolver().delete(
                    mUri,
                    "reverse_number= ?", new String[] {
                        String.valueOf(reverseNumber)
                    });
        } else {
            mContext.getContentResolver().delete(mUri,
                    "contactid= ?", new String[] {
                        contactId
                    });
        }

        return 0;
    }

    public void recoverRecord(BlacklistItemDeleteInfo blacklistItemDeleteInfo) {

    }

    public void setOppoOptionMenuBar(OppoOptionMenuBar mOppoOptionMenuBar) {
        this.mOptionMenuBar = mOppoOptionMenuBar;
    }

    /**
     * Delete is enabled only when at least one item is checked, and invalidation is skipped while
     * mCanInvalidate is false.
     */
    public void updateOppoOptionMenuBar(int checkedItemCount) {
        mOptionMenuBar.setMenuItemEnabled(R.id.delete, checkedItemCount != 0);
        if (mCanInvalidate) {
            mOptionMenuBar.invalidateOptionMenuBar();
        }
    }

    /**
     * Asks the hosting activity to query again; with any other kind of context nothing happens, so
     * written-back values appear only at the next query.
     */
    public void startQuery() {
        if (mContext instanceof CustomBlackListActivity) {
            ((CustomBlackListActivity) mContext).startQuery();
        } else if (mContext instanceof CustomWhiteListActivity) {
            ((CustomWhiteListActivity) mContext).startQuery();
        }
    }

    /**
     * Resumes processing of requests for contact photos.
     */
    public void resume() {
        // Unpausing sends a new load request only if views are still waiting. Photos that finished
        // loading while paused were never cached, so they are fetched again.
        mPaused = false;
        if (!mPendingRequests.isEmpty()) {
            requestLoading();
        }
    }

    public void pause() {
        mPaused = true;
    }

    /**
     * Stops loading images, kills the image loader thread and clears all
     * caches.
     */
    public void stop() {
        // Pausing first makes a loader pass that is still running skip caching. Quitting the
        // thread and clearing both maps means the next loadPhoto starts a new thread from scratch.
        pause();

        if (mLoaderThread != null) {
            mLoaderThread.quit();
            mLoaderThread = null;
        }
        mPendingRequests.clear();
        mBitmapCache.clear();
    }

    /**
     * Image views waiting for a photo, mapped to the id of the photo to load.
     */
    private final ConcurrentHashMap<ImageView, Long> mPendingRequests;

    /**
     * Load photo into the supplied image view. If the photo is already cached,
     * it is displayed immediately. Otherwise a request is sent to load the
     * photo
     * from the database.
     */
    public void loadPhoto(ImageView view, long photoId) {

        // Loads a photo only when the photo id is non-zero and the block setting is on. Otherwise
        // it shows the default picture and withdraws any earlier request for this view, so a
        // recycled view does not later receive another row's photo.
        if ((photoId != 0)
            && (BlockUtils.getBlockSetting(mContext))) {

            boolean loaded = loadCachedPhoto(
                    view, photoId);
            if (loaded) {

                // Removing the view cancels any stale request left over from an earlier row bound
                // to the same recycled view.
                mPendingRequests.remove(view);
            } else {
                // Keyed by view, so a recycled view's new photo id replaces its old one.
                mPendingRequests.put(view, photoId);
                if (!mPaused) {
                    // Send a request to start loading photos
                    requestLoading();
                }
            }
        } else {// photoId == 0, push blacklist default pictuce.
            Log.d(TAG, "loadPhoto photoId == 0");
            view.setImageResource(R.drawable.ic_contact_picture_blacklist);
            mPendingRequests.remove(view);
        }
    }

    /**
     * Shows the cached photo in the supplied image view, if there is one.
     * Returns true if the photo was found in the cache.
     */
    private boolean loadCachedPhoto(ImageView view, long photoId) {
        boolean isLoad = false;
        // A cleared soft reference is removed here so that obtainPhotoIdsToLoad, which skips ids
        // already present in the cache, fetches that photo again.
        SoftReference<Bitmap> ref = mBitmapCache.get(photoId);
        Bitmap photo = null;
        Log.d(TAG, "loadCachedPhoto");
        if (ref != null) {
            photo = ref.get();

            if (photo == null) {
                mBitmapCache.remove(photoId);
            }
        }

        if (photo != null) {
            isLoad = true;
            view.setImageBitmap(photo);
        } else if (mBitmapCache.containsKey(photoId) && mBitmapCache.get(photoId) == null) {
            isLoad = true;
            view.setImageResource(R.drawable.ic_contact_picture_blacklist);
        }

        // Returns false only when the id is absent from the cache, which is what keeps a view
        // pending.
        return isLoad;
    }

    public boolean handleMessage(Message msg) {
        boolean handled = false;
        switch (msg.what) {
            case MESSAGE_REQUEST_LOADING: {
                Log.d(TAG, "MESSAGE_REQUEST_LOADING");

                // The flag is cleared before acting, so a later loadPhoto can queue a fresh
                // request.
                mLoadingRequested = false;
                if (!mPaused) {
                    // The loader thread starts on first demand, and each request posts one pass of
                    // loadPhotosFromDatabase.
                    if (mLoaderThread == null) {
                        mLoaderThread = new LoaderThread(mContext
                                .getContentResolver());
                        mLoaderThread.start();
                    }

                    mLoaderThread.requestLoading();
                }
                handled = true;
                break;
            }

            case MESSAGE_PHOTOS_LOADED: {
                Log.d(TAG, "MESSAGE_PHOTOS_LOADED");
                if (!mPaused) {
                    processLoadedImages();
                }
                handled = true;
                break;
            }
        }
        return handled;
    }

    /**
     * Goes over pending loading requests and displays loaded photos. If some of
     * the photos still haven't been loaded, sends another request for image
     * loading.
     */
    private void processLoadedImages() {
        Log.d(TAG, "processLoadedImages");
        // Retries each pending view from the cache. A view whose id now has a bitmap or a null
        // marker leaves the map; any views still left, such as ones requested after the loader
        // gathered its list, trigger another pass.
        Iterator<ImageView> iterator = mPendingRequests.keySet().iterator();
        while (iterator.hasNext()) {
            ImageView view = iterator.next();
            Long photoId = mPendingRequests.get(view);
            boolean loaded = loadCachedPhoto(
                    view, photoId);
            if (loaded) {
                iterator.remove();
            }
        }

        if (!mPendingRequests.isEmpty()) {
            requestLoading();
        }
    }

    /**
     * Sends a message to this thread to load requested photos.
     */
    private void requestLoading() {
        // Posts at most one MESSAGE_REQUEST_LOADING at a time; handleMessage clears the flag when
        // it takes the message.
        if (!mLoadingRequested) {
            mLoadingRequested = true;
            mMainThreadHandler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
        }
    }

    /**
     * The thread that performs loading of photos from the database.
     */
    private class LoaderThread extends HandlerThread implements Handler.Callback {
        /**
         * Created when the thread receives its first request, on that thread's own looper, so all
         * photo loading runs off the UI thread.
         */
        private Handler mLoaderThreadHandler;
        /**
         * These buffers are reused across passes and cleared at the start of each pass; only this
         * thread touches them.
         */
        private final StringBuilder mStringBuilder = new StringBuilder();
        private final ArrayList<Long> mPhotoIds = new ArrayList<Long>();
        private final ArrayList<String> mPhotoIdsAsStrings = new ArrayList<String>();
        private final ContentResolver mResolver;

        /**
         * Constructor.
         * 
         * @param resolver the content resolver to use to load photos
         */
        public LoaderThread(ContentResolver resolver) {
            super(LOADER_THREAD_NAME);
            mResolver = resolver;
        }

        /**
         * Signals the thread to start loading photos.
         */
        public void requestLoading() {
            Log.d(TAG, " LoaderThread requestLoading");

            if (mLoaderThreadHandler == null) {
                // getLooper waits until the thread's looper is ready, so the handler can be
                // created right after start().
                mLoaderThreadHandler = new Handler(getLooper(), this);
            }
            // post to 0
            mLoaderThreadHandler.sendEmptyMessage(0);
        }

        /**
         * Processes requests on the loader thread.
         */
        public boolean handleMessage(Message msg) {

            Log.d(TAG, " LoaderThread handleMessage");

            // Each message runs one full pass and then always reports back, even when nothing was
            // loaded, so the UI thread re-checks its pending views.
            loadPhotosFromDatabase();

            mMainThreadHandler.sendEmptyMessage(MESSAGE_PHOTOS_LOADED);
            return true;
        }

        /**
         * Prepares the list of photo ids to load from the pending requests.
         */
        private void obtainPhotoIdsToLoad(ArrayList<Long> photoIds,
                ArrayList<String> photoIdsAsStrings) {
            Log.d(TAG, " LoaderThread obtainPhotoIdsToLoad");
            photoIds.clear();
            photoIdsAsStrings.clear();

            // Skips ids already in the cache, including those marked missing with null; the values
            // come from a live view of the concurrent map.
            Iterator<Long> iterator = mPendingRequests.values().iterator();
            while (iterator.hasNext()) {
                Long photoId = iterator.next();
                if (mBitmapCache.containsKey(photoId)) {
                    continue;
                }

                photoIds.add(photoId);
                photoIdsAsStrings.add(photoId.toString());

            }

        }

        /**
         * Loads photos from the database.
         */
        private void loadPhotosFromDatabase() {
            Log.d(TAG, " LoaderThread loadPhotosFromDatabase");
            obtainPhotoIdsToLoad(mPhotoIds, mPhotoIdsAsStrings);

            // Do a query for photo ids
            int count = mPhotoIds.size();
            // With nothing new to fetch, no query is made, but handleMessage still reports back.
            if (count == 0) {
                return;
            }

            // Builds one placeholder per id so the ids go in as selection arguments. For example,
            // ids 5, 9 and 12 give "_id IN(?,?,?)" with the arguments "5", "9" and "12".
            mStringBuilder.setLength(0);
            mStringBuilder.append(Data._ID + " IN(");
            for (int i = 0; i < count; i++) {
                if (i != 0) {
                    mStringBuilder.append(',');
                }
                mStringBuilder.append('?');
            }
            mStringBuilder.append(')');

            Cursor cursor = null;
            try {
                cursor = mResolver
                        .query(
                                Data.CONTENT_URI,
                                COLUMNS,
                                mStringBuilder.toString(),
                                mPhotoIdsAsStrings
                                        .toArray(EMPTY_STRING_ARRAY), null);
                Log.d(TAG, " LoaderThread loadPhotosFromDatabase cursor = "
                        + cursor);
                if (cursor != null) {
                    while (cursor.moveToNext()) {

                        // Each returned id is cached and removed once from the list; any ids still
                        // listed afterwards are cached as missing below.
                        Long id = cursor.getLong(0);
                        byte[] bytes = cursor.getBlob(1);
                        cacheBitmap(id, bytes);
                        mPhotoIds.remove(id);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // Ids that were not found in the database
            count = mPhotoIds.size();
            for (int i = 0; i < count; i++) {
                cacheBitmap(mPhotoIds.get(i), null);
            }
        }

        private void cacheBitmap(long id, byte[] bytes) {
            Log.d(TAG, " LoaderThread cacheBitmap");
            // While paused nothing is cached, so those ids stay absent and are requested again
            // after resume.
            if (mPaused) {
                return;
            }
            SoftReference<Bitmap> ref = null;
            if (bytes != null) {
                // An OutOfMemoryError during decoding is swallowed, and the id ends up cached as
                // missing.
                try {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(
                            bytes, 0, bytes.length, null);
                    ref = new SoftReference<Bitmap>(bitmap);
                } catch (OutOfMemoryError e) {
                    // Do nothing - the photo will appear to be missing
                }
            }
            // decodeByteArray returns null for bytes it cannot decode, which also ends in the null
            // marker.
            if (ref != null && ref.get() != null) {
                Log.d(TAG, " LoaderThread cacheBitmap id = " + id);
                mBitmapCache.put(id, ref);
            } else {
                // a photo that is missing or cannot be decoded is kept as null, not asked for again
                mBitmapCache.put(id, null);
            }
        }

    }

    /**
     * Returns the live map, not a copy, so changes made by the caller show up on the next bind.
     */
    public HashMap<BlacklistItemDeleteInfo, Boolean> getCheckBoxStates() {
        return mCheckBoxState;
    }
}
