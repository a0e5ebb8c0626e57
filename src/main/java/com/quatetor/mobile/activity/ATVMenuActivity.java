/*
 * Drives a connected device from a menu screen: remote keys, screen mirroring, media browsing,
 * power-off and disconnect. onCreate picks one of two layouts, binds the views and routes every
 * click to one onClick, which tries the key, mirror, media and misc handlers in turn until one
 * claims the view id. Mirroring goes through a debounce, then the overlay permission (request
 * 1004), screen capture (1003) and, on Android 10 and up, record audio (1005), before
 * MirrorController.readyToSendMirrorPlay. Media buttons store pendingMediaType and request storage
 * or media permission (1002), and openMedia then reads that stored type. messageHandler is
 * registered with MessageDispatcher in onResume and unregistered through resetState in onDestroy;
 * it drives the power-off countdown and reacts to mirror timeout and stop messages.
 */
package com.quatetor.mobile.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.bus.LiveDataBus;
import app.bus.RemoteControl;
import com.quatetor.mobile.ClientApp;
import com.quatetor.mobile.common.AppState;
import com.quatetor.mobile.common.BaseActivity;
import com.quatetor.mobile.common.Permissions;
import com.quatetor.mobile.component.CircleImageButton;
import com.quatetor.mobile.component.ImageOrTextViewStatic;
import com.quatetor.mobile.dialog.CountdownDialog;
import com.quatetor.mobile.dialog.HintDialog;
import com.quatetor.mobile.mirror.MirrorController;
import com.quatetor.mobile.mirror.MirrorStateListener;
import com.quatetor.mobile.remote.RemoteController;
import com.quatetor.mobile.transfer.ConnectionManager;
import com.quatetor.mobile.util.AndroidUtils;
import com.quatetor.mobile.utils.ClickThrottle;
import com.torsavel.mobile.R;
import com.torsavel.mobile.base.ActivityHandler;
import com.torsavel.mobile.base.MessageDispatcher;
import com.torsavel.mobile.bean.DeviceInfo;
import com.torsavel.mobile.common.AppConfig;
import com.torsavel.mobile.common.ActivityTracker;
import com.torsavel.mobile.common.StatusHolder;
import com.torsavel.mobile.utils.Logger;

import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Serves as the click listener for every bound view and as MirrorController's state listener, so
 * mirror status changes come back through onMirrorStateChanged.
 */
public class ATVMenuActivity extends BaseActivity implements View.OnClickListener, MirrorStateListener {
    private static final String TAG = ATVMenuActivity.class.getSimpleName();

    /**
     * Built in setupUi with the vibrator; the power-off countdown dialog's confirm button calls
     * its cancel().
     */
    private RemoteController remoteController;
    private CircleImageButton stopButton;
    private TextView titleText;
    private ImageOrTextViewStatic statusText;
    private RelativeLayout statusLayout;
    private RelativeLayout mirrorLayout;
    /**
     * Replaced on each showStopProgress call; the 73728 handler message ticks it once a second
     * while it is showing, and onDestroy dismisses it.
     */
    private CountdownDialog loadingDialog;
    private ImageOrTextViewStatic mirrorToggleText;
    private TextView deviceIpText;

    // Mirror
    private MediaProjectionManager projectionManager;

    // View id -> remote command value
    private static final SparseIntArray buttonCodes = new SparseIntArray();

    static {
        // onRemoteKeyClick looks up the clicked view id here and sends the mapped value unchanged;
        // an id missing from this table reads as -1, which means the view is not a remote key.
        buttonCodes.put(R.id.atv_key_21, 21);
        buttonCodes.put(R.id.atv_key_22, 22);
        buttonCodes.put(R.id.atv_vol_down, 16);
        buttonCodes.put(R.id.atv_vol_up, 15);
        buttonCodes.put(R.id.atv_key_up, 12);
        buttonCodes.put(R.id.atv_key_left, 10);
        buttonCodes.put(R.id.atv_btn_ok, 14);
        buttonCodes.put(R.id.atv_key_right, 11);
        buttonCodes.put(R.id.atv_key_down, 13);
        buttonCodes.put(R.id.atv_btn_home, 1);
        buttonCodes.put(R.id.atv_btn_menu, 19);
        buttonCodes.put(R.id.atv_btn_back, 2);
        buttonCodes.put(R.id.atv_key_23, 23);
    }

