/*
 * Remote-control screen for a connected device, with four modes (mouse, touch, key pad, app list)
 * shown as pages of a ViewFlipper and picked by tabs. Button clicks all pass through onClick,
 * which turns each one into a key code, an app launch or a mode switch on the RemoteControl
 * singleton. Touches on the right and bottom edge panels are forwarded as touch events and leave
 * fading marker images. Replies arrive through MessageDispatcher into the handler, which is
 * registered in onStart under an id reserved in onCreate. Those replies set power and volume
 * capabilities, fill the app grid or the picker popup, or close the screen. The two custom buttons
 * keep their chosen app in preferences as "name|package" and restore it from there.
 */
package com.quatetor.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.bus.LiveDataBus;
import app.bus.RemoteControl;

import com.gyf.immersionbar.ImmersionBar;
import com.quatetor.mobile.dialog.CountdownDialog;
import com.quatetor.mobile.util.PrefsHelper;
import com.quatetor.mobile.common.BaseActivity;
import com.torsavel.mobile.R;
import com.torsavel.mobile.base.ActivityHandler;
import com.torsavel.mobile.base.MessageDispatcher;
import com.torsavel.mobile.bean.AppDataInfo;
import com.torsavel.mobile.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Expects onCreate to measure the screen before initMainViews runs, because the key pad and popup
 * sizes are computed from screenWidth and screenHeight.
 */
public class RemoteControlActivity extends BaseActivity implements View.OnClickListener {
    String logTag = "RemoteControlActivity";
    private LinearLayout rootView;//根视图
    GridView popupAppGrid;
    private ImageButton closeButton;//退出按钮
    private TextView volumeDownButton;//音量减按钮
    private TextView volumeUpButton;//音量加按钮
    private ProgressBar volumeBar;//音量 Bar

    private ImageButton homeButton;//home类按钮
    private ImageButton backButton;
    private ImageButton menuButton;
    private ImageButton clearButton;
    private ImageButton powerButton;
    private ImageButton keyboardButton;
    private TextView mouseModeButton;
    private TextView touchModeButton;
    private TextView keyModeButton;
    private TextView getAppsButton;
    /**
     * Tab views in mode order: index 0 mouse, 1 touch, 2 keys, 3 apps. selectTab and switchMode
     * use the same index for the tab and for the ViewFlipper child.
     */
    private List<View> modeTabs;

    PopupWindow appPopup;//选择常用应用的弹框
    PopupWindow tipPopup;
    CountdownDialog powerOffDialog;
    private ViewFlipper viewFlipper;
    private RelativeLayout touchPad;
    private RelativeLayout mousePad;
    private RelativeLayout rightPanel;
    private RelativeLayout bottomPanel;

    private ViewGroup waitingLayout;
    private GridView appGrid;

    /**
     * Last app list received (message 4260); it is shared by the apps page and the custom-button
     * picker popup, so a second request is skipped while it is non-empty.
     */
    private ArrayList<AppDataInfo> apps;
    private Vibrator vibrator; //震动器
    private LinearLayout keyPadLayout;
    private ImageButton dpadLeftButton;
    private ImageButton dpadRightButton;
    private ImageButton dpadUpButton;
    private ImageButton dpadDownButton;
    private ImageButton dpadCenterButton;
    private TextView custom1Button;
    private TextView custom2Button;
    private TextView pageUpButton;
    private TextView pageDownButton;
    List<String> pkgNames;
    private AppGridAdapter appAdapter;
    /**
     * Which button the picker popup is choosing for; it selects both the preference key and the
     * button that receive the chosen app.
     */
    private int customSlot = 0;

    /**
     * Set from the capability reply; 1 makes the power button visible.
     */
    private int supportPoweroff = 0;
    /**
     * Volume range and estimate; the capability reply overwrites both, and the volume buttons then
     * adjust currentVolume locally, clamped to 0..maxVolume.
     */
    private int maxVolume = 10;
    private int currentVolume = 0;
    private int remoteKeyboardFlag;
    /**
     * Remote screen size; the capability reply overwrites these defaults and falls back to 0 if a
     * key is missing.
     */
    private int serverWidth = 1920;
    private int serverHeight = 1280;
    ViewGroup popupWaitingLayout;
    private int screenWidth = 720;
    private int screenHeight = 1280;
    private int displayWidth = 720;
    private int panelHeight = 1280;
    /**
     * Touch mode value sent to RemoteControl: switchMode sets 2 for mouse and 0 for touch, and
     * both edge panels force 0 on every event.
     */
    private int scrollState = 2;

