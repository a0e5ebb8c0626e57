package app.resource;

import com.quatetor.mobile.R;

/**
 * Style resource ids, taken from R.
 */
public final class StyleRes {
    public static final int dialogTheme = R.style.dialogTheme;
}
