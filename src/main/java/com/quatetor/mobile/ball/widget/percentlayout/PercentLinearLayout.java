/*
 * A LinearLayout whose children can be sized by percentage through a PercentLayoutHelper that is
 * given this layout when it is built. Each measure pass first asks the helper to adjust the
 * children against the parent specs, then runs the normal LinearLayout measure, and measures once
 * more if the helper reports a child measured too small. After layout, the helper restores the
 * children's original params. Children inflated from XML get LinearLayoutParams, which carry the
 * percent info read from their attributes. When the height is unspecified inside a ScrollView, the
 * helper gets a replacement height base.
 */
package com.quatetor.mobile.ball.widget.percentlayout;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class PercentLinearLayout extends LinearLayout {
    private PercentLayoutHelper percentHelper = new PercentLayoutHelper(this);
	/**
	 * Only this constructor is declared, so creating the layout in code needs an AttributeSet
	 * argument.
	 */
	public PercentLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	/**
	 * Returns the full pixel height of the default display, used as the percent base when the
	 * context is not an Activity.
	 */
	private int getScreenHeight() {
		WindowManager mWM = (WindowManager) getContext().getSystemService(Activity.WINDOW_SERVICE);
		DisplayMetrics mDM = new DisplayMetrics();
		mWM.getDefaultDisplay().getMetrics(mDM);
		return mDM.heightPixels;
	}

	@Override
	public LinearLayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LinearLayoutParams(getContext(), attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
        percentHelper.restoreOriginalParams();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = View.MeasureSpec.getSize(heightMeasureSpec);
		int hMode = View.MeasureSpec.getMode(heightMeasureSpec);
		int heightMeasSpec = View.MeasureSpec.makeMeasureSpec(height, hMode);
		int widthMode = View.MeasureSpec.getSize(widthMeasureSpec);
		int wMode = View.MeasureSpec.getMode(widthMeasureSpec);
		int currentWidthMeasSpec = View.MeasureSpec.makeMeasureSpec(widthMode,wMode);

		// A ScrollView measures its child with an unspecified height, so the helper gets the
		// measured height of the activity's content view instead, or the display height otherwise.
		// For example, a content view 1800 px tall gives the helper a spec of size 1800, with the
		// mode still UNSPECIFIED. super.onMeasure still receives the original specs.
		if (hMode == View.MeasureSpec.UNSPECIFIED && getParent() != null
				&& getParent() instanceof ScrollView) {
			int ch = 0;
			Context ctx = getContext();
			if (ctx instanceof Activity) {
				int contentId = android.R.id.content;
				ch = ((Activity) ctx).findViewById(contentId).getMeasuredHeight();
			} else {
				ch = getScreenHeight();
			}

			heightMeasSpec = View.MeasureSpec.makeMeasureSpec(ch, hMode);
		}
        //计算 percent～～～
        percentHelper.adjustChildren(currentWidthMeasSpec, heightMeasSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Measure again when the helper asks for it
        if (percentHelper.handleMeasuredStateTooSmall()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
	}

	public static class LinearLayoutParams extends LinearLayout.LayoutParams
			implements
				PercentLayoutHelper.PercentLayoutInfoProvider {

		private PercentLayoutHelper.PercentLayoutInfo layoutInfo;

		public LinearLayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
			layoutInfo = PercentLayoutHelper.getPercentLayoutInfo(c, attrs);
		}

		/** {@inheritDoc}
		 */
		@Override
		public PercentLayoutHelper.PercentLayoutInfo getPercentLayoutInfo() {
			return layoutInfo;
		}

		@Override
		protected void setBaseAttributes(TypedArray a, int widthAttr, int heightAttr) {
			PercentLayoutHelper.fetchWidthAndHeight(this, a, widthAttr, heightAttr);
		}
	}
}