    /**
     * Can be null, so onRemoteKeyClick checks it before vibrating.
     */
    private Vibrator vibrator;

    private HintDialog confirmDialog;
    private TextView deviceNameText;
    private CircleImageButton photosButton;
    private CircleImageButton castButton;
    private ImageView settingsButton;
    private ImageView exitIcon;
    private CircleImageButton videosButton;
    private CircleImageButton mediaButton;
    private CircleImageButton audioButton;
    private CircleImageButton remoteButton;
    private CircleImageButton keyButton;
    private CircleImageButton upButton;
    private CircleImageButton downButton;
    private CircleImageButton leftButton;
    private CircleImageButton rightButton;
    private CircleImageButton extraButton;


    /**
     * This single throttle is shared by the disconnect icon, the status text, the mirror toggle
     * and the mirror layout, so all four clicks are checked against the same throttle state.
     */
    private ClickThrottle mirrorThrottle = new ClickThrottle(1500);

    private ImageView hintImage;
    private ImageView photosIcon;
    private ImageView videosIcon;
    private ImageView audioIcon;
    private ImageView castIcon;
    /**
     * Photos, videos and cast each have their own throttle, so a click on one does not block the
     * others.
     */
    private ClickThrottle photosThrottle = new ClickThrottle(1000);
    private ClickThrottle videosThrottle = new ClickThrottle(1000);
    private ClickThrottle castThrottle = new ClickThrottle(1000);
    /**
     * Holds the requested media type while the permission request is in flight;
     * onPermissionsGranted (1002) and checkPermissionsAndOpen read it back.
     */
    private int pendingMediaType = 1;

    /**
     * Covers types 0 and 4 only; openMedia handles type 1 itself and logs a warning for any other
     * value.
     */
    private static final SparseArray<Class<? extends Activity>> mediaTypeActivities =
            new SparseArray<>();
    static {
        mediaTypeActivities.put(4, MirrorControlActivity.class);
        mediaTypeActivities.put(0, PhotosListActivity.class);
    }

    // Overlay permission status
    private int permissionStatus = 0;

    // Timestamp for debouncing startMirror() calls
    private long lastMirrorStartTime = 0;

    /**
     * Status 1 stops mirroring, and any other nonzero status stops media playback; status 0 skips
     * both. AppState.exitApp runs before deviceIp is nulled, so it still gets the address.
     */
    private void exitApp() {
        int s = RemoteControl.getInstance().getMirrorStatus2();
        if (1 == s) {
            MirrorController.stopMirror();
        } else if (0 != s) {
            RemoteControl.getInstance().stopMedia2();
        }
        AppState.exitApp(AppState.deviceIp);
        AppState.deviceIp = null;
        AppState.deviceName = null;
        ConnectionManager.getInstance().clearAllSendData();
        showMessage(getString(R.string.device_disconnected));
        // Closes every other activity first; the finish below then closes this one as well.
        AppState.finishAllActivitiesExcept(ATVMenuActivity.class);
        finish();
    }

    /**
     * Called only from onDestroy. The ball state and channel state are changed while holding
     * ActivityTracker.stateLock, so other holders of that lock see both updates together.
     */
    private void resetState() {
        MessageDispatcher.getInstance().unregister(this.messageHandler);
        if (1 == RemoteControl.getInstance().getMirrorStatus2()) {
            MirrorController.stopMirror();
        }

        ActivityTracker.stateLock.lock();
        if (ClientApp.getInstance().smallBallService != null) {
            ClientApp.getInstance().smallBallService.setBallState(0);
        }
        ActivityTracker.channelState = 0;
        ActivityTracker.stateLock.unlock();
    }

    /**
     * Returns true when it handled the view. Disconnecting while mirroring (status 1) asks for
     * confirmation first; otherwise the app exits at once.
     */
    private boolean onMiscClick(View view) {
        int id = view.getId();
        if (id == R.id.iv_disconnect) {
            if (mirrorThrottle.isTooFrequent()) {
                showToastResource(R.string.click_too_fast);
                return true;
            }
            if (RemoteControl.getInstance().getMirrorStatus2() == 1) {
                showExitConfirm();
            } else {
                exitApp();
            }
            return true;
        } else if (id == R.id.btn_poweroff) {
            showStopProgress();
            return true;
        } else if (id == R.id.image_setting) {
            Intent mIntent = new Intent(ATVMenuActivity.this, SettingsActivity.class);
            startActivity(mIntent);
            return true;
        }
        return false;
    }

