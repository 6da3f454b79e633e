/*
 * Binds rows of the blocked-call log into list items. Each row shows a contact name or formatted
 * number, an area line, a relative date, a contact photo and a checkbox for edit mode. bindView
 * queues unknown numbers in mRequests; a low-priority thread running run() looks each one up in
 * contacts, caches the result in mContactInfo, writes any changed name or photo id back to the
 * log, and posts REDRAW so the list rebinds. Photos are loaded separately: loadPhoto records
 * ImageView-to-photo-id requests, mMainThreadHandler starts a LoaderThread that batch-queries
 * contact data into mBitmapCache, and MESSAGE_PHOTOS_LOADED fills in the views that are still
 * waiting. setBlacklistActionModeHandler must be called before any view is created or bound.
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
import android.location.CountryDetector;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemProperties;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.android.i18n.phonenumbers.NumberParseException;
import com.android.i18n.phonenumbers.PhoneNumberUtil;
import com.android.i18n.phonenumbers.Phonenumber;
import com.android.i18n.phonenumbers.geocoding.PhoneNumberOfflineGeocoder;
import com.oppo.blacklist.R;
import com.oppo.blacklist.fragment.CallBlockLogFragment;
import com.oppo.blacklist.handler.BlacklistActionListener;
import com.oppo.blacklist.handler.BlacklistActionModeHandler;
import com.oppo.blacklist.handler.BlacklistItemDeleteInfo;
import com.oppo.blacklist.provider.BlacklistConstDefine;
import com.oppo.blacklist.utils.BlockUtils;
import com.oppo.blacklist.utils.DataFormater;
import com.oppo.util.OppoAnimationHelper;
import com.oppo.util.OppoMultiSelectHelper;
import com.oppo.widget.OppoOptionMenuBar;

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
 * Serves as the caller-id thread's Runnable, as the pre-draw listener that starts that thread, as
 * the action-mode listener for deleting entries, and as the callback of mMainThreadHandler for
 * photo messages.
 */
