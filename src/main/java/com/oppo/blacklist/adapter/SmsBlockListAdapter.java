/*
 * Binds rows of the blocked-SMS log cursor into list items that show the sender's name or number,
 * the message body, a formatted time, a contact photo and an edit-mode checkbox. Two background
 * paths feed these rows. A low-priority thread, started about a second after the first pre-draw,
 * drains a queue of number lookups against the phone-lookup provider, caches name and photo ID per
 * number, writes them back into the log and posts a redraw. A HandlerThread loads photo blobs for
 * image views waiting on a photo into a soft-reference bitmap cache, and the main-thread handler
 * then puts them on screen. The action-mode handler must be set before any view is created or
 * bound, and the fragment and option menu bar before menu updates.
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
import android.provider.ContactsContract;
import android.provider.oppo.Telephony;
import android.text.TextUtils;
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
import com.oppo.blacklist.fragment.SmsBlockLogFragment;
import com.oppo.blacklist.handler.BlacklistActionListener;
import com.oppo.blacklist.handler.BlacklistActionModeHandler;
import com.oppo.blacklist.handler.BlacklistItemDeleteInfo;
import com.oppo.blacklist.provider.BlacklistConstDefine;
import com.oppo.blacklist.utils.BlockUtils;
import com.oppo.blacklist.utils.ContactInfoLoader;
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
 * Runnable is the contact-lookup loop, the pre-draw listener schedules that loop's start, and
 * Handler.Callback receives the photo-loading messages posted through mMainThreadHandler.
 */
