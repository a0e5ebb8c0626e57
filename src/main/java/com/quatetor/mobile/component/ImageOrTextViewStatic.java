/*
 * Shows either a centered image or a centered multi-line text inside a FrameLayout, never both.
 * setImageResource and setText each make their own child visible and hide the other. initView
 * creates both children, applies the XML color and size to the text, and picks the text over the
 * image when both attributes are given.
 */
package com.quatetor.mobile.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

import com.quatetor.mobile.R;

public class ImageOrTextViewStatic extends FrameLayout {

    private ImageView ivIcon;
    private TextView tvLabel;

    public ImageOrTextViewStatic(Context context) {
        super(context);
        initView(context, null);
    }

    public ImageOrTextViewStatic(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public ImageOrTextViewStatic(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        // Initialize ImageView
        ivIcon = new ImageView(context);
        FrameLayout.LayoutParams ivParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ivParams.gravity = Gravity.CENTER;
        ivIcon.setLayoutParams(ivParams);
        addView(ivIcon);

        // Initialize TextView
        tvLabel = new TextView(context);
        // The label fills the whole frame and wraps onto several lines without an ellipsis, so
        // long text is centered across the full area.
        FrameLayout.LayoutParams tvParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        tvParams.gravity = Gravity.CENTER;
        tvLabel.setLayoutParams(tvParams);
        tvLabel.setGravity(Gravity.CENTER);
        tvLabel.setSingleLine(false);
        tvLabel.setEllipsize(null);
        tvLabel.setVisibility(GONE);
        addView(tvLabel);

        // Without attributes, both children stay empty: the image is visible with no drawable and
        // the text stays GONE.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageOrTextViewStatic);
            
            // Indices follow the styleable order: 0 image, 1 text, 2 color, 3 size. A resource id
            // of 0 means no image was given, so no drawable is set.
            int resId = a.getResourceId(0, 0);
            String text = a.getString(1);
            int textColor = a.getColor(2, Color.WHITE);
            float textSize = a.getDimension(3, 16);
            
            a.recycle();

            tvLabel.setTextColor(textColor);
            tvLabel.setTextSize(pxToSp(context, textSize));

            // Text takes precedence over the image
            if (!TextUtils.isEmpty(text)) {
                setText(text);
            } else if (resId != 0) {
                setImageResource(resId);
            }
        }
    }

    public void setImageResource(@DrawableRes int resId) {
        ivIcon.setImageResource(resId);
        ivIcon.setVisibility(VISIBLE);
        tvLabel.setVisibility(GONE);
    }

    /**
     * Null or empty text is ignored, so the current image and both visibilities stay as they were.
     */
    public void setText(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        tvLabel.setText(text);
        tvLabel.setVisibility(VISIBLE);
        ivIcon.setVisibility(GONE);
    }

    /**
     * Converts pixels to sp for setTextSize; for example, 48 px at a scaledDensity of 3.0 gives 16
     * sp.
     */
    private float pxToSp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }
}
