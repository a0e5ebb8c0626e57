/*
 * Builds a round button as a FrameLayout that holds a centered ImageView and a centered TextView,
 * both created in code by initView from XML attributes or defaults. Exactly one child is shown:
 * the label when text is set, otherwise the icon. Every constructor funnels into initView.
 * setImageResource later only swaps the icon drawable and leaves unchanged which child is visible.
 */
package com.quatetor.mobile.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

import com.quatetor.mobile.R;

public class CircleImageButton extends FrameLayout {
    private ImageView ivIcon;
    private TextView tvLabel;

    public CircleImageButton(Context context) {
        super(context);
        initView(context, null);
    }

    public CircleImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public CircleImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    /**
     * Rounds to the nearest pixel: 86 dp at density 2.0 gives 172 + 0.5 = 172.5, which the cast
     * turns into 172.
     */
    private int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    private void initView(Context context, AttributeSet attrs) {
        // Set Background
        setBackgroundResource(R.drawable.ic_list_back);

        // Default Properties
        // These default values will be used if attributes are not provided in XML
        int width = dpToPx(context, 86);
        int height = dpToPx(context, 86);
        int imageSrc = R.drawable.ic_info; // Default placeholder
        String text = null;
        int textColor = Color.WHITE;
        float textSize = 16;

        if (attrs != null) {
            // The numeric indices are positions in the CircleImageButton styleable array: 0
            // height, 1 width, 2 image, 3 text, 4 text color, 5 text size. Each read falls back to
            // the defaults set above.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageButton);
            
            // Attributes
            imageSrc = a.getResourceId(2, R.drawable.ic_info);
            width = a.getDimensionPixelSize(1, width);
            height = a.getDimensionPixelSize(0, height);
            if (a.hasValue(3)) {
                text = a.getString(3);
            }
            textColor = a.getColor(4, Color.WHITE);
            // getDimension returns pixels, and its fallback of 16 is likewise taken as pixels
            // before pxToSp converts it.
            textSize = a.getDimension(5, 16);
            
            a.recycle();
        }

        // Create and add ImageView
        ivIcon = new ImageView(context);
        LayoutParams ivParams = new LayoutParams(width, height);
        ivParams.gravity = Gravity.CENTER;
        ivIcon.setLayoutParams(ivParams);
        ivIcon.setImageResource(imageSrc);
        ivIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(ivIcon);

        // Create and add TextView
        tvLabel = new TextView(context);
        LayoutParams tvParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tvParams.gravity = Gravity.CENTER;
        tvLabel.setLayoutParams(tvParams);
        tvLabel.setText(text);
        tvLabel.setGravity(Gravity.CENTER);
        tvLabel.setTextColor(textColor);
        // TextView.setTextSize(float) expects sp, so the pixel size is first divided by
        // scaledDensity; for example, 32 px at a scale of 2.0 becomes 16 sp.
        tvLabel.setTextSize(pxToSp(context, textSize));
        addView(tvLabel);

        // Text of 4 or more characters is split into two lines after the second character;
        // when there is text, it is shown instead of the image
        if (text != null && !text.isEmpty()) {
            // A newline goes before the third character, so "ABCD" becomes "AB\nCD" and "ABCDE"
            // becomes "AB\nCDE". Texts of up to three characters stay on one line.
            if (text.length() >= 4) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < text.length(); i++) {
                    if (i == 2) {
                        sb.append('\n');
                    }
                    sb.append(text.charAt(i));
                }
                tvLabel.setText(sb.toString());
            } else {
                tvLabel.setText(text);
            }
            
            tvLabel.setVisibility(VISIBLE);
            ivIcon.setVisibility(GONE);
        } else {
            tvLabel.setVisibility(GONE);
            ivIcon.setVisibility(VISIBLE);
        }
    }

    /**
     * Only changes the drawable; while a label is showing, the icon stays GONE.
     */
    public void setImageResource(@DrawableRes int resId) {
        ivIcon.setImageResource(resId);
    }

    private float pxToSp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }
}
