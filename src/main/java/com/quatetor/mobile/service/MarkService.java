/*
 * Runs a background service that lays overlay windows over other apps so the user can draw marks
 * on the screen during mirroring. createPanels adds a paint window, kept at 1x1 while idle, and a
 * draggable button strip that starts hidden. startMark and stopMark grow and shrink the paint
 * window and share the marking flag with the start button's touch handler. A LiveDataBus channel
 * reports mirror status: status 1 mutes the device, and status 0 restores the saved volume and
 * hides the buttons. A screen on/off receiver switches video recording through RemoteControl, and
 * onStartCommand stores the service in ClientApp.markService, which onDestroy clears only while it
 * still points here.
 */
package com.quatetor.mobile.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;

import app.bus.LiveDataBus;
import app.bus.RemoteControl;

import com.quatetor.mobile.ClientApp;
import com.quatetor.mobile.util.AndroidUtils;
import com.quatetor.mobile.util.VolumeUtil;
import com.torsavel.mobile.R;
import com.torsavel.mobile.common.AppConfig;
import com.torsavel.mobile.component.mark.Paintview;
import com.torsavel.mobile.utils.Logger;

public class MarkService extends Service {
    /**
     * Display size in pixels from DisplayMetrics, read in onCreate and read again on each
     * configuration change; startMark sizes the paint window to it, and the strip's default y is
     * two thirds of the height.
     */
    private int screenWidth;
    private int screenHeight;
    private WindowManager windowManager;
    private ImageView startMarkButton;
    private ImageView markSettingButton;
    private LinearLayout settingLayout;
    private RelativeLayout paintLayout;
    private Paintview paintView;
    private WindowManager.LayoutParams paintParams;
    private ImageView redButton;
    private ImageView greenButton;
    private ImageView blueButton;
    private ImageView blackButton;
    private ImageView yellowButton;
    /**
     * Negated into the paint window's y in createPanels; at 0 the window sits at the top-left
     * origin.
     */
    private int yOffset = 0;
    /**
     * Raw screen y and view-local y of the last ACTION_DOWN on the start button; the drag code
     * subtracts the local y so the same point of the button stays under the finger.
     */
    private float touchDownRawY = 0;
    private float touchDownLocalY = 0;
    private long touchTime = 0;

    private RelativeLayout buttonsLayout;
    private WindowManager.LayoutParams buttonsParams;
    /**
     * True while the paint window is full screen; startMark sets it, stopMark clears it, and a tap
     * on the start button reads it to choose between them.
     */
    private boolean marking = false;

    WindowManager appWindowManager;
    WindowManager.LayoutParams dotParams;
    TextView touchDot;
    Observer<Integer> mirrorStatusObserver;
    /**
     * muted and captureStatus hold the mirror-muting state: captureStatus is the volume saved when
     * status 1 arrives, and it is restored only if muted is still true when status 0 arrives.
     */
    boolean muted;
    VolumeUtil captureController;
    int captureStatus = 0;
    /**
     * Non-null only while registered, so unregisterLockReceiver can run more than once without
     * unregistering twice, which would throw.
     */
    LockScreenBroadcastReceiver lockScreenReceiver;

    //停止讲解
    private void stopMark() {
        // Acts only while the paint view is shown, so calling it when not marking, as
        // setButtonsVisibility does on every GONE, changes nothing. The window shrinks back to 1x1
        // instead of being removed, so it stays attached for the next startMark.
        if (paintView != null && paintView.isShown()) {
            paintView.reset();
            paintParams.width = 1;
            paintParams.height = 1;
            windowManager.updateViewLayout(paintLayout, paintParams);
            paintView.setVisibility(View.GONE);
            startMarkButton.setImageResource(R.drawable.icon_mirror_mark_start);
            marking = false;
            markSettingButton.setVisibility(View.GONE);
        }
    }

