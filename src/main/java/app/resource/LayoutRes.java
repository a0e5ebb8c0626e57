/*
 * Holds three layout ids, each equal to the matching R.layout field of com.quatetor.mobile.
 */
package app.resource;

import com.quatetor.mobile.R;

/**
 * Layout resource ids, taken from R.
 */
public final class LayoutRes {
    public static final int activity_mirror = R.layout.activity_mirror;
    public static final int dialog_common_layout = R.layout.dialog_common_layout;
    public static final int subview_server_screen = R.layout.subview_server_screen;
}