    /**
     * A throttled click still returns true, so onClick passes it to no later handler. Photos
     * request type 0 and videos request type 1.
     */
    private boolean onMediaClick(View view) {
        int id = view.getId();
        if (id == R.id.atv_btn_photos) {
            if (photosThrottle.isTooFrequent()) {
                showToastResource(R.string.click_too_fast);
                return true;
            }
            requestMediaType(0);
        } else if (id == R.id.atv_btn_videos) {
            if (videosThrottle.isTooFrequent()) {
                showToastResource(R.string.click_too_fast);
                return true;
            }
            requestMediaType(1);
        } else {
            return false;
        }
        return true;
    }

    /**
     * For the mirror layout, status 1 stops mirroring; status 0 starts it only when
     * checkMirrorAuth(1) returns 0; any other status does nothing. Cast requests type 4, which
     * openMedia maps to MirrorControlActivity.
     */
    private boolean onMirrorClick(View view) {
        int id = view.getId();
        if (id == R.id.atv_status_text) {
            if (mirrorThrottle.isTooFrequent()) {
                showToastResource(R.string.click_too_fast);
                return true;
            }
            refreshMirrorState();
        } else if (id == R.id.atv_mirror_toggle) {
            if (mirrorThrottle.isTooFrequent()) {
                showToastResource(R.string.click_too_fast);
                return true;
            }
            MirrorController.stopMirror();
        } else if (id == R.id.mirror_layout) {
            if (mirrorThrottle.isTooFrequent()) {
                showToastResource(R.string.click_too_fast);
                return true;
            }
            if (!RemoteControl.getInstance().isDeviceExisted2(AppState.deviceIp)) {
                showMessageResource(R.string.dev_not_exist);
                return true;
            }
            int s = RemoteControl.getInstance().getMirrorStatus2();
            Logger.info(TAG, TAG + " mirror_layout onClick() to startMirror or stopMirror, mirror_status = " + s);
            if (1 == s) {
                MirrorController.stopMirror();
            } else if (0 == s && AppConfig.checkMirrorAuth(1) == 0) {
                startMirror2("mirror_layout");
            }
        } else if (id == R.id.atv_btn_cast) {
            if (castThrottle.isTooFrequent()) {
                showToastResource(R.string.click_too_fast);
                return true;
            }
            if (AppConfig.checkMirrorAuth(8) == 0) {
                requestMediaType(4);
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Example: a click on atv_btn_ok finds 14 in buttonCodes, vibrates for 100 ms and sends 14
     * through RemoteControl.sendRemoteKey.
     */
    private boolean onRemoteKeyClick(View view) {
        int keyCode = buttonCodes.get(view.getId(), -1);
        if (keyCode == -1) {
            return false;
        }
        if (vibrator != null) {
            vibrator.vibrate(100);
        }
        sendRemoteCommand(keyCode);
        return true;
    }


    /**
     * The order matters: ids present in buttonCodes, such as atv_btn_home and atv_btn_menu, are
     * always taken by the key handler before the later handlers see them.
     */
    @Override
    public void onClick(View v) {
        if (onRemoteKeyClick(v)) return;
        if (onMirrorClick(v)) return;
        if (onMediaClick(v)) return;
        if (onMiscClick(v)) return;
    }

    /**
     * findViews must run before setupUi and bindClickListeners, because both of them dereference
     * the view fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isCustomRemote2()) {
            setContentView(R.layout.activity_atv_menu_twd);
        } else {
            setContentView(R.layout.activity_atv_menu);
        }
        findViews();
        setupUi();
        bindClickListeners();
        // Register this activity as the MirrorStateListener
        MirrorController.setListener(this);
    }

    /**
     * Removing pending 73728 messages stops the countdown chain from reposting after destruction,
     * and clearing the listener keeps MirrorController from calling back into this activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        resetState();
        messageHandler.removeMessages(73728);
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        MirrorController.setListener(null);
    }

    /**
     * Registration happens on every resume, while the only unregister is in resetState during
     * onDestroy.
     */
    @Override
    protected void onResume() {
        super.onResume();

        MessageDispatcher.getInstance().register(MessageDispatcher.getInstance().registerCaller(2),
                this.messageHandler);
    }

    /**
     * Assumes AppConfig.getDeviceInfo returns a non-null entry for currentSelectedIp, because its
     * fields are read with no check. The protocol and receiver flags decide whether the fields
     * bound in findViews are hidden.
     */
    private void setupUi() {
        if(isCustomRemote2()){
            titleText.setText(getString(R.string.title_custom_remote));
        }

        hintImage.setVisibility(View.GONE);
        deviceNameText.setText(AppState.deviceName);
        deviceIpText.setText(AppState.deviceIp);

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        remoteController = new RemoteController(this, vibrator);

        DeviceInfo deviceInfo = AppConfig.getDeviceInfo(AppConfig.currentSelectedIp);
        if (AppConfig.getProtocolFlag(deviceInfo.protocolConfig, 13) == 1) {
            audioButton.setVisibility(View.GONE);
        }
        if (AppConfig.getBit(deviceInfo.receiverConfig, 0) == 0) {
            castButton.setVisibility(View.GONE);
        }
        if (AppConfig.getProtocolFlag(AppConfig.customConfig, 2) == 1) {
            mediaButton.setVisibility(View.GONE);
        }
    }

    /**
     * Every view passed in must be non-null, so both layouts chosen in onCreate need all of these
     * ids.
     */
    private void bindClickListeners() {
        setClickListenerForAll(settingsButton, exitIcon, mirrorLayout, stopButton, extraButton, photosButton, castButton,
                videosButton, mediaButton, audioButton, remoteButton, keyButton, photosIcon, videosIcon, audioIcon, castIcon,
                upButton, downButton, leftButton, rightButton, statusText, mirrorToggleText);
    }

    /**
     * Each field is bound by the id shown, and click handling goes by view id, not by field name.
     */
    private void findViews() {
        titleText = findViewById(R.id.title_bar_title_text_view);
        settingsButton =  findViewById(R.id.image_setting);
        hintImage =  findViewById(R.id.image_wifi);
        deviceNameText =  findViewById(R.id.dialog_ok);
        deviceIpText =  findViewById(R.id.connected_dev_ip_text);
        exitIcon =  findViewById(R.id.iv_disconnect);
        extraButton =  findViewById(R.id.atv_key_23);
        stopButton = findViewById(R.id.btn_poweroff);
        photosButton = findViewById(R.id.atv_btn_photos);
        castButton =  findViewById(R.id.atv_btn_cast);
        videosButton =  findViewById(R.id.atv_btn_videos);
        mediaButton =  findViewById(R.id.atv_btn_home);
        audioButton =  findViewById(R.id.atv_btn_menu);
        remoteButton =  findViewById(R.id.atv_btn_back);
        keyButton =  findViewById(R.id.atv_btn_ok);
        photosIcon =  findViewById(R.id.atv_key_up);
        videosIcon =  findViewById(R.id.atv_key_down);
        audioIcon =  findViewById(R.id.atv_key_left);
        castIcon =  findViewById(R.id.atv_key_right);
        upButton =  findViewById(R.id.atv_vol_down);
        downButton =  findViewById(R.id.atv_vol_up);
        leftButton =  findViewById(R.id.atv_key_21);
        rightButton =  findViewById(R.id.atv_key_22);
        mirrorLayout =  findViewById(R.id.mirror_layout);
        statusLayout =  findViewById(R.id.mirroring_layout);

        statusText = findViewById(R.id.atv_status_text);
        mirrorToggleText =  findViewById(R.id.atv_mirror_toggle);
    }

    /**
     * True only when custom flag 1 is 1 and the locale is Chinese. onCreate and setupUi both call
     * it, so the layout and the title agree as long as the config and the locale stay the same.
     */
    private boolean isCustomRemote2() {
        byte temp = AppConfig.getProtocolFlag(AppConfig.customConfig, 1);
        Logger.info(TAG, "isCustomRemote() temp = " + temp + " Language is " + AndroidUtils.isChineseLocale(this));
        return temp == 1 && AndroidUtils.isChineseLocale(this);
    }

    /**
     * On SDK 29 and up, a missing record-audio permission triggers request 1005, and both the
     * grant and the deny callbacks for 1005 still go on to readyToSendMirrorPlay; below 29 it goes
     * there directly.
     */
    private void startProjection() {
        // Below Android 10 no extra permission is requested
        boolean isFP = true;
        if (Build.VERSION.SDK_INT >= 29) {
            isFP = EasyPermissions.hasPermissions(this, Permissions.RECORD_AUDIO_PERMISSIONS);
        }
        if (!isFP) {
            EasyPermissions.requestPermissions(this, getString(R.string.open_audio_permission_first),
                    1005, Permissions.RECORD_AUDIO_PERMISSIONS);
            return;
        }
        Logger.debug(TAG, "onActivityResult() PROJECTION permission is ok, to call readyToSendMirrorPlay()");
        MirrorController.readyToSendMirrorPlay();
    }

    private void sendRemoteCommand(int keyCode) {
        Logger.info(TAG, "sendRemoteCmd() cmdValue = " + keyCode);
        RemoteControl.getInstance().sendRemoteKey(keyCode);
    }

    private void setClickListenerForAll(View... views) {
        for (View view : views) {
            view.setOnClickListener(this);
        }
    }

    /**
     * Any earlier dialog is dismissed before a new one is made, so repeated clicks never stack two
     * confirmation dialogs.
     */
    private void showExitConfirm() {
        if (this.confirmDialog != null) {
            this.confirmDialog.dismiss();
            this.confirmDialog = null;
        }
        this.confirmDialog = new HintDialog(this, getString(R.string.confirm_to_disconnect));
        this.confirmDialog.show();
        this.confirmDialog.setHintText(getString(R.string.confirm_to_disconnect));
        this.confirmDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitApp();
            }
        });
    }

