/*
 * Scales the children of a host ViewGroup by percentages read from each child's XML attributes.
 * getPercentLayoutInfo parses them once into a PercentLayoutInfo, which a child's layout params
 * expose through PercentLayoutInfoProvider. The three instance methods form one pass.
 * adjustChildren saves the XML sizes and margins and writes computed pixels.
 * handleMeasuredStateTooSmall can ask for a second measure. restoreOriginalParams puts the saved
 * values back so the next pass starts from the XML again.
 */
package com.quatetor.mobile.ball.widget.percentlayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Sizes the children of a percent layout from the app attributes layout_widthPercent,
 * layout_heightPercent and layout_margin(Left|Top|Right|Bottom)Percent ("50%" of the parent's
 * width, or of its height for the height and the top and bottom margins).
 */
public class PercentLayoutHelper {
    private static final String NS = "http://schemas.android.com/apk/res-auto";
    private final ViewGroup host;

    public PercentLayoutHelper(ViewGroup host) {
        this.host = host;
    }

    public interface PercentLayoutInfoProvider {
        PercentLayoutInfo getPercentLayoutInfo();
    }

    /**
     * A negative field means the attribute was absent; every test checks >= 0, so 0% counts as set
     * and gives 0 pixels.
     */
    public static class PercentLayoutInfo {
        public float widthPercent = -1f;
        public float heightPercent = -1f;
        public float leftMarginPercent = -1f;
        public float topMarginPercent = -1f;
        public float rightMarginPercent = -1f;
        public float bottomMarginPercent = -1f;
        /** The params as the layout XML gave them, put back after each layout pass. */
        final ViewGroup.MarginLayoutParams preserved = new ViewGroup.MarginLayoutParams(0, 0);

        /**
         * restoreLayoutParams and handleMeasuredStateTooSmall read the saved values, so this must
         * run on params still holding the XML values; running it twice without a restore would
         * save the computed pixels instead. Example: width 1040 with widthPercent 0.5 gives 520,
         * and the cast truncates, so 333 * 0.5 gives 166.
         */
        void fillLayoutParams(ViewGroup.LayoutParams params, int width, int height) {
            preserved.width = params.width;
            preserved.height = params.height;
            if (widthPercent >= 0) {
                params.width = (int) (width * widthPercent);
            }
            if (heightPercent >= 0) {
                params.height = (int) (height * heightPercent);
            }
            // Margins are saved and scaled only for MarginLayoutParams; a side with no percentage
            // keeps its current margin.
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                preserved.setMargins(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin);
                margins.leftMargin = leftMarginPercent >= 0 ? (int) (width * leftMarginPercent) : margins.leftMargin;
                margins.topMargin = topMarginPercent >= 0 ? (int) (height * topMarginPercent) : margins.topMargin;
                margins.rightMargin = rightMarginPercent >= 0 ? (int) (width * rightMarginPercent) : margins.rightMargin;
                margins.bottomMargin = bottomMarginPercent >= 0 ? (int) (height * bottomMarginPercent) : margins.bottomMargin;
            }
        }

