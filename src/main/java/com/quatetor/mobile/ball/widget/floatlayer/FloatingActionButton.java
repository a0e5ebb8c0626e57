/*
 * Wraps a content view in a FrameLayout and adds it to the WindowManager as a window of its own.
 * LayoutParamsFactory collects the settings and fills WindowManager.LayoutParams, using its own
 * defaults or the caller's object. It picks the gravity from a position number, copies the
 * window's x, y, width and height into the button's fields, and adds the window, so the window is
 * live once build() returns. The param fields are a record the caller keeps in step with the
 * window; nothing in the class reads them back from the window.
 */
package com.quatetor.mobile.ball.widget.floatlayer;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * A view that floats over other apps in its own window. It keeps its own copy of the window's
 * position and size (paramX/Y/W/H); callers move the window with getWindowManager().
 */
public class FloatingActionButton extends FrameLayout {
    /** FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCH_MODAL | FLAG_LAYOUT_NO_LIMITS. */
    public static int windowFlags = 552;

    /** Gravity of positions 1..8: top centre, top right, right centre, bottom right, bottom centre,
     * bottom left, left centre, top left. */
    private static final int[] GRAVITY = {Gravity.TOP | Gravity.CENTER_HORIZONTAL, Gravity.TOP | Gravity.RIGHT,
            Gravity.RIGHT | Gravity.CENTER_VERTICAL, Gravity.BOTTOM | Gravity.RIGHT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
            Gravity.BOTTOM | Gravity.LEFT, Gravity.LEFT | Gravity.CENTER_VERTICAL, Gravity.TOP | Gravity.LEFT};

    /**
     * Taken from the context passed to build(); it adds the window in build() and removes it in
     * dismiss().
     */
    private final WindowManager windowManager;
    private View contentView;
    private int paramX;
    private int paramY;
    private int paramW;
    private int paramH;

    private FloatingActionButton(Context context) {
        super(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public View getContentView() {
        return contentView;
    }

    public WindowManager getWindowManager() {
        return windowManager;
    }

    public int getParamX() {
        return paramX;
    }

    public int getParamY() {
        return paramY;
    }

    public void setParamY(int y) {
        paramY = y;
    }

    public int getParamW() {
        return paramW;
    }

    public void setParamW(int w) {
        paramW = w;
    }

    public int getParamH() {
        return paramH;
    }

    public void setParamH(int h) {
        paramH = h;
    }

    /**
     * These setters only record values and leave the window untouched.
     */
    public void updatePosition(int x, int y) {
        paramX = x;
        paramY = y;
    }

    public void updateSize(int w, int h) {
        paramW = w;
        paramH = h;
    }

    /**
     * Removes the window.
     */
    public void dismiss() {
        // removeView throws for a view that is not attached, so a second dismiss(), or one before
        // the window was added, does nothing.
        if (isAttachedToWindow()) {
            windowManager.removeView(this);
        }
    }

    public static class LayoutParamsFactory {
        private final Context context;
        private boolean floating;
        private View contentView;
        private ViewGroup.LayoutParams contentParams;
        /**
         * This is a 1-based index into GRAVITY; the default 8 is top left, the same gravity
         * createLayoutParams sets.
         */
        private int position = 8;
        private WindowManager.LayoutParams layoutParams;

        public LayoutParamsFactory(Context context) {
            this.context = context;
        }

        /**
         * Overlay window params: above other apps, not focusable, top-left based, wrapping content.
         */
        public static WindowManager.LayoutParams createLayoutParams(Context context) {
            // API 26 and later use TYPE_APPLICATION_OVERLAY for windows above other apps; earlier
            // releases use TYPE_PHONE.
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, type, windowFlags, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            return params;
        }

        /**
         * true: a window over other apps; false: a window of the activity the context is.
         */
        public LayoutParamsFactory setFloating(boolean floating) {
            this.floating = floating;
            return this;
        }

        public LayoutParamsFactory setContentView(View contentView, ViewGroup.LayoutParams params) {
            this.contentView = contentView;
            this.contentParams = params;
            return this;
        }

        public LayoutParamsFactory setPosition(int position) {
            this.position = position;
            return this;
        }

        public LayoutParamsFactory setLayoutParams(WindowManager.LayoutParams layoutParams) {
            this.layoutParams = layoutParams;
            return this;
        }

        /**
         * Adds the button's window; it is shown at once.
         */
        public FloatingActionButton build() {
            FloatingActionButton button = new FloatingActionButton(context);
            // A params object from the caller is changed in place, since its type and gravity are
            // overwritten below.
            WindowManager.LayoutParams params = layoutParams != null ? layoutParams : createLayoutParams(context);
            if (!floating) {
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
            }
            // Subtracting one maps positions 1..8 to indices 0..7, and nearby values wrap:
            // position 0 gives (0 - 1 + 8) % 8 = 7, top left, and 9 gives 16 % 8 = 0, top centre.
            // This replaces any gravity already in params.
            params.gravity = GRAVITY[(position - 1 + GRAVITY.length) % GRAVITY.length];
            button.contentView = contentView;
            button.addView(contentView, contentParams != null ? contentParams
                    : new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            button.updatePosition(params.x, params.y);
            // The recorded size is the raw params value, so with the default params paramW and
            // paramH hold WRAP_CONTENT (-2), not pixels.
            button.updateSize(params.width, params.height);
            // Adding comes last, so the content view and the recorded values are in place before
            // the window appears.
            button.windowManager.addView(button, params);
            return button;
        }
    }
}
