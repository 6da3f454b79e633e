/*
 * Loads a value per key off the UI thread, binds it to views, and caches results as soft
 * references. load() on the main thread either binds a cached value or records the view's latest
 * key and posts a request. The main-thread handler lazily starts a HandlerThread. That thread
 * claims NEEDED keys, calls doActuallyLoad and stores LOADED holders, then posts back so
 * processLoadedValues rebinds pending views and asks again while any remain. pause() stops
 * dispatch and binding, and resume() restarts it.
 */
package com.oppo.blacklist.utils;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Helper class that loads the package resources in parallel to the UI thread.
 * 加载器类
 */
public abstract class AdapterLoader<VIEW, KEY, LOAD> implements Handler.Callback {
    private static final String TAG = "AdapterLoader";
    private static final boolean DEBUG = false;

    private static final int MESSAGE_REQUEST_LOADING = 1;
    private static final int MESSAGE_VALUES_LOADED = 2;
    private static final String LOADER_THREAD_NAME = "AdapterLoader";

    private final Context mContext;
    /**
     * Shared by the main and loader threads, hence the concurrent map; each key's Holder tracks
     * its load state.
     */
    private final ConcurrentHashMap<KEY, Holder> mHolderCache = new ConcurrentHashMap<KEY, Holder>();
    /**
     * One entry per view holding its most recent key, so a reused view asking for a new key
     * replaces its older request.
     */
    private final ConcurrentHashMap<VIEW, KEY> mPendingRequests = new ConcurrentHashMap<VIEW, KEY>();
    /**
     * Handler(Callback) binds to the constructing thread's Looper, so the loader must be created
     * on the main thread.
     */
    private final Handler mMainThreadHandler = new Handler(this);

    private LoaderThread mLoaderThread;
    /**
     * Coalesces requests so only one MESSAGE_REQUEST_LOADING is queued at a time.
     */
    private boolean mLoadingRequested;
    private boolean mPaused;

    public AdapterLoader(Context context) {
        mContext = context;
    }

    /**
     * Load the resource for the specified view.
     * 加载指定view的图标
     * @param view
     * @param key
     */
    public void load(VIEW view, KEY key) {
        if (isEmptyKey(key)) {
            //注求异常1，是空的包名，
            setDefault(view, key);
            // Dropping any earlier request keeps a late load for an old key from overwriting the
            // default.
            mPendingRequests.remove(view);

        } else {
            boolean loaded = loadCached(view, key);

            if (loaded) {
                //找到图片了，已经对imageview初始化了
                mPendingRequests.remove(view);
            } else {
                //转到异步线程去读取数据
                mPendingRequests.put(view, key);
                // While paused the request stays in the map, and resume() dispatches it.
                if (!mPaused) {
                    requestLoading();
                }
            }
        }
    }

    /**
     * Checks if a valid value is cached for the specified key. If not cached for the
     * specified key, the method sets the default value on the view and marks the key as needed.
     * @param view
     * @param key
     * @return 如果图片不在缓存中则到异步线程中加载数据
     */
    private boolean loadCached(VIEW view, KEY key) {
        Holder holder = mHolderCache.get(key);

        // A fresh Holder's state is 0, which is NEEDED.
        if (holder == null) {
            holder = new Holder();
            mHolderCache.put(key, holder);
        } else if (holder.state == Holder.LOADED) {
            // A LOADED holder with no reference means the load returned null or the reference
            // could not be made; the default is final and the key is not reloaded.
            if (holder.loadRef == null) {
                // 注求异常2，的默认图标
                setDefault(view, key);
                return true;
            }

            LOAD loaded = holder.loadRef.get();

            if (loaded != null) {
                //缓存中存在，直接调用系统回掉方法设置图标
                setLoadedValue(view, loaded);
                return true;
            }

            //缓存已经被清除的情况
            holder.loadRef = null;
        }

        // Reached for new keys, collected soft references and keys still NEEDED or LOADING; a
        // LOADING holder is also reset to NEEDED here, so a later pass may claim it again.
        setDefault(view, key);
        holder.state = Holder.NEEDED;
        return false;
    }

    /**
     * Pausing first makes any queued MESSAGE_VALUES_LOADED a no-op; a later request starts a new
     * thread.
     */
    public void stop() {
        pause();

        if (mLoaderThread != null) {
            mLoaderThread.quit();
            mLoaderThread = null;
        }

        clear();
    }

    public void clear() {
        mPendingRequests.clear();
        mHolderCache.clear();
    }

    /**
     * 暂停加载器
     */
    public void pause() {
        mPaused = true;
    }

    /**
     * 唤醒加载器
     */
    public void resume() {
        mPaused = false;

        if (!mPendingRequests.isEmpty()) {
            requestLoading();
        }
    }

    /**
     * 通知worker线程开始加载或处理图标了
     */
    private void requestLoading() {
        if (!mLoadingRequested) {
            mLoadingRequested = true;
            mMainThreadHandler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
        }
    }