    private void createPanels() {
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        LayoutInflater inflater = LayoutInflater.from(this);
        //弹出面板
        paintLayout = (RelativeLayout) inflater.inflate(R.layout.layout_mirror_mark_panel, null);
        paintView = paintLayout.findViewById(R.id.panel_view);
        settingLayout = paintLayout.findViewById(R.id.layout_setting);
        redButton = paintLayout.findViewById(R.id.btn_color_red);
        greenButton = paintLayout.findViewById(R.id.btn_color_green);
        blueButton = paintLayout.findViewById(R.id.btn_color_blue);
        blackButton = paintLayout.findViewById(R.id.btn_color_black);
        yellowButton = paintLayout.findViewById(R.id.btn_color_yellow);

        //默认4
        paintView.setPenWidth(4f);

        // One listener serves all five color buttons and branches on view id; any pick also closes
        // the settings panel, so choosing a color takes a single tap.
        View.OnClickListener colorOnclickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.btn_color_red) {
                    paintView.setPenColor(Color.RED);
                } else if (id == R.id.btn_color_green) {
                    paintView.setPenColor(Color.GREEN);
                } else if (id == R.id.btn_color_blue) {
                    paintView.setPenColor(Color.BLUE);
                } else if (id == R.id.btn_color_black) {
                    paintView.setPenColor(Color.BLACK);
                } else if (id == R.id.btn_color_yellow) {
                    paintView.setPenColor(Color.YELLOW);
                }

