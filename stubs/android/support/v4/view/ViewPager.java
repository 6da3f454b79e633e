/*
 * Stand-in for the phone maker's modified support-library ViewPager (framework code that cannot be had).
 * It shows one page at a time, at full size. The page changes by setCurrentItem and by a horizontal drag
 * of more than a third of its width; it reports to its OnPageChangeListener and to the maker's extra
 * OnPageDraggedListener.
 */
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends ViewGroup {
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    /** the maker's extra listener: the page next to the current one that a drag is heading for */
    public interface OnPageDraggedListener {
        void onPageDraggedStateChange(int dest, boolean dragToRight);

        void onPageScrollBack(int dest);

        void onPageDragged(int dest, float motionY, float offset);
    }

    private PagerAdapter mAdapter;
    private final List<Object> mItems = new ArrayList<Object>();
    private int mCurItem;
    private OnPageChangeListener mPageChangeListener;
    private OnPageDraggedListener mPageDraggedListener;
    private final int mTouchSlop;
    private float mDownX;
    private boolean mDragging;
    private int mDragDest = -1;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * A new adapter drops the old pages without calling destroyItem, unlike the support library,
     * which destroys the previous adapter's items.
     */
    public void setAdapter(PagerAdapter adapter) {
        mAdapter = adapter;
        mItems.clear();
        requestLayout();
    }

    public PagerAdapter getAdapter() {
        return mAdapter;
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mPageChangeListener = listener;
    }

    public void setOnPageDraggedListener(OnPageDraggedListener listener) {
        mPageDraggedListener = listener;
    }

    public int getCurrentItem() {
        return mCurItem;
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    /**
     * smoothScroll is ignored and the page changes at once, whereas the support library animates
     * the scroll when it is true.
     */
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (mAdapter == null || item < 0 || item >= mAdapter.getCount()) {
            return;
        }
        boolean changed = item != mCurItem;
        mCurItem = item;
        showCurrent();
        if (changed && mPageChangeListener != null) {
            mPageChangeListener.onPageSelected(item);
        }
    }

    /** the adapter's pages are made when the pager is first measured, as the support library does */
    private void populate() {
        // Every page is made at once, while the support library makes only the current page and
        // those within its offscreen limit.
        if (mAdapter == null || !mItems.isEmpty()) {
            return;
        }
        for (int i = 0; i < mAdapter.getCount(); i++) {
            mItems.add(mAdapter.instantiateItem(this, i));
        }
        mAdapter.finishUpdate(this);
    }

    private int positionOf(View child) {
        for (int i = 0; i < mItems.size(); i++) {
            if (mAdapter.isViewFromObject(child, mItems.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Pages are stacked at full size and only shown or hidden; the support library lays them side
     * by side and scrolls between them.
     */
    private void showCurrent() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int position = positionOf(child);
            if (position >= 0) {
                child.setVisibility(position == mCurItem ? VISIBLE : INVISIBLE);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        populate();
        showCurrent();
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, r - l, b - t);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDragging = false;
            return false;
        }
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - mDownX) > mTouchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float offset = ev.getX() - mDownX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(offset) > mTouchSlop) {
                    mDragging = true;
                    mDragDest = offset > 0 ? mCurItem - 1 : mCurItem + 1;
                    if (mPageChangeListener != null) {
                        mPageChangeListener.onPageScrollStateChanged(SCROLL_STATE_DRAGGING);
                    }
                    if (mPageDraggedListener != null && isPage(mDragDest)) {
                        mPageDraggedListener.onPageDraggedStateChange(mDragDest, offset > 0);
                    }
                }
                if (mDragging) {
                    if (mPageChangeListener != null && getWidth() > 0) {
                        mPageChangeListener.onPageScrolled(mCurItem, Math.abs(offset) / getWidth(),
                                (int) Math.abs(offset));
                    }
                    if (mPageDraggedListener != null && isPage(mDragDest)) {
                        mPageDraggedListener.onPageDragged(mDragDest, ev.getY(), offset);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    // The page turns on drag distance alone; the support library also takes fling
                    // velocity into account.
                    if (isPage(mDragDest) && Math.abs(offset) > getWidth() / 3f) {
                        setCurrentItem(mDragDest, true);
                    } else if (mPageDraggedListener != null && isPage(mDragDest)) {
                        mPageDraggedListener.onPageScrollBack(mDragDest);
                    }
                    if (mPageChangeListener != null) {
                        mPageChangeListener.onPageScrollStateChanged(SCROLL_STATE_IDLE);
                    }
                }
                return true;
            default:
                return true;
        }
    }

    private boolean isPage(int position) {
        return mAdapter != null && position >= 0 && position < mAdapter.getCount();
    }
}