    /**
     * True from ACTION_DOWN to ACTION_UP or ACTION_CANCEL on an edge panel; onClick ignores every
     * click while it is set, so a swipe cannot also fire a button.
     */
    private boolean touchActive = false;

    private int defaultMode = 2; //默认模式：0:鼠标; 1:触屏; 2:按键; 3:常用

    /**
     * Leaves fading markers along the bottom panel as the finger moves. On ACTION_DOWN the start x
     * is saved. The marker offset rounds to the nearest multiple of 10 with (x + 5) / 10 * 10, so
     * x = 137 gives 140. Moving right (or not moving) adds a marker at the previous position and
     * then another 10 px further on. With lastTouchX = 137 and x = 160, markers land at 140 and
     * 150 and lastTouchX becomes 160. Moving left adds a single marker at the previous position.
     * Markers at or past the panel width are skipped, and lastTouchX is then not updated.
     */
    private void handleHorizontalSwipe(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchX = event.getX();
        }
        // working copy of the last position; only the final position is stored back
        float touchX = lastTouchX;
        // Equal x counts as rightward, so a stationary ACTION_DOWN still draws markers.
        int direction = event.getX() < touchX ? -1 : 1;
        int[] location = new int[2];

        bottomPanel.getLocationOnScreen(location);
        if (direction > 0) {
            if (touchX > event.getX()) {
                return;
            }
            int width = bottomPanel.getWidth();
            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, bottomPanel.getHeight());
            lp2.leftMargin = (int) ((touchX + 5) / 10) * 10;
            if (lp2.leftMargin >= width ) {
                return;
            }
            ImageView animated = new ImageView(RemoteControlActivity.this);
            animated.setImageResource(R.drawable.image_border_landscape_pressed);
            animated.setLayoutParams(lp2);

            bottomPanel.addView(animated);
            Animation animation = AnimationUtils.loadAnimation(RemoteControlActivity.this, R.anim.alpha_out);
            // The listener removes the marker once the fade ends, so markers do not pile up inside
            // the panel.
            animation.setAnimationListener(new ViewRemovingAnimationListener(bottomPanel, animated));
            animated.startAnimation(animation);

