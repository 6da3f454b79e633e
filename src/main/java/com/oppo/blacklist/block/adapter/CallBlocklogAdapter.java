/*
 * Shows the blocked-call log as a list and fills in caller details in the background. bindView
 * reads each row and looks the number up in mContactInfo. On a miss it stores the
 * ContactInfo.EMPTY placeholder and queues a CallerInfoQuery. A low-priority thread running run()
 * drains that queue, queries the system contacts, caches the match, writes the name and photo id
 * back to the log rows, and posts REDRAW so the list rebinds. Photos go through a second path:
 * loadPhoto records which ImageView waits for which photo id, and a HandlerThread batch-loads
 * those ids into a SoftReference cache. setBlacklistActionModeHandler must be called before any
 * view is created or bound, because both steps read edit mode from that handler.
 */
package com.oppo.blacklist.block.adapter;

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
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.oppo.blacklist.R;
import com.oppo.blacklist.block.widget.CallBlockLogView;
import com.oppo.blacklist.block.widget.CallBlockLogView.ContactInfo;
import com.oppo.blacklist.handler.BlacklistActionListener;
import com.oppo.blacklist.handler.BlacklistActionModeHandler;
import com.oppo.blacklist.handler.BlacklistItemDeleteInfo;
import com.oppo.blacklist.utils.DataFormater;
import com.oppo.blacklistconstants.block.BlacklistConstDefine;
import com.oppo.util.OppoAnimationHelper;
import com.oppo.util.OppoMultiSelectHelper;
import com.oppo.widget.OppoOptionMenuBar;
import com.oppo.widget.OppoQuickContactBadge;

import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each interface has one job: Runnable is the body of the caller-lookup thread, the pre-draw
 * listener delays that thread's start until the list first draws, and Handler.Callback serves
 * mMainThreadHandler's photo messages.
 */
