/*
 * A GridView that measures to the full height of all its rows instead of a bounded, scrolling
 * height.
 */
package com.quatetor.mobile.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class AutoScrollGridView extends GridView {
    public AutoScrollGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MeasureSpec keeps the mode in the top two bits, so the size is shifted right by 2 to
        // fit. AT_MOST with this size lets the grid take its whole content height.
        int expandSpec = MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE>>2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

    public AutoScrollGridView(Context context) {
        super(context);
    }

    public AutoScrollGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
