/*
 * Provides a small floating button, pinned to the end edge of a RelativeLayout, that the user can
 * drag up and down and tap to open a RemoteControlDialog. The touch listener separates a tap from
 * a drag by a 15 px vertical movement threshold and moves the button by rewriting its top margin.
 * Screen height and status bar height are cached by updateScreenSize at construction and after
 * configuration changes, and are used to limit and offset dragging. The public setters forward to
 * the dialog.
 */
package com.quatetor.mobile.component;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.quatetor.mobile.dialog.RemoteControlDialog;
import com.torsavel.mobile.R;

public class RemoteImageView extends AppCompatImageView {
    /**
     * Screen-space y of the finger at ACTION_DOWN, the base for the tap-versus-drag test.
     */
    private float touchStartRawY = 0;
    /**
     * Finger y inside the view at ACTION_DOWN, subtracted so the button keeps its offset under the
     * finger.
     */
    private float touchStartY = 0;
    /**
     * Captured at ACTION_DOWN and changed during moves; the cast requires a RelativeLayout parent.
     */
    private RelativeLayout.LayoutParams layoutParams;

    private int screenWidth;
    private int screenHeight;
    private int statusBarHeight;

    private RemoteControlDialog dialog;

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            float rawY = event.getRawY();
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                touchStartRawY = rawY;
                touchStartY = event.getY();
                layoutParams =(RelativeLayout.LayoutParams) getLayoutParams();
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // Movements of 15 px or less count as a possible tap and do not move the button.
                if (Math.abs(rawY - touchStartRawY) > 15) {
                    // Moves only while the new top stays above 300 px and the finger is at least
                    // 300 px above the screen bottom, e.g. rawY 900, touchStartY 20 and status bar
                    // 60 give topMargin 820.
                    if (rawY - touchStartY > 300 && screenHeight - rawY >= 300) {
                        layoutParams.topMargin = (int) (rawY - touchStartY - statusBarHeight);
                        setLayoutParams(layoutParams);
                    }
                } else {
                    return true;
                }
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                if (Math.abs(rawY - touchStartRawY) <= 15) {
                    // The dialog opens only if the finger ends within 15 px of where it went down,
                    // so a drag never opens it.
                    dialog.show();
                }
            }

            return true;
        }
    };

    public RemoteImageView(Context context) {
        this(context, null);
    }

    public RemoteImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RemoteImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        updateScreenSize();
        // The button is 52 by 42 dp, aligned to the parent's end edge at a fixed initial top
        // margin.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dpToPx(52), dpToPx(42));
        layoutParams.topMargin = 880;
        int padding = dpToPx(5);
        setPadding(padding, padding, padding, padding);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
        setLayoutParams(layoutParams);
        setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_icon_remote_sel));
        setImageResource(R.drawable.ic_dlg_remote);
        setFocusableInTouchMode(true);
        setOnTouchListener(touchListener);

        dialog = new RemoteControlDialog(getContext());
        // Sets the dialog window's animation before it is first shown.
        dialog.getWindow().getAttributes().windowAnimations = R.anim.right_in;
    }

    private void updateScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();//获取手机屏幕的大小
        WindowManager wmManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        wmManager.getDefaultDisplay().getMetrics(dm);
        Point point = new Point();
        wmManager.getDefaultDisplay().getRealSize(point);
        // Width and height come from getMetrics, and the height bounds dragging in the touch
        // listener.
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;

        // Looks up the platform status bar height; if the resource is not found, the value stays
        // at its previous value, zero at first.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
    }

    public int dpToPx(int dp) {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
    }

    public void setDialogEnabled(boolean enabled) {
        dialog.setPowerRowVisible(enabled);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateScreenSize();
        // After a configuration change such as rotation, the button goes back to a fixed top
        // margin, since the old position may not fit the new screen.
        layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        layoutParams.topMargin = 360;
        setLayoutParams(layoutParams);
    }

    public void setIconEnable(boolean on) {
        dialog.setKeysEnabled(on);

    }
}