public class CallBlocklogAdapter extends ResourceCursorAdapter implements Runnable,
        ViewTreeObserver.OnPreDrawListener, View.OnClickListener, BlacklistActionListener,
        Handler.Callback {

    private static final String TAG = "BlockCallslogAdapter";

    private static final boolean DEBUG = false;

    /**
     * System contacts phone lookup projection.
     */
    static final String[] PHONES_PROJECTION = new String[] {
            PhoneLookup._ID,
            PhoneLookup.DISPLAY_NAME,
            PhoneLookup.TYPE,
            PhoneLookup.LABEL,
            PhoneLookup.NUMBER,
            PhoneLookup.PHOTO_ID
    };

    /**
     * Positions into PHONES_PROJECTION; each index must match its column's place in that array,
     * because queryContactInfo reads the lookup cursor by these numbers.
     */
    static final int PERSON_ID_COLUMN_INDEX = 0;

    static final int NAME_COLUMN_INDEX = 1;

    static final int PHONE_TYPE_COLUMN_INDEX = 2;

    static final int LABEL_COLUMN_INDEX = 3;

    static final int MATCHED_NUMBER_COLUMN_INDEX = 4;

    static final int LOOKUP_PHOTO_ID_INDEX = 5;

    /**
     * Blocked call log projection.
     */
    static final String[] CALL_LOG_PROJECTION = new String[] {
            "_id",
            "number",
            "date",
            "name",
            "photo_id",
            "new",
            "simid",
    };

    /**
     * Positions into CALL_LOG_PROJECTION. bindView reads the bound cursor by these numbers, so
     * that cursor must return its columns in this order. updateCallLog and delete also take column
     * names from the projection by these indexes.
     */
    static final int ID_COLUMN_INDEX = 0;

    static final int NUMBER_COLUMN_INDEX = 1;

    static final int DATE_COLUMN_INDEX = 2;

    static final int CALLER_NAME_COLUMN_INDEX = 3;

    static final int PHOTO_ID_INDEX = 4;

    /**
     * bindView reads this column as an int and gives 0 and 1 different name colours.
     */
    static final int INDEX_NEW = 5;

    static final int SIM_ID_INDEX = 6;

    /**
     * System contacts info cache.And key is number.
     */
    public Map<String, ContactInfo> mContactInfo;

    /**
     * Sorts the newest calls first.
     */
    public static final String DEFAULT_SORT_ORDER = "date DESC";

    public static final long SECOND_IN_MILLIS = DateUtils.SECOND_IN_MILLIS;

    public static final long MINUTE_IN_MILLIS = DateUtils.MINUTE_IN_MILLIS;

    public static final long HOUR_IN_MILLIS = DateUtils.HOUR_IN_MILLIS;

    public static final long DAY_IN_MILLIS = DateUtils.DAY_IN_MILLIS;

    public static final long WEEK_IN_MILLIS = DateUtils.WEEK_IN_MILLIS;

    /**
     * Six days in milliseconds: 604,800,000 minus 86,400,000 gives 518,400,000.
     */
    public static final long SIXDAY_IN_MILLIS = DateUtils.WEEK_IN_MILLIS - DateUtils.DAY_IN_MILLIS;

    /**
     * Message code for mHandler. mMainThreadHandler also uses codes 1 and 2, but the two handlers
     * are separate objects, so their codes never meet.
     */
    private static final int START_THREAD = 2;

    /** Private number in call log. */
    public static final String CALLERINFO_PRIVATE_NUMBER = "-2";

    /** Unknown number in call log. */
    public static final String CALLERINFO_UNKNOWN_NUMBER = "-1";

    /** Pay phone number in call log. */
    public static final String CALLERINFO_PAYPHONE_NUMBER = "-3";

    /**
     * Set when bindView registers the pre-draw listener and cleared by the first onPreDraw. The
     * thread-start message is therefore sent once per registration.
     */
    private boolean mFirst;

    /**
     * Merges photo-load requests: while true, requestLoading posts nothing new. handleMessage
     * clears it when MESSAGE_REQUEST_LOADING arrives.
     */
    private boolean mLoadingRequested;

    /**
     * While true, cacheBitmap drops decoded results and no new load is started. pause and stop set
     * it; resume clears it.
     */
    private boolean mPaused;

    /**
     * Read once in the constructor. bindView shows the voicemail label for any row number equal to
     * it.
     */
    String mVoiceMailNumber;

    private Context mContext;

    /**
     * FIFO queue shared by bindView on the UI thread and the caller-lookup thread. Every access
     * holds its monitor, which run() also uses for wait and enqueueRequest for notifyAll.
     */
    private final LinkedList<CallerInfoQuery> mRequests;

    /**
     * Volatile so the lookup thread sees the stop flag set on the UI thread. run() checks it once
     * per loop pass.
     */
    private volatile boolean mDone;

    private Thread mCallerIdThread;

    /**
     * Stays null until the first bindView registers this adapter as a pre-draw listener; the null
     * check makes that registration happen once.
     */
    public ViewTreeObserver.OnPreDrawListener mPreDrawListener;

    /**
     * When false, the menu bar's enabled states change but the bar is not invalidated.
     */
    public boolean mCanInvalidate = true;

    /**
     * When true, bindView animates the checkbox in or out; otherwise it only switches visibility.
     */
    protected boolean mCanDoAnimation = false;

    /**
     * bindView checks only whether the key is present; the Boolean value is never read here.
     * setCheckBoxState replaces the whole map.
     */
    private HashMap<BlacklistItemDeleteInfo, Boolean> mCheckBoxState = new HashMap<BlacklistItemDeleteInfo, Boolean>();

    /**
     * Read by newView and bindView without a null check, so it must be set before the list binds.
     */
    private BlacklistActionModeHandler mBlacklistActionModeHandler = null;

    private OppoAnimationHelper mAnimationIn = null;

    private OppoAnimationHelper mAnimationOut = null;

    private CallBlockLogView mCallBlockLogView = null;

    /**
     * Delete info of list items, key is number.
     */
    private HashMap<String, BlacklistItemDeleteInfo> mBlacklistItemDeleteInfo;

    /**
     * Indicates that we're still busy loading stuff from the cursor, don't
     * display the empty view.
     */
    private boolean mLoading = true;

    /**
     * Used for formating.
     */
    private DataFormater mDateFormater;

    /**
     * Used for formating.
     */
    private static final int FORMATTING_TYPE_INVALID = -1;

    /**
     * Used for formating.
     */
    private static int sFormattingType = FORMATTING_TYPE_INVALID;

    /**
     * Used for formating.
     */
    private static final SpannableStringBuilder sEditable = new SpannableStringBuilder();

    /**
     * Common DateFormat instance.
     */
    private DateFormat mTimeFormat;

    /**
     * Common DateFormat instance.
     */
    private DateFormat mDateFormat;

    /**
     * Reused by formatCallDate on every call instead of allocating two Time objects per row.
     */
    private Time mNowTime;

    private Time mThenTime;

    /**
     * Photo cache, key is photo id.
     */
    private Map<Long, SoftReference<Bitmap>> mBitmapCache = null;

    /**
     * Image views waiting for their photo, mapped to the photo id.
     */
    private final ConcurrentHashMap<ImageView, Long> mPendingRequests;

    /**
     * Codes for mMainThreadHandler, which is separate from mHandler.
     */
    private static final int MESSAGE_REQUEST_LOADING = 1;

    private static final int MESSAGE_PHOTOS_LOADED = 2;

    private static final int REDRAW = 1;

    /**
     * Passed to toArray so the result is typed String[].
     */
    private static final String[] EMPTY_STRING_ARRAY = new String[0];

    private static final String LOADER_THREAD_NAME = "PhotoLoader";

    /**
     * Created lazily on the first MESSAGE_REQUEST_LOADING; stop quits it and sets it to null, so
     * the next load creates a new thread.
     */
    private LoaderThread mLoaderThread;

    protected String getString(int resId) {
        return mContext.getString(resId);
    }

    /** Cache for phone number lookup, key is phone number. */
    private HashMap<String, String> mPhoneNOAreaCache = new HashMap<String, String>();

    private int mLanguageInt;

    private String[] mDayOfWeek;

    private Uri mQueryUri;

    private OppoOptionMenuBar mOptionMenuBar;

    public void setTimeFormat(DateFormat timeFormat) {
        mTimeFormat = timeFormat;
    }

    /**
     * A Handler built without a looper attaches to the looper of the thread that constructs the
     * adapter. REDRAW therefore calls notifyDataSetChanged on that thread, and START_THREAD
     * launches the lookup thread from there.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REDRAW:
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
     * Returning true lets the frame draw. Starting the lookup thread one second later leaves the
     * first screen of rows bound before lookups begin.
     */
    @Override
    public boolean onPreDraw() {
        if (mFirst) {
            mHandler.sendEmptyMessageDelayed(START_THREAD, 1000);
            mFirst = false;
        }
        return true;
    }

    /**
     * The cursor starts as null and is supplied to the adapter later. The contact and bitmap
     * caches are synchronized maps because the lookup thread and the photo loader thread both
     * write to them.
     */
    public CallBlocklogAdapter(Context context, CallBlockLogView callBlockLogView) {
        super(context, R.layout.oppo_block_callslog_item, null);
        mContext = context;
        mContactInfo = Collections.synchronizedMap(new HashMap<String, ContactInfo>());
        mRequests = new LinkedList<CallerInfoQuery>();
        mPreDrawListener = null;

        mBitmapCache = Collections.synchronizedMap(new HashMap<Long, SoftReference<Bitmap>>());
        sFormattingType = FORMATTING_TYPE_INVALID;

        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        mVoiceMailNumber = tm.getVoiceMailNumber();

        mNowTime = new Time();
        mThenTime = new Time();
        // Needs mContext already assigned, because both formats come from the context's settings.
        refreshData();
        mDateFormater = new DataFormater(mContext);
        mCallBlockLogView = callBlockLogView;
        mPendingRequests = new ConcurrentHashMap<ImageView, Long>();
        mBlacklistItemDeleteInfo = new HashMap<String, BlacklistItemDeleteInfo>();

    }

    /**
     * Private for caller info query.
     */
    static final class CallerInfoQuery {
        String number;

        int position;

        String name;

        long photoId;

        @Override
        public String toString() {
            return number + " = number, " + name + " = name";
        }
    }

    public void setQueryUri(Uri uri) {
        mQueryUri = uri;
    }

    /**
     * Set <code>mDateFormat</code>.
     * 
     * @param dateFormat Date format pattern.
     */
    public void setDateFormat(DateFormat dateFormat) {
        mDateFormat = dateFormat;
    }

    /**
     * Loads contact photos asynchronously.
     */
    private class LoaderThread extends HandlerThread implements Handler.Callback {

        private Handler mLoaderThreadHandler;

        private final StringBuilder mStringBuilder = new StringBuilder();

        private final ArrayList<Long> mPhotoIds = new ArrayList<Long>();

        private final ArrayList<String> mPhotoIdsAsStrings = new ArrayList<String>();

        private final ContentResolver mResolver;

        public LoaderThread(ContentResolver resolver) {
            super(LOADER_THREAD_NAME);
            mResolver = resolver;
        }

        /**
         * getLooper() blocks until the looper exists, so this must run after start();
         * handleMessage always calls start first. Each message loads every pending id, not one.
         */
        public void requestLoading() {
            if (mLoaderThreadHandler == null) {
                mLoaderThreadHandler = new Handler(getLooper(), this);
            }
            mLoaderThreadHandler.sendEmptyMessage(0);
        }

        /**
         * Runs on the loader thread. It posts MESSAGE_PHOTOS_LOADED even when nothing was fetched,
         * so the main thread always runs a pass over the pending views.
         */
        public boolean handleMessage(Message msg) {
            loadPhotosFromDatabase();
            mMainThreadHandler.sendEmptyMessage(MESSAGE_PHOTOS_LOADED);
            return true;
        }

        /**
         * Collect photo id from <code>mPendingRequests</code> whose key is ImageView.
         * 
         * @param photoIds Call log photo id.
         * @param photoIdsAsStrings String array for photoIds.
         */
        private void obtainPhotoIdsToLoad(ArrayList<Long> photoIds,
                ArrayList<String> photoIdsAsStrings) {
            photoIds.clear();
            photoIdsAsStrings.clear();

            Iterator<Long> iterator = mPendingRequests.values().iterator();
            while (iterator.hasNext()) {
                Long id = iterator.next();
                if (mBitmapCache.containsKey(id)) {
                    continue;
                }
                photoIds.add(id);
                photoIdsAsStrings.add(id.toString());
            }
        }

        // Load photos from the contacts data table.
        private void loadPhotosFromDatabase() {
            obtainPhotoIdsToLoad(mPhotoIds, mPhotoIdsAsStrings);

            final int count = mPhotoIds.size();
            if (count == 0) {
                return;
            }

            StringBuilder stringBuilder = mStringBuilder;
            stringBuilder.setLength(0);
            stringBuilder.append(Photo._ID + " IN(");
            for (int i = 0; i < count; i++) {
                if (i != 0) {
                    stringBuilder.append(',');
                }
                stringBuilder.append('?');
            }
            stringBuilder.append(')');

            Cursor cursor = null;
            try {
                cursor = mResolver.query(Data.CONTENT_URI, COLUMNS, stringBuilder.toString(),
                        mPhotoIdsAsStrings.toArray(EMPTY_STRING_ARRAY), null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // id is a boxed Long, so the later mPhotoIds.remove(id) calls
                        // remove(Object) and removes that value. A primitive long would call
                        // remove(int) and drop an element by index instead.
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

            // Remaining photos were not found.
            final int remaining = mPhotoIds.size();
            for (int i = 0; i < remaining; i++) {
                cacheBitmap(mPhotoIds.get(i), null);
            }
        }
        
        /**
         * Runs on the loader thread. When paused it stores nothing, so a load that finishes after
         * stop() cannot refill the cache stop has just cleared.
         */
        private void cacheBitmap(long id, byte[] bytes) {
            if (mPaused) {
                return;
            }
            SoftReference<Bitmap> bitmapRef = null;
            if (bytes != null) {
                // A decode that runs out of memory leaves the photo missing instead of failing
                // the loader thread.
                try {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, null);
                    bitmapRef = new SoftReference<Bitmap>(bitmap);
                } catch (OutOfMemoryError e) {
                    // Do nothing - the photo will appear to be missing
                }
            }

            // decodeByteArray returns null for data it cannot decode, so a non-null reference can
            // still hold nothing; both cases are treated as missing.
            if (bitmapRef != null && bitmapRef.get() != null) {
                mBitmapCache.put(id, bitmapRef);
            } else {
                // a photo that is missing or cannot be decoded is kept as null, not asked for again
                mBitmapCache.put(id, null);
            }
        }
    }

    /**
     * Save view in call log list.
     * 
     * @see OppoQuickContactBadge
     */
    public static final class RecentCallsListItemViews implements
            OppoQuickContactBadge.OppoQuickContactBadgeListener {

        public TextView nameView;

        public TextView numberView;

        /** For sim call log view only. */
        public TextView simnameView;

        /** Time and number of times called. */
        public TextView dateView;

        /** Occurrence type(outgoing,incoming,missed). */
        public View callTypeView;

        /** Caller header. */
        public ImageView callView;

        /** Phone area number view. */
        public TextView phoneNoAreaView;

        /** Checkbox view for alone delete. */
        public CheckBox checkBox;

        /** Incoming image view. */
        public ImageView mIncomingCallImage;

        /** Prompt the user affected by. */
        public TextView callBlockView;

        /** Phone number. */
        String mNumber;

        /** Save according to the click of a caller head. */
        boolean mIsContacts;

        /** context. */
        Context context;

        public RecentCallsListItemViews(Context context) {
            this.context = context;
        }

        @Override
        public void onQuick(View v, Rect r) {
        }

    }

    /**
     * Refresh default date format.
     */
    private void refreshData() {
        setTimeFormat(android.text.format.DateFormat.getTimeFormat(mContext));
        setDateFormat(android.text.format.DateFormat.getDateFormat(mContext));
    }

    /**
     * Used for showing loading view.
     */
    public void setLoading(boolean loading) {
        mLoading = loading;
    }

    /*
     * @see android.widget.CursorAdapter#isEmpty()
     */
    @Override
    public boolean isEmpty() {
        if (mLoading) {
            // We don't want the empty state to show when loading.
            return false;
        } else {
            return super.isEmpty();
        }
    }

    /**
     * Get <code>ContactInfo</code> helper class.
     * 
     * @param key Key is call log number.
     */
    public ContactInfo getContactInfo(String key) {
        return mContactInfo.get(key);
    }

    /**
     * Start thread fetching contact info.
     */
    public void startRequestProcessing() {
        mDone = false;
        mCallerIdThread = new Thread(this, TAG);
        mCallerIdThread.setPriority(Thread.MIN_PRIORITY);
        mCallerIdThread.start();
    }

    /**
     * Stop thread fetching contact info.
     */
    public void stopRequestProcessing() {
        mDone = true;
        if (mCallerIdThread != null) {
            mCallerIdThread.interrupt();
        }
    }

    /**
     * Clear caller info cache.
     */
    public void clearCache() {
        synchronized (mContactInfo) {
            mContactInfo.clear();
        }

    }

    /**
     * Clear cache for check state.
     */
    public void clearActionModeCache() {
        synchronized (mBlacklistItemDeleteInfo) {
            mBlacklistItemDeleteInfo.clear();
        }
    }

    /**
     * Put caller info to call log.
     * 
     * @param ciq <code>CallerInfoQuery</code> helper class.
     */
    private void updateCallLog(CallerInfoQuery ciq, ContactInfo cacheInfo) {
        if (!TextUtils.equals(ciq.name, cacheInfo.name) || ciq.photoId != cacheInfo.photoId) {
            ContentValues values = new ContentValues(2);
            values.put(CALL_LOG_PROJECTION[CALLER_NAME_COLUMN_INDEX], cacheInfo.name);
            values.put(CALL_LOG_PROJECTION[PHOTO_ID_INDEX],
                    cacheInfo.photoId);
            try {
                mContext.getContentResolver().update(
                        BlacklistConstDefine.FirewallLogCall.CALLSLOG_CONTENT_URI, values,
                        CALL_LOG_PROJECTION[NUMBER_COLUMN_INDEX] + "=?",
                        new String[] { ciq.number });
            } catch (SQLiteDiskIOException sqlioe) {
                Log.w(TAG, "Exception while updating call info", sqlioe);
            } catch (SQLiteFullException sqlfe) {
                Log.w(TAG, "Exception while updating call info", sqlfe);
            } catch (SQLiteDatabaseCorruptException sqlde) {
                Log.w(TAG, "Exception while updating call info", sqlde);
            }
        }
    }

    /**
     * Enqueue request.
     * 
     * @param number Phone number to be requested.
     * @param position Position in call log list. Provide by bindView.
     * @param name Call log name.
     * @param photoId Call log photoId.
     */
    private void enqueueRequest(String number, int position, String name, long photoId) {
        CallerInfoQuery ciq = new CallerInfoQuery();
        ciq.number = number;
        ciq.position = position;
        ciq.name = name;
        ciq.photoId = photoId;

        synchronized (mRequests) {
            mRequests.add(ciq);
            mRequests.notifyAll();
        }
    }

    /**
     * Match contacts in address book by number. If contacts number already requested or in the
     * address book, send REDRAW message to refresh view.
     */
    private void queryContactInfo(CallerInfoQuery ciq) {
        ContactInfo infoCached = mContactInfo.get(ciq.number);
        ContactInfo cacheInfo = null;
        if (null == infoCached || infoCached == ContactInfo.EMPTY) {
            // No in-memory cache, do sync query.
            if (ciq.number.isEmpty()) {
                return;
            }

            // Uri.encode keeps characters such as '#' or spaces inside a single path segment of
            // the filter URI.
            Cursor phonesCursor = mContext.getContentResolver().query(
                    Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(ciq.number)),
                    PHONES_PROJECTION, null, null, null);
            if (null != phonesCursor) {
                if (phonesCursor != null && phonesCursor.moveToFirst()) {
                    cacheInfo = new ContactInfo();
                    cacheInfo.personId = phonesCursor.getLong(PERSON_ID_COLUMN_INDEX);
                    cacheInfo.name = phonesCursor.getString(NAME_COLUMN_INDEX);
                    cacheInfo.number = phonesCursor.getString(MATCHED_NUMBER_COLUMN_INDEX);
                    cacheInfo.photoId = 0;
                    if (!phonesCursor.isNull(LOOKUP_PHOTO_ID_INDEX)) {
                        cacheInfo.photoId = phonesCursor
                                .getLong(LOOKUP_PHOTO_ID_INDEX);
                    }
                    cacheInfo.formattedNumber = null;
                    mContactInfo.put(ciq.number, cacheInfo);
                    synchronized (mRequests) {
                        if (mRequests.isEmpty()) {
                            mHandler.sendEmptyMessage(REDRAW);
                        }
                    }
                }
                phonesCursor.close();
            }
        } else {
            cacheInfo = infoCached;
            synchronized (mRequests) {
                if (mRequests.isEmpty()) {
                    mHandler.sendEmptyMessage(REDRAW);
                }
            }
        }

        if (null != cacheInfo) {
            updateCallLog(ciq, cacheInfo);
        }
    }

    /**
     * The one-second wait timeout means mDone is checked at least once a second even when nothing
     * is queued. Interrupts are swallowed, so only mDone ends the loop.
     */
    public void run() {
        while (!mDone) {
            CallerInfoQuery ciq = null;
            synchronized (mRequests) {
                if (!mRequests.isEmpty()) {
                    ciq = mRequests.removeFirst();
                } else {
                    try {
                        mRequests.wait(1000);
                    } catch (InterruptedException ie) {
                        // Ignore and continue processing requests
                    }
                }
            }
            if (ciq != null) {
                queryContactInfo(ciq);
            }
        }
    }

    /**
     * The checkbox starts in the state matching the current edit mode, so a row created during
     * edit mode shows its checkbox at once.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = super.newView(context, cursor, parent);

        RecentCallsListItemViews views = new RecentCallsListItemViews(context);
        views.nameView = (TextView) view.findViewById(R.id.name);
        views.numberView = (TextView) view.findViewById(R.id.number);
        views.simnameView = (TextView) view.findViewById(R.id.sim_name);
        views.dateView = (TextView) view.findViewById(R.id.call_count_and_date);
        views.callView = (ImageView) view.findViewById(R.id.quick_contact_photo);
        views.phoneNoAreaView = (TextView) view.findViewById(R.id.detail_home);
        views.callBlockView = (TextView) view.findViewById(R.id.call_block_label);
        views.mIncomingCallImage = (ImageView) view.findViewById(R.id.incoming_call_icons);
        views.checkBox = (CheckBox) view.findViewById(R.id.call_block_checkbox);

        // Action mode.
        if (mBlacklistActionModeHandler.isEditMode()) {
            views.checkBox.setVisibility(View.VISIBLE);
            views.callBlockView.setVisibility(View.GONE);
        } else {
            views.checkBox.setVisibility(View.GONE);
            views.callBlockView.setVisibility(View.VISIBLE);
        }

        view.setTag(views);

        return view;
    }

    /**
     * Runs on the calling thread. It reads one Data row by id and returns null when the row has no
     * photo.
     */
    public Bitmap loadContactPhoto(Context context, long photoId, BitmapFactory.Options options) {
        Cursor photoCursor = null;
        Bitmap photoBm = null;
        try {
            photoCursor = context.getContentResolver().query(
                    ContentUris.withAppendedId(Data.CONTENT_URI, photoId),
                    new String[] {
                        Photo.PHOTO
                    }, null, null, null);
            if (photoCursor.moveToFirst() && !photoCursor.isNull(0)) {
                byte[] photoData = photoCursor.getBlob(0);
                photoBm = BitmapFactory.decodeByteArray(photoData, 0, photoData.length, options);
            }
        } finally {
            if (photoCursor != null) {
                photoCursor.close();
            }
        }
        return photoBm;
    }
    

    /**
     * Runs on the UI thread for each visible row. The photo is requested before the name lookup is
     * queued, and the name falls back in this order: contact name, stored log name, then formatted
     * number with area.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final RecentCallsListItemViews views = (RecentCallsListItemViews) view.getTag();
        String phoneNumber = cursor.getString(NUMBER_COLUMN_INDEX);
        String formattedNumber = null;
        String callerName = cursor.getString(CALLER_NAME_COLUMN_INDEX);
        views.mNumber = phoneNumber;
        ImageView viewToUse = views.callView;
        BlacklistItemDeleteInfo info;
        // Keeps one delete-info object per number and reuses it on every bind, so the same object
        // is the key checked in mCheckBoxState.
        info = mBlacklistItemDeleteInfo.get(phoneNumber);
        if (null == info) {
            info = new BlacklistItemDeleteInfo();
            mBlacklistItemDeleteInfo.put(phoneNumber, info);
        }

        info.number = phoneNumber;

        // Animations start only when the checkbox's visibility actually changes, so rebinding a
        // row that is already in the right state does not replay them.
        if (mBlacklistActionModeHandler.isEditMode()) {
            if (mCanDoAnimation) {
                if (views.checkBox.getVisibility() != View.VISIBLE) {
                    mAnimationIn = OppoMultiSelectHelper.makeRightIn(context, null, 0);
                    mAnimationIn.start(false, null, views.checkBox);
                    views.checkBox.setVisibility(View.VISIBLE);
                    views.callBlockView.setVisibility(View.GONE);
                }
            } else {
                views.checkBox.setVisibility(View.VISIBLE);
                views.callBlockView.setVisibility(View.GONE);
            }
        } else {
            if (mCanDoAnimation) {
                if (views.checkBox.getVisibility() == View.VISIBLE) {
                    mAnimationOut = OppoMultiSelectHelper.makeRightOut(context, null, View.GONE);
                    mAnimationOut.start(false, null, views.checkBox);
                    views.checkBox.setVisibility(View.GONE);
                    mAnimationIn = OppoMultiSelectHelper.makeRightIn(context, null, 0);
                    mAnimationIn.start(false, null, views.callBlockView);
                }
            } else {
                views.checkBox.setVisibility(View.GONE);
                // 0 is the value of View.VISIBLE.
                views.callBlockView.setVisibility(0);
            }
        }

        // The business about multi-select delete.
        if (mCheckBoxState.containsKey(info)) {
            views.checkBox.setChecked(true);
        } else {
            views.checkBox.setChecked(false);
        }

        // A contact match overrides the row's stored photo id. A row storing 0 whose contact has
        // photo 42 loads photo 42.
        ContactInfo cachedInfo = mContactInfo.get(phoneNumber);
        long photoId = 0;
        if (!cursor.isNull(PHOTO_ID_INDEX)) {
            photoId = cursor.getLong(PHOTO_ID_INDEX);
        }

        if (null != cachedInfo && cachedInfo != ContactInfo.EMPTY) {
            photoId = cachedInfo.photoId;
        }
        loadPhoto(viewToUse, photoId);

        // Storing EMPTY before enqueueing means later rebinds of this number find an entry and do
        // not queue a second lookup.
        if (cachedInfo == null) {
            // Mark it as empty and queue up a request to find the name.
            cachedInfo = ContactInfo.EMPTY;
            mContactInfo.put(phoneNumber, cachedInfo);
            enqueueRequest(phoneNumber, cursor.getPosition(), callerName, photoId);
        } else if (cachedInfo != ContactInfo.EMPTY) {
            if (cachedInfo.photoId != photoId) {
                enqueueRequest(phoneNumber, cursor.getPosition(), callerName, photoId);
            }
            // The formatted form of the contact's matched number is stored on the ContactInfo so
            // later binds do not format it again.
            if (cachedInfo.formattedNumber == null) {
                formattedNumber = formatPhoneNumber(cachedInfo.number);
                cachedInfo.formattedNumber = formattedNumber;
            } else {
                formattedNumber = cachedInfo.formattedNumber;
            }
        }

        String displayName = cachedInfo.name;
        // Fall back to the name cached in the call log.
        if (TextUtils.isEmpty(displayName) && !TextUtils.isEmpty(callerName)) {
            displayName = callerName;
            formattedNumber = formatPhoneNumber(phoneNumber);
        }

        // Set the text lines.
        if (!TextUtils.isEmpty(displayName)) {
            views.nameView.setText(displayName);
            views.numberView.setVisibility(View.VISIBLE);
            views.numberView.setText(formattedNumber);
        } else {
            // We display a formatted phone number
            if (phoneNumber.equals(CALLERINFO_UNKNOWN_NUMBER)) {
                phoneNumber = getString(R.string.oppo_unknown);
            } else if (phoneNumber.equals(CALLERINFO_PRIVATE_NUMBER)) {
                phoneNumber = getString(R.string.oppo_private_num);
            } else if (phoneNumber.equals(CALLERINFO_PAYPHONE_NUMBER)) {
                phoneNumber = getString(R.string.oppo_payphone);
            } else if (phoneNumber.equals(mVoiceMailNumber)) {
                phoneNumber = getString(R.string.oppo_voicemail);
            } else {
                phoneNumber = formatPhoneNumber(phoneNumber);
            }

            // Area lookups are cached because each one is a content-provider query on the UI
            // thread.
            String phoneNoArea = null;
            if (mPhoneNOAreaCache.containsKey(phoneNumber)) {
                phoneNoArea = mPhoneNOAreaCache.get(phoneNumber);
            } else {
                phoneNoArea = getPhoneLocation(mContext, phoneNumber);
                mPhoneNOAreaCache.put(phoneNumber, phoneNoArea);
            }

            views.nameView.setText(phoneNumber);
            views.numberView.setText(phoneNoArea);
        }

        cursor.getPosition();

        int read = cursor.getInt(INDEX_NEW);

        Log.d(TAG, "bindView c.getPosition() = " + cursor.getPosition() + "= read = " + read);
        
        if (read == 0) {
            views.nameView.setTextColor(mContext.getResources().getColor(
            R.color.blacklist_item_number_or_name_color));
        } else if (read == 1) {
            views.nameView.setTextColor(mContext.getResources().getColor( 
            R.color.blacklist_history_item_number_or_name_color));
        }

        long date = cursor.getLong(DATE_COLUMN_INDEX);
        views.dateView.setText(formatCallDate(date));

        // Only the first bound row gets the pre-draw listener; mFirst makes onPreDraw schedule the
        // lookup thread once.
        if (null == mPreDrawListener) {
            mFirst = true;
            mPreDrawListener = this;
            view.getViewTreeObserver().addOnPreDrawListener(this);
        }
    }

    public void setCanInvalidate(boolean enable) {
        mCanInvalidate = enable;
    }

    public void setCanDoAnimation(boolean enable) {
        mCanDoAnimation = enable;
    }

    public int getMenuBarId() {
        return R.id.call_view_oppo_option_menu_bar;
    }

    public void setBlacklistActionModeHandler(BlacklistActionModeHandler handler) {
        mBlacklistActionModeHandler = handler;
    }

    /**
     * Requires setOppoOptionMenuBar to have been called. The delete item is enabled only when the
     * count is above 0; with a count of 0 it is disabled.
     */
    public void updateOppoOptionMenuBar(int numberOfCheckedState) {

        mCallBlockLogView.setCheckBoxCount(numberOfCheckedState);

        if (numberOfCheckedState == 0) {
            mOptionMenuBar.setMenuItemEnabled(R.id.delete_call_mark_block_record, false);

        } else {
            mOptionMenuBar.setMenuItemEnabled(R.id.delete_call_mark_block_record, true);

        }

        if (mCanInvalidate) {
            mOptionMenuBar.invalidateOptionMenuBar();
        }
    }

    /**
     * Reads the number at the cursor's current position, so the caller must move the cursor first.
     * It returns the same object bindView uses for that number, creating and storing one if
     * needed.
     */
    public BlacklistItemDeleteInfo getBlacklistItemDeleteInfo() {
        BlacklistItemDeleteInfo info;
        String number = getCursor().getString(NUMBER_COLUMN_INDEX);
        info = mBlacklistItemDeleteInfo.get(number);
        if (info == null) {
            info = new BlacklistItemDeleteInfo();
        }
        info.number = number;
        mBlacklistItemDeleteInfo.put(number, info);
        return info;
    }

    public CheckBox findViewById(View view) {
        CheckBox cb = (CheckBox) view.findViewById(R.id.call_block_checkbox);
        return cb;
    }

    /**
     * Deletes every blocked-call log row whose number equals info.number.
     */
    public int delete(BlacklistItemDeleteInfo info) {
        int token = 0;
        String num = info.number;
        mContext.getContentResolver().delete(BlacklistConstDefine.FirewallLogCall.CALLSLOG_CONTENT_URI,
                CALL_LOG_PROJECTION[NUMBER_COLUMN_INDEX] + "= ?", new String[] { num });
        return token;
    }

    public int getTitleId() {
        return R.string.oppo_select_call_block;
    }

    public void setCheckBoxState(HashMap<BlacklistItemDeleteInfo, Boolean> hash) {
        mCheckBoxState = hash;
    }

    public void onClick(View v) {
    }

    public void setOppoOptionMenuBar(OppoOptionMenuBar optionMenuBar) {
        mOptionMenuBar = optionMenuBar;

    }

    public void startQuery() {
        mCallBlockLogView.startQuery();

    }

    /**
     * Views that were still waiting while paused are loaded again once loading resumes.
     */
    public void resume() {

        mPaused = false;
        if (!mPendingRequests.isEmpty()) {
            requestLoading();
        }
    }

    public void pause() {
        mPaused = true;
    }

    /**
     * pause() comes first so any decode still running on the loader thread discards its result
     * instead of refilling the cleared cache.
     */
    public void stop() {
        pause();

        if (mLoaderThread != null) {
            mLoaderThread.quit();
            mLoaderThread = null;
        }

        mPendingRequests.clear();
        mBitmapCache.clear();
    }

    /**
     * Load call log photo, use cached photo firstly if exist.
     * 
     * @param view Image view to be loaded.
     * @param photoId Call photo id.
     */
    public void loadPhoto(ImageView view, long photoId) {
        if (photoId == 0) {
            // No photo is needed
            view.setImageResource(R.drawable.ic_contact_picture_blacklist);
            mPendingRequests.remove(view);
        } else {
            boolean loaded = loadCachedPhoto(view, photoId);
            if (loaded) {
                mPendingRequests.remove(view);
            } else {
                mPendingRequests.put(view, photoId);
                if (!mPaused) {
                    // Send a request to start loading photos
                    requestLoading();
                }
            }
        }
    }

    /**
     * Handles four cases: a live bitmap is shown; a key mapped to null is a known missing photo
     * and gets the default picture; a reference cleared by the garbage collector is removed, then
     * returns false so it is fetched again; an absent key returns false.
     */
    private boolean loadCachedPhoto(ImageView view, long photoId) {
        SoftReference<Bitmap> ref = mBitmapCache.get(photoId);
        Bitmap photo = null;
        if (ref != null) {
            photo = ref.get();
            if (photo == null) {
                mBitmapCache.remove(photoId);
            }
        }

        boolean loaded = false;
        if (photo != null) {
            loaded = true;
            view.setImageBitmap(photo);
        } else if (mBitmapCache.containsKey(photoId) && mBitmapCache.get(photoId) == null) {
            loaded = true;
            view.setImageResource(R.drawable.ic_contact_picture_blacklist);
        }
        return loaded;
    }

    /**
     * Built during construction with this adapter as its callback, on the constructing thread's
     * looper.
     */
    private final Handler mMainThreadHandler = new Handler(this);

    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MESSAGE_REQUEST_LOADING:
                // The flag is cleared before loading starts, so requests made while this load runs
                // can post a new message.
                mLoadingRequested = false;
                if (!mPaused) {
                    if (mLoaderThread == null) {
                        mLoaderThread = new LoaderThread(mContext.getContentResolver());
                        mLoaderThread.start();
                    }

                    mLoaderThread.requestLoading();
                }
                return true;

            case MESSAGE_PHOTOS_LOADED:
                if (!mPaused) {
                    processLoadedImages();
                }
                return true;
        }
        return false;
    }

    /**
     * Update image view when loading photo completed.
     */
    private void processLoadedImages() {
        Iterator<ImageView> iterator = mPendingRequests.keySet().iterator();
        while (iterator.hasNext()) {
            ImageView view = iterator.next();
            long photoId = mPendingRequests.get(view);
            boolean loaded = loadCachedPhoto(view, photoId);
            if (loaded) {
                iterator.remove();
            }
        }

        if (!mPendingRequests.isEmpty()) {
            requestLoading();
        }
    }

    /**
     * Sends a message to start loading the images, unless a request is already pending.
     */
    private void requestLoading() {
        if (!mLoadingRequested) {
            mLoadingRequested = true;
            mMainThreadHandler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
        }
    }

    /**
     * The loader reads the id at index 0 and the photo blob at index 1, so this order must be
     * kept.
     */
    private final String[] COLUMNS = new String[] {
            /** 0 */
            Photo._ID,
            /** 1 */
            Photo.PHOTO,
    };

    /**
     * Format phone number for display.
     * 
     * @param number Phone number to be formated.
     */
    private String formatPhoneNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return "";
        }
        if (sFormattingType == FORMATTING_TYPE_INVALID) {
            sFormattingType = PhoneNumberUtils.getFormatTypeForLocale(Locale.getDefault());
        }
        sEditable.clear();
        sEditable.append(number);
        PhoneNumberUtils.formatNumber(sEditable, sFormattingType);
        return sEditable.toString();
    }

    /**
     * Format the date to be displayed.
     * 
     * @param date The call date in millisecond.
     */
    private String formatCallDate(long date) {
        long now = System.currentTimeMillis();
        long duration = now - date;

        SimpleDateFormat dayFormat = new SimpleDateFormat("MM-dd");
        mNowTime.set(now);
        mThenTime.set(date);

        String datestring = "";
        String timestring = mTimeFormat.format(Long.valueOf(date));

        long daysStartTime = (long) (mNowTime.hour * DateUtils.HOUR_IN_MILLIS
                + mNowTime.minute * DateUtils.MINUTE_IN_MILLIS + mNowTime.second
                * DateUtils.SECOND_IN_MILLIS);
        // A negative duration means the call's time is later than the device clock.
        if (duration < 0) {
            // Future
            if (mDateFormat != null) {
                datestring = dayFormat.format(Long.valueOf(date));
            }
        } else if (duration < daysStartTime) {
            // today
            if (mTimeFormat != null) {
                datestring = mContext.getResources().getString(R.string.oppo_today);
            }
        } else if (duration < DAY_IN_MILLIS + daysStartTime) {
            // yesterday
            if (mContext != null) {
                datestring = String.valueOf(mContext.getResources()
                        .getString(R.string.oppo_yesterday));
            }
        } else if (duration < mNowTime.weekDay * DAY_IN_MILLIS + daysStartTime) {
            // this week.
            int dayofweek = -1;
            switch (mThenTime.weekDay) {
                case Time.SATURDAY:
                    dayofweek = 6;
                    break;
                case Time.FRIDAY:
                    dayofweek = 5;
                    break;
                case Time.THURSDAY:
                    dayofweek = 4;
                    break;
                case Time.WEDNESDAY:
                    dayofweek = 3;
                    break;
                case Time.TUESDAY:
                    dayofweek = 2;
                    break;
                case Time.MONDAY:
                    dayofweek = 1;
                    break;
                case Time.SUNDAY:
                    dayofweek = 0;
                    break;

                default:
                    break;
            }

            if (dayofweek != -1) {
                if (mDateFormat != null) {
                    datestring = dayFormat.format(Long.valueOf(date));
                }
            }
        } else {
            // others. just display month and date.
            if (mDateFormat != null) {
                datestring = dayFormat.format(Long.valueOf(date));
            }
        }

        return datestring + " " + timestring;
    }

    /**
     * Get phone location by inquirenoarea/phoneno/number
     * 
     * @param context Context.
     * @param number Phone number to be queryed.
     */
    private String getPhoneLocation(Context context, CharSequence number) {
        Uri areaUri = Uri
                .parse("content://inquirenoarea/phoneno/" + number);
        Cursor cursor = mContext.getContentResolver().query(areaUri, null, null, null, null);
        mContext.getResources().getString(R.string.oppo_unknow_city);
        String ret = "";
        if (cursor != null) {
            if (cursor.moveToNext()) {
                if (cursor.moveToFirst()) {
                    ret = cursor.getString(cursor
                            .getColumnIndex("cityname"));
                }
            }
            cursor.close();
        }
        return ret;
    }

}