                settingLayout.setVisibility(View.GONE);
            }
        };

        redButton.setOnClickListener(colorOnclickListener);
        greenButton.setOnClickListener(colorOnclickListener);
        blueButton.setOnClickListener(colorOnclickListener);
        blackButton.setOnClickListener(colorOnclickListener);
        yellowButton.setOnClickListener(colorOnclickListener);


        // Any touch on the canvas first closes an open settings panel, then forwards the
        // coordinates and the unmasked action to the paint view. Returning true consumes the
        // gesture, so its moves and ups keep arriving.
        paintView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (settingLayout.isShown()) {
                    settingLayout.setVisibility(View.GONE);
                }
                paintView.handleTouch(event.getX(), event.getY(), event.getAction());
                return true;
            }
        });

        paintParams = new WindowManager.LayoutParams();

        // API 26 and later require TYPE_APPLICATION_OVERLAY for overlays; earlier levels use
        // TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= 26) {
            //TYPE_APPLICATION_OVERLAY
            paintParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            paintParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        paintParams.format = PixelFormat.RGBA_8888;

        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath and, on the platform, also
        // lets touches outside the window bounds pass through; FLAG_LAYOUT_NO_LIMITS allows
        // placement beyond the screen edges.
        paintParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        paintParams.gravity = Gravity.LEFT | Gravity.TOP;
        paintParams.x = 0;
        paintParams.y = yOffset * -1;
        // At 1x1 the attached window covers almost nothing until startMark enlarges it to the full
        // screen.
        paintParams.width = 1;
        paintParams.height = 1;

        // Adding an overlay can throw when overlay permission is missing; onCreate catches that,
        // and any fields assigned after this point stay unset.
        windowManager.addView(paintLayout, paintParams);

        //按钮面板
        buttonsLayout = (RelativeLayout) inflater.inflate(R.layout.layout_mirror_mark_btns, null);
        startMarkButton = buttonsLayout.findViewById(R.id.btn_start_mark);
        markSettingButton = buttonsLayout.findViewById(R.id.btn_mark_setting);

        buttonsParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= 26) {
            buttonsParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            buttonsParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        buttonsParams.format = PixelFormat.RGBA_8888;

        buttonsParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        // Anchored to the right edge. y divides before doubling in integer math, so a 1000-pixel
        // height gives 1000 / 3 = 333 and then 666, not 667.
        buttonsParams.gravity = Gravity.RIGHT | Gravity.TOP;
        buttonsParams.x = 0;
        buttonsParams.y = screenHeight / 3 * 2;
        buttonsParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        buttonsParams.height = WindowManager.LayoutParams.WRAP_CONTENT;


        // Tells a drag from a tap by a 15-pixel threshold on raw y. With screenHeight 2000, a down
        // at raw 1500 and local 20, then a move to raw 1540, passes both checks (1520 > 0, 2000 -
        // 1540 = 460 >= 300) and sets y to 1520. A move to raw 1750 leaves only 250 pixels below
        // and is ignored. An up within 15 pixels of the down point toggles marking.
        startMarkButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float y = event.getRawY();
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    touchDownRawY = y;
                    touchDownLocalY = event.getY();
                } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(y - touchDownRawY) > 15f) {
                    if ((y - touchDownLocalY) > 0 && (screenHeight - y) >= 300) {
                        buttonsParams.y = (int) (y - touchDownLocalY);
                        windowManager.updateViewLayout(buttonsLayout, buttonsParams);
                    } else {
                        return false;
                    }
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(y - touchDownRawY) <= 15f) {
                    if (marking) {
                        stopMark();
                    } else {
                        startMark();
                    }
                }

                return false;
            }
        });

        // Toggles the color settings panel inside the paint window; stopMark hides this button and
        // startMark shows it.
        markSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!settingLayout.isShown()) {
                    settingLayout.setVisibility(View.VISIBLE);
                } else {
                    settingLayout.setVisibility(View.GONE);
                }
            }
        });

        // The strip is attached but hidden until setButtonsVisibility shows it.
        windowManager.addView(buttonsLayout, buttonsParams);
        buttonsLayout.setVisibility(View.GONE);
    }

    private void unregisterLockReceiver() {
        if (lockScreenReceiver != null) {
            unregisterReceiver(lockScreenReceiver);
            lockScreenReceiver = null;
        }
    }

    /**
     * Listens for screen on and off so the receiver can switch video recording; onDestroy
     * unregisters it.
     */
    private void registerLockReceiver() {
        lockScreenReceiver = new LockScreenBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(lockScreenReceiver, intentFilter);
    }

    //开始讲解
    private void startMark() {
        Log.e("MarkService", "--startMark--");
        // Clears earlier strokes before showing the canvas, then sizes the window to the current
        // screenWidth and screenHeight.
        paintView.reset();
        paintParams.width = screenWidth;
        paintParams.height = screenHeight;
        windowManager.updateViewLayout(paintLayout, paintParams);
        paintView.setVisibility(View.VISIBLE);
        startMarkButton.setImageResource(R.drawable.icon_mirror_mark_hide);
        marking = true;
        markSettingButton.setVisibility(View.VISIBLE);
    }

    public void showTouchDot() {
        // The dot is added only when AppConfig.checkFloatPermission() returns 0.
        if (AppConfig.checkFloatPermission() != 0) {
            return;
        }
        // Uses the application's window manager rather than the service's windowManager field;
        // onDestroy removes the dot through this same instance.
        appWindowManager = (WindowManager) this.getApplication().getSystemService(getApplication().WINDOW_SERVICE);
        dotParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT < 26) {
            dotParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        } else {
            dotParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }

        dotParams.format = PixelFormat.RGBA_8888;
        dotParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        dotParams.gravity = Gravity.LEFT | Gravity.TOP;
        // An 8x8 window at x = -20 sits left of the screen edge, which FLAG_LAYOUT_NO_LIMITS
        // permits.
        dotParams.width = 8;
        dotParams.height = 8;
        dotParams.x = -20;
        touchDot = new TextView(this);
        touchDot.setText(".");
        touchDot.setBackgroundColor(Color.parseColor("#20000000"));
        appWindowManager.addView(touchDot,dotParams);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Returns when the button strip was never inflated, for instance when createPanels threw
        // before reaching it.
        if (buttonsLayout == null) {
            return;
        }
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        Point point = new Point();
        wm.getDefaultDisplay().getRealSize(point);
        // The display size is read again because rotation swaps width and height; the strip
        // returns to two thirds of the new height, discarding any earlier drag.
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        buttonsParams.y = screenHeight / 3 * 2;
        windowManager.updateViewLayout(buttonsLayout, buttonsParams);

        // A running mark session restarts so the paint window takes the new size; any drawing is
        // cleared.
        if (marking) {
            paintView.reset();
            startMark();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("MarkService", "--onCreate--");
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        Point point = new Point();
        wm.getDefaultDisplay().getRealSize(point);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        // Panel failures are caught and printed so the dot, the mirror observer and the lock
        // receiver are still set up.
        try {
            createPanels();
        } catch (Exception e) {
            e.printStackTrace();
        }
        showTouchDot();
        mirrorStatusObserver = new Observer<Integer>() {
            @Override
            public void onChanged(Integer status) {
                Log.d("MarkService", "MIRROR_STATUS_CHANGE status = " + status);
                // The !muted check keeps a repeated status 1 from overwriting the saved volume
                // with 0. Example: at volume 7, status 1 saves 7 and mutes; a second 1 is ignored;
                // status 0 restores 7.
                if (status == 1 && !muted) {
                    // 开始mirror
                    if (captureController == null)
                        captureController = new VolumeUtil(MarkService.this);
                    // Status 1 saves the current volume and mutes; status 0 restores it once.
                    captureStatus = captureController.getVolume();
                    captureController.setVolume(0);
                    muted = true;
                } else if (status == 0) {
                    // 结束mirror
                    if (captureController == null)
                        captureController = new VolumeUtil(MarkService.this);
                    if (muted) {
                        captureController.setVolume(captureStatus);
                        muted = false;
                    }
                    // Mirroring ended, so the strip is hidden, which also stops any mark session
                    // when the compatible id is at least 4.
                    setButtonsVisibility(View.GONE);
                }
            }
        };
        // observeForever is not tied to a lifecycle, so onDestroy removes this observer
        // explicitly.
        LiveDataBus.getInstance().getChannel("MIRROR_STATUS_CHANGE", Integer.class).observeForever(mirrorStatusObserver);
        registerLockReceiver();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.e("MarkService", "--onDestroy--");
        // Removal errors are caught so the observer, the ClientApp reference and the receiver are
        // still cleaned up below.
        try {
            if (touchDot != null) {
                appWindowManager.removeView(touchDot);
            }
            if (windowManager != null) {
                if (paintView != null) {
                    paintView.reset();
                    windowManager.removeView(paintLayout);
                    windowManager.removeView(buttonsLayout);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        LiveDataBus.getInstance().getChannel("MIRROR_STATUS_CHANGE", Integer.class).removeObserver(mirrorStatusObserver);
        // Cleared only while it still points at this instance, so a different instance stored by
        // onStartCommand is kept.
        if (ClientApp.getInstance().markService == this) {
            ClientApp.getInstance().markService = null;
        }
        unregisterLockReceiver();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("MarkService", "--onStartCommand--");
        // Each start command stores this instance; START_NOT_STICKY means the system does not
        // recreate the service after killing it unless a new start arrives.
        ClientApp.getInstance().markService = this;

        return START_NOT_STICKY;
    }

    // 设置按钮面板
    public void setButtonsVisibility(int visibility) {
        // Below a receiver of protocol level 4 this call changes nothing, including marking state.
        if(AppConfig.getCurrentCompatibleId() >= 4) {
            if (buttonsLayout != null) {
                buttonsLayout.setVisibility(visibility);
            }
            // Hiding the strip also ends marking, so the canvas never stays full screen without
            // its controls.
            if (visibility == View.GONE) {
                stopMark();
            }
        }
    }

    /**
     * Inner class, so each instance belongs to a MarkService. It acts only while
     * RemoteControl.getMirrorStatus2() is 1: screen off enables video recording, screen on
     * disables it, and any other or null action is ignored.
     */
    public class LockScreenBroadcastReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Logger.debug("MarkService", "LockScreenBroadcastReceiver -- onReceive action = " + action);
                if(action != null && action.equals(Intent.ACTION_SCREEN_OFF))
                {
                    if(RemoteControl.getInstance().getMirrorStatus2() == 1)
                    {
                        RemoteControl.getInstance().setVideoRecordEnabled(true);
                    }
                }else if(action != null && action.equals(Intent.ACTION_SCREEN_ON))
                {
                    if(RemoteControl.getInstance().getMirrorStatus2() == 1)
                    {
                        RemoteControl.getInstance().setVideoRecordEnabled(false);
                    }
                }
        }
    }
}
