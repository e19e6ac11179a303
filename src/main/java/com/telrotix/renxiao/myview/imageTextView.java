/*
 * A vertical LinearLayout built in code, with an ImageView above a TextView and both centred;
 * callers fill them through the two setters.
 */
package com.telrotix.renxiao.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 菜单磁贴：图片在上，文字在下
 */
public class imageTextView extends LinearLayout {
    private final ImageView imageView;
    private final TextView textView;

    /**
     * Only the inflation constructor is defined, so the tile is meant to be declared in XML
     * layouts.
     */
    public imageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        imageView = new ImageView(context);
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        // The image is added before the text, and that order is what places it above the caption.
        addView(imageView);
        addView(textView);
    }

    public void setImageResource(int resId) {
        imageView.setImageResource(resId);
    }

    public void setText(String text) {
        textView.setText(text);
    }
}
