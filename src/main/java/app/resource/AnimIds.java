package app.resource;

import com.quatetor.mobile.R;

/**
 * Animation resource ids, taken from R.
 */
public final class AnimIds {
    public static final int alpha_scale_out = R.anim.alpha_scale_out;
}
