/*
 * Backs a list of blocked SMS log rows, built from the firewall log query whose columns are listed
 * in PROJECT. newView and bindView fill each row, switch between checkbox and label for edit mode,
 * and start two background paths. A HandlerThread gathers pending contact photo ids into one Data
 * query and caches the bitmaps as soft references. A caller-id thread (run) looks up each new
 * number in contacts, caches the ContactInfo, writes name and photo id back to the log, and asks
 * the main thread to redraw. setBlacklistActionModeHandler must be called before rows are created,
 * since newView and bindView call isEditMode on that handler.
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
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oppo.blacklist.R;
import com.oppo.blacklist.block.utils.BlockUtils;
import com.oppo.blacklist.block.widget.SmsBlockLogView;
import com.oppo.blacklist.handler.BlacklistActionListener;
import com.oppo.blacklist.handler.BlacklistActionModeHandler;
import com.oppo.blacklist.handler.BlacklistItemDeleteInfo;
import com.oppo.blacklist.utils.ContactInfoLoader;
import com.oppo.blacklistconstants.block.BlacklistConstDefine.FirewallLogSms;
import com.oppo.util.OppoAnimationHelper;
import com.oppo.util.OppoMultiSelectHelper;
import com.oppo.widget.OppoOptionMenuBar;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SmsBlockListAdapter extends CursorAdapter implements Runnable,
		ViewTreeObserver.OnPreDrawListener, BlacklistActionListener,
		Handler.Callback {
	private static final String TAG = "SmsBlockListAdapter";
	private LoaderThread mLoaderThread;
	/**
	 * True while a MESSAGE_REQUEST_LOADING is queued and not yet handled, so repeated loadPhoto
	 * calls post at most one such message.
	 */
	private boolean mLoadingRequested;
	/**
	 * While set, no loading is requested, loaded images are not applied to views, and cacheBitmap
	 * drops what the loader thread decodes.
	 */
	private boolean mPaused;
	/**
	 * Maps each row ImageView to the photo id it still waits for. It is concurrent because the
	 * loader thread reads its values while the main thread edits it.
	 */
	private final ConcurrentHashMap<ImageView, Long> mPendingRequests;
	/**
	 * Static, so the value is shared by every instance of the adapter.
	 */
	private static int mSmsSelectItemId = 0;
	private Context mContext;
	/**
	 * Column order must match the INDEX_ constants below, e.g. INDEX_PHOTO_ID 6 is "photo_id". The
	 * "_id" and "simid" columns at 4 and 5 have no constant here.
	 */
	public static final String[] PROJECT = new String[] {
			"address", "firewall_log_time",
			"read", "body", "_id", "simid",
			"photo_id", "name" };
	public static final int INDEX_ADDRESS = 0;
	public static final int INDEX_DATE = 1;
	public static final int INDEX_READ = 2;
	public static final int INDEX_BODY = 3;
	public static final int INDEX_NAME = 7;
	public static final int INDEX_PHOTO_ID = 6;
	/**
	 * The loader reads column 0 as the row id and column 1 as the photo blob.
	 */
	private final String[] COLUMNS = { Data._ID, Photo.PHOTO };
	private static final int MESSAGE_REQUEST_LOADING = 1;
	private static final int MESSAGE_PHOTOS_LOADED = 2;
	private static final String LOADER_THREAD_NAME = "PhotoLoader";
	private final Handler mMainThreadHandler = new Handler(this);
	private static final boolean DEBUG = false;
	private static final String[] EMPTY_STRING_ARRAY = new String[0];
	/**
	 * Queue of contact lookups for run(). It is also the monitor that enqueueRequest notifies and
	 * run waits on.
	 */
	private final LinkedList<CallerInfoQuery> mRequests;
	/**
	 * Volatile because run() on the caller-id thread polls it while the main thread sets it.
	 */
	private volatile boolean mDone;
	private Thread mCallerIdThread;
	/**
	 * Message codes for mHandler, not for mMainThreadHandler. They share values with the photo
	 * codes, but the two handlers never receive each other's messages.
	 */
	private static final int START_THREAD = 2;
	private static final int REDRAW = 1;

	private ContactInfoLoader mContactInfoLoader;

	/**
	 * Restarts loading for any views that were queued while paused.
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
	 * Quitting and nulling the thread makes the next MESSAGE_REQUEST_LOADING start a new
	 * LoaderThread. Clearing the cache forgets both the decoded bitmaps and the ids known to have
	 * no photo.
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
	 * Removing the view from mPendingRequests on the direct paths matters for recycled rows.
	 * Without it, a view still mapped to an older photo id would be overwritten by that photo once
	 * processLoadedImages runs.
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

	// load the Bitmap
	private boolean loadCachedPhoto(ImageView view, long photoId) {
		Bitmap cachedBitmap = null;
		SoftReference<Bitmap> photoRef = mBitmapCache.get(photoId);
		if (photoRef != null) {
			cachedBitmap = photoRef.get();
			if (cachedBitmap == null)
				mBitmapCache.remove(photoId);

		}
		boolean loaded = false;
		if (cachedBitmap != null) {
			view.setImageBitmap(cachedBitmap);
			loaded = true;
		} else if (mBitmapCache.containsKey(photoId) && mBitmapCache.get(photoId) == null) {
			view.setImageResource(R.drawable.ic_contact_picture_blacklist);
			loaded = true;
		}
		return loaded;
	}

	/**
	 * Runs on the thread that built the adapter. The loader thread is created lazily on the first
	 * request after construction or stop().
	 */
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MESSAGE_REQUEST_LOADING: {
			mLoadingRequested = false;
			if (!mPaused) {
				if (mLoaderThread == null) {
					mLoaderThread = new LoaderThread(mContext
							.getContentResolver());
					mLoaderThread.start();
				}
				mLoaderThread.requestLoading();
			}
			return true;
		}
		case MESSAGE_PHOTOS_LOADED: {
			if (!mPaused) {
				processLoadedImages();
			}
			return true;
		}
		}
		return false;
	}

	/**
	 * Applies whatever the loader cached. Views whose ids are still not in the cache stay pending
	 * and trigger another load round.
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

	private void requestLoading() {
		if (!mLoadingRequested) {
			mLoadingRequested = true;
			mMainThreadHandler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
		}
	}

	public CheckBox findViewById(View view) {
		return (CheckBox) view.findViewById(R.id.sms_checkbox);
	}

	/**
	 * The string builder and id lists are reused across loads and touched only on this thread.
	 */
	private class LoaderThread extends HandlerThread implements
			Handler.Callback {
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
		 * The handler is created lazily on the first request, after start(), because getLooper()
		 * needs the running thread. Every message triggers a full load of all pending ids.
		 */
		public void requestLoading() {
			if (mLoaderThreadHandler == null) {
				mLoaderThreadHandler = new Handler(getLooper(), this);
			}
			mLoaderThreadHandler.sendEmptyMessage(0);
		}

		/**
		 * MESSAGE_PHOTOS_LOADED is posted even when nothing was loaded, so the main thread always
		 * rechecks its pending views.
		 */
		public boolean handleMessage(Message msg) {
			loadPhotosFromDatabase();

			mMainThreadHandler.sendEmptyMessage(MESSAGE_PHOTOS_LOADED);
			return true;
		}

		/**
		 * Ids that already have a cache entry, including the null "no photo" entries, are skipped,
		 * so each id is fetched only once until the cache is cleared.
		 */
		private void obtainPhotoIdsToLoad(ArrayList<Long> photoIds,
				ArrayList<String> photoIdsAsStrings) {
			photoIds.clear();
			photoIdsAsStrings.clear();

			Collection<Long> values = mPendingRequests.values();
			Iterator<Long> iterator = values.iterator();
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
		 * Builds one query for all ids, e.g. 3 pending ids give "_id IN(?,?,?)" with the ids as
		 * arguments. Each row returned is removed from mPhotoIds, so whatever is left was not
		 * found and is cached as null.
		 */
		private void loadPhotosFromDatabase() {
			obtainPhotoIdsToLoad(mPhotoIds, mPhotoIdsAsStrings);
			int count = mPhotoIds.size();
			if (count == 0) {
				return;
			}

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
						.query(Data.CONTENT_URI, COLUMNS, mStringBuilder
								.toString(), mPhotoIdsAsStrings
								.toArray(EMPTY_STRING_ARRAY), null);

				if (cursor != null) {
					while (cursor.moveToNext()) {
						Long id = cursor.getLong(0);
						byte[] bytes = cursor.getBlob(1);
						cacheBitmap(id, bytes);
						// Because id is declared as Long, this calls remove(Object) and not the
						// remove(int index) overload.
						mPhotoIds.remove(id);
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			int remaining = mPhotoIds.size();
			if (DEBUG)
				Log.w(TAG, "remaining = " + remaining);

			// Remaining photos were not found in the DB.
			for (int i = 0; i < remaining; i++) {
				cacheBitmap(mPhotoIds.get(i), null);
			}
		}

		/**
		 * A decode that runs out of memory leaves ref null, so the id is cached as missing like a
		 * row without a blob.
		 */
		private void cacheBitmap(long id, byte[] bytes) {
			if (!mPaused) {
				SoftReference<Bitmap> ref = null;
				if (bytes != null) {
					try {
						Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0,
								bytes.length, null);
						if (DEBUG)
							Log.w(TAG, bm.getWidth() + ",bm.getWidth() = "
									+ bm);

						ref = new SoftReference<Bitmap>(bm);
					} catch (OutOfMemoryError e) {
						// Ignore
					}

				}
				if (ref != null && ref.get() != null)
					mBitmapCache.put(id, ref);
				else // a photo that is missing or cannot be decoded is kept as null, not asked for again
					mBitmapCache.put(id, null);
			}

		}
	}

	public interface OnContentChangedListener {
		void onContentChanged(SmsBlockListAdapter adapter);
	}

	// Initialize handler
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
	 * Set by bindView when the pre-draw listener is registered and cleared by the first onPreDraw,
	 * so the caller-id thread is scheduled only once per registration.
	 */
	private boolean mFirst;

	public boolean mCanInvalidate = true;

	/**
	 * Leaves mSmsLogView unset. updateOppoOptionMenuBar and startQuery rely on it, so those need
	 * the other constructor.
	 */
	public SmsBlockListAdapter(Context context, Cursor c) {
		super(context, c);
		mContext = context;
		mRequests = new LinkedList<CallerInfoQuery>();
		mPreDrawListener = null;
		mBitmapCache = Collections.synchronizedMap(new HashMap<Long, SoftReference<Bitmap>>());
		mContactInfo = Collections.synchronizedMap(new HashMap<String, ContactInfo>());
		mBlacklistItemDeleteInfo = new HashMap<String, BlacklistItemDeleteInfo>();
		mPendingRequests = new ConcurrentHashMap<ImageView, Long>();
	}

	protected boolean mCanDoAnimation = false;

	public SmsBlockListAdapter(SmsBlockLogView smsLogView, Context context,
			Cursor c) {
		super(context, c);
		mContext = context;
		mSmsLogView = smsLogView;
		mRequests = new LinkedList<CallerInfoQuery>();
		mPreDrawListener = null;
		mBitmapCache = Collections.synchronizedMap(new HashMap<Long, SoftReference<Bitmap>>());
		mContactInfo = Collections.synchronizedMap(new HashMap<String, ContactInfo>());
		mPendingRequests = new ConcurrentHashMap<ImageView, Long>();
		mBlacklistItemDeleteInfo = new HashMap<String, BlacklistItemDeleteInfo>();
	}

	// Caller Info Query request
	static final class CallerInfoQuery {
		String number;
		String name;
		long photoId;

		public String toString() {
			return number + " = number" + photoId
					+ " = photoId" + name + " = name ";
		}
	}

	// Contact information
	static final class ContactInfo {
		/**
		 * Shared marker put into mContactInfo when a number is queued but not yet looked up. It is
		 * compared by identity, never by content.
		 */
		public static ContactInfo EMPTY = new ContactInfo();
		public long photoId;
		public String name;
	}

	/**
	 * Skips the write when the queued photo id and name match the lookup. Otherwise it updates
	 * every log row with that address.
	 */
	private void updateSmsLog(CallerInfoQuery ciq, ContactInfo ci) {
		Log.v(TAG, ciq.photoId + " = ciq.photoId");
		if (ciq.photoId == ci.photoId && ciq.name == ci.name)
			return;
		final ContentValues values = new ContentValues(2);
		values.put(PROJECT[INDEX_PHOTO_ID], ci.photoId);
		values.put(PROJECT[INDEX_NAME], ci.name);

		Log.d(TAG, "updateSmsLog" + ci.name);
		try {
			mContext
					.getContentResolver()
					.update(FirewallLogSms.CONTENT_URI_VIEW_ALL_THREAD,
							values, PROJECT[INDEX_ADDRESS] + "=?",
							new String[] { String.valueOf(ciq.number) });
		} catch (SQLiteDiskIOException e) {
			Log.w(TAG, "Exception while updating call info", e);
		} catch (SQLiteFullException e) {
			Log.w(TAG, "Exception while updating call info", e);
		} catch (SQLiteDatabaseCorruptException e) {
			Log.w(TAG, "Exception while updating call info", e);
		}

	}

	// The request the phone book query
	private void queryContactInfo(CallerInfoQuery ciq) {
		ContactInfo ci = null;

		ci = mContactInfo.get(ciq.number);
		if ((ci == null) || (ci == ContactInfo.EMPTY)) {
			Cursor phonesCursor = mContext.getContentResolver().query(
					Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri
							.encode(ciq.number)), SmsBlockLogView.PHONES_PROJECTION,
					null, null, null);
			ci = null;
			if (phonesCursor != null) {
				if (phonesCursor.moveToFirst()) {
					ci = new ContactInfo();
					ci.photoId = 0;
					ci.name = phonesCursor.getString(SmsBlockLogView.NAME_COLUMN_INDEX);
					// A null photo column leaves photoId at 0, which loadPhoto treats as "no photo".
					if (!phonesCursor.isNull(SmsBlockLogView.LOOKUP_PHOTO_ID_INDEX)) {
						ci.photoId = phonesCursor.getLong(SmsBlockLogView.LOOKUP_PHOTO_ID_INDEX);
					}
					mContactInfo.put(ciq.number, ci);
					// Inform list to update its views
					synchronized (mRequests) {
						if (mRequests.isEmpty()) {
							mHandler.sendEmptyMessage(REDRAW);
						}
					}

				}
				phonesCursor.close();
			}
		} else {
			// Already known; inform list to update its views
			synchronized (mRequests) {
				if (mRequests.isEmpty()) {
					mHandler.sendEmptyMessage(REDRAW);
				}
			}
		}
		if (ci != null) {
			updateSmsLog(ciq, ci);
		}
	}

	public void setSmsSelectItemId(int selectItemId) {
		mSmsSelectItemId = selectItemId;
	}

	public int getSmsSelectItemId() {
		return mSmsSelectItemId;
	}

	/**
	 * The one-second wait timeout makes the loop recheck mDone at least once a second, even with
	 * no notify.
	 */
	public void run() {
		while (!mDone) {
			CallerInfoQuery ciq = null;
			synchronized (mRequests) {
				int size = mRequests.size();
				if (size > 0) {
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
	 * Each call starts a new thread. Calls are expected to alternate with stopRequestProcessing.
	 */
	public void startRequestProcessing() {
		mDone = false;
		mCallerIdThread = new Thread(this, "SmsBlockListAdapter");
		mCallerIdThread.setPriority(Thread.MIN_PRIORITY);
		mCallerIdThread.start();
	}

	/**
	 * The interrupt wakes a thread blocked in mRequests.wait, so it sees mDone without waiting for
	 * the timeout.
	 */
	public void stopRequestProcessing() {
		mDone = true;
		if (mCallerIdThread != null)
			mCallerIdThread.interrupt();
	}

	/**
	 * A single synchronous lookup, separate from the loader thread. It returns null when the Data
	 * row is missing or its photo column is null.
	 */
	public Bitmap loadContactPhoto(Context context, long photoId,
			BitmapFactory.Options options) {
		Cursor cursor = null;
		Bitmap bm = null;
		final Uri uri = ContentUris.withAppendedId(Data.CONTENT_URI, photoId);
		try {
			cursor = context.getContentResolver().query(uri,
					new String[] { Photo.PHOTO }, null, null, null);

			if (cursor.moveToFirst() && !cursor.isNull(0)) {
				byte[] data = cursor.getBlob(0);
				bm = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return bm;
	}

	/**
	 * Keyed by address. The value is either a looked-up ContactInfo or ContactInfo.EMPTY while the
	 * lookup is pending.
	 */
	Map<String, ContactInfo> mContactInfo;

	/**
	 * notifyAll wakes run() if it is waiting on an empty queue.
	 */
	private void enqueueRequest(String number, String name, long photoId) {
		CallerInfoQuery ciq = new CallerInfoQuery();
		if (DEBUG)
			Log.w(TAG, "enqueueRequest:number = " + number + "name = " + name);
		ciq.number = number;
		ciq.name = name;
		ciq.photoId = photoId;
		synchronized (mRequests) {
			mRequests.add(ciq);
			mRequests.notifyAll();
		}
	}

	// Starts the caller info thread shortly after the first draw.
	public boolean onPreDraw() {

		if (mFirst) {
			mHandler.sendEmptyMessageDelayed(START_THREAD, 1000);
			mFirst = false;
		}

		return true;

	}

	/**
	 * Stays null until the first bindView registers this adapter. After that it blocks any further
	 * registration.
	 */
	public ViewTreeObserver.OnPreDrawListener mPreDrawListener;

	/**
	 * read == 0 marks an unread message and gets the highlight color.
	 */
	public void bindView(View view, Context context, Cursor cursor) {
		ListItemCache itemCache = (ListItemCache) view.getTag();
		String address = cursor.getString(INDEX_ADDRESS);
		String name = cursor.getString(INDEX_NAME);
		String content = cursor.getString(INDEX_BODY);
		long date = cursor.getLong(INDEX_DATE);
		int read = cursor.getInt(INDEX_READ);
		Log.d(TAG, "bindView read= " + read);

		if (read == 0) {
			itemCache.mAddress.setTextColor(mContext.getResources().getColor(
					R.color.blacklist_item_number_or_name_color));
		} else {
			itemCache.mAddress.setTextColor(mContext.getResources().getColor(
					R.color.oppo_smslog_large_text_color));
		}
		itemCache.mContent.setText(content);
		itemCache.mDate.setText(BlockUtils.formatTimeStampString(context, date));

		if (mBlacklistActionModeHandler.isEditMode()) {
			if (mCanDoAnimation) {
				if (itemCache.mCheckBox.getVisibility() != View.VISIBLE) {
					itemCache.mSmsBlocklabel.setVisibility(View.GONE);
					itemCache.mCheckBox.setVisibility(View.VISIBLE);
					mAnimationIn = OppoMultiSelectHelper.makeRightIn(context,
							null, 0);
					mAnimationIn.start(false, null, itemCache.mCheckBox);
				}
			} else {
				itemCache.mSmsBlocklabel.setVisibility(View.GONE);
				itemCache.mCheckBox.setVisibility(View.VISIBLE);
			}

		} else {
			if (mCanDoAnimation) {
				if (itemCache.mCheckBox.getVisibility() == View.VISIBLE) {
					mAnimationOut = OppoMultiSelectHelper.makeRightOut(context,
							null, View.GONE);
					mAnimationOut.start(false, null, itemCache.mCheckBox);
					itemCache.mCheckBox.setVisibility(View.GONE);
					mAnimationIn = OppoMultiSelectHelper.makeRightIn(context,
							null, View.VISIBLE);
					mAnimationIn.start(false, null, itemCache.mSmsBlocklabel);
				}
			} else {
				itemCache.mCheckBox.setVisibility(View.GONE);
				itemCache.mSmsBlocklabel.setVisibility(View.VISIBLE);
			}
		}

		// One delete-info object is kept per address, so bindView and getBlacklistItemDeleteInfo
		// hand out the same object, and that object is the key checked in mCheckBoxState.
		BlacklistItemDeleteInfo checkItemInfo = mBlacklistItemDeleteInfo
				.get(address);
		if (checkItemInfo == null) {
			checkItemInfo = new BlacklistItemDeleteInfo();
			mBlacklistItemDeleteInfo.put(address, checkItemInfo);
		}

		checkItemInfo.number = address;

		if (mCheckBoxState.containsKey(checkItemInfo)) {
			itemCache.mCheckBox.setChecked(true);
		} else {
			itemCache.mCheckBox.setChecked(false);
		}

		if (mContactInfoLoader != null) {
			mContactInfoLoader.load(itemCache.mAddress, address);
		}
		// The photo id comes from the cursor's photo_id column, with 0 when that column is null. A
		// looked-up ContactInfo overrides it. For example, cursor id 0 and a cached ci.photoId of
		// 42 load photo 42.
		long id = 0;
		if (!cursor.isNull(INDEX_PHOTO_ID)) {
			id = cursor.getLong(INDEX_PHOTO_ID);
		}

		ContactInfo ci = mContactInfo.get(address);
		if (ci != null && ci != ContactInfo.EMPTY)
			id = ci.photoId;
		loadPhoto(itemCache.mPhotoView, id);
		// The first time an address is seen, it is marked EMPTY and queued for lookup with the
		// cursor's name and photo id. Later binds of that address do not queue it again while the
		// marker is present.
		if (ci == null) {
			ci = ContactInfo.EMPTY;
			ci.name = name;
			mContactInfo.put(address, ci);
			enqueueRequest(address, name, id);
		} else if ((ci != ContactInfo.EMPTY) && ci.photoId != id) {
			enqueueRequest(address, name, id);
		}

		if (mPreDrawListener == null) {
			mFirst = true;
			mPreDrawListener = this;
			view.getViewTreeObserver().addOnPreDrawListener(this);
		}
	}

	/**
	 * The views are stored in a ListItemCache tag, so bindView avoids findViewById. The initial
	 * checkbox and label visibility follows the current edit mode.
	 */
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.item_sms_block_list, null);
		ListItemCache itemCache = new ListItemCache();
		itemCache.mAddress = (TextView) view.findViewById(R.id.address);
		itemCache.mContent = (TextView) view.findViewById(R.id.content);
		itemCache.mDate = (TextView) view.findViewById(R.id.date);
		itemCache.mPhotoView = (ImageView) view.findViewById(R.id.icon);
		itemCache.mSmsBlocklabel = (TextView) view
				.findViewById(R.id.sms_block_label);
		itemCache.mCheckBox = (CheckBox) view.findViewById(R.id.sms_checkbox);
		if (mBlacklistActionModeHandler.isEditMode()) {
			itemCache.mSmsBlocklabel.setVisibility(View.GONE);
			itemCache.mCheckBox.setVisibility(View.VISIBLE);
		} else {
			itemCache.mCheckBox.setVisibility(View.GONE);
			itemCache.mSmsBlocklabel.setVisibility(View.VISIBLE);
		}

		view.setTag(itemCache);
		return view;
	}

	public static final class ListItemCache {
		public TextView mAddress;
		public TextView mContent;
		public TextView mDate;
		public ImageView mPhotoView;
		public TextView mSmsBlocklabel;
		public CheckBox mCheckBox;

	}

	/**
	 * setCheckBoxState replaces this with the caller's map, so selections made elsewhere show up
	 * on the next bind.
	 */
	private HashMap<BlacklistItemDeleteInfo, Boolean> mCheckBoxState = new HashMap<BlacklistItemDeleteInfo, Boolean>();

	public void setCheckBoxState(
			HashMap<BlacklistItemDeleteInfo, Boolean> mCheckBoxState) {
		this.mCheckBoxState = mCheckBoxState;
	}

	private OppoOptionMenuBar mOppoOptionMenuBar;

	private BlacklistActionModeHandler mBlacklistActionModeHandler = null;

	private OppoAnimationHelper mAnimationIn = null;

	private OppoAnimationHelper mAnimationOut = null;

	private Map<Long, SoftReference<Bitmap>> mBitmapCache = null;

	private SmsBlockLogView mSmsLogView;

	public void setCanInvalidate(boolean invalidate) {
		mCanInvalidate = invalidate;
	}

	public void setCanDoAnimation(boolean canDoAnimation) {
		mCanDoAnimation = canDoAnimation;
	}

	public int getMenuBarId() {
		return R.id.sms_view_oppo_option_menu_bar;
	}

	public void setOppoOptionMenuBar(OppoOptionMenuBar optionMenuBar) {
		mOppoOptionMenuBar = optionMenuBar;
	}

	/**
	 * Delete is enabled only when at least one item is selected. The menu bar is redrawn only
	 * while mCanInvalidate is true.
	 */
	public void updateOppoOptionMenuBar(int selectItemNumber) {
		mSmsLogView.setCheckBoxCount(selectItemNumber);
		if (selectItemNumber == 0) {
			mOppoOptionMenuBar.setMenuItemEnabled(R.id.delete_sms_mark_view_record,
					false);
		} else {
			mOppoOptionMenuBar.setMenuItemEnabled(R.id.delete_sms_mark_view_record,
					true);
		}

		if (mCanInvalidate) {
			mOppoOptionMenuBar.invalidateOptionMenuBar();
		}
	}

	/**
	 * Reads the address at the cursor's current position, so the caller must move the cursor to
	 * the wanted row first.
	 */
	@Override
	public BlacklistItemDeleteInfo getBlacklistItemDeleteInfo() {
		Cursor cursor = getCursor();
		String address = cursor.getString(INDEX_ADDRESS);
		BlacklistItemDeleteInfo info = mBlacklistItemDeleteInfo.get(address);
		if (info == null) {
			info = new BlacklistItemDeleteInfo();
		}
		info.number = address;
		mBlacklistItemDeleteInfo.put(address, info);
		return info;
	}

	public void setBlacklistActionModeHandler(
			BlacklistActionModeHandler blacklistModeHandler) {
		mBlacklistActionModeHandler = blacklistModeHandler;
	}

	private HashMap<String, BlacklistItemDeleteInfo> mBlacklistItemDeleteInfo;

	/**
	 * Removes every blocked-SMS log row for the number and returns 0 whatever the count.
	 */
	public int delete(BlacklistItemDeleteInfo info) {
		String phoneNum = info.number;
		mContext.getContentResolver().delete(FirewallLogSms.CONTENT_URI,
				PROJECT[INDEX_ADDRESS] + "=?",
				new String[] { String.valueOf(phoneNum) });
		return 0;
	}

	@Override
	public int getTitleId() {
		return R.string.oppo_select_sms_block;
	}

	@Override
	public void startQuery() {
		mSmsLogView.startQuery();
	}

	public void setContactLoader(ContactInfoLoader contactInfoLoader) {
		mContactInfoLoader = contactInfoLoader;
	}
}