public class SmsBlockListAdapter extends CursorAdapter implements Runnable,
		ViewTreeObserver.OnPreDrawListener, BlacklistActionListener,
		Handler.Callback {

	private static final String TAG = "SmsBlockListAdapter";
	private static final boolean DEBUG = false;
	/**
	 * Passed to toArray so the list comes back as a String[] sized to its contents.
	 */
	private static final String[] EMPTY_STRING_ARRAY = new String[0];

	public static interface OnContentChangedListener {
		void onContentChanged(SmsBlockListAdapter adapter);
	}

	/**
	 * Cached contact name and photo ID for a number.
	 */
	static final class ContactInfo {
		public long photoId;
		public String name;
		/**
		 * Shared marker stored for a number whose lookup has been queued but has not finished; it
		 * is compared by identity, never by field values.
		 */
		public static ContactInfo EMPTY = new ContactInfo();
	}

	private Thread mCallerIdThread;
	private Context mContext;
	private static final int REDRAW = 1;
	private static final int START_THREAD = 2;
	/**
	 * Lookup queue; its own monitor guards every access and also carries the wait/notify between
	 * enqueueRequest and run.
	 */
	private final LinkedList<CallerInfoQuery> mRequests;
	/**
	 * Volatile so that a stop set on the UI thread is seen by the lookup thread on its next loop
	 * check.
	 */
	private volatile boolean mDone;
	public ViewTreeObserver.OnPreDrawListener mPreDrawListener;
	/**
	 * The INDEX_ constants below are positions in this array, and updateSmsLog uses its entries as
	 * column names, so reordering it means renumbering them; for example INDEX_NAME 7 selects
	 * "name".
	 */
	public static final String[] PROJECT = { "address",
			"firewall_log_time", "read", "body", "_id", "simid",
			"photo_id", "name" };
	public static final int INDEX_ADDRESS = 0;
	public static final int INDEX_DATE = 1;
	public static final int INDEX_READ = 2;
	public static final int INDEX_BODY = 3;
	public static final int INDEX_SIMID = 5;
	public static final int INDEX_PHOTO_ID = 6;
	public static final int INDEX_NAME = 7;

	/**
	 * Projection for the phone-lookup query; NAME_COLUMN_INDEX 1 picks "display_name" and
	 * LOOKUP_PHOTO_ID_INDEX 5 picks "photo_id".
	 */
	public static final String[] PHONES_PROJECTION = new String[] { "_id",
			"display_name", "type", "label", "number",
			"photo_id" };

	public final static int LOOKUP_PHOTO_ID_INDEX = 5;
	public final static int NAME_COLUMN_INDEX = 1;
	/**
	 * Keyed by sender address; a value is either ContactInfo.EMPTY while a lookup is queued or the
	 * lookup result, whose name may be null when nothing matched.
	 */
	Map<String, ContactInfo> mContactInfo;
	private HashMap<String, BlacklistItemDeleteInfo> mBlacklistItemDeleteInfo;
	/**
	 * Maps each image view to the photo ID it should show; a recycled view overwrites its entry,
	 * so only the photo of its latest row is applied.
	 */
	private final ConcurrentHashMap<ImageView, Long> mPendingRequests;
	private static final int MESSAGE_REQUEST_LOADING = 1;
	private static final int MESSAGE_PHOTOS_LOADED = 2;
	private static final String LOADER_THREAD_NAME = "PhotoLoader";
	private LoaderThread mLoaderThread;
	/**
	 * Collapses repeated requestLoading calls into one queued MESSAGE_REQUEST_LOADING until
	 * handleMessage clears it.
	 */
	private boolean mLoadingRequested;
	private boolean mPaused;
	/**
	 * Static, so the selected item ID is shared by every adapter instance.
	 */
	private static int mSmsSelectItemId = 0;

	/**
	 * Created with no looper argument, so it runs on the looper of the thread that builds the
	 * adapter; REDRAW refreshes the list and START_THREAD launches the lookup thread.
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
			default:
				break;
			}
		}

	};

	/**
	 * Re-requests loading for views that were queued while paused, because nothing was loaded or
	 * cached during the pause.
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
	 * After the loader thread quits, the next MESSAGE_REQUEST_LOADING creates a new one; clearing
	 * the bitmap cache means every photo is fetched again.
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
	 * Load photo into the supplied image view. If the photo is already cached,
	 * it is displayed immediately. Otherwise a request is sent to load the
	 * photo from the database.
	 */
	public void loadPhoto(ImageView imageView, long photoId) {
		// Photo ID 0 means the row has no photo, and a false block setting also forces the default
		// picture; dropping the pending entry stops a late load from replacing the default on a
		// recycled view.
		if (photoId == 0 || !BlockUtils.getBlockSetting(mContext)) {
			imageView.setImageResource(R.drawable.ic_contact_picture_blacklist);
			mPendingRequests.remove(imageView);
		} else {
			boolean loaded = loadCachedPhoto(imageView, photoId);
			if (loaded) {
				mPendingRequests.remove(imageView);
			} else {
				// Replaces any older ID for this view, so a view rebound from photo 7 to photo 9
				// only ever receives 9.
				mPendingRequests.put(imageView, photoId);
				if (!mPaused) {
					// Send a request to start loading photos
					requestLoading();
				}
			}
		}
	}

	/**
	 * Checks if the photo is present in cache. If so, sets the photo on the
	 * view.
	 * 
	 * @return false if the photo needs to be (re)loaded from the provider.
	 */
	private boolean loadCachedPhoto(ImageView view, long photoId) {
		// Three outcomes: a live bitmap is shown and true is returned; a soft reference the
		// collector cleared is removed and false is returned so the photo is reloaded; a key
		// stored with a null value means the photo is known to be missing, so the default picture
		// is shown and true is returned.
		boolean loaded = false;
		SoftReference<Bitmap> ref = mBitmapCache.get(photoId);
		Bitmap photo = null;
		if (ref != null) {
			photo = ref.get();
			if (photo == null) {
				// Removing the cleared entry matters because obtainPhotoIdsToLoad skips every ID
				// already present as a key.
				mBitmapCache.remove(photoId);
			}
		}
		if (photo != null) {
			view.setImageBitmap(photo);
			loaded = true;
		} else if (mBitmapCache.containsKey(photoId) && mBitmapCache.get(photoId) == null) {
			view.setImageResource(R.drawable.ic_contact_picture_blacklist);
			loaded = true;
		}
		return loaded;
	}

	/**
	 * Handles requests for loading photos and processing loaded photos.
	 */
	@Override
	public boolean handleMessage(Message msg) {

		boolean handled = true;
		switch (msg.what) {
		// Runs on the thread that built mMainThreadHandler; the flag is cleared first so a later
		// requestLoading can queue another round, and the loader thread is created lazily here.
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
			break;
		}

		// Skipped while paused; resume calls requestLoading again for whatever is still pending.
		case MESSAGE_PHOTOS_LOADED: {
			if (!mPaused) {
				processLoadedImages();
			}
			break;
		}

		default:
			handled = false;
		}
		return handled;
	}

	/**
	 * Goes over pending loading requests and displays loaded photos. If some of
	 * the photos still haven't been loaded, sends another request for image
	 * loading.
	 */
	private void processLoadedImages() {
		// The iterator over ConcurrentHashMap keys supports remove and tolerates the loader thread
		// reading the map meanwhile.
		Iterator<ImageView> iterator = mPendingRequests.keySet().iterator();
		while (iterator.hasNext()) {
			ImageView view = iterator.next();
			Long photoId = mPendingRequests.get(view);
			boolean loaded = loadCachedPhoto(view, photoId);
			if (loaded) {
				iterator.remove();
			}
		}

		// Views still unresolved, for example ones added after the loader took its snapshot of
		// IDs, start another loading round.
		if (!mPendingRequests.isEmpty()) {
			requestLoading();
		}
	}

	/**
	 * Launches the image loading thread if necessary.
	 */
	private void requestLoading() {
		// mLoadingRequested stays true until handleMessage consumes the message, so ten calls in a
		// row post a single message.
		if (!mLoadingRequested) {
			mLoadingRequested = true;
			mMainThreadHandler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
		}
	}

	/**
	 * A worker thread that loads photos from the contact provider.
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
		 * Sends a message to this thread to load requested photos.
		 */
		public void requestLoading() {
			// getLooper needs the thread to have been started, which handleMessage does just
			// before its first call here.
			if (mLoaderThreadHandler == null) {
				mLoaderThreadHandler = new Handler(getLooper(), this);
			}
			mLoaderThreadHandler.sendEmptyMessage(0);
		}

		/**
		 * Receives the above message, loads photos and then sends a message to
		 * the main thread to process them.
		 */
		@Override
		public boolean handleMessage(Message msg) {
			// The photos are loaded before the main thread is notified, so processLoadedImages
			// sees them in the cache.
			loadPhotosFromDatabase();
			mMainThreadHandler.sendEmptyMessage(MESSAGE_PHOTOS_LOADED);
			return true;
		}

		private void obtainPhotoIdsToLoad(ArrayList<Long> photoIds,
				ArrayList<String> photoIdsAsStrings) {
			photoIds.clear();
			photoIdsAsStrings.clear();

			/*
			 * Since the call is made from the loader thread, the map could be
			 * changing during the iteration. That's not really a problem:
			 * ConcurrentHashMap will allow those changes to happen without
			 * throwing exceptions.
			 */
			for (Iterator<Long> iterator = mPendingRequests.values().iterator(); iterator
					.hasNext();) {
				Long photoId = iterator.next();
				// IDs already present as keys, including ones stored with a null value as missing,
				// are not queried again.
				if (mBitmapCache.containsKey(photoId)) {
					continue;
				}
				photoIds.add(photoId);
				photoIdsAsStrings.add(photoId.toString());
			}
		}

		private void loadPhotosFromDatabase() {

			obtainPhotoIdsToLoad(mPhotoIds, mPhotoIdsAsStrings);
			int count = mPhotoIds.size();
			if (count != 0) {
				// Builds one placeholder per ID, so three IDs give "_id IN(?,?,?)" with the IDs
				// bound as string arguments.
				mStringBuilder.setLength(0);
				mStringBuilder.append("_id IN(");
				for (int j = 0; j < count; j++) {
					if (j != 0) {
						mStringBuilder.append(',');
					}
					mStringBuilder.append('?');
				}
				mStringBuilder.append(')');
				Cursor cursor = null;
				try {
					// COLUMNS returns the row ID at index 0 and the photo blob at index 1, which
					// is how the loop below reads them.
					cursor = mResolver.query(ContactsContract.Data.CONTENT_URI, COLUMNS,
							mStringBuilder.toString(), mPhotoIdsAsStrings
									.toArray(EMPTY_STRING_ARRAY), null);
					if (cursor != null) {
						while (cursor.moveToNext()) {
							Long id = cursor.getLong(0);
							byte[] bytes = cursor.getBlob(1);
							cacheBitmap(id, bytes);
							// The cast to Long selects remove(Object) instead of remove(int
							// index), so the ID itself is removed rather than whatever element
							// sits at that position.
							mPhotoIds.remove((Long) id);
						}
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}

				// Remaining photos were not found in the contacts database.
				for (int i = 0, n = mPhotoIds.size(); i < n; i++) {
					Long id = mPhotoIds.get(i);
					cacheBitmap(id, null);
				}
			}
		}

		private void cacheBitmap(long id, byte[] bytes) {
			// While paused nothing is cached; those IDs stay unknown and are fetched again after
			// resume.
			if (mPaused) {
				return;
			}
			SoftReference<Bitmap> ref = null;
			if (bytes != null) {
				try {
					// A null from decodeByteArray leaves a reference whose get is null, and an
					// OutOfMemoryError leaves ref null; both end up stored as missing.
					Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0,
							bytes.length, null);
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

	private final String[] COLUMNS = new String[] { "_id",
			"data15" };

	/**
	 * Maintains caches for photos stored in the Data table.
	 */
	private Map<Long, SoftReference<Bitmap>> mBitmapCache = null;
	/**
	 * Handler(Callback) binds to the looper of the thread that builds the adapter and routes
	 * messages to this adapter's handleMessage.
	 */
	private final Handler mMainThreadHandler = new Handler(this);

	/**
	 * Holds the number plus the name and photo ID the log row had when queued, which updateSmsLog
	 * compares against the lookup result.
	 */
	static final class CallerInfoQuery {
		String number;
		String name;
		long photoId;

		public String toString() {
			return number + " = number" + photoId + " = photoId" + name
					+ " = name ";
		}
	}

	public boolean mCanInvalidate = true;

	/**
	 * This constructor leaves mSmsBlockLogFragment null, and updateOppoOptionMenuBar and
	 * startQuery dereference it.
	 */
	public SmsBlockListAdapter(Context context, Cursor c) {
		super(context, c);
		mContext = context;

		mRequests = new LinkedList();
		mPreDrawListener = null;
		mBitmapCache = Collections.synchronizedMap(new HashMap<Long, SoftReference<Bitmap>>());
		mContactInfo = Collections.synchronizedMap(new HashMap<String, SmsBlockListAdapter.ContactInfo>());
		mBlacklistItemDeleteInfo = new HashMap<String, BlacklistItemDeleteInfo>();
		mPendingRequests = new ConcurrentHashMap<ImageView, Long>();
	}

	/**
	 * The first parameter is the owning fragment, which later receives the checked-item count and
	 * startQuery; realContext is what the adapter and its queries use.
	 */
	public SmsBlockListAdapter(SmsBlockLogFragment context, Context realContext,
			Cursor c) {
		super(realContext, c);
		mContext = realContext;
		mSmsBlockLogFragment = context;

		mRequests = new LinkedList();
		mPreDrawListener = null;
		mBitmapCache = Collections.synchronizedMap(new HashMap<Long, SoftReference<Bitmap>>());
		mContactInfo = Collections.synchronizedMap(new HashMap<String, SmsBlockListAdapter.ContactInfo>());
		mPendingRequests = new ConcurrentHashMap<ImageView, Long>();
		mBlacklistItemDeleteInfo = new HashMap<String, BlacklistItemDeleteInfo>();
	}

	/**
	 * Writes the looked-up photo ID and name into every log row with this address when they differ
	 * from the queued values; disk I/O, full and corrupt SQLite errors are logged and dropped so
	 * the lookup loop keeps running.
	 */
	private void updateSmsLog(final CallerInfoQuery ciq, final ContactInfo ci) {
		if (ciq.photoId != ci.photoId || ciq.name != ci.name) {
			ContentValues values = new ContentValues(2);
			values.put(PROJECT[INDEX_PHOTO_ID], ci.photoId);
			values.put(PROJECT[INDEX_NAME], ci.name);
			try {
				mContext
						.getContentResolver()
						.update(
								BlacklistConstDefine.FirewallLogSms.CONTENT_URI_VIEW_ALL_THREAD,
								values,
								PROJECT[INDEX_ADDRESS] + "=?",
								new String[] { String.valueOf(ciq.number) });
			} catch (SQLiteDiskIOException e) {
				Log.w(TAG, "Exception while updating call info", e);
			} catch (SQLiteFullException e) {
				Log.w(TAG, "Exception while updating call info", e);
			} catch (SQLiteDatabaseCorruptException e) {
				Log.w(TAG, "Exception while updating call info", e);
			}
		}
	}

	/**
	 * Runs on the lookup thread and does nothing when the block setting is false. A cached real
	 * result only triggers a redraw; otherwise the number is URI-encoded into the phone-lookup
	 * filter URI. A match, no match or a null cursor each store a non-EMPTY result, with name null
	 * and photo 0 when nothing matched, so bindView does not enqueue that number again.
	 */
	private void queryContactInfo(final CallerInfoQuery ciq) {
		ContactInfo ci = null;
		if (BlockUtils.getBlockSetting(mContext)) {
			ci = mContactInfo.get(ciq.number);
			if (ci != null && ci != ContactInfo.EMPTY) {
				// Make sure that UI updates happen on the UI thread
				synchronized (mRequests) {
					// Reading isEmpty under the queue's monitor gives a view consistent with
					// enqueueRequest, and the redraw itself runs on mHandler's thread.
					if (mRequests.isEmpty()) {
						// Redraw only once the request queue has drained.
						mHandler.sendEmptyMessage(REDRAW);
					}
				}
			} else {
				Cursor cursor = mContext
						.getContentResolver()
						.query(
								Uri.withAppendedPath(
										ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri
												.encode(ciq.number)),
								PHONES_PROJECTION, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						ci = new ContactInfo();
						ci.photoId = 0;
						ci.name = cursor.getString(NAME_COLUMN_INDEX);
						// A null photo_id stays 0, which loadPhoto treats as "show the default
						// picture".
						if (!(cursor.isNull(LOOKUP_PHOTO_ID_INDEX))) {
							ci.photoId = cursor
									.getLong(LOOKUP_PHOTO_ID_INDEX);
						}
						mContactInfo.put(ciq.number, ci);
						// Make sure that UI updates happen on the UI thread
						synchronized (mRequests) {
							if (mRequests.isEmpty()) {
								// Redraw only once the request queue has
								// drained.
								mHandler.sendEmptyMessage(REDRAW);
							}
						}
					} else {
						ci = new ContactInfo();
						ci.name = null;
						ci.photoId = 0;
						mContactInfo.put(ciq.number, ci);
						synchronized (mRequests) {
							if (mRequests.isEmpty()) {
								mHandler.sendEmptyMessage(REDRAW);
							}
						}
					}
					cursor.close();
				} else {
					ci = new ContactInfo();
					ci.name = null;
					ci.photoId = 0;
					mContactInfo.put(ciq.number, ci);
					synchronized (mRequests) {
						if (mRequests.isEmpty()) {
							mHandler.sendEmptyMessage(REDRAW);
						}
					}
				}
			}
			if (ci != null) {
				updateSmsLog(ciq, ci);
			}
		}
	}

	public void setSmsSelectItemId(int id) {
		mSmsSelectItemId = id;
	}

	public int getSmsSelectItemId() {
		return mSmsSelectItemId;
	}

	@Override
	public void run() {
		// The wait is capped at one second so mDone is rechecked even with no notify; the lookup
		// itself runs outside the lock so enqueueRequest is not blocked by provider queries.
		while (!mDone) {
			CallerInfoQuery ciq = null;
			synchronized (mRequests) {
				// Check if there is something to do. If not, wait until
				// something appears in the queue.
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
	 * Each call starts a new thread at minimum priority; mDone is reset first so the new loop
	 * runs.
	 */
	public void startRequestProcessing() {
		mDone = false;
		mCallerIdThread = new Thread(this, TAG);
		mCallerIdThread.setPriority(Thread.MIN_PRIORITY);
		mCallerIdThread.start();
	}

	/**
	 * The interrupt wakes a thread blocked in wait, so the loop sees mDone without waiting out the
	 * timeout.
	 */
	public void stopRequestProcessing() {
		mDone = true;
		if (mCallerIdThread != null) {
			mCallerIdThread.interrupt();
		}
	}

	/**
	 * Queries a single Data row by ID and decodes its blob; returns null when there is no row, the
	 * blob is null or decoding fails.
	 */
	public Bitmap loadContactPhoto(Context context, long photoId,
			BitmapFactory.Options options) {
		Cursor photoCursor = null;
		Bitmap photoBm = null;
		try {
			photoCursor = context.getContentResolver().query(
					ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId),
					new String[] { "data15" }, null, null, null);

			if (photoCursor != null && photoCursor.moveToFirst() && !photoCursor.isNull(0)) {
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

	/**
	 * notifyAll wakes the lookup thread if it is waiting on an empty queue.
	 */
	private void enqueueRequest(String number, String name, long photoId) {

		CallerInfoQuery ciq = new CallerInfoQuery();
		ciq.number = number;
		ciq.name = name;
		ciq.photoId = photoId;
		synchronized (mRequests) {
			mRequests.add(ciq);
			mRequests.notifyAll();
		}
	}

	/**
	 * The first pre-draw after bindView registers this listener schedules the lookup thread's
	 * start one second later; mFirst stops later frames from scheduling it again, and returning
	 * true lets drawing go on.
	 */
	public boolean onPreDraw() {
		if (mFirst) {
			mHandler.sendEmptyMessageDelayed(START_THREAD, 1000);
			mFirst = false;
		}
		return true;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		// The tag is the ListItemCache that newView attached.
		ListItemCache cache = (ListItemCache) view.getTag();
		String address = cursor.getString(INDEX_ADDRESS);
		String caller = cursor.getString(INDEX_NAME);
		String body = cursor.getString(INDEX_BODY);
		long date = cursor.getLong(INDEX_DATE);
		int isReaded = cursor.getInt(INDEX_READ);
		// A read value of 0 marks an unread entry, which gets a different color.
		if (isReaded == 0) {
			cache.mAddress.setTextColor(mContext.getResources().getColor(
					R.color.blacklist_item_number_or_name_color));
		} else {
			cache.mAddress.setTextColor(mContext.getResources().getColor(
					R.color.oppo_smslog_large_text_color));
		}
		cache.mContent.setText(body);
		String timeStamp = BlockUtils.formatTimeStampString(context, date);
		// Replaces every "." with ":" and then restores the meridiem marks, so "10.30 a.m."
		// becomes "10:30 a:m:" and then "10:30 a.m.".
		timeStamp = timeStamp.replace(".", ":");
		if (timeStamp.contains("a:m:")) {
			timeStamp = timeStamp.replace("a:m:", "a.m.");
		}
		if (timeStamp.contains("p:m:")) {
			timeStamp = timeStamp.replace("p:m:", "p.m.");
		}
		cache.mDate.setText(timeStamp);
		// The animation plays only when the checkbox is not yet visible, so rebinding a row
		// already in edit mode does not replay it.
		if (mBlacklistActionModeHandler.isEditMode()) {
			if (mCanDoAnimation) {
				if (cache.mCheckBox.getVisibility() != View.VISIBLE) {
					cache.mSmsBlocklabel.setVisibility(View.GONE);
					cache.mCheckBox.setVisibility(View.VISIBLE);
					mAnimationIn = OppoMultiSelectHelper.makeRightIn(context,
							null, 0);
					mAnimationIn.start(false, null, cache.mCheckBox);
				}
			} else {
				cache.mSmsBlocklabel.setVisibility(View.GONE);
				cache.mCheckBox.setVisibility(View.VISIBLE);
			}
		} else {
			// Leaving edit mode animates the checkbox out and the block label in, again only for
			// rows whose checkbox is still visible.
			if (mCanDoAnimation) {
				if (cache.mCheckBox.getVisibility() == View.VISIBLE) {
					mAnimationOut = OppoMultiSelectHelper.makeRightOut(context,
							null, View.GONE);
					mAnimationOut.start(false, null, cache.mCheckBox);
					cache.mCheckBox.setVisibility(View.GONE);
					mAnimationIn = OppoMultiSelectHelper.makeRightIn(context,
							null, View.VISIBLE);
					mAnimationIn.start(false, null, cache.mSmsBlocklabel);
				}
			} else {
				cache.mCheckBox.setVisibility(View.GONE);
				cache.mSmsBlocklabel.setVisibility(View.VISIBLE);
			}
		}

		// One delete-info object is cached per address; bindView and getBlacklistItemDeleteInfo
		// both hand out that same instance, and it is the key used for the checked-state lookup.
		BlacklistItemDeleteInfo bid = mBlacklistItemDeleteInfo.get(address);
		if (bid == null) {
			bid = new BlacklistItemDeleteInfo();
			mBlacklistItemDeleteInfo.put(address, bid);

		}
		bid.number = address;
		if (mCheckBoxState.containsKey(bid)) {
			cache.mCheckBox.setChecked(true);
		} else {
			cache.mCheckBox.setChecked(false);
		}
		// The row's own photo ID is used unless the contact cache already holds a real lookup
		// result for this address.
		long photoId = 0;
		if (!cursor.isNull(INDEX_PHOTO_ID)) {
			photoId = cursor.getLong(INDEX_PHOTO_ID);
		}
		ContactInfo ci = mContactInfo.get(address);
		if (ci != null && ci != ContactInfo.EMPTY) {
			photoId = ci.photoId;
		}
		loadPhoto(cache.mPhotoView, photoId);
		// On a number's first sighting it is marked EMPTY before enqueueing, so other rows with
		// the same address do not queue duplicate lookups while this one runs.
		if (ci == null) {
			// Mark the number as pending and look up its contact info
			ci = ContactInfo.EMPTY;
			mContactInfo.put(address, ci);
			enqueueRequest(address, caller, photoId);
		} else {
			if (ci != ContactInfo.EMPTY && !(ci.photoId == photoId)) {
				enqueueRequest(address, caller, photoId);
			}
		}
		String name;
		// The resolved contact name wins, even when it is null; while the lookup is pending the
		// name stored in the log row is used, and an empty name falls back to the address.
		if (ci != ContactInfo.EMPTY) {
			name = ci.name;
		} else {
			if (!TextUtils.isEmpty(caller)) {
				name = caller;
			} else {
				name = null;
			}
		}
		if (!TextUtils.isEmpty(name)) {
			cache.mAddress.setText(name);
		} else {
			cache.mAddress.setText(address);
		}

		// Only the first bind registers the pre-draw listener, because mPreDrawListener is
		// non-null afterwards.
		if (mPreDrawListener == null) {
			mFirst = true;
			mPreDrawListener = this;
			view.getViewTreeObserver().addOnPreDrawListener(this);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		// Initial checkbox and label visibility follow the current edit mode, so
		// mBlacklistActionModeHandler must be set before the list creates views.
		View view = LayoutInflater.from(context).inflate(
				R.layout.item_sms_block_list, null);
		ListItemCache cache = new ListItemCache();
		cache.mAddress = (TextView) view.findViewById(R.id.address);
		cache.mContent = (TextView) view.findViewById(R.id.content);
		cache.mDate = (TextView) view.findViewById(R.id.date);
		cache.mPhotoView = (ImageView) view.findViewById(R.id.icon);
		cache.mSmsBlocklabel = (TextView) view
				.findViewById(R.id.sms_block_label);
		cache.mCheckBox = (CheckBox) view.findViewById(R.id.sms_checkbox);
		if (mBlacklistActionModeHandler.isEditMode()) {
			cache.mSmsBlocklabel.setVisibility(View.GONE);
			cache.mCheckBox.setVisibility(View.VISIBLE);
		} else {
			cache.mCheckBox.setVisibility(View.GONE);
			cache.mSmsBlocklabel.setVisibility(View.VISIBLE);
		}
		view.setTag(cache);
		return view;
	}

	/**
	 * View holder stored as each item's tag so bindView avoids repeated findViewById calls.
	 */
	public static final class ListItemCache {
		public TextView mAddress;
		public TextView mContent;
		public TextView mDate;
		public ImageView mPhotoView;
		public TextView mSmsBlocklabel;
		public CheckBox mCheckBox;
	}

	private boolean mFirst = false;
	protected boolean mCanDoAnimation = false;
	/**
	 * Replaced wholesale by setCheckBoxState; bindView only tests whether a row's delete-info key
	 * is present.
	 */
	private HashMap<BlacklistItemDeleteInfo, Boolean> mCheckBoxState = new HashMap<BlacklistItemDeleteInfo, Boolean>();
	private BlacklistActionModeHandler mBlacklistActionModeHandler = null;
	private OppoAnimationHelper mAnimationIn = null;
	private OppoAnimationHelper mAnimationOut = null;
	private ContactInfoLoader mContactInfoLoader;
	private OppoOptionMenuBar mOptionMenuBar;
	private SmsBlockLogFragment mSmsBlockLogFragment;

	public void setCanInvalidate(boolean canInvalidate) {
		mCanInvalidate = canInvalidate;
	}

	public void setCanDoAnimation(boolean canDoAnimation) {
		mCanDoAnimation = canDoAnimation;
	}

	/**
	 * Reports the count to the fragment and enables delete and recover only when at least one item
	 * is checked; invalidation is skipped while mCanInvalidate is false.
	 */
	@Override
	public void updateOppoOptionMenuBar(int checkedNum) {
		mSmsBlockLogFragment.setCheckBoxCount(checkedNum);
		if (checkedNum == 0) {
			mOptionMenuBar.setMenuItemEnabled(R.id.delete_sms_mark_view_record,
					false);
			mOptionMenuBar.setMenuItemEnabled(R.id.recover_to_sms, false);
		} else {
			mOptionMenuBar.setMenuItemEnabled(R.id.delete_sms_mark_view_record,
					true);
			mOptionMenuBar.setMenuItemEnabled(R.id.recover_to_sms, true);
		}
		if (mCanInvalidate) {
			mOptionMenuBar.invalidateOptionMenuBar();
		}
	}

	/**
	 * Reads the address at the cursor's current position, so the caller must move the cursor to
	 * the wanted row first; it creates and caches the object if the row was never bound.
	 */
	public BlacklistItemDeleteInfo getBlacklistItemDeleteInfo() {
		Cursor cursor = getCursor();
		String number = cursor.getString(INDEX_ADDRESS);
		BlacklistItemDeleteInfo bid = mBlacklistItemDeleteInfo.get(number);
		if (bid == null) {
			bid = new BlacklistItemDeleteInfo();
		}
		bid.number = number;
		mBlacklistItemDeleteInfo.put(number, bid);
		return bid;
	}

	/**
	 * Deletes every log row with this address and returns 0 whatever the number of rows removed.
	 */
	public int delete(BlacklistItemDeleteInfo bid) {
		String number = bid.number;
		mContext.getContentResolver().delete(
				BlacklistConstDefine.FirewallLogSms.CONTENT_URI,
				PROJECT[INDEX_ADDRESS] + "= ?",
				new String[] { String.valueOf(number) });
		return 0;
	}

	/**
	 * Copies every log row for the address into the SMS inbox with its address, body, original
	 * date and SIM ID; the log rows themselves are left in place, and the contact ID is only
	 * logged.
	 */
	public void recoverRecord(BlacklistItemDeleteInfo bid) {
		String contactId = bid.contactId;

		String number = bid.number;

		Cursor cursor = mContext.getContentResolver().query(
				BlacklistConstDefine.FirewallLogSms.CONTENT_URI, PROJECT,
				"address= ?", new String[] { number }, null);
		Log.d(TAG, "recordId=" + contactId);
		Log.d(TAG, "(cursor != null)=" + (cursor != null));
		if (cursor != null) {
			while (cursor.moveToNext()) {
				Telephony.Sms.Inbox.addMessage(mContext.getContentResolver(),
						cursor.getString(INDEX_ADDRESS), cursor.getString(INDEX_BODY), null, cursor
								.getLong(INDEX_DATE), true, cursor.getInt(INDEX_SIMID));
			}
			cursor.close();
		}
	}

	public void setCheckBoxState(
			HashMap<BlacklistItemDeleteInfo, Boolean> checkboxState) {
		mCheckBoxState = checkboxState;
	}

	public void setOppoOptionMenuBar(OppoOptionMenuBar optionMenuBar) {
		mOptionMenuBar = optionMenuBar;
	}

	public void setBlacklistActionModeHandler(
			BlacklistActionModeHandler handler) {
		mBlacklistActionModeHandler = handler;
	}

	/**
	 * Delegates to the fragment, so it needs the constructor that takes a fragment.
	 */
	@Override
	public void startQuery() {
		mSmsBlockLogFragment.startQuery();
	}

	public void setContactLoader(ContactInfoLoader contactInfoLoader) {
		mContactInfoLoader = contactInfoLoader;
	}
}