public class CallBlocklogAdapter extends ResourceCursorAdapter implements Runnable,
        ViewTreeObserver.OnPreDrawListener, BlacklistActionListener, Handler.Callback {
    private static final String TAG = "BlockCallslogAdapter";
    private static final boolean DEBUG = false;
    /**
     * bindView compares the raw log number with these sentinels and shows a localized label
     * instead of the number.
     */
    public static final String CALLERINFO_UNKNOWN_NUMBER = "-1";
    public static final String CALLERINFO_PRIVATE_NUMBER = "-2";
    public static final String CALLERINFO_PAYPHONE_NUMBER = "-3";

    public static final String DEFAULT_SORT_ORDER = "date DESC";

    private static final String LOADER_THREAD_NAME = "PhotoLoader";
    /**
     * Message codes for mHandler. MESSAGE_REQUEST_LOADING and MESSAGE_PHOTOS_LOADED share the
     * values 1 and 2, but they go to mMainThreadHandler, so the two sets never meet in one
     * handler.
     */
    private static final int REDRAW = 1;
    private static final int START_THREAD = 2;

    /**
     * Marks that no formatting type has been chosen yet.
     * 
     * @see #sFormattingType
     */
    private static final int FORMATTING_TYPE_INVALID = -1;

    /**
     * Type of formatting to apply to call-back numbers.
     */
    private static int sFormattingType = FORMATTING_TYPE_INVALID;

    /**
     * Typed target for toArray when turning the photo id strings into selection arguments.
     */
    private static final String[] EMPTY_STRING_ARRAY = new String[0];

    /**
     * Millisecond units that formatCallDate uses to compare the age of a call with the time
     * elapsed since local midnight.
     */
    public static final long SECOND_IN_MILLIS = 1000;
    public static final long MINUTE_IN_MILLIS = SECOND_IN_MILLIS * 60;
    public static final long HOUR_IN_MILLIS = MINUTE_IN_MILLIS * 60;
    public static final long DAY_IN_MILLIS = HOUR_IN_MILLIS * 24;
    public static final long WEEK_IN_MILLIS = DAY_IN_MILLIS * 7;
    public static final long SIXDAY_IN_MILLIS = DAY_IN_MILLIS * 6;

    /**
     * Columns requested from the contacts phone lookup. The *_COLUMN_INDEX constants below and
     * LOOKUP_PHOTO_ID_INDEX read a row by these positions.
     */
    static final String[] PHONES_PROJECTION = new String[] {
            "_id", "display_name", "type", "label",
            "number", "photo_id"
    };

    /**
     * Column names of the blocked-call log. updateCallLog and delete take the names from entries
     * 1, 3 and 4, and bindView reads the adapter's cursor by the positions in ID_COLUMN_INDEX
     * through SIM_ID_INDEX, so the cursor's columns must come in this order.
     */
    static final String[] CALL_LOG_PROJECTION = new String[] {
            "_id", "number", "date", "name", "photo_id", "new",
            "simid"
    };

    static final int PERSON_ID_COLUMN_INDEX = 0;
    static final int NAME_COLUMN_INDEX = 1;
    static final int PHONE_TYPE_COLUMN_INDEX = 2;
    static final int LABEL_COLUMN_INDEX = 3;
    static final int MATCHED_NUMBER_COLUMN_INDEX = 4;
    /**
     * INDEX_NEW applies to the log cursor ("new"), while LOOKUP_PHOTO_ID_INDEX, with the same
     * value 5, applies to a phone-lookup row ("photo_id").
     */
    static final int INDEX_NEW = 5;
    static final int LOOKUP_PHOTO_ID_INDEX = 5;

    static final int ID_COLUMN_INDEX = 0;
    static final int NUMBER_COLUMN_INDEX = 1;
    static final int DATE_COLUMN_INDEX = 2;
    static final int CALLER_NAME_COLUMN_INDEX = 3;
    static final int PHOTO_ID_INDEX = 4;
    static final int SIM_ID_INDEX = 6;

    /**
     * Cached lookup result for one raw log number. name stays null when no contact matched.
     */
    public static final class ContactInfo {
        public String name;
        public String number;
        public String formattedNumber;
        public long personId;

        /**
         * Shared placeholder put into mContactInfo while a lookup is pending. Code compares it by
         * reference, and its null name makes bindView fall back to the name stored in the log.
         */
        public static ContactInfo EMPTY = new ContactInfo();
        public long photoId;
    }

    /**
     * One queued lookup. It carries the name and photo id the log row currently holds, so
     * updateCallLog can tell whether the row needs rewriting.
     */
    static final class CallerInfoQuery {
        String number;

        int position;

        String name;

        long photoId;

        public String toString() {
            return number + " = number, " + name + " = name";
        }
    }

    private final Context mContext;

    /**
     * Keyed by the raw number string. Both threads write to it: the UI thread puts EMPTY, and the
     * caller-id thread puts the finished result.
     */
    public Map<String, ContactInfo> mContactInfo;

    private DateFormat mDateFormat;

    private DateFormat mTimeFormat;

    private Uri mQueryUri;

    private String[] mDayOfWeek;

    private DataFormater mDateFormater;

    /**
     * Reused by every formatCallDate call to split the current time and the call time into fields.
     */
    private Time mNowTime;
    private Time mThenTime;
    private CallBlockLogFragment mCallBlockLogFragment;

    /**
     * View holder that newView stores as the row's tag and bindView fills.
     */
    public static final class RecentCallsListItemViews {
        public View callTypeView;

        public ImageView callView;

        public TextView nameView;

        public TextView phoneNoAreaView;

        public TextView callBlockView;

        public TextView numberView;

        public TextView dateView;

        public CheckBox checkBox;

        public ImageView mIncomingCallImage;

        boolean mIsContacts;

        String mNumber;

        Context context;

        public RecentCallsListItemViews(Context context) {
            this.context = context;
        }

        public TextView simnameView;

    }

    /**
     * FIFO of pending lookups, guarded by its own monitor. enqueueRequest adds to it and notifies;
     * run() takes items from the front.
     */
    private final LinkedList<CallerInfoQuery> mRequests;

    /**
     * Set when the pre-draw listener is registered. onPreDraw clears it, so the thread-start
     * message is sent only once.
     */
    private boolean mFirst;

    /**
     * Stays null until the first bind. Once set, it stops bindView from registering the listener
     * again.
     */
    public ViewTreeObserver.OnPreDrawListener mPreDrawListener = null;

    public boolean mCanInvalidate = true;

    protected boolean mCanDoAnimation = false;

    String mVoiceMailNumber;

    private BlacklistActionModeHandler mBlacklistActionModeHandler = null;

    private OppoOptionMenuBar mOptionMenuBar;

    /**
     * bindView checks only whether a row's per-number info object is a key here; the Boolean value
     * is not read. setCheckBoxState replaces the whole map.
     */
    private HashMap<BlacklistItemDeleteInfo, Boolean> mCheckBoxState = new HashMap<BlacklistItemDeleteInfo, Boolean>();

    /**
     * Photo id mapped to a soft reference. A key mapped to null marks a photo that was not found
     * or could not be decoded, so it is not requested again. Both the loader thread and the UI
     * thread use this map.
     */
    private Map<Long, SoftReference<Bitmap>> mBitmapCache = null;

    /**
     * mLoadingRequested keeps at most one MESSAGE_REQUEST_LOADING outstanding. mPaused blocks
     * photo work. mDone is volatile because the caller-id thread polls it.
     */
    private boolean mLoadingRequested;
    private boolean mPaused;
    private volatile boolean mDone;

    /**
     * ImageView mapped to the photo id it still waits for. It is concurrent because the loader
     * thread iterates its values while the UI thread edits it.
     */
    private final ConcurrentHashMap<ImageView, Long> mPendingRequests;
    private Thread mCallerIdThread;
    /**
     * While true, isEmpty reports false, so the list does not look empty before the first query
     * finishes.
     */
    private boolean mLoading = true;
    /**
     * One reusable delete-info object per number, so repeated binds and getBlacklistItemDeleteInfo
     * hand out the same instance.
     */
    private HashMap<String, BlacklistItemDeleteInfo> mBlacklistItemDeleteInfo;
    private LoaderThread mLoaderThread;

    private int mLanguageInt;

    /**
     * Display string mapped to the area text found for it, including blank results, so each number
     * reaches the area provider once.
     */
    private HashMap<String, String> mPhoneNOAreaCache = new HashMap<String, String>();

    /**
     * Built with the no-argument constructor, so it runs on the looper of the constructing thread.
     * REDRAW posted from the caller-id thread therefore becomes notifyDataSetChanged on that
     * thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case START_THREAD:
                    startRequestProcessing();
                    break;

                case REDRAW:
                    CallBlocklogAdapter.this.notifyDataSetChanged();
                    break;
            }
        }
    };

    private OppoAnimationHelper mAnimationIn = null;
    private OppoAnimationHelper mAnimationOut = null;

    /**
     * Starts with no cursor, so rows only appear after a cursor is supplied. The time and date
     * formats and the voicemail number are read once, here.
     */
    public CallBlocklogAdapter(Context context, CallBlockLogFragment callfragment) {
        super(context, R.layout.oppo_block_callslog_item, null);
        mContext = context;
        mContactInfo = Collections.synchronizedMap(new HashMap<String, ContactInfo>());
        mRequests = new LinkedList<CallerInfoQuery>();
        mPreDrawListener = null;
        mBitmapCache = Collections.synchronizedMap(new HashMap<Long, SoftReference<Bitmap>>());
        // Resetting the static type makes the next formatPhoneNumber call read the current default
        // locale again.
        sFormattingType = FORMATTING_TYPE_INVALID;
        TelephonyManager tm = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        mVoiceMailNumber = tm.getVoiceMailNumber();
        mNowTime = new Time();
        mThenTime = new Time();
        refreshData();
        mDateFormater = new DataFormater(context);
        mCallBlockLogFragment = callfragment;
        mPendingRequests = new ConcurrentHashMap<ImageView, Long>();
        mBlacklistItemDeleteInfo = new HashMap<String, BlacklistItemDeleteInfo>();
    }

    public void setTimeFormat(DateFormat timeFormat) {
        mTimeFormat = timeFormat;
    }

    /**
     * The first pre-draw after the first bind schedules START_THREAD one second later, so contact
     * lookups begin after the list has drawn. Returning true lets drawing go ahead; later calls
     * find mFirst false and do nothing.
     */
    @Override
    public boolean onPreDraw() {
        if (mFirst) {
            mHandler.sendEmptyMessageDelayed(START_THREAD, 1000);
            mFirst = false;
        }
        return true;
    }

    private void refreshData() {
        setTimeFormat(android.text.format.DateFormat.getTimeFormat(mContext));
        setDateFormat(android.text.format.DateFormat.getDateFormat(mContext));
    }

    public void setLoading(boolean loading) {
        mLoading = loading;
    }

    /**
     * Reports non-empty while loading, whatever the cursor holds.
     */
    @Override
    public boolean isEmpty() {
        return mLoading ? false : super.isEmpty();
    }

    public ContactInfo getContactInfo(String number) {
        return mContactInfo.get(number);
    }

    /**
     * Each call starts a new thread that consumes the shared mRequests. mDone is reset so run()
     * keeps looping until stopRequestProcessing.
     */
    public void startRequestProcessing() {
        mDone = false;
        mCallerIdThread = new Thread(this, TAG);
        mCallerIdThread.setPriority(Thread.MIN_PRIORITY);
        mCallerIdThread.start();
    }

    /**
     * Stop the background thread that processes updates and cache changes.
     */
    public void stopRequestProcessing() {
        // The interrupt wakes the thread from its wait, so it sees mDone at once instead of after
        // up to one second.
        mDone = true;
        if (mCallerIdThread != null)
            mCallerIdThread.interrupt();
    }

    /**
     * With the cache empty, the next bind of each row finds no entry and queues a fresh lookup.
     */
    public void clearCache() {
        synchronized (mContactInfo) {
            mContactInfo.clear();
        }
    }

    public void clearActionModeCache() {
        synchronized (mBlacklistItemDeleteInfo) {
            mBlacklistItemDeleteInfo.clear();
        }
    }

    /**
     * Writes back only when the contact's name or photo id differs from what the log row holds.
     * The update matches every log row with the same number. Disk, full and corruption errors are
     * logged and swallowed, so the display still uses the cached value.
     */
    private void updateCallLog(CallerInfoQuery ciq, ContactInfo ci) {
        if (!TextUtils.equals(ciq.name, ci.name) || ciq.photoId != ci.photoId) {
            ContentValues values = new ContentValues(2);

            values.put(CALL_LOG_PROJECTION[3], ci.name);
            values.put(CALL_LOG_PROJECTION[4], ci.photoId);

            try {
                mContext.getContentResolver().update(
                        BlacklistConstDefine.FirewallLogCall.CALLSLOG_CONTENT_URI, values,
                        CALL_LOG_PROJECTION[1] + "=?", new String[] {
                            ciq.number
                        });
            } catch (SQLiteDiskIOException e) {
                Log.w(TAG, "Exception while updating call info", e);
            } catch (SQLiteFullException e) {
                Log.w(TAG, "Exception while updating call info", e);
            } catch (SQLiteDatabaseCorruptException e) {
                Log.w(TAG, "Exception while updating call info", e);
            }
        }
    }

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
     * Runs on the caller-id thread. If the block setting is off, it returns and leaves the entry
     * as EMPTY. An empty number also stays EMPTY. A contact hit caches id, name, matched number
     * and photo id; a miss or a null cursor caches the raw number with no name. REDRAW is posted
     * only when the queue is empty, so twenty rows bound at once cause one refresh after the last
     * lookup, not twenty.
     */
    private void queryContactInfo(CallerInfoQuery ciq) {
        if (!BlockUtils.getBlockSetting(mContext)) {
            return;
        }

        ContactInfo info = mContactInfo.get(ciq.number);

        if (info == null || info == ContactInfo.EMPTY) {
            if (ciq.number.isEmpty()) {
                return;
            }
            info = new ContactInfo();
            final Cursor phonesCursor = mContext.getContentResolver().query(
                    Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                            Uri.encode(ciq.number)),
                    PHONES_PROJECTION, null, null, null);

            if (phonesCursor != null) {
                if (phonesCursor.moveToFirst()) {
                    info.personId = phonesCursor.getLong(PERSON_ID_COLUMN_INDEX);
                    info.name = phonesCursor.getString(NAME_COLUMN_INDEX);
                    info.number = phonesCursor.getString(MATCHED_NUMBER_COLUMN_INDEX);
                    info.photoId = 0;
                    if (!phonesCursor.isNull(LOOKUP_PHOTO_ID_INDEX)) {
                        info.photoId = phonesCursor.getLong(LOOKUP_PHOTO_ID_INDEX);
                    }
                    info.formattedNumber = null;
                    mContactInfo.put(ciq.number, info);
                    synchronized (mRequests) {
                        if (mRequests.isEmpty()) {
                            mHandler.sendEmptyMessage(REDRAW);
                        }
                    }
                } else {
                    info = new ContactInfo();
                    info.name = null;
                    info.number = ciq.number;
                    info.photoId = 0;
                    info.formattedNumber = null;
                    mContactInfo.put(ciq.number, info);
                    synchronized (mRequests) {
                        if (mRequests.isEmpty()) {
                            mHandler.sendEmptyMessage(REDRAW);
                        }
                    }
                }

                phonesCursor.close();
            } else {
                info = new ContactInfo();
                info.name = null;
                info.number = ciq.number;
                info.photoId = 0;
                info.formattedNumber = null;
                mContactInfo.put(ciq.number, info);
                synchronized (mRequests) {
                    if (mRequests.isEmpty()) {
                        mHandler.sendEmptyMessage(REDRAW);
                    }
                }
            }

        } else {
            synchronized (mRequests) {
                if (mRequests.isEmpty()) {
                    mHandler.sendEmptyMessage(REDRAW);
                }
            }
        }
        if (info != null) {
            updateCallLog(ciq, info);
        }
    }

    /**
     * Waits at most one second at a time, so mDone is checked at least once a second even without
     * a notify. An interrupt is swallowed, and the loop condition then ends the thread if mDone
     * was set.
     */
    @Override
    public void run() {
        CallerInfoQuery ciq = null;
        while (!mDone) {
            ciq = null;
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
     * Chooses between the checkbox and the block label from the current edit mode, so new rows
     * match rows already bound.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = super.newView(context, cursor, parent);

        final RecentCallsListItemViews views = new RecentCallsListItemViews(context);
        views.nameView = (TextView) view.findViewById(R.id.name);
        views.numberView = (TextView) view.findViewById(R.id.number);
        views.simnameView = (TextView) view.findViewById(R.id.sim_name);
        views.dateView = (TextView) view.findViewById(R.id.call_count_and_date);
        views.callView = (ImageView) view.findViewById(R.id.quick_contact_photo);
        views.phoneNoAreaView = (TextView) view.findViewById(R.id.detail_home);
        views.callBlockView = (TextView) view.findViewById(R.id.call_block_label);
        views.checkBox = (CheckBox) view.findViewById(R.id.call_block_checkbox);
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
     * Reads the data15 blob of one contact data row by its id and decodes it on the calling
     * thread. It returns null when the row is absent, the blob is null or decoding fails.
     */
    public Bitmap loadContactPhoto(Context context, long photoId, BitmapFactory.Options options) {
        Bitmap bm = null;
        Cursor c = null;
        try {
            c = context.getContentResolver().query(
                    ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId),
                    new String[] {
                        "data15"
                    }, null, null, null);
            if (c.moveToFirst()) {
                if (!c.isNull(0)) {
                    byte[] data = c.getBlob(0);
                    bm = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    if (bm != null) {
                        return bm;
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return bm;
    }

    /**
     * Fills a row from the log cursor. The photo id comes from the log, replaced by the contact's
     * when the lookup is done. Unknown numbers are queued for lookup. The name comes from the
     * contact or from the log, and a nameless row shows a label or formatted number with its area.
     * The read state picks the name color, and the date is formatted relative to now.
     */
    @Override
    public void bindView(View view, Context context, Cursor c) {
        final RecentCallsListItemViews views = (RecentCallsListItemViews) view.getTag();

        String number = c.getString(NUMBER_COLUMN_INDEX);
        String formattedNumber = null;

        String callerName = c.getString(CALLER_NAME_COLUMN_INDEX);

        views.mNumber = number;
        int position = c.getPosition();
        ImageView viewToUse = views.callView;
        // Created once per number and reused, so the same object serves as the key in
        // mCheckBoxState across rebinds.
        BlacklistItemDeleteInfo info = mBlacklistItemDeleteInfo.get(number);

        if (info == null) {
            info = new BlacklistItemDeleteInfo();
            mBlacklistItemDeleteInfo.put(number, info);
        }
        info.number = number;
        if (mBlacklistActionModeHandler.isEditMode()) {
            // With animation on, only rows whose checkbox is not yet visible animate, so rebinding
            // an already switched row does not replay the animation.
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
                views.callBlockView.setVisibility(View.VISIBLE);
            }
        }
        if (mCheckBoxState.containsKey(info)) {
            views.checkBox.setChecked(true);
        } else {
            views.checkBox.setChecked(false);
        }

        // Example: the log row holds photo id 0 and the contact has already been resolved with
        // photo 42, so 42 is loaded.
        ContactInfo ci = mContactInfo.get(number);
        long photoId = 0;
        if (!c.isNull(PHOTO_ID_INDEX)) {
            photoId = c.getLong(PHOTO_ID_INDEX);
        }
        if (ci != null && ci != ContactInfo.EMPTY) {
            photoId = ci.photoId;
        }

        loadPhoto(viewToUse, photoId);
        // Storing EMPTY before queuing stops later binds of the same number from queuing duplicate
        // lookups while one is pending. If the resolved photo differs from the log's, a new
        // request lets updateCallLog write the contact's photo id into the log.
        if (ci == null) {
            ci = ContactInfo.EMPTY;
            mContactInfo.put(number, ci);
            enqueueRequest(number, position, callerName, photoId);
        } else if (ci != ContactInfo.EMPTY) {
            if (ci.photoId != photoId) {
                enqueueRequest(number, position, callerName, photoId);
            }

            if (ci.formattedNumber == null) {
                ci.formattedNumber = formatPhoneNumber(ci.number);
            }
            formattedNumber = ci.formattedNumber;
        }

        // EMPTY has no name, so a pending row uses the name stored in the log, when there is one.
        String name = ci.name;
        if (ci == ContactInfo.EMPTY) {
            if (!TextUtils.isEmpty(callerName)) {
                name = callerName;
                formattedNumber = formatPhoneNumber(number);
            }
        }

        // A named row shows the formatted number on its second line: the contact's matched number
        // once resolved, otherwise the raw log number.
        if (!TextUtils.isEmpty(name)) {
            views.nameView.setText(name);
            views.numberView.setVisibility(View.VISIBLE);
            views.numberView.setText(formattedNumber);
        } else {
            // With no name, the first line shows a label for the sentinel and voicemail numbers,
            // and otherwise the formatted number; the second line shows the area.
            String display = number;
            if (display.equals(CALLERINFO_UNKNOWN_NUMBER)) {
                display = getString(R.string.oppo_unknown);
            } else if (display.equals(CALLERINFO_PRIVATE_NUMBER)) {
                display = getString(R.string.oppo_private_num);
            } else if (display.equals(CALLERINFO_PAYPHONE_NUMBER)) {
                display = getString(R.string.oppo_payphone);
            } else if (display.equals(mVoiceMailNumber)) {
                display = getString(R.string.oppo_voicemail);
            } else {
                display = formatPhoneNumber(number);
            }
            // The cache is keyed by the display text, so labels get a cached area result as well.
            String phoneno = "";
            // find the phoneno city in the cache first
            if (mPhoneNOAreaCache.containsKey(display)) {
                phoneno = mPhoneNOAreaCache.get(display);
            } else {
                phoneno = getPhoneLocation(mContext, display);
                mPhoneNOAreaCache.put(display, phoneno);
            }
            // The area is hidden when the number's region code equals the configured region, which
            // defaults to "CN". Example: region "CN" and a number that resolves to "CN" give an
            // empty second line.
            String region = SystemProperties.get("persist.sys.oppo.region", "CN");
            String countryCode = getCountryCodeOfNumber(mContext, display);
            // Normalize localized area names; hide the area for numbers of the own region
            if (phoneno != null) {
                // Area names equal to "Cina", or starting "Nam D" and ending "ng", are replaced
                // with the names shown.
                if (phoneno.equals("Cina")) {
                    phoneno = "China";
                } else if (phoneno.startsWith("Nam D") && phoneno.endsWith("ng")) {
                    phoneno = "Indonesia";
                }
                Log.d(TAG, "region:" + region + " CC:" + countryCode);
                if (countryCode != null && countryCode.equals(region)) {
                    phoneno = "";
                }
            }

            // Lastly we make sure something is displayed in the name
            views.nameView.setText(display);
            views.numberView.setText(phoneno);
        }
        // The name color only changes for values 0 and 1. Any other value leaves the color the
        // recycled view already had.
        int isRead = c.getInt(INDEX_NEW);
        if (isRead == 0) {
            views.nameView.setTextColor(mContext.getResources().getColor(
                    R.color.blacklist_item_number_or_name_color));
        } else if (isRead == 1) {
            // color resource for entries that have been read
            views.nameView.setTextColor(mContext.getResources().getColor(R.color.oppo_smslog_large_text_color));
        }
        long dateValue = c.getLong(DATE_COLUMN_INDEX);
        String dateString = formatCallDate(dateValue);
        // Dots become colons, and then the "a:m:"/"p:m:" that this produces are turned back.
        // Example: "Today 9.30 a.m." becomes "Today 9:30 a:m:" and then "Today 9:30 a.m.".
        dateString = dateString.replace(".", ":");
        if (dateString != null) {
            if (dateString.contains("a:m:")) {
                dateString = dateString.replace("a:m:", "a.m.");
            }
            if (dateString.contains("p:m:")) {
                dateString = dateString.replace("p:m:", "p.m.");
            }
        }
        views.dateView.setText(dateString);

        // The listener goes on the first bound row's view tree observer, which later schedules the
        // start of the caller-id thread.
        if (mPreDrawListener == null) {
            mFirst = true;
            mPreDrawListener = this;
            view.getViewTreeObserver().addOnPreDrawListener(this);
        }
    }

    @Override
    public void setCanInvalidate(boolean canInvalidate) {
        mCanInvalidate = canInvalidate;
    }

    public void setCanDoAnimation(boolean b) {
        mCanDoAnimation = b;
    }

    public void setBlacklistActionModeHandler(BlacklistActionModeHandler handler) {
        mBlacklistActionModeHandler = handler;
    }

    /**
     * The delete item is enabled only when at least one row is checked. setOppoOptionMenuBar must
     * have been called first.
     */
    @Override
    public void updateOppoOptionMenuBar(int checkedItemCount) {
        mCallBlockLogFragment.setCheckBoxCount(checkedItemCount);
        if (checkedItemCount == 0) {
            mOptionMenuBar.setMenuItemEnabled(R.id.delete_call_mark_block_record, false);
        } else {
            mOptionMenuBar.setMenuItemEnabled(R.id.delete_call_mark_block_record, true);
        }
        if (mCanInvalidate) {
            mOptionMenuBar.invalidateOptionMenuBar();
        }
    }

    /**
     * Reads the number at the cursor's current position, so the caller must have moved the cursor
     * to the target row. The per-number object is created if needed, stored and reused.
     */
    @Override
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

    /**
     * Deletes every log row with this number and returns 0 whatever was removed.
     */
    @Override
    public int delete(BlacklistItemDeleteInfo info) {
        String num = info.number;
        mContext.getContentResolver().delete(
                BlacklistConstDefine.FirewallLogCall.CALLSLOG_CONTENT_URI,
                CALL_LOG_PROJECTION[1] + "=?", new String[] {
                    num
                });
        return 0;
    }

    @Override
    public void recoverRecord(BlacklistItemDeleteInfo info) {
    }

    /**
     * Stores the caller's map by reference, so later changes the caller makes are visible to
     * bindView.
     */
    @Override
    public void setCheckBoxState(HashMap<BlacklistItemDeleteInfo, Boolean> hashMap) {
        mCheckBoxState = hashMap;
    }

    public void setOppoOptionMenuBar(OppoOptionMenuBar oppoOptionMenuBar) {
        mOptionMenuBar = oppoOptionMenuBar;
    }

    @Override
    public void startQuery() {
        mCallBlockLogFragment.startQuery();
    }

    /**
     * Static scratch buffer reused by formatPhoneNumber, which is called only from bindView in
     * this class.
     */
    private static final SpannableStringBuilder sEditable = new SpannableStringBuilder();

    /**
     * Returns "" for null or empty input. The format type is taken from the default locale on
     * first use and kept in the static field until the constructor resets it.
     */
    private String formatPhoneNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return "";
        }

        if (sFormattingType == FORMATTING_TYPE_INVALID) {
            // Create a formatting type for number.
            sFormattingType = PhoneNumberUtils.getFormatTypeForLocale(Locale.getDefault());
        }
        sEditable.clear();
        sEditable.append(number);

        PhoneNumberUtils.formatNumber(sEditable, sFormattingType);
        return sEditable.toString();
    }

    /**
     * currentTimeInMillis is the time elapsed since local midnight. Example: at 14:00 that is
     * 50,400,000. A call at 09:00 has diff 5h < 14h and gives "Today". A call at 20:00 the day
     * before has diff 18h, under 14h + 24h, and gives "Yesterday". Older calls within the current
     * week, calls from earlier weeks and future dates (negative diff) all give MM-dd. Every branch
     * then appends a space and the time from mTimeFormat. mTimeFormat is used before any check, so
     * it must be set.
     */
    private String formatCallDate(long date) {
        long currentTime = System.currentTimeMillis();
        long diff = currentTime - date;
        SimpleDateFormat dayFormat = new SimpleDateFormat("MM-dd");
        mNowTime.set(currentTime);
        mThenTime.set(date);
        String strReturn = "";
        String strTime = mTimeFormat.format(date);
        long currentTimeInMillis = mNowTime.hour * HOUR_IN_MILLIS + mNowTime.minute
                * MINUTE_IN_MILLIS + mNowTime.second * SECOND_IN_MILLIS;
        if (diff < 0) {
            if (mDateFormat != null) {
                strReturn = dayFormat.format(date);
            }
        } else if (diff < currentTimeInMillis) {
            if (mTimeFormat != null) {
                strReturn = mContext.getResources().getString(R.string.oppo_today);
            }
        } else if (diff < (currentTimeInMillis + DAY_IN_MILLIS)) {
            if (mContext != null) {
                strReturn = String.valueOf(mContext.getResources()
                        .getString(R.string.oppo_yesterday));
            }
        }
        else if (diff < (currentTimeInMillis + DAY_IN_MILLIS * mNowTime.weekDay)) {
            int i = -1;

            switch (mThenTime.weekDay) {
                case 0:
                    i = 0;
                    break;
                case 1:
                    i = 1;
                    break;
                case 2:
                    i = 2;
                    break;
                case 3:
                    i = 3;
                    break;
                case 4:
                    i = 4;
                    break;
                case 5:
                    i = 5;
                    break;
                case 6:
                    i = 6;
                    break;
            }
            if (i != -1) {
                if (mDateFormat != null) {
                    strReturn = dayFormat.format(date);
                }
            }
        } else {
            if (mDateFormat != null) {
                strReturn = dayFormat.format(date);
            }

        }
        strReturn += " " + strTime;
        return strReturn;
    }

    /**
     * get country code by number...
     */
    public static String getCountryCodeOfNumber(Context context, String number) {
        String strCC = "";
        final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Locale locale = context.getResources().getConfiguration().locale;
        final String currentCountryIso = getCurrentCountryIso(context, locale);
        final String numberE164 = PhoneNumberUtils.formatNumberToE164(number, currentCountryIso);
        if (numberE164 != null) {
            try {
                Phonenumber.PhoneNumber pn = phoneUtil.parse(numberE164, currentCountryIso);
                strCC = phoneUtil.getRegionCodeForNumber(pn);
            } catch (NumberParseException e) {

            }
        }
        return strCC;
    }

    /**
     * Detected country ISO, falling back to the locale's country.
     */
    private static String getCurrentCountryIso(Context context, Locale locale) {
        String strReturn = null;
        final CountryDetector detector = (CountryDetector) context
                .getSystemService(Context.COUNTRY_DETECTOR);
        // Have a country detector at hand to detect the country when necessary.
        if (detector != null && (null != detector.detectCountry())) {
            strReturn = detector.detectCountry().getCountryIso();
        } else {
            strReturn = locale.getCountry();
        }
        return strReturn;
    }

    /**
     * Returns null for an empty or unparseable number. When the "ro.oppo.version" property is "US"
     * (any case), it returns the country name; otherwise it returns the offline geocoder's
     * description in the current locale.
     */
    public static String getGeoDescription(Context context, String number) {
        String geoDescription = null;
        if (!TextUtils.isEmpty(number)) {
            final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            final PhoneNumberOfflineGeocoder geoCoder = PhoneNumberOfflineGeocoder.getInstance();
            Locale locale = context.getResources().getConfiguration().locale;
            final String currentCountryIso = getCurrentCountryIso(context, locale);
            Phonenumber.PhoneNumber pn = null;
            try {
                pn = phoneUtil.parse(number, currentCountryIso);
            } catch (NumberParseException e) {

            }
            if (pn != null) {
                String strVersion = SystemProperties.get("ro.oppo.version", "CN");
                if (strVersion.equalsIgnoreCase("US")) {// US
                    geoDescription = getCountryNameForNumber(pn, locale);
                    return geoDescription;
                }
                geoDescription = geoCoder.getDescriptionForNumber(pn, locale);
            }
        }
        return geoDescription;
    }

    /**
     * call by getGeoDescription
     */
    public static String getCountryNameForNumber(Phonenumber.PhoneNumber number, Locale language) {
        String desc = "";
        final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        final PhoneNumberUtil.PhoneNumberType type = phoneUtil.getNumberType(number);
        if (type == PhoneNumberUtil.PhoneNumberType.UNKNOWN) {
            return desc;
        }
        final String regionCode = phoneUtil.getRegionCodeForNumber(number);
        if (regionCode == null || regionCode.equals("ZZ") || regionCode.equals("001")) {
            return desc;
        }
        Locale country = new Locale("", regionCode);
        desc = country.getDisplayCountry(language);
        return desc;
    }

    /**
     * When "ro.oppo.version" is "US", the region is anything but "OC", or the number's region is
     * not "CN", it returns the geocoder result. All other cases query the area content provider
     * and return the "cityname" of its first row. The result is " " when the provider gives no
     * cursor or no rows.
     */
    private String getPhoneLocation(Context context, CharSequence number) {
        String strReturn = "";
        String strVersion = SystemProperties.get("ro.oppo.version", "CN");
        String region = SystemProperties.get("persist.sys.oppo.region", "CN");
        String countryCode = getCountryCodeOfNumber(mContext, number.toString());
        if (strVersion.equals("US")) {
            if (!region.equals("OC")) {
                strReturn = getGeoDescription(mContext, number.toString());
                return strReturn;
            } else if (countryCode != null && !countryCode.equals("CN")) {
                strReturn = getGeoDescription(mContext, number.toString());
                return strReturn;
            }
        }

        // Look the city up in the number-area provider
        Uri areaUri = Uri.parse("content://inquirenoarea/phoneno/" + number);
        Cursor cursor = mContext.getContentResolver().query(areaUri, null, null, null, null);
        mContext.getResources().getString(R.string.oppo_unknow_city);
        strReturn = " ";
        if (null != cursor) {
            if (cursor.moveToNext() && cursor.moveToFirst()) {
                strReturn = cursor.getString(cursor.getColumnIndex("cityname"));
            }
            cursor.close();
        }
        return strReturn;
    }

    protected String getString(int resId) {
        return mContext.getString(resId);
    }

    public void setQueryUri(Uri uri) {
        mQueryUri = uri;
    }

    public void setDateFormat(DateFormat dataFormat) {
        mDateFormat = dataFormat;
    }

    /**
     * Picks up photo requests that built up while paused.
     */
    public void resume() {
        mPaused = false;
        if (!mPendingRequests.isEmpty()) {
            requestLoading();
        }
    }

    /**
     * While paused, loadPhoto only records requests, cacheBitmap drops loaded photos, and photo
     * messages are ignored.
     */
    public void pause() {
        mPaused = true;
    }

    /**
     * Quitting the loader thread and clearing both maps means the next request starts a new
     * LoaderThread and reloads every photo.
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
     * Id 0 or the block setting being off gives the default picture. A cached photo is shown at
     * once. Otherwise the view is recorded as pending. Removing the view from the pending map in
     * the first two cases keeps a recycled view from later getting a photo meant for an earlier
     * row.
     */
    public void loadPhoto(ImageView view, long photoId) {
        if (photoId == 0 || !BlockUtils.getBlockSetting(mContext)) {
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
     * There are three outcomes: a live bitmap is shown, a key mapped to null shows the default
     * picture, and both count as loaded. When the soft reference has been cleared, the entry is
     * removed, so the photo counts as not loaded and the loader fetches it again.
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
        boolean loaded;
        if (photo != null) {
            view.setImageBitmap(photo);
            loaded = true;
        } else if (mBitmapCache.containsKey(photoId) && mBitmapCache.get(photoId) == null) {
            view.setImageResource(R.drawable.ic_contact_picture_blacklist);
            loaded = true;
        } else {
            loaded = false;
        }
        return loaded;
    }

    /**
     * Runs on the looper that mMainThreadHandler was created on. A loading request creates and
     * starts the loader thread on first use. Loaded photos are applied only when not paused.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MESSAGE_REQUEST_LOADING:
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
     * Fills each pending view that the cache can now satisfy and removes it. If any view is still
     * waiting, another load is requested, so loading repeats until every pending view is resolved.
     */
    private void processLoadedImages() {
        Iterator<ImageView> iterator = mPendingRequests.keySet().iterator();
        while (iterator.hasNext()) {
            ImageView view = iterator.next();
            final long photoId = mPendingRequests.get(view);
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
     * Only one MESSAGE_REQUEST_LOADING is outstanding at a time. handleMessage clears the flag
     * when it processes the message.
     */
    private void requestLoading() {
        if (!mLoadingRequested) {
            mLoadingRequested = true;
            mMainThreadHandler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
        }
    }

    private static final int MESSAGE_REQUEST_LOADING = 1;

    private static final int MESSAGE_PHOTOS_LOADED = 2;

    private final Handler mMainThreadHandler = new Handler(this);
    /**
     * Columns for the batch photo query. loadPhotosFromDatabase reads the id from index 0 and the
     * blob from index 1.
     */
    private final String[] COLUMNS = {
            "_id", "data15"
    };

    /**
     * Background HandlerThread. Each message loads one batch of missing photos into mBitmapCache
     * and then posts MESSAGE_PHOTOS_LOADED back to the main handler.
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
         * The handler is created on first use. getLooper waits for the thread's looper, so start()
         * must run before this, as handleMessage does.
         */
        public void requestLoading() {
            if (mLoaderThreadHandler == null) {
                mLoaderThreadHandler = new Handler(getLooper(), this);
            }
            mLoaderThreadHandler.sendEmptyMessage(0);
        }

        @Override
        public boolean handleMessage(Message msg) {
            loadPhotosFromDatabase();
            mMainThreadHandler.sendEmptyMessage(MESSAGE_PHOTOS_LOADED);
            return true;
        }

        /**
         * Collects the photo ids of pending views that have no cache entry yet. Ids already marked
         * null are skipped, so missing photos are not queried again.
         */
        private void obtainPhotoIdsToLoad(ArrayList<Long> photoIds,
                ArrayList<String> photoIdsAsStrings) {
            photoIds.clear();
            photoIdsAsStrings.clear();

            Iterator<Long> iterator = mPendingRequests.values().iterator();
            while (iterator.hasNext()) {
                final Long id = iterator.next();
                if (mBitmapCache.containsKey(id)) {
                    continue;
                }
                photoIds.add(id);
                photoIdsAsStrings.add(id.toString());
            }
        }

        /**
         * Example with three ids: the selection becomes "_id IN(?,?,?)" and the ids are passed as
         * string arguments. Each returned row is decoded, cached and removed from mPhotoIds. Ids
         * with no row are cached as null so they are not requested again.
         */
        private void loadPhotosFromDatabase() {
            obtainPhotoIdsToLoad(mPhotoIds, mPhotoIdsAsStrings);

            int count = mPhotoIds.size();
            if (count == 0) {
                // No work to do
                return;
            }

            mStringBuilder.setLength(0);
            mStringBuilder.append("_id IN(");
            for (int i = 0; i < count; i++) {
                if (i != 0) {
                    mStringBuilder.append(',');
                }
                mStringBuilder.append('?');
            }
            mStringBuilder.append(')');

            Cursor cursor = null;
            try {
                cursor = mResolver.query(ContactsContract.Data.CONTENT_URI, COLUMNS,
                        mStringBuilder.toString(),
                        mPhotoIdsAsStrings.toArray(EMPTY_STRING_ARRAY), null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        Long id = cursor.getLong(0);
                        byte[] bytes = cursor.getBlob(1);
                        cacheBitmap(id, bytes);
                        // id is a boxed Long, so remove(Object) is chosen, not remove(int), and
                        // the matching element is removed rather than a position.
                        mPhotoIds.remove(id);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // Remaining photos were not found in the contacts database.
            count = mPhotoIds.size();
            for (int i = 0; i < count; i++) {
                cacheBitmap(mPhotoIds.get(i), null);
            }
        }

        /**
         * Nothing is cached while paused. When the bytes are null, decoding fails or memory runs
         * out, the id is stored with a null value, which loadCachedPhoto treats as loaded with the
         * default picture.
         */
        private void cacheBitmap(long id, byte[] bytes) {
            if (mPaused) {
                return;
            }

            SoftReference<Bitmap> ref = null;
            if (bytes != null) {
                try {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, null);
                    ref = new SoftReference<Bitmap>(bitmap);
                } catch (OutOfMemoryError e) {
                    // Do nothing - the photo will appear to be missing
                }
            }
            if (ref != null && ref.get() != null) {
                mBitmapCache.put(id, ref);
            } else {
                // a photo that is missing or cannot be decoded is kept as null, not asked for again
                mBitmapCache.put(id, null);
            }
        }
    }
}
