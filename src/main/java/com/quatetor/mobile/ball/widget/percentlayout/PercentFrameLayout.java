/*
 * Frame layout whose children can be sized by percentages declared in their XML attributes, with
 * the work delegated to a PercentLayoutHelper. Before each measure pass, the helper rewrites child
 * layout parameters from the percent info each child's PercentLayoutParams parsed at inflation.
 * After layout, it restores the original parameters, so the next measure starts from the XML
 * values rather than from already-adjusted ones.
 */
package com.quatetor.mobile.ball.widget.percentlayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PercentFrameLayout extends FrameLayout {
    /**
     * One helper per layout; it keeps the parameters it changes so restoreOriginalParams can undo
     * them.
     */
    private final PercentLayoutHelper percentHelper = new PercentLayoutHelper(this);

    public PercentFrameLayout(Context context) {
        super(context);
    }

    public PercentFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PercentFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public PercentFrameLayout.PercentLayoutParams generateLayoutParams(AttributeSet attrs) {
        return new PercentFrameLayout.PercentLayoutParams(getContext(), attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        percentHelper.restoreOriginalParams();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Percent sizes have to be applied before the framework measures the children, otherwise
        // their XML sizes would be used.
        percentHelper.adjustChildren(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (percentHelper.handleMeasuredStateTooSmall()) {
            // Measure again when the helper asks for it
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public static class PercentLayoutParams extends FrameLayout.LayoutParams
            implements PercentLayoutHelper.PercentLayoutInfoProvider {
        /**
         * Parsed once from the child's attributes in the constructor and returned unchanged
         * afterwards.
         */
        private PercentLayoutHelper.PercentLayoutInfo info;

        public PercentLayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            info = PercentLayoutHelper.getPercentLayoutInfo(context, attrs);
        }

        @Override
        public PercentLayoutHelper.PercentLayoutInfo getPercentLayoutInfo() {
            return info;
        }

        @Override
        protected void setBaseAttributes(TypedArray a, int widthAttr, int heightAttr) {
            PercentLayoutHelper.fetchWidthAndHeight(this, a, widthAttr, heightAttr);
        }
    }
}
