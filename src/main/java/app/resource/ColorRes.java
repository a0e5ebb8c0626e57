package app.resource;

import com.quatetor.mobile.R;

/**
 * Colour resource ids, taken from R.
 */
public final class ColorRes {
    public static final int c_a_green = R.color.c_a_green;
}
