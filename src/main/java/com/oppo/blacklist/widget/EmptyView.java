/*
 * Shows an image above a text label, both taken from the EmptyView XML attributes. The constructor
 * reads the attributes and stores them. onFinishInflate then inflates the child layout into this
 * view and applies the stored values, so the child views exist only once inflation has finished.
 */
package com.oppo.blacklist.widget;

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

    private TextView mLabelView;
    private ImageView mTopView;

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray typedArray =
            context.obtainStyledAttributes(attrs, R.styleable.EmptyView, 0, 0);
        // A missing attribute leaves its field null, which later clears the image or the text.
        mTopDrawable = typedArray.getDrawable(R.styleable.EmptyView_top_drawable);
        mLabel = typedArray.getString(R.styleable.EmptyView_label_text);
        // Recycling releases the TypedArray; the drawable and the string were already taken out of
        // it.
        typedArray.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        inflate(getContext(), R.layout.widget_empty_view, this);
        mTopView = (ImageView) findViewById(R.id.empty_drawable);
        mLabelView = (TextView) findViewById(R.id.empty_text_view);
        mTopView.setImageDrawable(mTopDrawable);
        mLabelView.setText(mLabel);
    }
}
