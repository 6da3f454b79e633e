/*
 * Empty-state placeholder that reads a top drawable and label text from XML attributes in its
 * constructor, then adds its own child layout after inflation and puts the two values into the
 * image and text views.
 */
package com.oppo.blacklist.block.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oppo.blacklist.R;

public class EmptyView extends LinearLayout {
    private Drawable mTopDrawable;
    private String mLabel;
    private ImageView mTopView;
    private TextView mLabelView;

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attributes are read before any children exist, so they wait in fields until
        // onFinishInflate; recycle returns the TypedArray for reuse.
        TypedArray viewNameArray = context.obtainStyledAttributes(attrs, R.styleable.EmptyView, 0, 0);
        mTopDrawable = viewNameArray.getDrawable(R.styleable.EmptyView_top_drawable);
        mLabel = viewNameArray.getString(R.styleable.EmptyView_label_text);
        viewNameArray.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout is inflated into this view after super, so its children are added after any
        // declared in XML; the lookups below depend on it.
        this.inflate(getContext(), R.layout.widget_empty_view, this);
        mTopView = (ImageView) findViewById(R.id.empty_drawable);
        mLabelView = (TextView) findViewById(R.id.empty_text_view);
        mTopView.setImageDrawable(mTopDrawable);
        mLabelView.setText(mLabel);
    }

}
