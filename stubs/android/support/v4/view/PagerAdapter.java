/*
 * Stand-in for the phone maker's modified support-library PagerAdapter (framework code that cannot be had).
 * Called members only: the old View-container forms that ViewPager below calls.
 */
package android.support.v4.view;

import android.view.View;

public abstract class PagerAdapter {
    public static final int POSITION_UNCHANGED = -1;
    public static final int POSITION_NONE = -2;

    public abstract int getCount();

    public abstract Object instantiateItem(View container, int position);

    public abstract void destroyItem(View container, int position, Object object);

    public abstract void finishUpdate(View container);

    public abstract boolean isViewFromObject(View view, Object object);

    public int getItemPosition(Object object) {
        return POSITION_UNCHANGED;
    }
}
