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
import android.provider.ContactsContract;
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
import com.oppo.blacklist.block.ConstDefine;
import com.oppo.blacklist.block.widget.BlacklistView;
import com.oppo.blacklist.config.ConfigUtils;
import com.oppo.blacklist.handler.BlacklistActionListener;
import com.oppo.blacklist.handler.BlacklistActionModeHandler;
import com.oppo.blacklist.handler.BlacklistItemDeleteInfo;
import com.oppo.blacklistconstants.block.BlacklistConstDefine;
import com.oppo.util.OppoAnimationHelper;
import com.oppo.util.OppoMultiSelectHelper;
import com.oppo.widget.OppoOptionMenuBar;
import com.oppo.widget.OppoQuickContactBadge;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runnable is the body of the caller-id thread, OnPreDrawListener starts that thread, and
 * Handler.Callback receives the photo-loader messages posted to mMainThreadHandler.
 */
public class BlacklistAdapter extends ResourceCursorAdapter implements
	Runnable, ViewTreeObserver.OnPreDrawListener, View.OnClickListener,
	BlacklistActionListener, Handler.Callback {
    static final class ItemInfo{
        public String number;
        public String contactId;
    }
	/**
	 * Contact info cached per number. A photoId of 0 makes loadPhoto show the placeholder
	 * drawable, and a contactId of -1 marks a number that matched no contact.
	 */
	static final class BlacklistItemInfo {
		public String name;
		public String number;
		public long photoId;
		public long contactId;
		/**
		 * Shared sentinel instance; bindView checks for it by identity and never queues a refresh
		 * for a number mapped to it.
		 */
		public static BlacklistItemInfo EMPTY = new BlacklistItemInfo();

	}

	/**
	 * Snapshot of the name, photo id and contact id currently stored in a blacklist row.
	 * updateCallLog compares it with the lookup result to decide whether the row must be
	 * rewritten.
	 */
	static final class CallerInfoQuery {

		String number;
		String name;
		long contactId;
		long photoId;
	}
	/**
	 * Passed to toArray only to fix the element type of the selection-argument array.
	 */
	private static final String[] EMPTY_STRING_ARRAY = new String[0];

	/**
	 * startQuery casts the instance passed to the constructor to BlacklistView, so in practice it
	 * must be one.
	 */
	public interface ICheckVisible {
		boolean getCheckVisible();
	}

	/**
	 * View holder that newView stores as the row's tag, so bindView reaches the child views
	 * without searching for them again.
	 */
	static final class BlacklistItemViews implements OppoQuickContactBadge.OppoQuickContactBadgeListener {
		TextView nameView;
		TextView numberView;
		ImageView photoView;
		CheckBox checkBox;

		@Override
		public void onQuick(View anchor, Rect rcSrc) {
		}

	}

	private static final String TAG = "BlacklistAdapter";
        private static final boolean DEBUG = false;
	/**
	 * One delete-info object per number, reused across binds, so the instance that bindView checks
	 * in mCheckBoxState is the same one getBlacklistItemDeleteInfo hands to the action-mode
	 * handler.
	 */
	private HashMap<String, BlacklistItemDeleteInfo> mBlacklistItemDeleteInfo;
	/**
	 * When true, checkbox show and hide are animated, and only on an actual visibility change;
	 * when false, visibility is set directly.
	 */
	protected boolean mCanDoAnimation = false;
	
	/**
	 * A row counts as checked when its delete info is a key here; bindView ignores the Boolean
	 * value. setCheckBoxState replaces the whole map.
	 */
	private HashMap<BlacklistItemDeleteInfo, Boolean> mCheckBoxState = new HashMap<BlacklistItemDeleteInfo, Boolean>();

	private OppoAnimationHelper mAnimationIn = null;
	private OppoAnimationHelper mAnimationOut = null;
	/**
	 * Starts true, so isEmpty reports false until setLoading(false) is called.
	 */
	private boolean mLoading = true;
	/**
	 * Read from the config switch in onResume; it drives areAllItemsEnabled and whether each row's
	 * name view is enabled.
	 */
	private boolean mIsAllItemEnabled = false;

	//cache
	private Map<Long, SoftReference<Bitmap>> mBitmapCache = null;

	/**
	 * Stays null until the first bindView registers this adapter as a pre-draw listener. After
	 * that it is non-null, so registration happens once per adapter.
	 */
	public ViewTreeObserver.OnPreDrawListener mPreDrawListener;
	/**
	 * Set when the listener is registered and cleared by the first onPreDraw, so the caller-id
	 * thread is scheduled once.
	 */
	private boolean mFirst;
	private ICheckVisible mICheckVibible;
	public void onClick(View v) {
	}

	@Override
	public boolean onPreDraw() {
		if (mFirst) {
			mHandler.sendEmptyMessageDelayed(START_THREAD, 1000);
			mFirst = false;
		}
		return true;
	}

	/**
	 * When false, updateOppoOptionMenuBar changes the enabled state of the delete item without
	 * invalidating the menu bar.
	 */
	boolean mCanInvalidate = true;

	public void setLoading(boolean loading) {
		mLoading = loading;
	}
	@Override
	public boolean isEmpty() {
		if (mLoading) {
			return false;
		} else {
			return super.isEmpty();

		}
	}

	/**
	 * Re-reads the switch and posts REDRAW, so every visible row is rebound with the new enabled
	 * state.
	 */
	public void onResume() {
		mIsAllItemEnabled = ConfigUtils.getSwitchSatus(getContext());
		mHandler.sendEmptyMessage(REDRAW);
	}

	public boolean areAllItemsEnabled() {
		return mIsAllItemEnabled;
	}
	private static final int REDRAW = 1;
	private static final int START_THREAD = 2;
	/**
	 * Created at construction without a Looper argument, so it runs on the constructing thread.
	 * The caller-id thread posts REDRAW through it, so notifyDataSetChanged never runs on the
	 * background thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REDRAW:
				log("handleMessage REDRAW");
				notifyDataSetChanged();
				break;
			case START_THREAD:
				startRequestProcessing();
				break;
			}
		}
	};

	private Context mContext;

	private void log(String string) {
            if(DEBUG){
		Log.d("BlacklistAdapter", string);
            }
	}

	/**
	 * Returns null for a number that no bindView has cached yet.
	 */
	public BlacklistItemInfo getContactInfo(String number) {
		return mBlacklistItemInfo.get(number);
	}
	/**
	 * Each call creates and starts a new thread. mDone is reset first, otherwise run would exit at
	 * once after an earlier stopRequestProcessing.
	 */
	public void startRequestProcessing() {
		mDone = false;
		mCallerIdThread = new Thread(this, "blacklist_callerId");
		mCallerIdThread.setPriority(Thread.MIN_PRIORITY);
		mCallerIdThread.start();
	}

	/**
	 * The loop in run exits at its next check of mDone. The interrupt cuts short a pending
	 * wait(50); the InterruptedException is swallowed, and the loop then sees mDone.
	 */
	public void stopRequestProcessing() {
		mDone = true;
		if (mCallerIdThread != null)
			mCallerIdThread.interrupt();
	}

	/**
	 * With the cache cleared, the next bindView of each number creates a new placeholder and
	 * queues a fresh lookup.
	 */
	public void clearCache() {
		synchronized (mBlacklistItemInfo) {
			mBlacklistItemInfo.clear();
		}
	}
	public void clearActionModeCache() {
		synchronized (mBlacklistItemDeleteInfo) {
			mBlacklistItemDeleteInfo.clear();
		}
	}
	private Thread mCallerIdThread;

	private volatile boolean mDone;

	private Context getContext() {
		return mContext;
 
	}

	/**
	 * Runs on the caller-id thread. It writes only when the looked-up name, photo id or contact id
	 * differs from the row's stored values. Each field goes in a separate update, matched on the
	 * number column. Example: a row stored with contact id -1 whose number now resolves to contact
	 * 7 with photo 12 gets all three updates and a requery. After that requery the values match,
	 * and no further write happens.
	 */
	private void updateCallLog(CallerInfoQuery ciq, BlacklistItemInfo ci) {

		if (!TextUtils.equals(ciq.name, ci.name)
				|| Long.compare(ciq.photoId, ci.photoId) != 0
				||Long.compare(ciq.contactId,ci.contactId) != 0) {


			log("updateCallLog");			
			ContentValues nameValues = new ContentValues();
			nameValues.put(ConstDefine.BLACKLIST_PROJECTION[BLACKLIST_PROJECTION_NAME], ci.name);
			ContentValues photoValues = new ContentValues();
			photoValues.put(ConstDefine.BLACKLIST_PROJECTION[BLACKLIST_PROJECTION_PHOTO_ID], ci.photoId);
			
			ContentValues contactValues = new ContentValues();
			contactValues.put(ConstDefine.BLACKLIST_PROJECTION[BLACKLIST_PROJECTION_CONTACT_ID], ci.contactId);
			// Any of the three SQLite errors abandons the remaining updates and skips the requery,
			// leaving the cached info newer than the row.
			try {
				getContext().getContentResolver()
						.update(BlacklistConstDefine.BlacklistTable.BLACKLIST_CONTENT_URI,
								nameValues,
								ConstDefine.BLACKLIST_PROJECTION[BLACKLIST_PROJECTION_NUMBER] + "=?",
								new String[] { ciq.number });
				
				
				getContext().getContentResolver()
                .update(BlacklistConstDefine.BlacklistTable.BLACKLIST_CONTENT_URI,
                        photoValues,
                        ConstDefine.BLACKLIST_PROJECTION[BLACKLIST_PROJECTION_NUMBER] + "=?",
                        new String[] { ciq.number });
				
				getContext().getContentResolver()
                .update(BlacklistConstDefine.BlacklistTable.BLACKLIST_CONTENT_URI,
                		contactValues,
                        ConstDefine.BLACKLIST_PROJECTION[BLACKLIST_PROJECTION_NUMBER] + "=?",
                        new String[] { ciq.number });
				
				startQuery();
			} catch (SQLiteDiskIOException e) {
				// if update fail, just leave
			} catch (SQLiteFullException e) {
			} catch (SQLiteDatabaseCorruptException e) {
			}			
		}
	}

	private final LinkedList<CallerInfoQuery> mRequests;
	/**
	 * Appends to the tail and wakes run if it is waiting, so lookups are processed in the order
	 * rows were bound.
	 */
	private void enqueueRequest(String number, String name, Long photoId,Long contactId) {

		CallerInfoQuery ciq = new CallerInfoQuery();
		ciq.number = number;
		ciq.name = name;
		ciq.photoId = photoId;
		ciq.contactId = contactId;
		synchronized (mRequests) {
			mRequests.add(ciq);
			mRequests.notifyAll();
		}
	}


	/**
	 * Number to contact info, wrapped as a synchronized map because bindView on the UI side and
	 * queryContactInfo on the caller-id thread both read and write it.
	 */
	Map<String, BlacklistItemInfo> mBlacklistItemInfo;
	/**
	 * An empty number is skipped with no cache change and no write-back. Otherwise the first
	 * PhoneLookup row fills the info. No match, or a null cursor, stores a new entry with a null
	 * name, contact id -1 and photo id 0. The result is then passed to updateCallLog.
	 */
	private void queryContactInfo(CallerInfoQuery ciq) {
		BlacklistItemInfo info = mBlacklistItemInfo.get(ciq.number);
		log("queryContactInfo+ info:"+info);

		if(!ciq.number.isEmpty()){
		Cursor cursor = getContext().getContentResolver().query(
				Uri.withAppendedPath(
						ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
						Uri.encode(ciq.number)), ConstDefine.PHONES_PROJECTION, null,
				null, null);


		if (cursor != null) {	
			if (cursor.moveToFirst()) {
				// Usually the placeholder that bindView stored already exists. Updating it in
				// place means later binds see the new values without a new map entry.
				if (info == null) {
					info = new BlacklistItemInfo();
				}
				info.number = ciq.number;
				info.name = cursor.getString(PHONE_DISPLAY_NAME_COLUMN_INDEX);
				info.contactId = cursor.getLong(PHONE_CONTACT_ID_COLUMN_INDEX);
				// A null photo column keeps whatever photoId the entry already had, such as the
				// placeholder's 0.
				if (!cursor.isNull(PHONE_PHOTO_ID_COLUMN_INDEX)) {
					info.photoId = cursor
							.getLong(PHONE_PHOTO_ID_COLUMN_INDEX);
				}
				log("queryContactInfo+query info.photoId"+info.photoId);
				mBlacklistItemInfo.put(ciq.number, info);
				synchronized (mRequests) {
				    // REDRAW is posted only once the queue has drained, so a burst of lookups
				    // causes one list refresh rather than one per number. The check is made under
				    // the queue lock, so a request enqueued meanwhile is seen.
				    if (mRequests.isEmpty()) {
                                        mHandler.sendEmptyMessage(REDRAW);
				    }
				}
			} else {
				// no match on callerid
				info = new BlacklistItemInfo();
				info.number = ciq.number;
				info.contactId = -1;
				info.name = null;
				mBlacklistItemInfo.put(ciq.number, info);

				synchronized (mRequests) {
                                    if (mRequests.isEmpty()) {
                                        mHandler.sendEmptyMessage(REDRAW);
                                    }
				}
			}
			cursor.close();
		} else {
			// query failed
			info = new BlacklistItemInfo();
			info.number = ciq.number;
			info.contactId = -1;
			info.name = null;
			mBlacklistItemInfo.put(ciq.number, info);
			synchronized (mRequests) {
			    if (mRequests.isEmpty()) {
			        mHandler.sendEmptyMessage(REDRAW);
                            }
			}
		}
		log("queryContactInfo+ before updateCallLoginfo:"+info);

		if(info!=null) {			
		   updateCallLog(ciq, info);
		}
		}
	}

	/**
	 * Waiting at most 50 ms bounds how long a stop request goes unnoticed. The contact query runs
	 * outside the lock, so enqueueRequest on the UI side never blocks on a lookup.
	 */
	public void run() {
		while (!mDone) {

			CallerInfoQuery ciq = null;
			synchronized (mRequests) {
				if (!mRequests.isEmpty()) {
					ciq = mRequests.removeFirst();
				} else {
					try {
						mRequests.wait(50);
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
	private BlacklistActionModeHandler mBlacklistActionModeHandler = null;

	/**
	 * Starts with no cursor. Both caches are synchronized maps because the caller-id thread and
	 * the photo loader thread touch them.
	 */
	public BlacklistAdapter(Context context, ICheckVisible iface) {
		super(context, R.layout.oppo_blacklist_item, null);
		mContext = context;

		mBitmapCache = Collections.synchronizedMap(new HashMap<Long, SoftReference<Bitmap>>());
		mICheckVibible = iface;
		mBlacklistItemInfo = Collections.synchronizedMap(new HashMap<String, BlacklistItemInfo>());
		mRequests = new LinkedList<BlacklistAdapter.CallerInfoQuery>();
		mPreDrawListener = null;	
		mPendingRequests = new ConcurrentHashMap<ImageView, Long>();
		mBlacklistItemDeleteInfo = new HashMap<String, BlacklistItemDeleteInfo>();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		// The same holder object is set as the tag twice; bindView relies on the tag being a
		// BlacklistItemViews.
		View view = super.newView(context, cursor, parent);

		BlacklistItemViews views = new BlacklistItemViews();
		views.nameView = (TextView) view.findViewById(R.id.oppo_item_name);
		views.photoView = (ImageView) view.findViewById(R.id.oppo_blacklist_icon);
		views.checkBox = (CheckBox) view.findViewById(R.id.blacklist_delete_checkbox);
		log("newView, views.checkBox = "+views.checkBox);
		view.setTag(views);
		view.setTag(views);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor c) {
		log("bindView, pos = "+c.getPosition());
		log( "mCheckBoxState.size() = "+mCheckBoxState.size());
		try {
		BlacklistItemViews views = (BlacklistItemViews) view.getTag();
		String number = c.getString(BLACKLIST_PROJECTION_NUMBER);
		String callerName = c.getString(BLACKLIST_PROJECTION_NAME);
		// Read as text. The Long.valueOf calls below throw for a null or non-numeric value, and
		// the outer catch then abandons this row.
		String contactId = c.getString(BLACKLIST_PROJECTION_CONTACT_ID);
		// A null photo column becomes 0, which loadPhoto shows as the placeholder drawable.
		long photoId = 0; 
		if (!c.isNull(BLACKLIST_PROJECTION_PHOTO_ID)) {
		    photoId = c.getLong(BLACKLIST_PROJECTION_PHOTO_ID);
		    
		}
		// Created on first bind of a number and refreshed on every bind, so the delete info always
		// carries the row's current contact id.
		BlacklistItemDeleteInfo deleteInfo = mBlacklistItemDeleteInfo.get(number);
		if (deleteInfo == null) {
		    deleteInfo = new BlacklistItemDeleteInfo();
		    mBlacklistItemDeleteInfo.put(number, deleteInfo);
		}
		deleteInfo.contactId = contactId;
		deleteInfo.number = number;
		
		
		// In edit mode the checkbox is shown, otherwise hidden. With animation enabled, the
		// animation only runs when the visibility actually changes, so rebinding an already-shown
		// row does not replay it.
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
		} else {
			if (mCanDoAnimation) {
				if (views.checkBox.getVisibility() == View.VISIBLE) {
					mAnimationOut = OppoMultiSelectHelper.makeRightOut(context, null, View.GONE);
					mAnimationOut.start(false, null, views.checkBox);
					views.checkBox.setVisibility(View.GONE);
				}
			} else {
				views.checkBox.setVisibility(View.GONE);
			}
		}
		if (mCheckBoxState.containsKey(deleteInfo)) {
			views.checkBox.setChecked(true);
		} else {
		    views.checkBox.setChecked(false);
		}

		BlacklistItemInfo info = mBlacklistItemInfo.get(number);
		log("bindView() info = "+info);
		log("bindView()"+number+callerName);
		// Keeps the row's own photo id for the change check, because photoId is replaced below by
		// the cached value, which wins when present.
		final long storedPhotoId = photoId;
		if (info!=null) {
			photoId = info.photoId;
			Log.d(TAG, "info != null photoId = "+photoId);
		}

		// First bind of this number. A placeholder with the row's name is stored at once, so
		// repeated binds before the lookup finishes do not queue duplicates.
		if (info == null) {
			log("bindView(),null");
			info = new BlacklistItemInfo();
			info.name = callerName;
			mBlacklistItemInfo.put(number, info);
			enqueueRequest(number, callerName, photoId, Long.valueOf(contactId));
		} else if (info == BlacklistItemInfo.EMPTY) {
			// placeholder entry, nothing to refresh
		} else if (!TextUtils.equals(info.name, callerName)
				|| Long.compare(info.photoId, storedPhotoId) != 0||
				Long.compare(info.contactId,Long.valueOf(contactId)) != 0) {
			log("bindView(),enqueueRequest callerName and phoneId");
			// blacklist entry changed, re-query its contact info
			enqueueRequest(number, callerName, photoId, Long.valueOf(contactId));
		}

		ImageView imageView = views.photoView;
		// Uses the cached photo id when there is one, so a photo found by lookup shows before the
		// row is rewritten.
		loadPhoto(imageView,photoId);
		String name = info.name;
		log("bindView(),info.name  = " + info.name);
		log("bindView(), CallerName = " + callerName);
		log("bindView(),info.photoId  = " + info.photoId);
		// The cached name is shown when present; the raw number is shown only when no name is
		// known.
		if (!TextUtils.isEmpty(name)) {
			log(
					("bindView(), set name  = " + name));
			views.nameView.setText(name);
		}
		if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(callerName) && !TextUtils.equals(callerName, name)) {
			log(
					"bindView(), info.name  = " + name);
			views.nameView.setText(name);
		}
		if(TextUtils.isEmpty(name)) {
		    views.nameView.setText(number);
		}
		if(mIsAllItemEnabled){
			views.nameView.setEnabled(true);
		}
		else{
			views.nameView.setEnabled(false);
		}
		} catch (Exception e) {
		    log("bindView() occur exceptions!");
		}
		// Registers on the first row bound. onPreDraw then schedules the caller-id thread after
		// the first frame is drawn.
		if (mPreDrawListener == null) {
			mFirst = true;
			mPreDrawListener = this;
			view.getViewTreeObserver().addOnPreDrawListener(this);
		}

	}

	/**
	 * Bound to the adapter's own handleMessage on the constructing thread. The loader thread posts
	 * MESSAGE_PHOTOS_LOADED here, so view updates run on that thread.
	 */
	private final Handler mMainThreadHandler = new Handler(this);

	/**
	 * Column positions in ConstDefine.PHONES_PROJECTION, as returned by the PhoneLookup query.
	 */
	static final int PHONE_DISPLAY_NAME_COLUMN_INDEX = 1;
	static final int PHONE_PHOTO_ID_COLUMN_INDEX = 5;
	static final int PHONE_CONTACT_ID_COLUMN_INDEX = 6;

	/**
	 * Codes for mMainThreadHandler only; their values overlap REDRAW and START_THREAD, but those
	 * go to mHandler.
	 */
	private static final int MESSAGE_REQUEST_LOADING = 1;
	private static final int MESSAGE_PHOTOS_LOADED = 2;

	/**
	 * Column positions in ConstDefine.BLACKLIST_PROJECTION; they index both the adapter's cursor
	 * and the projection array used in update and delete selections.
	 */
	final int BLACKLIST_PROJECTION_NAME = 1;
	final int BLACKLIST_PROJECTION_NUMBER = 2;
	final int BLACKLIST_PROJECTION_PHOTO_ID = 5;
	final int BLACKLIST_PROJECTION_CONTACT_ID = 6;

	/**
	 * Reads the Photo blob of one Data row by id and decodes it with the given options. It returns
	 * null when the row is missing or its blob is null, and it closes the cursor in every case.
	 */
	public Bitmap loadContactPhoto(Context context, long photoId,
			BitmapFactory.Options options) {
		Bitmap photoBm = null;
		Cursor photoCursor = null;
		try {
			photoCursor = context.getContentResolver().query(
					ContentUris
							.withAppendedId(ContactsContract.Data.CONTENT_URI,
									photoId),
					new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO }, null, null, null);
			if (photoCursor.moveToFirst() && !photoCursor.isNull(0)) {
				byte[] photoData = photoCursor.getBlob(0);
				photoBm = BitmapFactory.decodeByteArray(photoData, 0,
						photoData.length, options);
			}
		} finally {
			if (photoCursor != null) {
				photoCursor.close();
			}
		}
		return photoBm;
	}

	public void setCanInvalidate(boolean invalidate) {
		mCanInvalidate = invalidate;
	}
	public void setCanDoAnimation(boolean canDoAnimation) {
		mCanDoAnimation = canDoAnimation;
	}




    @Override
    public int getMenuBarId() {
	return R.id.blacklist_view_oppo_option_menu_bar;
    }

    public void setBlacklistActionModeHandler(BlacklistActionModeHandler actionMode) {
	mBlacklistActionModeHandler = actionMode;
    }

    @Override
    public void setCheckBoxState(HashMap<BlacklistItemDeleteInfo, Boolean> hash) {
	mCheckBoxState = hash;
    }



    /**
     * Reads from the adapter cursor's current position, so the caller must have moved the cursor
     * to the wanted row first. It returns the same per-number instance that bindView uses.
     */
    @Override
    public BlacklistItemDeleteInfo getBlacklistItemDeleteInfo() {
	String contactId = getCursor().getString(BLACKLIST_PROJECTION_CONTACT_ID);
	String number = getCursor().getString(BLACKLIST_PROJECTION_NUMBER);
	BlacklistItemDeleteInfo info = mBlacklistItemDeleteInfo.get(number);
		if (info == null) {
			info = new BlacklistItemDeleteInfo();
		}
		info.contactId = contactId;
		info.number = number;
		mBlacklistItemDeleteInfo.put(number, info);
	Log.d(TAG, "getBlacklistItemDeleteInfo info = "+info+",info.num = " + info.number+", info.contactId"+info.contactId);
	return info;
    }

    @Override
    public CheckBox findViewById(View viewItem) {
	CheckBox cb = (CheckBox) viewItem.findViewById(R.id.blacklist_delete_checkbox);
	return cb;
    }

    @Override
    public int delete(BlacklistItemDeleteInfo blacklistItemDeleteInfo) {

	String num = blacklistItemDeleteInfo.number;
	String contactId = blacklistItemDeleteInfo.contactId;
	String strippedNumber = BlacklistView.removeNumberPrefix(num);
	String strNormalizedNumber = PhoneNumberUtils.getStrippedReversed(strippedNumber);
	if (Long.valueOf(contactId) == -1) {
		mContext.getContentResolver().delete(BlacklistConstDefine.BlacklistTable.BLACKLIST_CONTENT_URI,
			     ConstDefine.BLACKLIST_PROJECTION[3] + "=?",
			     new String[] { strNormalizedNumber });
	} else {
		mContext.getContentResolver().delete(BlacklistConstDefine.BlacklistTable.BLACKLIST_CONTENT_URI,
				ConstDefine.BLACKLIST_PROJECTION[BLACKLIST_PROJECTION_CONTACT_ID]+ "=?",
				     new String[] { contactId });
	}
	return 0;
    }
    
    @Override
    public int getTitleId() {
	return R.string.oppo_select_blacklist;
    }

	private OppoOptionMenuBar mOptionMenuBar;
	public void setOppoOptionMenuBar(OppoOptionMenuBar optionMenuBar) {
		mOptionMenuBar = optionMenuBar;
	}

	@Override
	public void updateOppoOptionMenuBar(int count) {
            if (count == 0) {
                mOptionMenuBar.setMenuItemEnabled(R.id.delete_blacklist_mark_view_record,
                        false);

            } else {
                mOptionMenuBar.setMenuItemEnabled(R.id.delete_blacklist_mark_view_record, true);

            }
            if (mCanInvalidate) {
                mOptionMenuBar.invalidateOptionMenuBar();

            }

	}

    @Override
    public void startQuery() {
        ((BlacklistView)mICheckVibible).startQuery();
    }
    /**
     * Column 0 is the id and column 1 the blob; loadPhotosFromDatabase reads them by these
     * positions.
     */
    private final String[] COLUMNS = new String[] {
            ContactsContract.CommonDataKinds.Photo._ID,
            ContactsContract.CommonDataKinds.Photo.PHOTO
    };
    /**
     * Image views still waiting for a photo, keyed by view. Rebinding a recycled view replaces its
     * old request instead of adding a second one.
     */
    private final ConcurrentHashMap<ImageView, Long> mPendingRequests;
    private boolean mPaused;
    /**
     * Ensures at most one MESSAGE_REQUEST_LOADING is queued at a time; it is cleared when that
     * message is handled.
     */
    private boolean mLoadingRequested;
    private LoaderThread mLoaderThread;
    /**
     * Restarts loading only if requests piled up while paused.
     */
    public void resume() {
        mPaused = false;
        if (!mPendingRequests.isEmpty()) {
            requestLoading();
        }
    }

    /**
     * Temporarily stops loading photos from the database.
     */
    public void pause() {
        mPaused = true;
    }

    /**
     * Stops the loader thread and drops all pending requests and cached photos.
     */
    public void stop() {
        // Quitting drops the loader thread; the next MESSAGE_REQUEST_LOADING creates and starts a
        // new one.
        pause();
        if (mLoaderThread != null) {
            mLoaderThread.quit();
            mLoaderThread = null;
        }
        mPendingRequests.clear();
        mBitmapCache.clear();
    }

    /**
     * A photo id of 0 gets the placeholder and cancels any older request for the view. A cached
     * hit is shown at once. Otherwise the view is queued, and loading is requested unless paused.
     */
    public void loadPhoto(ImageView imageView, long photoId) {
        if (photoId == 0) {
            // No photo is needed
            Log.d(TAG, "loadPhoto photoId == 0");
            imageView.setImageResource(R.drawable.ic_contact_picture_blacklist);
            mPendingRequests.remove(imageView);
     } else {
            boolean loaded = loadCachedPhoto(imageView, photoId);
            if (loaded) {
                mPendingRequests.remove(imageView);
            } else {
                mPendingRequests.put(imageView, photoId);
                if (!mPaused) {
                    // Send a request to start loading photos
                    requestLoading();
                }
            }
        }
    }

    /**
     * There are three outcomes: a live bitmap is shown; a null entry, meaning a known missing or
     * undecodable photo, shows the placeholder; anything else reports false. A soft reference
     * already cleared by the collector is removed, so the next load fetches that id again.
     */
    private boolean loadCachedPhoto(ImageView imageView, long photoId) {
        Bitmap cachedBitmap = null;
        SoftReference<Bitmap> ref = mBitmapCache.get(photoId);
        Log.d(TAG, "loadCachedPhoto");
        if (ref != null) {
            cachedBitmap = ref.get();
            if (cachedBitmap == null) {
                // Bitmap is soft-reclaimed. Remove the reference entry from the cache
                mBitmapCache.remove(photoId);
            }
        }
        boolean loaded;
        if (cachedBitmap != null) {
            imageView.setImageBitmap(cachedBitmap);
            loaded = true;
        } else if (mBitmapCache.containsKey(photoId) && mBitmapCache.get(photoId) == null) {
            imageView.setImageResource(R.drawable.ic_contact_picture_blacklist);
            loaded = true;
        } else {
            loaded = false;
        }
        return loaded;
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = true;
        switch (msg.what) {
            case MESSAGE_REQUEST_LOADING: {
                Log.d(TAG, "MESSAGE_REQUEST_LOADING");
                mLoadingRequested = false;
                if (!mPaused) {
                    if (mLoaderThread == null) {
                        mLoaderThread = new LoaderThread(mContext.getContentResolver());
                        mLoaderThread.start();
                    }
                    mLoaderThread.requestLoading();
                }
                break;
            }
            case MESSAGE_PHOTOS_LOADED: {
                Log.d(TAG, "MESSAGE_PHOTOS_LOADED");
                if (!mPaused) {
                    processLoadedImages();
                }
                break;
            }
            default:
                handled = false;
                break;
        }       
        return handled;
    }

    /**
     * Views whose photo is now cached, or known missing, are shown and dropped. If any remain,
     * another load round is requested. obtainPhotoIdsToLoad skips ids already cached, so a round
     * only fetches what is still missing.
     */
    private void processLoadedImages() {
        Log.d(TAG, "processLoadedImages");
        Iterator<ImageView> iterator = mPendingRequests.keySet().iterator();
        while (iterator.hasNext()) {
            ImageView imageView = iterator.next();
            long photoId = mPendingRequests.get(imageView);
            boolean loaded = loadCachedPhoto(imageView, photoId);
            if (loaded) {
                iterator.remove();
            }
        }
        if (!mPendingRequests.isEmpty()) {
            requestLoading();
        }
    }

    private void requestLoading() {
        if (!mLoadingRequested) {
            mLoadingRequested = true;
            mMainThreadHandler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
        }
    }
    /**
     * Background thread with its own looper. Every message loads all currently pending, uncached
     * photo ids, then posts MESSAGE_PHOTOS_LOADED back to mMainThreadHandler.
     */
    private class LoaderThread extends HandlerThread implements Handler.Callback {
        private static final String LOADER_THREAD_NAME = "PhotoLoader";
        private final StringBuilder mStringBuilder = new StringBuilder();
        
        private final ArrayList<Long> mPhotoIds = new ArrayList<Long>();
        private final ArrayList<String> mPhotoIdsAsStrings = new ArrayList<String>();
        private final ContentResolver mResolver;

        private Handler mLoaderThreadHandler;
        
        public LoaderThread(ContentResolver resolver) {
            super(LOADER_THREAD_NAME);
            mResolver = resolver;
        }

         /**
          * The handler is created on first use. It must come after start(), because getLooper
          * waits for the thread's looper to exist.
          */
         public void requestLoading() {
            Log.d(TAG, " LoaderThread requestLoading");
            if (mLoaderThreadHandler == null) {
                mLoaderThreadHandler = new Handler(getLooper(), this);
            }
            mLoaderThreadHandler.sendEmptyMessage(0);
        }

        @Override
        public boolean handleMessage(Message msg) {
            Log.d(TAG, " LoaderThread handleMessage");
            loadPhotosFromDatabase();
            mMainThreadHandler.sendEmptyMessage(MESSAGE_PHOTOS_LOADED);
            return true;
        }
        /**
         * Runs on the loader thread while the main side may be changing mPendingRequests.
         * Iteration over a ConcurrentHashMap view is allowed during such changes but may miss
         * entries added meanwhile; those are caught in the next round.
         */
        private void obtainPhotoIdsToLoad(ArrayList<Long> photoIds,
                ArrayList<String> photoIdsAsStrings) {
            Log.d(TAG, " LoaderThread obtainPhotoIdsToLoad");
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

        /**
         * Builds one IN query with a placeholder per id. For example, ids 4, 9 and 15 give "_id
         * IN(?,?,?)" with arguments "4", "9", "15". Each returned row is cached, and any id left
         * in mPhotoIds afterwards had no row, so it is cached as null.
         */
        private void loadPhotosFromDatabase() {
            Log.d(TAG, " LoaderThread loadPhotosFromDatabase");
            obtainPhotoIdsToLoad(mPhotoIds, mPhotoIdsAsStrings);

            int count = mPhotoIds.size();
            if (count == 0) {
                return;
            }

            // Prepare a query
            mStringBuilder.setLength(0);
            mStringBuilder.append(ContactsContract.CommonDataKinds.Photo._ID);
            mStringBuilder.append(" IN(");
            for (int i = 0; i < count; i++) {
                if (i != 0) {
                    mStringBuilder.append(',');
                }
                mStringBuilder.append('?');
            }
            mStringBuilder.append(')');

            // Run the query
            Cursor cursor = null;
            try {
                cursor = mResolver.query(ContactsContract.Data.CONTENT_URI, COLUMNS, mStringBuilder.toString(),
                        mPhotoIdsAsStrings.toArray(EMPTY_STRING_ARRAY), null);
                Log.d(TAG, " LoaderThread loadPhotosFromDatabase cursor = " + cursor);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // Insert found photos into the cache
                        Long id = cursor.getLong(0);
                        byte[] bytes = cursor.getBlob(1);
                        cacheBitmap(id, bytes);
                        
                        // Remove id from mPhotoIds
                        mPhotoIds.remove(id);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            count = mPhotoIds.size();
            for (int i = 0; i < count; i++) {
                cacheBitmap(mPhotoIds.get(i), null);
            }
        }

        private void cacheBitmap(long id, byte[] bytes) {
            Log.d(TAG, " LoaderThread cacheBitmap");
            // Results arriving while paused are dropped. A photo that is missing or cannot be
            // decoded is kept as null, so that it is not asked for again.
            if (!mPaused) {
                SoftReference<Bitmap> ref = null;
                if (bytes != null) {
                    try {
                        Bitmap bitmap = BitmapFactory
                                .decodeByteArray(bytes, 0, bytes.length, null);
                        ref = new SoftReference<Bitmap>(bitmap);
                    } catch (OutOfMemoryError e) {
                    }
                }
                if (ref != null && ref.get() != null) {
                    Log.d(TAG, " LoaderThread cacheBitmap id = " + id);
                    mBitmapCache.put(id, ref);
                } else {
                    mBitmapCache.put(id, null);
                }
            }
        }
 }
};