    /**
     * The first tick is posted 1000 ms after the dialog is shown; each 73728 message then reposts
     * itself while the dialog is still showing, so dismissing the dialog ends the chain.
     */
    private void showStopProgress() {
        this.loadingDialog = new CountdownDialog(this, getString(R.string.poweroff_warning));
        this.loadingDialog.show();
        this.loadingDialog.setHint(getString(R.string.poweroff_warning));
        this.loadingDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remoteController.cancel();
            }
        });
        this.messageHandler.sendEmptyMessageDelayed(73728, 1000);
    }

    /**
     * The device is checked before the type is stored, so a missing device leaves pendingMediaType
     * unchanged.
     */
    private void requestMediaType(int mediaType) {
        if (!RemoteControl.getInstance().isDeviceExisted2(AppState.deviceIp)) {
            showMessageResource(R.string.dev_not_exist);
            return;
        }

        this.pendingMediaType = mediaType;
        checkPermissionsAndOpen();
    }

    /**
     * While mirroring (status 1), video recording is enabled before the next screen opens. Type 1
     * opens the video and audio browser with position 0 and the current device name and address.
     */
    private void openMedia(int mediaType) {
        if (RemoteControl.getInstance().getMirrorStatus2() == 1) {
            RemoteControl.getInstance().setVideoRecordEnabled(true);
        }

        if (mediaType == 1) {
            Intent intent = new Intent(this, VideoAudioBrowserActivity.class);
            intent.putExtra("position", 0);
            intent.putExtra("dev_name", AppState.deviceName);
            intent.putExtra("dev_ip", AppState.deviceIp);
            startActivity(intent);
            return;
        }

        Class<? extends Activity> cls = mediaTypeActivities.get(mediaType);
        if (cls != null) {
            startActivity(new Intent(this, cls));
        } else {
            Logger.warn(TAG, "Unknown media type: " + mediaType);
        }
    }

    /**
     * Starts mirroring with debounce and permission checks.
     */
    private void startMirror2(String who) {
        Logger.info(TAG, "startMirror() who=" + who);
        // Status is read before the debounce check. Example: last=10000 and now=11000 give a gap
        // of 1000, which is not over 1500, so a toast is shown; now=11600 gives 1600, so the call
        // goes ahead and last becomes 11600.
        long now = SystemClock.uptimeMillis();
        int mirrorStatus = RemoteControl.getInstance().getMirrorStatus2();
        if ((now - lastMirrorStartTime) > 1500) {
            lastMirrorStartTime = now;
        } else {
            showToastResource(R.string.click_too_fast);
            return;
        }
        // A status above 1 stops the current media before mirroring starts.
        if (mirrorStatus > 1) {
            Logger.info(TAG, "startMirror() before call stopMedia()");
            RemoteControl.getInstance().stopMedia2();
            Logger.info(TAG, "startMirror() after call stopMedia()");
        }
        // 0 means the overlay permission is granted
        permissionStatus = AppConfig.checkFloatPermission();
        if (permissionStatus == 0) {
            // Projection permission check
            boolean isProjectionPermissionGranted = RemoteControl.getInstance().isScreenRecording();
            if (isProjectionPermissionGranted) {
                startProjection();
            } else {
                projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                startActivityForResult(projectionManager.createScreenCaptureIntent(),
                        1003);
            }
            // Publishes 1 on the CanDrawOverlays channel even while the capture dialog is still
            // pending.
            LiveDataBus.getInstance().getChannel("CanDrawOverlays",
                    Integer.class).setValue(1);
        } else {
            // request draw overlay permission
            requestOverlayPermission();
        }
    }

    /**
     * Query mirror status, then decide whether to start or stop mirror.
     */
    private void refreshMirrorState() {
        // The status is captured once, so the choice made after the delay uses the value from
        // click time. Status 1 waits 500 ms and any other status waits 100 ms.
        final int s = MirrorController.getCurrentStatus();
        int delta = 100;
        if(s == 1)
            delta = 500;
        // Show the status layout right away
        onMirrorStateChanged(2);
        statusText.postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.info(TAG, "getCurrentStatus() state = " + s);
                // A captured status of 2 restores the earlier status; every other value asks
                // MirrorController to refresh it.
                if (s == 2) {
                    MirrorController.restoreStatus();
                } else {
                    MirrorController.refreshStatus();
                }
            }
        }, delta);
    }

    @Override
    public void onMirrorStateChanged(final int state) {
        // Posting to the UI thread lets callers on any thread use this. States 0, 1 and 2 toggle
        // between the mirror layout and the status layout, and any other value changes nothing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (state) {
                    case 0:
                        statusLayout.setVisibility(View.GONE);
                        mirrorLayout.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        statusLayout.setVisibility(View.VISIBLE);
                        mirrorLayout.setVisibility(View.INVISIBLE);
                        statusText.setText(getString(R.string.device_playing));
                        break;
                    case 2:
                        mirrorLayout.setVisibility(View.INVISIBLE);
                        statusLayout.setVisibility(View.VISIBLE);
                        statusText.setText(getString(R.string.video_status_paused));
                        break;
                }
            }
        });
    }

    // ------------------------------------------------------------------------
    // Handler messages
    // ------------------------------------------------------------------------

    private ActivityHandler messageHandler = new ActivityHandler(this) {
        @Override
        public void dispatchMessage(Message message, int what) {
                super.dispatchMessage(message, what);
                switch (what) {
                    // The log calls this REQUEST_TIMEOUT. The projection is stopped, and threads
                    // waiting on StatusHolder are woken with level 1; notify must run inside the
                    // synchronized block because it needs the monitor.
                    case 4098:
                        RemoteControl.getInstance().stopMediaProjection2();
                        synchronized (StatusHolder.getInstance()) {
                            Logger.info(TAG, TAG + " handleMessages() case What.REQUEST_TIMEOUT");
                            StatusHolder.getInstance().setLevel(1);
                            StatusHolder.getInstance().notify();
                        }
                        // Blocks the handler thread for 50 ms before the status is logged and set
                        // to 0.
                        SystemClock.sleep(50);
                        int s = RemoteControl.getInstance().getMirrorStatus2();
                        Logger.warn(TAG, TAG + " handleMessages() case What.REQUEST_TIMEOUT status1=" + s);
                        MirrorController.setStatus(0);
                        break;
                    case 73728:
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.tick();
                            messageHandler.sendEmptyMessageDelayed(73728, 1000);
                        }
                        break;
                    case 4206:
                        MirrorController.stopMirror();
                        break;
                    default:
                        break;
                }
        }
    };

    // ================================================================
    // Permission request callbacks
    // ================================================================

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // 1002 opens the stored media type, 1005 continues mirroring, and 1006 opens the camera
        // screen.
        if (requestCode == 1002) {
            openMedia(pendingMediaType);
        } else if (requestCode == 1005) {
            MirrorController.readyToSendMirrorPlay();
        } else if (requestCode == 1006) {
            startActivity(new Intent(this, CameraActivity.class));
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // For 1005, mirroring goes ahead without the permission on any denial. Otherwise only a
        // permanent denial is acted on; an ordinary denial leaves the screen unchanged.
        if (requestCode == 1005) {
            MirrorController.readyToSendMirrorPlay();
            return;
        }
        // Only a permanent denial opens the app settings dialog: 1002 uses the storage rationale,
        // while 1001 and 1006 share the wifi-error rationale.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            if (requestCode == 1002) {
                new AppSettingsDialog.Builder(this).setThemeResId(R.style.AlertDialogCustom).setTitle(getString(R.string.permission_need_setting))
                        .setRationale(getString(R.string.no_sdcard_permission)).build().show();
            } else if (requestCode == 1001) {
                new AppSettingsDialog.Builder(this).setThemeResId(R.style.AlertDialogCustom).setTitle(getString(R.string.permission_need_setting))
                        .setRationale(getString(R.string.permission_deny_cause_wifi_err)).build().show();
            } else if (requestCode == 1006) {
                new AppSettingsDialog.Builder(this).setThemeResId(R.style.AlertDialogCustom).setTitle(getString(R.string.permission_need_setting))
                        .setRationale(getString(R.string.permission_deny_cause_wifi_err)).build().show();
            }
        }
    }

    // ================================================================
    // Overlay permission
    // ================================================================

    /**
     * Opens the system settings page for the draw-over-other-apps permission.
     */
    public void requestOverlayPermission() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        // The package URI opens the settings page for this app, and the result returns as request
        // 1004.
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        startActivityForResult(intent, 1004);
    }

    /**
     * A 1003 result other than RESULT_OK does nothing. For 1004 the permission is checked again at
     * once, and if it is still missing, again after 500 ms.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.warn(TAG, "onActivityResult() requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data);
        if (requestCode == 1003) {
            if (resultCode == RESULT_OK) {
                // The user granted the permission.
                RemoteControl.getInstance().setProjectionResultData2(data);
                startProjection();
            }
        } else if (1004 == requestCode) {
            // Example: if checkFloatPermission returns 0 right away, the delay stays 0 and the
            // capture dialog opens at once; if it is nonzero, the delayed check runs 500 ms later.
            long delay = 0;
            permissionStatus = AppConfig.checkFloatPermission();
            Logger.warn(TAG, "before f_permission=" + permissionStatus);
            if (permissionStatus != 0) {
                delay = 500;
            }
            // new Handler() binds to the looper of the calling thread, here the main thread, since
            // activity results arrive there.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    permissionStatus = AppConfig.checkFloatPermission();
                    Logger.warn(TAG, "after f_permission=" + permissionStatus);
                    if (permissionStatus == 0) {
                        // Unlike startMirror2, this path always shows the capture dialog and never
                        // checks isScreenRecording.
                        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                        Intent mIntent = projectionManager.createScreenCaptureIntent();
                        startActivityForResult(mIntent, 1003);
                        LiveDataBus.getInstance().getChannel("CanDrawOverlays",
                                Integer.class).setValue(1);
                    } else {
                        // When overlay permission is still refused, message 10001 is sent through
                        // MessageDispatcher and no capture is requested.
                        MessageDispatcher.getInstance().sendEmptyMessage(10001);
                    }
                }
            }, delay);
        }
    }

    /**
     * SDK 33 and up needs the media permissions; older versions need storage. If they are already
     * granted the media opens now; otherwise request 1002 opens it later through
     * onPermissionsGranted.
     */
    public void checkPermissionsAndOpen() {
        String[] needed;
        if (Build.VERSION.SDK_INT >= 33) {
            needed = Permissions.MEDIA_PERMISSIONS;
        } else {
            needed = Permissions.STORAGE_PERMISSIONS;
        }
        boolean isFP = EasyPermissions.hasPermissions(this, needed);
        if (isFP) {
            openMedia(pendingMediaType);
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.no_sdcard_permission),
                    1002, needed);
        }
    }
}