        /**
         * Plain LayoutParams get back only width and height.
         */
        void restoreLayoutParams(ViewGroup.LayoutParams params) {
            params.width = preserved.width;
            params.height = preserved.height;
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) params).setMargins(preserved.leftMargin, preserved.topMargin,
                        preserved.rightMargin, preserved.bottomMargin);
            }
        }
    }

    /**
     * Lets layout_width and layout_height be left out when a percentage replaces them.
     */
    public static void fetchWidthAndHeight(ViewGroup.LayoutParams params, TypedArray array, int widthAttr, int heightAttr) {
        // The default of 0 makes a missing attribute read as 0 instead of throwing, as the
        // overload without a default does.
        params.width = array.getLayoutDimension(widthAttr, 0);
        params.height = array.getLayoutDimension(heightAttr, 0);
    }

    /**
     * Returns null when the child has no percentage attribute.
     */
    public static PercentLayoutInfo getPercentLayoutInfo(Context context, AttributeSet attrs) {
        PercentLayoutInfo info = new PercentLayoutInfo();
        info.widthPercent = percent(attrs, "layout_widthPercent");
        info.heightPercent = percent(attrs, "layout_heightPercent");
        // layout_marginPercent is the fallback for every side, and a side-specific value wins:
        // marginPercent "10%" with marginLeftPercent "5%" gives left 0.05 and top, right and
        // bottom 0.1.
        float margin = percent(attrs, "layout_marginPercent");
        info.leftMarginPercent = pick(percent(attrs, "layout_marginLeftPercent"), margin);
        info.topMarginPercent = pick(percent(attrs, "layout_marginTopPercent"), margin);
        info.rightMarginPercent = pick(percent(attrs, "layout_marginRightPercent"), margin);
        info.bottomMarginPercent = pick(percent(attrs, "layout_marginBottomPercent"), margin);
        boolean any = info.widthPercent >= 0 || info.heightPercent >= 0 || info.leftMarginPercent >= 0
                || info.topMarginPercent >= 0 || info.rightMarginPercent >= 0 || info.bottomMarginPercent >= 0;
        return any ? info : null;
    }

    private static float pick(float value, float fallback) {
        return value >= 0 ? value : fallback;
    }

    private static float percent(AttributeSet attrs, String name) {
        String value = attrs == null ? null : attrs.getAttributeValue(NS, name);
        // Only values ending in % count; "50" without the sign, or a null AttributeSet, reads as
        // unset (-1).
        if (value == null || !value.endsWith("%")) {
            return -1f;
        }
        // "50%" becomes 0.5. Text before the % that is not a number makes parseFloat throw
        // NumberFormatException. A negative value such as "-5%" gives -0.05, which the >= 0 tests
        // treat as unset.
        return Float.parseFloat(value.substring(0, value.length() - 1)) / 100f;
    }

    public void adjustChildren(int widthMeasureSpec, int heightMeasureSpec) {
        // Percentages apply to the spec size less the host's padding, whatever the spec mode: a
        // 1080 width spec with 20 padding on each side gives 1040.
        int width = View.MeasureSpec.getSize(widthMeasureSpec) - host.getPaddingLeft() - host.getPaddingRight();
        int height = View.MeasureSpec.getSize(heightMeasureSpec) - host.getPaddingTop() - host.getPaddingBottom();
        for (int i = 0; i < host.getChildCount(); i++) {
            PercentLayoutInfo info = infoOf(host.getChildAt(i));
            if (info != null) {
                info.fillLayoutParams(host.getChildAt(i).getLayoutParams(), width, height);
            }
        }
    }

    public void restoreOriginalParams() {
        for (int i = 0; i < host.getChildCount(); i++) {
            PercentLayoutInfo info = infoOf(host.getChildAt(i));
            if (info != null) {
                info.restoreLayoutParams(host.getChildAt(i).getLayoutParams());
            }
        }
    }

    /**
     * A child sized by percentage that measured too small for its content, and whose XML size was
     * wrap_content, is given wrap_content back; true asks the host to measure again.
     */
    public boolean handleMeasuredStateTooSmall() {
        boolean remeasure = false;
        for (int i = 0; i < host.getChildCount(); i++) {
            View child = host.getChildAt(i);
            PercentLayoutInfo info = infoOf(child);
            if (info == null) {
                continue;
            }
            ViewGroup.LayoutParams params = child.getLayoutParams();
            // preserved holds the XML value only because adjustChildren ran earlier in this pass;
            // the reset applies only to an axis that has a percentage.
            if (info.widthPercent >= 0 && info.preserved.width == ViewGroup.LayoutParams.WRAP_CONTENT
                    && (child.getMeasuredWidthAndState() & View.MEASURED_STATE_TOO_SMALL) != 0) {
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                remeasure = true;
            }
            if (info.heightPercent >= 0 && info.preserved.height == ViewGroup.LayoutParams.WRAP_CONTENT
                    && (child.getMeasuredHeightAndState() & View.MEASURED_STATE_TOO_SMALL) != 0) {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                remeasure = true;
            }
        }
        // The params changed here stay until restoreOriginalParams, which writes back the same
        // WRAP_CONTENT from preserved.
        return remeasure;
    }

    /**
     * Children whose params don't implement PercentLayoutInfoProvider, or whose provider returns
     * null, are skipped by all three passes.
     */
    private static PercentLayoutInfo infoOf(View child) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        return params instanceof PercentLayoutInfoProvider ? ((PercentLayoutInfoProvider) params).getPercentLayoutInfo() : null;
    }
}
