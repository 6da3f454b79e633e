/*
 * Stand-in for the phone maker's com.oppo.widget.OppoOptionMenuBar (framework code that cannot be had):
 * a bottom bar that shows the items of a menu resource as buttons and reports taps as OppoMenuItem.
 * The platform inflates the menu resource.
 */
package com.oppo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

public class OppoOptionMenuBar extends LinearLayout {

    public interface OnOptionsItemSelectedListener {
        boolean onOptionsItemSelected(OppoMenuItem item);
    }

    private final List<OppoMenuItem> mItems = new ArrayList<OppoMenuItem>();
    private OnOptionsItemSelectedListener mListener;

    public OppoOptionMenuBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setMenuItems(int menuRes, int count) {
        setMenuItems(menuRes, count, false);
    }

    /** the items of the menu resource; count and animate only tune the maker's layout and transition */
    public void setMenuItems(int menuRes, int count, boolean animate) {
        Menu menu = new PopupMenu(getContext(), this).getMenu();
        new MenuInflater(getContext()).inflate(menuRes, menu);
        mItems.clear();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            mItems.add(new OppoMenuItem(item.getItemId(), item.getTitle(), item.isEnabled()));
        }
        invalidateOptionMenuBar();
    }

    private OppoMenuItem find(int id) {
        for (OppoMenuItem item : mItems) {
            if (item.getItemId() == id) {
                return item;
            }
        }
        return null;
    }

    public void setMenuItemEnabled(int id, boolean enabled) {
        OppoMenuItem item = find(id);
        if (item != null) {
            item.setEnabled(enabled);
            invalidateOptionMenuBar();
        }
    }

    public void setAllMenuItemsEnabled(boolean enabled) {
        for (OppoMenuItem item : mItems) {
            item.setEnabled(enabled);
        }
        invalidateOptionMenuBar();
    }

    public void setMenuItemTitle(int id, CharSequence title) {
        OppoMenuItem item = find(id);
        if (item != null) {
            item.setTitle(title);
            invalidateOptionMenuBar();
        }
    }

    public void setOnOptionsItemSelectedListener(OnOptionsItemSelectedListener listener) {
        mListener = listener;
    }

    /** shows the items as they are now */
    public void invalidateOptionMenuBar() {
        removeAllViews();
        for (final OppoMenuItem item : mItems) {
            Button button = new Button(getContext());
            button.setId(item.getItemId());
            button.setText(item.getTitle());
            button.setEnabled(item.isEnabled());
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null && item.isEnabled()) {
                        mListener.onOptionsItemSelected(item);
                    }
                }
            });
            addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }
}