    /**
     * Processes requests on the main thread.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = true;
        Log.i(TAG, "handleMessage = " + msg.what);

        switch (msg.what) {
            //通知worker线程开始读数据
            case MESSAGE_REQUEST_LOADING: {
                // Reset before dispatching so load() calls made afterwards can queue another
                // request.
                mLoadingRequested = false;
                if (!mPaused) {
                    if (mLoaderThread == null) {
                        mLoaderThread = new LoaderThread(getThreadName());
                        mLoaderThread.start();
                    }

                    mLoaderThread.requestLoading();
                }
                break;
            }

            //所有图标都加载完毕，通知主线继续
            case MESSAGE_VALUES_LOADED: {
                // While paused, results stay cached; resume() triggers another pass whose reply
                // rebinds them.
                if (!mPaused) {
                    processLoadedValues();
                }
                break;
            }

            default: {
                handled = false;
            }
        }

        return handled;
    }

    protected String getThreadName() {
        return LOADER_THREAD_NAME;
    }

    /**
     * Goes over pending loading requests and displays loaded values.  If some of them
     * still haven't been loaded, sends another request for loading.
     */
    private void processLoadedValues() {
        // ConcurrentHashMap iterators are weakly consistent, so removing during iteration does not
        // throw.
        Iterator<VIEW> iterator = mPendingRequests.keySet().iterator();
        while (iterator.hasNext()) {
            VIEW view = iterator.next();
            KEY key = mPendingRequests.get(view);
            boolean loaded = loadCached(view, key);
            if (loaded) {
                iterator.remove();
            }
        }

        // Each loader pass posts MESSAGE_VALUES_LOADED back, so this loop repeats until every
        // pending view is bound.
        if (!mPendingRequests.isEmpty()) {
            requestLoading();
        }
    }

    /**
     * Stores a loaded object in the cache.
     */
    private void cacheLoadObj(KEY key, LOAD loadObj) {
        // Runs on the loader thread. When paused, a null result is not stored, leaving the holder
        // LOADING until loadCached resets it to NEEDED.
        if (!mPaused || loadObj != null) {
            Holder holder = new Holder();
            holder.state = Holder.LOADED;

            if (loadObj != null) {
                try {
                    holder.loadRef = new SoftReference<LOAD>(loadObj);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }

            mHolderCache.put(key, holder);
        }
    }

    /**
     * Populates a list of keys that need to be loaded.
     */
    private void obtainKeysToLoad(ArrayList<KEY> keys) {
        // The list is reused across passes by the loader thread.
        keys.clear();

        Collection<KEY> pendingKeys = mPendingRequests.values();
        for (KEY key : pendingKeys) {
            Holder holder = mHolderCache.get(key);
            // Moving claimed keys to LOADING means a key shared by two views, or seen again by a
            // later pass, is loaded only once.
            if (holder != null && holder.state == Holder.NEEDED) {
                holder.state = Holder.LOADING;
                keys.add(key);
            }
        }
    }

    private class LoaderThread extends HandlerThread implements Handler.Callback {
        private Handler mLoaderThreadHandler;
        private final ArrayList<KEY> mPendKeyList = new ArrayList<KEY>();

        public LoaderThread(String threadName) {
            // An empty name from getThreadName falls back to the default.
            super(TextUtils.isEmpty(threadName) ? LOADER_THREAD_NAME : threadName);
        }

        /**
         * Sends a message to this thread to load requested values.
         */
        private void requestLoading() {
            if (mLoaderThreadHandler == null) {
                // getLooper() waits until the thread has prepared its looper, so the handler is
                // created only after start().
                mLoaderThreadHandler = new Handler(getLooper(), this);
            }
            // The message content is ignored; any message triggers one load pass.
            mLoaderThreadHandler.sendEmptyMessage(0);
        }

        /**
         * Receives the above message, loads values and then sends a message
         * to the main thread to process them.
         */
        @Override
        public boolean handleMessage(Message msg) {
            obtainKeysToLoad(mPendKeyList);
            load();
            // Posted even when no keys were claimed, so the main thread always rechecks pending
            // views.
            mMainThreadHandler.sendEmptyMessage(MESSAGE_VALUES_LOADED);
            return true;
        }

        private void load() {
            if (!mPendKeyList.isEmpty()) {
                for (KEY key : mPendKeyList) {
                    //这里对key缓存了
                    doLoad(key);
                }
                mPendKeyList.clear();
            }
        }
    }

    /**
     * Called on the loader thread; subclasses' doActuallyLoad therefore must not touch views.
     */
    private void doLoad(KEY key) {
        LOAD loaded = doActuallyLoad(key);
        cacheLoadObj(key, loaded);
    }

    protected Context getContext() {
        return mContext;
    }

    protected abstract boolean isEmptyKey(KEY key);

    protected abstract LOAD doActuallyLoad(KEY key);

    protected abstract void setLoadedValue(VIEW view, LOAD loadObj);

    protected abstract void setDefault(VIEW view, final KEY key);

    /**
     * state moves NEEDED to LOADING to LOADED; loadRef is set only for a non-null LOADED result.
     */
    protected class Holder {
        static private final int NEEDED = 0;
        static private final int LOADING = 1;
        static private final int LOADED = 2;

        SoftReference<LOAD> loadRef;
        int state;
    }
}
