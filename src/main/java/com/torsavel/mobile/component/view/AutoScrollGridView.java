/*
 * Makes a GridView measure the full height of all its rows, so it can sit inside a scrolling
 * parent and never scroll itself.
 */
package com.torsavel.mobile.component.view;

import android.content.Context;
import android.util.AttributeSet;

public class AutoScrollGridView extends android.widget.GridView {
	
	public AutoScrollGridView(Context context) {
		super(context);
	}

	public AutoScrollGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoScrollGridView(Context context, AttributeSet attrs, int defStyle)     {     
	    super(context, attrs, defStyle);     
	}     
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// MAX_VALUE >> 2 is the largest size a MeasureSpec can hold, and AT_MOST lets the grid
		// take as much height as its rows need.
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}	
}
