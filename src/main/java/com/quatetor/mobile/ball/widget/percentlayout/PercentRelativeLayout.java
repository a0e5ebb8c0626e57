/*
 * A RelativeLayout whose children can be sized by percentage, driven by the same helper as the
 * linear variant but without any ScrollView special case. Measuring runs the helper's adjustment,
 * then the platform measure, then a second measure only when the helper reports a child measured
 * too small. Layout is followed by restoring the children's original params. Children inflated
 * from XML get RelativeLayoutParams, which read their percent info once in the constructor and
 * hand it to the helper through the provider interface.
 */
package com.quatetor.mobile.ball.widget.percentlayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class PercentRelativeLayout extends RelativeLayout {
	private final PercentLayoutHelper percentHelper = new PercentLayoutHelper(this);

	public PercentRelativeLayout(Context context) {
		super(context);
	}

	@Override
	public RelativeLayoutParams generateLayoutParams(AttributeSet attrs) {
		return new RelativeLayoutParams(getContext(), attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		percentHelper.restoreOriginalParams();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		percentHelper.adjustChildren(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Measure again when the helper asks for it
		if (percentHelper.handleMeasuredStateTooSmall()) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}


	public PercentRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PercentRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}


	public static class RelativeLayoutParams extends RelativeLayout.LayoutParams
			implements
				PercentLayoutHelper.PercentLayoutInfoProvider {

		private PercentLayoutHelper.PercentLayoutInfo layoutInfo;

		public RelativeLayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
			layoutInfo = PercentLayoutHelper.getPercentLayoutInfo(c, attrs);
		}

		/** {@inheritDoc}
		 */
		@Override
		public PercentLayoutHelper.PercentLayoutInfo getPercentLayoutInfo() {
			return layoutInfo;
		}

		/**
		 * Replaces the platform reading of layout_width and layout_height with the helper's, which
		 * receives these params, the typed array and both attribute indexes.
		 */
		@Override
		protected void setBaseAttributes(TypedArray a, int widthAttr, int heightAttr) {
			PercentLayoutHelper.fetchWidthAndHeight(this, a, widthAttr, heightAttr);
		}
	}
}
