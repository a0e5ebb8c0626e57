package com.torsavel.mobile.component.view;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AutoSplitTextView extends TextView {

	private boolean autoSplitEnabled = true;
	
	public AutoSplitTextView(Context context) {
		super(context);
	}

	public AutoSplitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoSplitTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

    /**
     * Rebuilds the text with explicit breaks so each line fits the measured width minus the left
     * and right padding. Carriage returns are removed and existing line breaks are kept.
     */
    private String wrapText(TextView extv){
    	String oriText = extv.getText().toString();
    	Paint pt = extv.getPaint();
    	float max = (float) extv.getMeasuredWidth()
    			- extv.getPaddingLeft()
    			- extv.getPaddingRight();
    	
    	String text = oriText.replaceAll("\r", "");
    	String[] strs = text.split("\n", -1);
    	StringBuilder sb = new StringBuilder();
    	for(String s : strs){
    	    final float width = pt.measureText(s);
    	    if (width <= max) {
    	        sb.append(s);
    	    } else {
    	        float size = 0;
    	        int n = 0;
    	        while (n != s.length()) {
    	            char c = s.charAt(n);
    	            float cw = pt.measureText(String.valueOf(c));
    	            size += cw;
    	            // A character stays on the line while the running width is at most max, or
    	            // when it is the first character on the line. Example: with max 100 and 20-px
    	            // characters, a line holds 5 (100 fits, 120 breaks).
    	            if (size <= max || size == cw) {
    	                sb.append(c);
    	            } else {
    	                sb.append("\n");
    	                // Steps back so the character that overflowed becomes the first one on the
    	                // new line.
    	                n--;
    	                size = 0;
    	            }
    	            n++;
    	        }
    	    }
        	// Every source line ends with a break here. The last break is removed below. Empty text
        	// becomes an empty string.
        	sb.append("\n");
    	}
    	
    	// remove the last char
    	if(sb.length() > 0)
    		sb.deleteCharAt(sb.length()-1);
        return sb.toString(); 
    }
    
    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
    	// Wrapping uses the size from the previous measure pass, so the first pass measures the
    	// unwrapped text. An empty result is not applied.
    	if(getMeasuredWidth() > 0 && getMeasuredHeight() > 0 && autoSplitEnabled) {
	    	String str = wrapText(this); 
	    	if(!TextUtils.isEmpty(str)) {
	    		setGravity(Gravity.CENTER);
	    		setText(str);
	    	}
    	}

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

	public void setAutoSplitEnabled(boolean autoSplitEnabled) {
		this.autoSplitEnabled = autoSplitEnabled;
	}
}