            // Moves the working position one 10 px step, so the second marker below sits after the
            // first.
            touchX += 10 * direction;
        }
        event.getX();
        int width = bottomPanel.getWidth();
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, bottomPanel.getHeight());
        lp2.leftMargin = (int) ((touchX + 5) / 10) * 10;
        if (lp2.leftMargin < width ) {
            ImageView animated = new ImageView(this);
            animated.setImageResource(R.drawable.image_border_landscape_pressed);
            animated.setLayoutParams(lp2);

            bottomPanel.addView(animated);
            Animation animation = AnimationUtils.loadAnimation(RemoteControlActivity.this, R.anim.alpha_out);
            animation.setAnimationListener(new ViewRemovingAnimationListener(bottomPanel, animated));
            animated.startAnimation(animation);

            // Saving only after a marker is placed means an event past the panel edge keeps the
            // old start for the next event.
            lastTouchX = event.getX();
        }
    }
    /**
     * Fade-out listener that detaches its marker view from the container when the animation
     * finishes.
     */
    class ViewRemovingAnimationListener implements Animation.AnimationListener {
        private final ImageView animatedView;
        private ViewGroup container;
        ViewRemovingAnimationListener(ViewGroup container, ImageView animatedView) {
            this.animatedView = animatedView;
            this.container = container;
        }
        @Override
        public void onAnimationStart(Animation animation) {

        }
        @Override
        public void onAnimationEnd(Animation animation) {
            // Hiding the view and clearing its animation right away stops it from drawing again
            // before the posted removal runs.
            animatedView.setVisibility(View.GONE);
            animatedView.clearAnimation();
            // Posting defers removeView until the current animation callback has returned, so the
            // container is not changed from inside its own animation dispatch. A failed removal is
            // only logged.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        container.removeView(animatedView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }
    float lastTouchY = 0;
    float lastTouchX = 0;
    /**
     * Vertical counterpart of handleHorizontalSwipe for the right panel, using topMargin and an
     * upper bound of height - 10. For example, with lastTouchY = 42 and y = 80 on a 500 px panel,
     * markers go at 40 and 50 and lastTouchY becomes 80.
     */
    private void handleVerticalSwipe(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchY = event.getY();
        }
        int direction = event.getY() < lastTouchY ? -1 : 1;
        int[] location = new int[2];
        int width = rightPanel.getWidth();
        int height = rightPanel.getHeight();

        rightPanel.getLocationOnScreen(location);
        // working copy of the last position; only the final position is stored back
        float touchY = lastTouchY;
        if (direction > 0) {
            if (touchY > event.getY() ) {
                return;
            }
            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp2.topMargin = (int) ((touchY + 5) / 10) * 10;
            // The bound is 10 px short of the height, so a marker never starts in the last step of
            // the panel.
            if (lp2.topMargin >= height - 10 ) {
                return;
            }
            ImageView animated = new ImageView(this);
            animated.setImageResource(R.drawable.image_border_portrait_pressed);
            animated.setLayoutParams(lp2);

            rightPanel.addView(animated);
            Animation animation = AnimationUtils.loadAnimation(RemoteControlActivity.this, R.anim.alpha_out);
            animated.startAnimation(animation);
            animation.setAnimationListener(new ViewRemovingAnimationListener(rightPanel, animated));
            touchY += 10 * direction;
        }
        event.getY();
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp2.topMargin = (int) ((touchY + 5) / 10) * 10;
        if (lp2.topMargin < height - 10 ) {
            ImageView animated = new ImageView(RemoteControlActivity.this);
            animated.setImageResource(R.drawable.image_border_portrait_pressed);
            animated.setLayoutParams(lp2);

            rightPanel.addView(animated);
            Animation animation = AnimationUtils.loadAnimation(RemoteControlActivity.this, R.anim.alpha_out);
            animated.startAnimation(animation);
            animation.setAnimationListener(new ViewRemovingAnimationListener(rightPanel, animated));

            lastTouchY = event.getY();
        }
    }
    
    /**
     * Receives dispatcher messages by id. Failure and lock states (4248, 4229, 4230, 4256) end the
     * activity. 4219 applies the remote capabilities, 4260 and 4259 end the waiting state, and
     * 73728 drives the power-off countdown.
     */
    private ActivityHandler handler = new ActivityHandler(this) {
        @Override
        public void dispatchMessage(Message msg, int id) {
            super.dispatchMessage(msg, id);
            switch (id) {
                case 4248: // no permission for remote control
                    Logger.logError(logTag, "have no permission to use this REMOTE_CONTROL function!");
                    finish();
                    break;
                case 4219: // remote capabilities: power off, volume, screen size
                    Bundle bundle = msg.getData();
                    // Without a bundle the capabilities are unknown, so the screen reports bad
                    // data and closes rather than run on defaults.
                    if (bundle == null) {
                        showMessageResource(R.string.data_abnormal);
                        finish();
                        return;
                    }
                    supportPoweroff = bundle.getInt("support_poweroff", 0);
                    maxVolume = bundle.getInt("max_vol_value", 10);
                    currentVolume = bundle.getInt("cur_vol_value", 0);
                    serverWidth = bundle.getInt("screen_width", 0);
                    serverHeight = bundle.getInt("screen_height", 0);
                    Logger.logError(logTag, "server_screen_width = " + serverWidth + " , server_screen_height = " + serverHeight);
                    // A max of 0 would leave the volume bar with no range, so this is also treated
                    // as bad data.
                    if (maxVolume == 0) {
                        showMessageResource(R.string.data_abnormal);
                        finish();
                        return;
                    }
                    powerButton.setVisibility(supportPoweroff == 1 ? View.VISIBLE : View.GONE);
                    volumeBar.setMax(maxVolume);
                    volumeBar.setProgress(currentVolume);
                    break;
                case 4229: // 锁屏模式
                    showMessage(getString(R.string.lockmode_playing));
                    finish();
                    break;
                case 4230:
                    showMessage(getString(R.string.masterpapa_playing));
                    finish();
                    break;
                case 4256: // show the received message and close
                    showMessage("" + msg.obj);
                    finish();
                    break;
                case 4260:  //收到APP列表
                    waitingLayout.setVisibility(View.GONE);
                    // The list is cached even if it is empty or null; only a non-empty list
                    // replaces the apps-page adapter contents.
                    apps = (ArrayList<AppDataInfo>) msg.obj;
                    if (apps != null && apps.size() > 0) {
                        if (appAdapter == null) {
                            appAdapter = new AppGridAdapter(RemoteControlActivity.this);
                        }
                        appAdapter.clear();
                        appAdapter.addAll(apps);
                        appGrid.setAdapter(appAdapter);
                    }
                    // A reply that arrives while the picker popup is open is loaded into it too;
                    // this is how a long-press with no cached apps gets its list.
                    if (appPopup != null && appPopup.isShowing()) {
                        fillAppPopup();
                    }
                    break;
                case 4259:
                    waitingLayout.setVisibility(View.GONE);
                    break;
                // Self-rescheduling one-second tick: each tick re-posts itself while the dialog is
                // still showing, so dismissing the dialog ends the loop.
                case 73728: // countdown tick of the power-off dialog
                    if (powerOffDialog != null && powerOffDialog.isShowing()) {
                        powerOffDialog.tick();
                        handler.sendEmptyMessageDelayed(73728, 1000);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Loads the cached apps into the picker popup and hides its spinner; it does nothing unless
     * the popup is currently showing. It reuses the same adapter object as the apps page.
     */
    private void fillAppPopup() {
        Log.d(logTag, "--fillApps--");
        if (appPopup == null || !appPopup.isShowing()) {
            return;
        }

        popupWaitingLayout.setVisibility(View.GONE);
        if (apps != null && apps.size() > 0) {
            if (appAdapter == null) {
                appAdapter = new AppGridAdapter(RemoteControlActivity.this);
            }
            appAdapter.clear();
            appAdapter.addAll(apps);
            popupAppGrid.setAdapter(appAdapter);

            // Picking an app saves "name|package" under the preference key for customSlot, puts
            // the name and the AppDataInfo tag on the matching button, and closes the popup. The
            // tag is what onClick later launches.
            popupAppGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    AppDataInfo app = appAdapter.getItem(position);
                    switch (customSlot) {
                        case 1:
                            PrefsHelper.putPrefFromApp("custom_btn1", app.appName + "|" + app.pkgName);
                            custom1Button.setText(app.appName);
                            custom1Button.setTag(app);
                            break;
                        case 2:
                            PrefsHelper.putPrefFromApp("custom_btn2", app.appName + "|" + app.pkgName);
                            custom2Button.setText(app.appName);
                            custom2Button.setTag(app);
                            break;
                        case 3:
                            PrefsHelper.putPrefFromApp("custom_btn3", app.appName + "|" + app.pkgName);
                            pageUpButton.setText(app.appName);
                            pageUpButton.setTag(app);
                            break;
                        case 4:
                            PrefsHelper.putPrefFromApp("custom_btn4", app.appName + "|" + app.pkgName);
                            pageDownButton.setText(app.appName);
                            pageDownButton.setTag(app);
                            break;
                    }
                    appPopup.dismiss();
                }
            });
        }
    }


    /**
     * Scales the power icon to a square whose side is the y28 dimension, without filtering, before
     * setting it on the button.
     */
    private void setPowerIcon(ImageButton powerButton) {
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.remote_ic_poweroff);
        int w = getResources().getDimensionPixelOffset(R.dimen.y28);
        bmp = Bitmap.createScaledBitmap(bmp, w, w, false);
        powerButton.setImageBitmap(bmp);
    }

    /**
     * Splits a stored "name|package" value. The pipe is escaped because split takes a regex.
     * "Video|com.a.b" gives appName "Video" and pkgName "com.a.b". Fields after the second are
     * ignored, and fewer than two parts returns null.
     */
    private AppDataInfo parseAppInfo(String customApp) {
        AppDataInfo ret = new AppDataInfo();
        String[] parts = customApp.split("\\|");
        // split drops trailing empty strings, so a stored "Name|" has only one part and is
        // rejected here.
        if (parts.length >= 2) {
            ret.appName = parts[0];
            ret.pkgName = parts[1];
        } else {
            ret = null;
        }
        return ret;
    }

    /**
     * Rebuilds both custom buttons from preferences. An empty or unparsable value blanks the text
     * and clears the tag, so a click on that button launches nothing.
     */
    private void restoreCustomButtons() {
        String custom1 = PrefsHelper.getPrefFromApp("custom_btn1", "");
        String custom2 = PrefsHelper.getPrefFromApp("custom_btn2", "");

        AppDataInfo app = null;
        if (!TextUtils.isEmpty(custom1)) {
            app = parseAppInfo(custom1);
            if (app != null) {
                custom1Button.setText(app.appName);
                custom1Button.setTag(app);
            } else {
                custom1Button.setText("");
                custom1Button.setTag(null);
            }
        } else {
            custom1Button.setText("");
            custom1Button.setTag(null);
        }
        if (!TextUtils.isEmpty(custom2)) {
            app = parseAppInfo(custom2);
            if (app != null) {
                custom2Button.setText(app.appName);
                custom2Button.setTag(app);
            } else {
                custom2Button.setText("");
                custom2Button.setTag(null);
            }
        } else {
            custom2Button.setText("");
            custom2Button.setTag(null);
        }
    }
    
    /**
     * Cached child views of one grid cell, stored as the cell's tag, so a recycled cell skips
     * findViewById.
     */
    class AppViewHolder {
        ImageView iconView;
        TextView nameView;
    }

    /**
     * Grid adapter for AppDataInfo items. The layout resource passed to super is 0 because getView
     * inflates item_app_grid itself.
     */
    class AppGridAdapter extends ArrayAdapter<AppDataInfo> {

        Context context;
        public AppGridAdapter(@NonNull Context context) {
            super(context, 0);
            this.context = context;
        }

        @NonNull
        @Override
        public View getView(final int position, @Nullable View view, @NonNull ViewGroup parent) {
            AppViewHolder holder = null;
            if (view == null) {
                view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_app_grid, null);
                holder = new AppViewHolder();
                holder.iconView = view.findViewById(R.id.app_icon);
                holder.nameView = view.findViewById(R.id.app_name);
                view.setTag(holder);
            } else {
                holder = (AppViewHolder)view.getTag();
            }
            // The icon is decoded from its bytes on every bind, including when a recycled cell is
            // reused.
            holder.iconView.setImageBitmap(BitmapFactory.decodeByteArray(this.getItem(position).iconBytes, 0, this.getItem(position).iconBytes.length));
            holder.nameView.setText(this.getItem(position).appName);
            return view;
        }
    }

    /**
     * Every key press goes to the remote through this one call on the RemoteControl singleton.
     */
    private void sendKey(int code) {
        RemoteControl.getInstance().sendRemoteKey(code);
    }

    private void startRemoteSession() {
        RemoteControl.getInstance().startRemoteControl();
    }

    /**
     * Built lazily the first time switchMode shows the key page, which is why power visibility and
     * restored custom labels are applied here. The power button stays hidden until a capability
     * reply with support_poweroff 1 arrives.
     */
    private void initKeyPad() {
        keyPadLayout = (LinearLayout) findViewById(R.id.key_pad);
        LinearLayout keyPadInnerLayout = (LinearLayout) keyPadLayout.findViewById(R.id.layout_key_pad);
        dpadLeftButton = (ImageButton) keyPadLayout.findViewById(R.id.keycode_dpad_left);
        dpadRightButton = (ImageButton) keyPadLayout.findViewById(R.id.keycode_dpad_right);
        dpadUpButton = (ImageButton) keyPadLayout.findViewById(R.id.keycode_dpad_up);
        dpadDownButton = (ImageButton) keyPadLayout.findViewById(R.id.keycode_dpad_down);
        dpadCenterButton = (ImageButton) keyPadLayout.findViewById(R.id.keycode_dpad_center);
        powerButton = (ImageButton) keyPadLayout.findViewById(R.id.btn_poweroff);
        custom1Button = (TextView) keyPadLayout.findViewById(R.id.keycode_dpad_custom1);
        custom2Button = (TextView) keyPadLayout.findViewById(R.id.keycode_dpad_custom2);
        pageUpButton = (TextView) keyPadLayout.findViewById(R.id.keycode_dpad_page_up);
        pageDownButton = (TextView) keyPadLayout.findViewById(R.id.keycode_dpad_page_down);
        dpadLeftButton.setOnClickListener(this);
        dpadRightButton.setOnClickListener(this);
        dpadUpButton.setOnClickListener(this);
        dpadDownButton.setOnClickListener(this);
        dpadCenterButton.setOnClickListener(this);
        custom1Button.setOnClickListener(this);
        custom2Button.setOnClickListener(this);
        pageUpButton.setOnClickListener(this);
        pageDownButton.setOnClickListener(this);
        powerButton.setOnClickListener(this);

        setPowerIcon(powerButton);
        powerButton.setVisibility(View.GONE);
        restoreCustomButtons();

        // Long-press on a custom button opens the app picker for that slot. With cached apps the
        // popup is filled 500 ms later, by which time showAppSelectPopup below has displayed it.
        // Otherwise the list is requested and the 4260 reply fills the open popup.
        View.OnLongClickListener customOnLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int id = v.getId();
                if (id == R.id.keycode_dpad_custom1) {
                    customSlot = 1;
                    if (apps != null && apps.size() > 0) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                fillAppPopup();
                            }
                        }, 500);
                    } else {
                        RemoteControl.getInstance().requestApps(pkgNames);
                    }
                } else if (id == R.id.keycode_dpad_custom2) {
                    customSlot = 2;
                    if (apps != null && apps.size() > 0) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                fillAppPopup();
                            }
                        }, 500);
                    } else {
                        RemoteControl.getInstance().requestApps(pkgNames);
                    }
                }
                showAppSelectPopup();
                // Returning true consumes the long press, so the button's click handler does not
                // run when the finger lifts.
                return true;
            }
        };
        custom1Button.setOnLongClickListener(customOnLongClickListener);
        custom2Button.setOnLongClickListener(customOnLongClickListener);

        // Makes the pad square at screen width minus 40: a 720 px screen gives a 680 x 680 pad.
        ViewGroup.LayoutParams lp = keyPadInnerLayout.getLayoutParams();
        lp.width = screenWidth - 40;
        lp.height = screenWidth - 40;
        keyPadInnerLayout.setLayoutParams(lp);
    }
    
    /**
     * Finds the main views, registers click handling, and wires the edge panels. It then schedules
     * the session start, so it must run after setContentView and after the screen size is known.
     */
    private void initMainViews() {
        rootView = (LinearLayout) findViewById(R.id.root_view);
        volumeBar = (ProgressBar) findViewById(R.id.progressbar_vol);
        volumeBar.setMax(maxVolume);
        volumeBar.setProgress(currentVolume);
        closeButton = (ImageButton) findViewById(R.id.btn_close);
        volumeDownButton = (TextView) findViewById(R.id.btn_vol_down);
        volumeUpButton = (TextView) findViewById(R.id.btn_vol_up);
        homeButton = (ImageButton) findViewById(R.id.btn_key_home);
        backButton = (ImageButton) findViewById(R.id.btn_key_back);
        keyboardButton = (ImageButton) findViewById(R.id.btn_keyboard);
        menuButton = (ImageButton) findViewById(R.id.btn_menu);
        clearButton = (ImageButton) findViewById(R.id.btn_clear);
        mouseModeButton = (TextView) findViewById(R.id.btn_mouse_mode);
        touchModeButton = (TextView) findViewById(R.id.btn_touch_mode);
        keyModeButton = (TextView) findViewById(R.id.btn_key_mode);
        getAppsButton = (TextView) findViewById(R.id.btn_get_apps);

        viewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
        touchPad = (RelativeLayout) findViewById(R.id.touch_pad);
        mousePad = (RelativeLayout) findViewById(R.id.mouse_pad);
        rightPanel = (RelativeLayout) findViewById(R.id.right_panel);
        bottomPanel = (RelativeLayout) findViewById(R.id.bottom_panel);
        waitingLayout = (ViewGroup) findViewById(R.id.layout_waiting);
        appGrid = (GridView) findViewById(R.id.app_grid);

        modeTabs = new ArrayList<View>();
        modeTabs.add(mouseModeButton);
        modeTabs.add(touchModeButton);
        modeTabs.add(keyModeButton);
        modeTabs.add(getAppsButton);

        closeButton.setOnClickListener(this);

        mouseModeButton.setOnClickListener(this);
        touchModeButton.setOnClickListener(this);
        keyModeButton.setOnClickListener(this);
        getAppsButton.setOnClickListener(this);
        
        homeButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        keyboardButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        volumeDownButton.setOnClickListener(this);
        volumeUpButton.setOnClickListener(this);

        getAppsButton.setOnClickListener(this);

        // A remoteKeyboard extra of 1 hides the keyboard button.
        if (remoteKeyboardFlag == 1 && keyboardButton != null) {
            keyboardButton.setVisibility(View.GONE);
        }

        appGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards against taps before an adapter exists; a valid tap launches the tapped
                // app's package on the remote.
                if (apps == null || appAdapter == null || appAdapter.getItem(position) == null) {
                    return;
                }
                AppDataInfo app = appAdapter.getItem(position);
                RemoteControl.getInstance().startApp(app.pkgName);
            }
        });

        // Starts on page 0 with tab 0 marked, so the delayed key-mode click below finds a
        // different page and performs a real switch.
        viewFlipper.setDisplayedChild(0);
        selectTab(0);

        // Right edge panel: marks a touch as active for onClick, forces touch mode 0, draws
        // markers, then sends the event scaled to a 1000-wide area and the panel's measured
        // height.
        rightPanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    touchActive = true;
                } else if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP
                || motionEvent.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    touchActive = false;
                }
                scrollState = 0;
                RemoteControl.getInstance().setTouchMode(scrollState);
                handleVerticalSwipe(motionEvent);
                RemoteControl.getInstance().sendTouchEvent(motionEvent, 1000 , rightPanel.getMeasuredHeight());
                return true;
            }
        });

        // Bottom edge panel: same as the right panel, but the event uses the measured width and a
        // fixed 1000 height.
        bottomPanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    touchActive = true;
                } else if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP
                        || motionEvent.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    touchActive = false;
                }
                scrollState = 0;
                RemoteControl.getInstance().setTouchMode(scrollState);
                handleHorizontalSwipe(motionEvent);
                RemoteControl.getInstance().sendTouchEvent(motionEvent, bottomPanel.getMeasuredWidth() , 1000);
                return true;
            }
        });

        // After 300 ms the session starts and the key-mode tab is clicked. The click goes through
        // onClick, so the device vibrates, and switchMode(2) builds the key pad.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startRemoteSession();
                keyModeButton.performClick();
            }
        }, 300);
        
    }

    /**
     * Marks only the tab at index as activated; an index outside 0..3 leaves every tab off.
     */
    private void selectTab(int index) {
        for (int i = 0; i < modeTabs.size(); i++) {
            if (i == index) {
                modeTabs.get(i).setActivated(true);
            } else {
                modeTabs.get(i).setActivated(false);
            }
        }
    }

    /**
     * Sends the touch mode first, even when the page is already shown. Modes 2 and 3 resend the
     * current scrollState unchanged. Tab state, lazy key pad setup and app loading only happen on
     * an actual page change.
     */
    private void switchMode(int mode) {
        if (mode == 0) { // Mouse mode
            scrollState = 2;
        } else if (mode == 1) { // Touch mode
            scrollState = 0;
        }
        RemoteControl.getInstance().setTouchMode(scrollState);

        if (viewFlipper.getDisplayedChild() == mode) return;
        viewFlipper.setDisplayedChild(mode);
        selectTab(mode);

        // The null check keeps the key pad from being set up twice when the user leaves and
        // returns to the key page.
        if (mode == 2 && keyPadLayout == null) {
            initKeyPad();
        } else if (mode == 3) {
            if (apps != null && apps.size() > 0) {
                if (appAdapter == null) {
                    appAdapter = new AppGridAdapter(RemoteControlActivity.this);
                }
                appAdapter.clear();
                appAdapter.addAll(apps);
                appGrid.setAdapter(appAdapter);
            } else {
                // An empty cache triggers a request; the 4260 reply fills appGrid and hides the
                // spinner.
                RemoteControl.getInstance().requestApps(pkgNames);
            }
        }
    }

    /**
     * Creates the picker popup on first use and reuses it after that. It is sized to screen width
     * minus 40 by screen height minus 180 and shown 20 px from the left and 90 px from the top of
     * the window. The spinner stays visible until fillAppPopup runs.
     */
    private void showAppSelectPopup() {
        if (appPopup == null) {
            View contentView = View.inflate(RemoteControlActivity.this, R.layout.layout_select_app, null);
            popupAppGrid = contentView.findViewById(R.id.app_grid);
            popupWaitingLayout = contentView.findViewById(R.id.layout_waiting);
            contentView.findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (appPopup != null) {
                        appPopup.dismiss();
                    }
                }
            });
            // Reset blanks the preference for slot 1 or 2. restoreCustomButtons then clears that
            // button's label and tag.
            contentView.findViewById(R.id.btn_reset).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (customSlot) {
                        case 1:
                            PrefsHelper.putPrefFromApp("custom_btn1", "");
                            break;
                        case 2:
                            PrefsHelper.putPrefFromApp("custom_btn2", "");
                            break;
                    }
                    if (appPopup != null) {
                        appPopup.dismiss();
                    }
                    restoreCustomButtons();
                }
            });
            int w = screenWidth - 40;
            int h = screenHeight - 180;
            // Created non-focusable, so the back key still reaches the activity, whose
            // onBackPressed closes the popup.
            appPopup = new PopupWindow(contentView, w, h, false);
            appPopup.setOutsideTouchable(true);
            appPopup.setTouchable(true);
        }
        appPopup.showAtLocation(rootView, Gravity.TOP| Gravity.LEFT, 20, 90);
        popupWaitingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Opens a new countdown dialog on each press. Confirming sends key 20, disconnects, and posts
     * 1 on the "MSG_DEV_DISCONNECTED" channel. The first countdown tick is scheduled one second
     * later.
     */
    private void showPowerOffDialog() {
        powerOffDialog = new CountdownDialog(this, getString(R.string.poweroff_warning));
        powerOffDialog.show();
        powerOffDialog.setHint(getString(R.string.poweroff_warning));
        powerOffDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        powerOffDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendKey(20);
                RemoteControl.getInstance().disconnect2();
                LiveDataBus.getInstance().getChannel("MSG_DEV_DISCONNECTED", Integer.class).setValue(1);
            }
        });
        handler.sendEmptyMessageDelayed(73728, 1000);
    }


    /**
     * The back key closes an open tip popup first, then an open app popup, and only then leaves
     * the screen.
     */
    @Override
    public void onBackPressed() {
        if (tipPopup != null && tipPopup.isShowing()) {
            tipPopup.dismiss();
            return;
        } else if (appPopup != null && appPopup.isShowing()) {
            appPopup.dismiss();
            return;
        }
        super.onBackPressed();
    }

    boolean isVisible = true;
    /**
     * Maps each clickable view id to an action. Every accepted click vibrates for 100 ms first,
     * and clicks are dropped while an edge-panel touch is active.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (touchActive) {
            return;
        }
        vibrator.vibrate(100);
        if (id == R.id.btn_close){
            finish();
        } else if (id == R.id.btn_key_home) {
            sendKey(1);
        } else if (id == R.id.btn_key_back) {
            sendKey(2);
        } else if (id == R.id.btn_keyboard) {
            Intent intent = new Intent(this, KeyboardActivity.class);
            startActivity(intent);
        } else if (id == R.id.btn_menu) {
            sendKey(19);
        } else if (id == R.id.btn_clear) {
            sendKey(8);
        } else if (id == R.id.btn_mouse_mode) {
            switchMode(0);
        } else if (id == R.id.btn_touch_mode) {
            switchMode(1);
        } else if (id == R.id.btn_key_mode) {
            switchMode(2);
        } else if (id == R.id.btn_get_apps) {
            switchMode(3);
        } else if (id == R.id.btn_vol_down) {
            // keycode_dpad_volume_down=16; keycode_dpad_volume_up=15
            sendKey(16);
            // The bar shows a local estimate, not a value read back from the remote. Pressing down
            // at 0 leaves it at 0, and pressing up at 10 with a max of 10 leaves it at 10.
            if (--currentVolume <= 0) {
                currentVolume = 0;
            }
            volumeBar.setProgress(currentVolume);
        } else if (id == R.id.btn_vol_up) {
            sendKey(15);
            if (++currentVolume >= maxVolume) {
                currentVolume = maxVolume;
            }
            volumeBar.setProgress(currentVolume);
        } else if (id == R.id.keycode_dpad_left) {
            sendKey(10);
        } else if (id == R.id.keycode_dpad_right) {
            sendKey(11);
        } else if (id == R.id.keycode_dpad_up) {
            sendKey(12);
        } else if (id == R.id.keycode_dpad_down) {
            sendKey(13);
        } else if (id == R.id.keycode_dpad_center) {
            sendKey(14);
        } else if (id == R.id.keycode_dpad_custom1 || id == R.id.keycode_dpad_custom2) {
            AppDataInfo app = (AppDataInfo) v.getTag();
            if (app != null && !TextUtils.isEmpty(app.pkgName)) {
                RemoteControl.getInstance().startApp(app.pkgName);
            }
        } else if (id == R.id.keycode_dpad_page_down) {
            sendKey(18);
        } else if (id == R.id.keycode_dpad_page_up) {
            sendKey(17);
        } else if (id == R.id.btn_poweroff) {
            showPowerOffDialog();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this)
                .statusBarColor(R.color.black)
                .statusBarAlpha(0.3f)
                .barAlpha(0.3f)
                .statusBarDarkFont(true)
                .autoDarkModeEnable(true)
                .autoStatusBarDarkModeEnable(true, 0.2f)
                .fitsSystemWindows(true)
                .statusBarColorTransform(R.color.black)
                .init();
        setContentView(R.layout.activity_remote);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        // The screen size feeds the key pad and popup sizes. panelHeight is two thirds of the
        // height, so 1280 gives 853.
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        Logger.logError(logTag, "screenWidth = " + screenWidth + " , screenHeight = " + screenHeight);

        displayWidth = screenWidth;
        panelHeight = (int)(screenHeight * 2.0f / 3.0f);

        Intent intent = getIntent();
        if (intent != null){
            remoteKeyboardFlag = intent.getIntExtra("remoteKeyboard", 0);
        }

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Empty package list passed with every app-list request.
        pkgNames = new ArrayList<String>();

        // Views are set up before the dispatcher id is reserved; the handler itself is only
        // registered in onStart.
        initMainViews();

        // The slot is taken here; onStart registers the handler in it after the views exist, and
        // onStop unregisters it.
        handlerId = MessageDispatcher.getInstance().registerCaller(2);
    }

    /**
     * Dispatcher slot id from registerCaller, used when registering the handler.
     */
    private int handlerId;

    @Override
    protected void onStart() {
        super.onStart();
        MessageDispatcher.getInstance().register(handlerId, handler);
    }

    /**
     * Removing all callbacks stops the countdown tick and any pending delayed runnables. The popup
     * and dialog are then dismissed while the window still exists.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (appPopup != null && appPopup.isShowing()) {
            appPopup.dismiss();
        }
        if (powerOffDialog != null && powerOffDialog.isShowing()) {
            powerOffDialog.dismiss();
        }
        super.onDestroy();
        apps = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Set false when the screen pauses.
        isVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with the register call in onStart.
        MessageDispatcher.getInstance().unregister(handler);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
}
