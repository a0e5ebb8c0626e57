package app.resource;

import com.quatetor.mobile.R;

/**
 * Styleable attribute set of CircleProgressBar. The view compares TypedArray.getIndex results,
 * which are indexes into the set, with these fields, so they are the indexes from R.
 */
public final class StyleableRes {
    public static final int[] circleProgressBar = R.styleable.circleProgressBar;
    public static final int circleProgressBar_firstColor = R.styleable.circleProgressBar_firstColor;
    public static final int circleProgressBar_secondColor = R.styleable.circleProgressBar_secondColor;
    public static final int circleProgressBar_circleWidth = R.styleable.circleProgressBar_circleWidth;
}
