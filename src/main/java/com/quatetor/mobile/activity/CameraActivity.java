/*
 * Runs a camera screen that previews the camera, takes still photos, saves them to the shared
 * gallery and streams the live preview to the address in AppState.deviceIp. The camera opens only
 * after the start button and a camera-permission check; openCamera then starts SendThread. Each
 * preview frame is mirrored for camera id 1 and stored in latestFrame under frameLock. SendThread
 * reads that frame, encodes it as JPEG and splits it into fixed-size UDP datagrams with a
 * big-endian header. Holding the message button records audio, and messages from MessageDispatcher
 * can end the activity.
 */
package com.quatetor.mobile.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gyf.immersionbar.ImmersionBar;
import com.quatetor.mobile.common.AppState;
import com.quatetor.mobile.common.BaseActivity;
import com.quatetor.mobile.common.Permissions;
import com.quatetor.mobile.util.AudioRecordThread;
import com.quatetor.mobile.util.CameraManager;
import com.quatetor.mobile.util.StoragePaths;
import com.torsavel.mobile.R;
import com.torsavel.mobile.base.ActivityHandler;
import com.torsavel.mobile.base.MessageDispatcher;
import com.torsavel.mobile.common.AppConfig;
import com.torsavel.mobile.common.StatusHolder;
import com.torsavel.mobile.component.net.WebServerManager;
import com.torsavel.mobile.utils.Logger;
import app.bus.RemoteControl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class CameraActivity extends BaseActivity implements SensorEventListener, View.OnClickListener, Camera.PictureCallback, Camera.PreviewCallback {
    String logTag = "CameraActivity";
    /**
     * Static, so it outlives one instance; onCreate closes any earlier socket before opening a new
     * one with a 1024-byte send buffer.
     */
    private static DatagramSocket sendSocket;
    private SensorManager sensorManager;
   private Sensor accelerometer;
   /**
    * Time at which the accelerometer last reported the device settling after movement;
    * onSensorChanged compares it against a 300 ms rest period.
    */
   private long lastMotionTime = 0;
    /**
     * Registered with MessageDispatcher in onCreate and unregistered in onDestroy. Most cases
     * finish the activity, and it also runs the delayed Runnables posted after a photo and after
     * autofocus.
     */
    ActivityHandler handler = new ActivityHandler(this) {
        @Override
         public void dispatchMessage(Message msg, int msgWhat) {
            super.dispatchMessage(msg, msgWhat);
            switch (msgWhat) {
                case 4249:
                    finish();
                    Toast.makeText(CameraActivity.this, getString(R.string.speak_should_exit), Toast.LENGTH_SHORT).show();
                    break;
                case 4098: // request timeout
                    WebServerManager.getInstance().stopFileServer(logTag + " case What.REQUEST_TIMEOUT");
                    showToastResource(R.string.per_timeout);
                    // Sets StatusHolder's level to 1 and wakes one thread waiting on its monitor.
                    // notify must be called while holding that same monitor, or it throws
                    // IllegalMonitorStateException.
                    synchronized (StatusHolder.getInstance()) {
                        StatusHolder.getInstance().setLevel(1);
                        StatusHolder.getInstance().notify();
                    }
                    break;
                case 4237:
                    showMessage(getString(R.string.speak_not_allowed));
                    finish();
                    break;
                case 4256:
                    showMessage("" + msg.obj);
                    finish();
                    break;
                case 4250: // camera stream is playing
                    Logger.logError(logTag, "handleMessages() case What.CAMERA_PLAY_OK");
                    // Audio starts only if the message button is still held down (capturing), so a
                    // press that was already released does not begin recording.
                    if(capturing) startRecordingAudio();
                    break;
                case 4224:
                    releaseHold();
                    // releaseHold always reports status 14. The button is only reset while the
                    // preview is open, and the activity finishes only if the user had pressed
                    // start.
                    if(!cameraClosed) messageButton.setActivated(false);
                    showToastResource(R.string.wait_other_finish);
                    if(cameraStarted) finish();
                    break;
                case 4303: // heartbeat timed out
                    Log.e(logTag, "---STOP_HEARTBIT_TIMEOUT---");
                    finish();
                    break;
                case 4229:
                    showMessage(getString(R.string.lockmode_playing));
                    finish();
                    break;
                case 4230:
                    showMessage(getString(R.string.masterpapa_playing));
                    finish();
                    break;
                case 4231: // photo playback failed
                    WebServerManager.getInstance().stopFileServer(logTag + " case What.CAMERA_PHOTO_PLAY_FAILED");
                    break;
                case 4248:
                    Logger.logError(logTag, "have no permission to use this SERVER_SCREEN function!");
                    finish();
                    break;
                case 4227:
                    // msg.obj must be a non-null Boolean here, or unboxing throws. The condition
                    // reduces to "not agreed, or photo overlay not shown": with isAgree true and a
                    // photo on screen the activity stays open.
                    boolean isAgree = (Boolean) msg.obj;
                    if (!isAgree || (isAgree && !photoTakenView.isShown())) {
                        finish();
                        Toast.makeText(CameraActivity.this, getString(R.string.speak_should_exit), Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
            }
        }
    };
   private ImageView photoTakenView;
   /**
    * Most recent accepted preview frame. onPreviewFrame replaces it and getJpegFrame compresses
    * it, both while holding frameLock.
    */
   private YuvImage latestFrame;
   private LinearLayout photoTakenLayout;
    private ImageView cameraClosedView;
    
    /**
     * Display size in pixels, read in onCreate before initViews, because setSurfaceViewSize and
     * triggerAutoFocus depend on it.
     */
    private int screenWidth;
    private int screenHeight;
    private ViewGroup startLayout;
    private SurfaceHolder surfaceHolder;
    private SurfaceView surfaceView;
    private ImageButton closeButton, captureButton, switchButton, lightButton, closeCameraButton;
    private TextView messageButton, zoomText, startCameraButton;
    private LinearLayout menuLayout;
    Animation menuShowAnim, menuHideAnim;
    private double lastPinchDistance;
    /**
     * Start at 1280x720 and are overwritten by openCamera with the size CameraManager actually
     * chose. They size both the YuvImage wrapper and the JPEG crop rectangle.
     */
    public static int previewWidth =  1280, previewHeight = 720;

    private static final String rootDir = StoragePaths.getRootPath();
    /**
     * From KitKat on, the DCIM directory name and a separator come between the storage root and
     * the folder name. onPictureTaken builds every pre-R photo path from this.
     */
    private static final String photoDir = StoragePaths.getRootPath() + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? Environment.DIRECTORY_DCIM + File.separator : "")+  "quatetor_camera";

    long lastTouchTime = 0;
    /**
     * Press-and-hold handler for the message button. A press within 1200 ms of the last accepted
     * one is swallowed. Returning true keeps the view receiving the rest of the gesture, so
     * ACTION_UP always reaches the release branch.
     */
    View.OnTouchListener menuTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int what = event.getAction();
            switch(what) {
                case MotionEvent.ACTION_DOWN:
                    long now = SystemClock.uptimeMillis();
                    // An ignored press still consumes its gesture, so its matching ACTION_UP still
                    // runs the release branch below.
                    if(now - lastTouchTime < 1200) return true;
                    // capturing is read by the message handler when the stream reports it is
                    // playing; audio starts only if this flag is still set then.
                    capturing = true;
                    lastTouchTime = SystemClock.uptimeMillis();
                    startHold();
                    captureButton.setEnabled(false);
                    messageButton.setActivated(true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    capturing = false;
                     releaseHold();
                    messageButton.setActivated(false);
                    // The capture button stays disabled while the preview is closed, because the
                    // close-camera path disabled it.
                    if(!cameraClosed) captureButton.setEnabled(true);
                    break;
            }
                
            return true;
        }
    };
    

    /**
     * Handles pinch-to-zoom and tap-to-focus on the preview. pinchState stays 0 for a
     * single-finger gesture and becomes 1 once a second finger lands. The surface's touch listener
     * ignores the false return value and always consumes the event.
     */
    public boolean handlePreviewTouch(MotionEvent event) {
        // While the user has closed the preview, neither zoom nor focus applies.
        if(cameraClosed) return true;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pinchState = 0;
                firstPinch = true;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                pinchState = 1; //pinch mode
                if(event.getPointerCount() == 2) { //双指模式
                    lastPinchDistance = pinchDistance(event);
                    firstPinch = false;
                }
                break;
            case MotionEvent.ACTION_UP : // 抬起
                // Ending a pinch needs no action, because zoom was applied on every move.
                if(pinchState == 1){ //放大模式
                }
                else { //平移、点击：如果在点击模式下，pinchState一直=0
                    //when click on surface to do autoFocus
                   Logger.logFormatted(logTag, "surface clicked to do autoFocus");
                    Point p = new Point((int) event.getX(), (int) event.getY());
                   // Taps share autoFocusCallback with motion-triggered focus, so a tap's callback
                   // also re-arms focusReady.
                   CameraManager.getInstance().focusAt(p, autoFocusCallback);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (pinchState == 1 && event.getPointerCount() == 2) {
                    double dist = pinchDistance(event);
                    // Zoom changes by the ratio of the current to the previous finger distance.
                    // For example, 200 px to 300 px gives 1.5, so zoomLevel 2 becomes 3 and the
                    // label reads "x 3".
                    zoomRatio = (dist / lastPinchDistance);
                    // If the second finger landed without exactly two pointers, lastPinchDistance
                    // was not refreshed, so the first move uses ratio 1 instead of a stale
                    // distance.
                    if (firstPinch) {
                        zoomRatio = 1;
                        firstPinch = false;
                    }
                    lastPinchDistance = dist;
                    zoomLevel *= zoomRatio;
                    // Clamped to the range [1, maxZoom]. maxZoom stays 1 until openCamera reads
                    // the camera's real limit.
                    if(zoomLevel > maxZoom) zoomLevel = maxZoom;
                    else if(zoomLevel < 1) zoomLevel = 1;

                    zoomText.setText("x " + (int)Math.round(zoomLevel));
                    CameraManager.getInstance().setZoom((int)Math.round(zoomLevel));
                }
                break;
            default:
                break;
        }
        return false;
    }


    /**
     * Straight-line distance between the first two pointers, for example dx 30 and dy 40 give 50.
     * The caller must ensure at least two pointers exist.
     */
    private double pinchDistance(MotionEvent ev) {
    float dx = Math.abs(ev.getX(0) - ev.getX(1));
    float dy = Math.abs(ev.getY(0) - ev.getY(1));
    return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Maps the current display rotation to the preview orientation handed to CameraManager;
     * portrait (ROTATION_0) gives 90 and ROTATION_90 gives 0.
     */
    private int getPreviewDegree(Activity activity) {
        int degree = 0;
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0: degree = 90; break;
            case Surface.ROTATION_90: degree = 0; break;
            case Surface.ROTATION_180: degree = 270; break;
            case Surface.ROTATION_270: degree = 180;break;
        }
        Log.d(logTag, "getPreviewDegree -- " + degree);
        return degree;
    }

    /**
     * Snaps the orientation to a multiple of 90 degrees once it has moved at least 50 degrees
     * away from the previous value; otherwise the previous value is kept.
     */
    public static int snapRotation(int deg, int old) {
            boolean changed;
            if (old == OrientationEventListener.ORIENTATION_UNKNOWN) {
                changed = true;
            } else {
                int diff = Math.abs(deg - old);
                // The difference is taken the short way round the circle. With old 0 and deg 340
                // the raw difference is 340 but the counted one is 20, so old is kept.
                changed = Math.min(diff, 360 - diff) >= 50;
            }
            if (changed) {
                // Adding 45 before integer division rounds to the nearest quadrant. With deg 150
                // (old 90): 195/90*90 = 180. With deg 330 (old 270): 375/90*90 = 360, and % 360
                // gives 0.
                return ((deg + 45) / 90 * 90) % 360;
            }
            return old;
        }


    /**
     * Timestamp of the last accepted onClick, shared by every button for a single 1000 ms
     * debounce.
     */
    long lastClickTime = 0;
    MediaScannerConnection mediaScanner = null;

    /**
     * Binds views and listeners, sizes the preview surface and creates the orientation listener.
     * It needs screenWidth, so onCreate calls it after reading the display metrics.
     */
    private void initViews() {
        closeButton = (ImageButton) findViewById(R.id.btn_close);
        surfaceView = (SurfaceView) findViewById(R.id.surface_view);
        zoomText = (TextView) findViewById(R.id.tv_zoom_size);
        menuLayout = (LinearLayout) findViewById(R.id.menu_layout);
        captureButton = findViewById(R.id.btn_capture);
        switchButton = findViewById(R.id.btn_switch);
        lightButton = findViewById(R.id.btn_light);
        closeCameraButton = findViewById(R.id.btn_close_camera);
        messageButton = findViewById(R.id.btn_audio_record);
        cameraClosedView = findViewById(R.id.image_camera_closed);

        photoTakenLayout = findViewById(R.id.layout_photo_taken);
        photoTakenView = findViewById(R.id.iv_photo_taken);
        View closePhotoTaken = findViewById(R.id.btn_close_photo_taken);
        closePhotoTaken.setOnClickListener(this);

        startLayout = findViewById(R.id.layout_start_camera);
        startCameraButton = findViewById(R.id.btn_start_camera);
        startCameraButton.setOnClickListener(this);

        closeButton.setOnClickListener(this);
        surfaceView.setOnClickListener(this);
        captureButton.setOnClickListener(this);
        switchButton.setOnClickListener(this);
        lightButton.setOnClickListener(this);
        closeCameraButton.setOnClickListener(this);

        messageButton.setOnTouchListener(menuTouchListener);
        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                handlePreviewTouch(event);
                return true;
            }
        });

        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.setKeepScreenOn(true);
        // Only surfaceDestroyed does any work in this callback; the camera opens through the start
        // button, not when the surface appears.
        surfaceHolder.addCallback(new SurfaceCallback());

        // 1280/720 is about 1.78, more than 0.2 from 1.33, so this always yields "16:9". For a
        // 1080-px-wide screen the surface becomes 1920 px tall.
        screenRate = getScreenRate(1280, 720);
        Log.d(logTag, "initview  screenRate = " + screenRate);
        setSurfaceViewSize(screenRate);
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) return;
                // A reading more than 44 degrees from the last stored raw reading is only
                // recorded, not applied. Only a following reading within 44 degrees of it goes
                // through snapRotation. Example: stored 0, reading 90 stores 90; then reading 92
                // snaps deviceRotation.
                if (Math.abs(orientation - CameraActivity.this.orientation) > 44) CameraActivity.this.orientation = orientation;
                else deviceRotation = snapRotation(orientation, deviceRotation);
            }
        };
    }

    private String screenRate;
    private OrientationEventListener orientationListener;


    /**
     * Opens the camera, applies its preview size and starts streaming.
     */
    private void openCamera() {
        // isCameraAvailable opens and immediately releases the camera as a probe, so a busy or
        // blocked camera stops here with a toast.
        if (!isCameraAvailable()){
            showToastResource(R.string.open_camera_permission_first);
            return;
        }
       Camera.Size sPreviewSize = CameraManager.getInstance().openCamera(surfaceHolder, CameraActivity.this, getPreviewDegree(CameraActivity.this), cameraId);
        previewWidth = sPreviewSize.width;
        previewHeight = sPreviewSize.height;
        maxZoom = CameraManager.getInstance().getMaxZoom();
        // Clearing captureRequested lets onSensorChanged resume motion-triggered autofocus after a
        // photo.
        captureRequested = false;
       CameraManager.getInstance().setCameraParameters(screenWidth, screenHeight);
        startLayout.setVisibility(View.GONE);
        showMenu();
        // Starts SendThread and reports status 1. Frames are sent only once cameraStarted is true
        // and a preview frame exists.
        startStreaming();
    }

    /**
     * Always returns null, so SendThread skips the loop iteration whenever no live frame exists or
     * the camera is not started.
     */
    public byte[] getFallbackFrame() {
        return null;
    }

    /**
     * Mirrors an NV21 frame horizontally in place.
     */
    private void rotateYuvFrame(byte[] nv21, int width, int height) {
        // 逐行左右翻转Y数据
        for (int row = 0; row < height; row++) {
            for (int left = row * width, right = (row + 1) * width - 1; left < right; left++, right--) {
                byte temp = nv21[left];
                nv21[left] = nv21[right];
                nv21[right] = temp;
            }
        }
        int m = width*height;
        // 逐行左右翻转UV数据，保持VU成对
        for (int row = 0; row < height/2; row++) {
            // Chroma is swapped in two-byte V,U pairs so each pair stays together. For a 4-byte
            // row [V0 U0 V1 U1] the result is [V1 U1 V0 U0].
            for (int left = row * width, right = (row + 1) * width - 2; left < right; left += 2, right -= 2) {
                byte temp = nv21[m + left];
                nv21[m + left] = nv21[m + right];
                nv21[m + right] = temp;
                byte temp2 = nv21[m + left + 1];
                nv21[m + left + 1] = nv21[m + right + 1];
                nv21[m + right + 1] = temp2;
            }
        }
    }
    
    private double zoomRatio = 1.0;
    /**
     * 0 means a tap or single-finger gesture, 1 means a pinch; ACTION_DOWN resets it.
     */
    private int pinchState = 0;
    private double zoomLevel = 1.0;
    private boolean firstPinch = true;
    boolean shakeDetected = false;
    /**
     * Cleared by triggerAutoFocus and set again 500 ms after any focus callback, so
     * motion-triggered focus requests do not overlap.
     */
    private boolean focusReady = true;
    /**
     * Accelerometer state: 0 means no earlier sample to compare, 1 means still, 2 means moving.
     */
    private int motionState = 0;

    /**
     * Called only from surfaceDestroyed, right before finish; it releases the camera and the
     * surface and drops the view reference.
     */
    private void releasePreview() {
        CameraManager.getInstance().release();
        surfaceHolder.getSurface().release();
        surfaceView = null;
    }


    class SurfaceCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // A destroyed surface ends the session: status 0 is reported, any served photo is
            // cleared, streaming and audio stop, the camera is released and the activity finishes.
            Log.d(logTag, "surfaceDestroyed---");
            RemoteControl.getInstance().sendCameraStatus(0);
            if (photoTakenView.isShown()) RemoteControl.getInstance().setPlayFile("", 1);
            stopSendThread();
            releasePreview();
            stopRecordingAudio();
            finish();
        }
    }


    /**
     * cameraClosed is true while the user has stopped the preview. captureRequested is true from a
     * capture press until the camera is opened or restarted, and it pauses sensor-driven focus.
     */
    private boolean recordingAudio = false, cameraClosed = false, captureRequested = false;
     /**
      * The menu and zoom label are made visible only when the slide-in animation ends.
      */
     private void showMenu() {
        loadMenuAnimations();
        menuLayout.startAnimation(menuShowAnim);
        menuShowAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                menuLayout.setVisibility(View.VISIBLE);
                zoomText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * The menu and zoom label are removed only when the slide-out animation ends.
     */
    private void hideMenu() {
        loadMenuAnimations();
        menuLayout.startAnimation(menuHideAnim);
        menuHideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                menuLayout.setVisibility(View.GONE);
                zoomText.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Loads both menu animations together on first use, so showMenu and hideMenu can rely on them
     * being non-null.
     */
    private void loadMenuAnimations() {
        if (menuShowAnim == null || menuHideAnim == null) {
            menuShowAnim = AnimationUtils.loadAnimation(this, R.anim.right_in);
            menuHideAnim = AnimationUtils.loadAnimation(this, R.anim.right_out);
        }
    }

    /**
     * cameraId is updated by switchCamera. deviceRotation holds the snapped device angle (0, 90,
     * 180 or 270), while orientation holds the last raw jump reading. captureRotation freezes
     * deviceRotation at the capture press, so the photo's rotation does not depend on when the
     * picture callback arrives.
     */
    private int cameraId = 0, deviceRotation = 90, orientation = 0, captureRotation = 90;
    private AudioRecordThread recordThread;

    /**
     * Pauses rather than stops the recorder, so a later hold can resume it. Status 14 is sent even
     * when nothing was recording.
     */
    private void releaseHold() {
        if (recordingAudio) {
            if (recordThread != null) {
                recordThread.pauseRecording();
            }
            recordingAudio = false;
        }
        RemoteControl.getInstance().sendCameraStatus(14);
    }
    private void startHold() {
        RemoteControl.getInstance().sendCameraStatus(13);
        messageButton.setActivated(true);
    }


    /**
     * Guards latestFrame between the preview callback, which writes it, and SendThread, which
     * compresses it.
     */
    Lock frameLock = new ReentrantLock();
    /**
     * When permission is granted under request code 1000, onPermissionsGranted calls openCamera.
     */
    private void verifyCameraPermissions() {
        if (EasyPermissions.hasPermissions(this, Permissions.CAMERA_PERMISSIONS)) {
            openCamera();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.open_camera_permission_first), 1000, Permissions.CAMERA_PERMISSIONS);
        }
    }

      /**
       * cameraStarted turns true on the start press and false after a photo (showStartLayout);
       * while false, SendThread sends nothing. capturing is true while the message button is held.
       */
      private boolean cameraStarted = false, capturing = false;
    @Override
      public void onClick(View v) {
        int id = v.getId();
          // A single 1000 ms window covers all buttons; for example, a switch tap 600 ms after a
          // capture tap is ignored.
          if (SystemClock.uptimeMillis() - lastClickTime < 1000) return;
          lastClickTime = SystemClock.uptimeMillis();
        if (id == R.id.btn_close) {
                finish();
        } else if (id == R.id.btn_capture) {
                captureRotation = deviceRotation;
                // Storage permission comes before takePicture, and the result arrives in
                // onPictureTaken.
                captureRequested = true;
                verifyStoragePermissions();
        } else if (id == R.id.btn_start_camera) {
                cameraStarted = true;
                verifyCameraPermissions();
        } else if (id == R.id.btn_switch) {
                // SendThread drops the next three JPEG frames after a switch, still advancing
                // frameIndex. The test skipFrames-- > 0 passes for 3, 2 and 1, then fails at 0.
                skipFrames = 3;
                cameraId = CameraManager.getInstance().switchCamera(surfaceHolder, CameraActivity.this, getPreviewDegree(CameraActivity.this), screenWidth, screenHeight);
                // The flash control is only usable on the back camera, so switching to another
                // camera turns the flash off and disables its button.
                if(!CameraManager.getInstance().isBackCamera()) {
                    CameraManager.getInstance().turnOffFlash();
                    lightButton.setEnabled(false);
                    lightButton.setActivated(false);
                }
                else lightButton.setEnabled(true);
        } else if (id == R.id.btn_light) {
               if (CameraManager.getInstance().flashOn) {
                    CameraManager.getInstance().turnOffFlash();
                    lightButton.setActivated(false);
                } else {
                     // The flash can only be turned on for the back camera, and the button shows
                     // whatever turnOnFlash reports.
                     if(!CameraManager.getInstance().isBackCamera()) return;
                   boolean on = CameraManager.getInstance().turnOnFlash();
                    lightButton.setActivated(on);
                }
        } else if (id == R.id.btn_close_camera) {
                // Toggles the preview. Reopening repeats the flash rules for the current camera,
                // re-enables the controls, clears captureRequested and reports status 11. Closing
                // stops the preview, disables the controls and reports status 12.
                if (cameraClosed) {
                    CameraManager.getInstance().restartPreview(CameraActivity.this);
                    if(!CameraManager.getInstance().isBackCamera()) {
                        CameraManager.getInstance().turnOffFlash();
                        lightButton.setEnabled(false);
                        lightButton.setActivated(false);
                    }
                    else lightButton.setEnabled(true);
                    captureButton.setEnabled(true);
                    switchButton.setEnabled(true);
                    closeCameraButton.setActivated(false);
                    cameraClosedView.setVisibility(View.GONE);
                    cameraClosed = false;
                    captureRequested = false;
                    RemoteControl.getInstance().sendCameraStatus(11);
                } else {
                   CameraManager.getInstance().stopPreview();
                    lightButton.setEnabled(false);
                    captureButton.setEnabled(false);
                    switchButton.setEnabled(false);
                    closeCameraButton.setActivated(true);
                    cameraClosedView.setVisibility(View.VISIBLE);
                    cameraClosed = true;
                    RemoteControl.getInstance().sendCameraStatus(12);
                }
        } else if (id == R.id.btn_show_menu) {
                // The menu can only be reopened once the camera has been started.
                if(!cameraStarted) return;
                showMenu();
        } else if (id == R.id.btn_close_photo_taken) {
                photoTakenLayout.setVisibility(View.GONE);
                photoTakenView.setVisibility(View.GONE);
                // Closing the photo overlay clears the played file name (empty name, mode 1).
                RemoteControl.getInstance().setPlayFile("", 1);
        }
        
    }
    
    /**
     * Path of the last saved photo. The Runnable that starts the file server reads it when it
     * runs, not when it is posted.
     */
    private String lastFilePath = "";
    /**
     * EasyPermissions calls this again after request 1002 is granted, which is why
     * onPermissionsGranted does nothing for 1002. From Android 13 (TIRAMISU) on, media permissions
     * replace the storage ones.
     */
    @AfterPermissionGranted(1002)
    public void verifyStoragePermissions() {
        String [] permissions;
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
             permissions = Permissions.MEDIA_PERMISSIONS;
         } else {
             permissions = Permissions.STORAGE_PERMISSIONS;
         }
       if (EasyPermissions.hasPermissions(this, permissions)){
           CameraManager.getInstance().takePicture(this, this);
       } else {
           EasyPermissions.requestPermissions(this, getString(R.string.open_camera_permission_first), 1002, permissions);
       }
    }

    /**
     * Returns a new filtered bitmap rotated about the origin. Angles of 360 or more are full
     * turns, for example 90 + 270 = 360 leaves the image upright.
     */
    public static Bitmap rotateBitmap(int angle, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        System.out.println("angle2=" + angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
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
        setContentView(R.layout.activity_camera);
        sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is registered in onResume and unregistered in onPause.
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if(sensorManager == null){
            Log.v("sensor..", "Sensors not supported");
        }
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        Log.d(logTag, "--onCreate-- screenWidth = " + screenWidth + " , screenHeight = " + screenHeight);

        // The RenderScript context and YUV-to-RGB intrinsic are created here and destroyed in
        // onDestroy.
        renderScript = RenderScript.create(this);
        yuvToRgbScript = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));

        initViews();
        // The handler is registered under the key returned by registerCaller(2), so dispatched
        // messages reach handler.dispatchMessage.
        MessageDispatcher.getInstance().register(MessageDispatcher.getInstance().registerCaller(2), handler);

        try {
            // If resolution fails, serverAddress stays null and the exception is only printed.
            serverAddress = InetAddress.getByName(AppState.deviceIp);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        try {
            if (sendSocket != null) sendSocket.close();
            sendSocket = new DatagramSocket();
            sendSocket.setSendBufferSize(1024);
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MessageDispatcher.getInstance().unregister(handler);
        // Destroys the RenderScript objects from onCreate, the intrinsic before its context.
        yuvToRgbScript.destroy();
        renderScript.destroy();
        Log.e(logTag,"---onDestroy---");
    }

    /**
     * Static socket that SendThread sends frames through; onResume recreates it each time with a
     * 64 KiB send buffer.
     */
    private static DatagramSocket frameSocket;
    private long lastPreviewTime = 0;

    @Override
    public void onPreviewFrame(byte[] nv21, Camera camera) {
        long now = SystemClock.uptimeMillis();
        // With AppConfig.fpsLimit set to 1, frames arriving less than 50 ms after the last
        // accepted one are dropped, which caps intake at about 20 per second.
        if(now - lastPreviewTime < 50 && AppConfig.fpsLimit == 1) return;
        lastPreviewTime = SystemClock.uptimeMillis();

        if(cameraId == 1) {
            // Camera id 1 frames are mirrored in place before they are stored, so the streamed
            // image is flipped left to right.
            rotateYuvFrame(nv21, previewWidth, previewHeight);
        }

        // The swap happens under frameLock, so it waits while getJpegFrame is compressing the
        // previous frame.
        frameLock.lock();
        latestFrame = new YuvImage(nv21, ImageFormat.NV21, previewWidth, previewHeight, null);
        frameLock.unlock();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(sensorManager != null){
            sensorManager.unregisterListener(this);
        }
        orientationListener.disable();
       // Resets the shared pending action to 0 whenever this screen leaves the foreground.
       AppConfig.pendingAction = 0;
        Log.e(logTag,"---onPause---");
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        Bitmap mSnapBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        // Position 0 gets 90 + captureRotation, for example captureRotation 90 gives 180.
        // Otherwise the image is rotated and then mirrored. captureRotation 90 or 270 also adds
        // 90, while 0 or 180 adds 270, for example 0 gives 270.
        if (CameraManager.getInstance().getCameraPosition() == 0) {
            // the default screen rotation angle is 90 degree
            mSnapBitmap = rotateBitmap(90 + captureRotation, mSnapBitmap);
        } else {
            if(captureRotation == 90 || captureRotation == 270) mSnapBitmap = mirrorBitmap(rotateBitmap(90 + captureRotation, mSnapBitmap));
            else mSnapBitmap = mirrorBitmap(rotateBitmap(270 + captureRotation, mSnapBitmap));
        }
        
        hideMenu();
        // Sets cameraStarted to false, so SendThread stops sending and the start button reappears.
        showStartLayout();
        photoTakenView.setImageDrawable(new BitmapDrawable(mSnapBitmap));
        photoTakenView.setVisibility(View.VISIBLE);
        photoTakenLayout.setVisibility(View.VISIBLE);

        // The name is worked out once, so the saved file and the served name agree.
        String fileStamp = formatTimestamp();
        String filePath = photoDir + File.separator +   fileStamp + ".jpg";
        // From Android 11 (R), the photo goes through MediaStore into DCIM. The row is inserted
        // with IS_PENDING 1, the JPEG is written at quality 100, and IS_PENDING is then cleared so
        // other apps can see the image.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Logger.logFormatted(logTag, "Build.VERSION.SDK_INT  = " + Build.VERSION.SDK_INT);
            String formatTimeStamp = fileStamp;
            String saveFileName = formatTimeStamp + ".jpg";
            ContentValues contentValues = new ContentValues();
            String folder = Environment.DIRECTORY_DCIM + File.separator + "quatetor_camera";
            contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, folder);
            contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, saveFileName);
            contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/*");
            contentValues.put(MediaStore.Images.Media.IS_PENDING, 1);

            ContentResolver cr = getContentResolver();
            Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            try {
                try (OutputStream outputStream = cr.openOutputStream(uri)) {
                    Logger.logFormatted(logTag, "start mSnapBitmap.compress to uri = " + uri);
                      // A false result from compress becomes an IOException, so it takes the same
                      // toast-and-return path as a stream error.
                      if (!mSnapBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)) {
                        throw new IOException("Failed to compress");
                    }
                }

                contentValues.clear();
                contentValues.put(MediaStore.Images.Media.IS_PENDING, 0);
                contentValues.putNull(MediaStore.Images.Media.DATE_EXPIRES);
                cr.update(uri, contentValues, null, null);
              Toast.makeText(this, getString(R.string.photo_is_saved) + filePath, Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.take_photo_failed) + e.toString(), Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            // Below R, the JPEG is written straight to filePath at quality 80. mkdir creates only
            // the last directory level.
            File file = new File(filePath);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdir();
            }
             try {
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
                mSnapBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                bos.flush();
                bos.close();

                // The else branch runs only on API 29, since R and above took the MediaStore path.
                // There the file's bytes are also copied into a new media row in 4 KiB chunks.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    try {
                        MediaStore.Images.Media.insertImage(this.getContentResolver(), file.getAbsolutePath(), filePath, null);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                      Logger.logFormatted(logTag, "saveImage insertImage  FileNotFoundException! ");
                    }
                } else {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                    Uri external = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    ContentResolver resolver = this.getContentResolver();
                    Uri insertUri = resolver.insert(external, values);
                    BufferedInputStream inputStream = null;
                    OutputStream os = null;
                    try {
                        inputStream = new BufferedInputStream(new FileInputStream(file));
                        if (insertUri != null) {
                            os = resolver.openOutputStream(insertUri);
                        }
                        if (os != null) {
                            byte[] buffer = new byte[1024 * 4];
                            int len;
                            while ((len = inputStream.read(buffer)) != -1) {
                                os.write(buffer, 0, len);
                            }
                            os.flush();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (os != null) os.close();
                            if (inputStream != null) inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                Uri uri = Uri.fromFile(file);
                // Below R the saved file is also announced to the media scanner, after the gallery
                // insert.
                this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                Toast.makeText(this, getString(R.string.photo_is_saved) + filePath, Toast.LENGTH_LONG).show();

            } catch (Exception e) {
                Toast.makeText(this, getString(R.string.take_photo_failed)+ e.toString(), Toast.LENGTH_LONG).show();
                return;
            }
        }

        lastFilePath = filePath;

        if(TextUtils.isEmpty(filePath)) {
            Log.d(logTag, "onPictureTaken failed, filePath is Empty.");
            return;
        }
        // Runs 300 ms later on the handler's thread. It serves lastFilePath and announces only the
        // name after the last '/', which is the timestamp plus ".jpg".
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean serverStartedSuccess = WebServerManager.getInstance().startFileServer(lastFilePath);
                Log.e(logTag, "onPictureTaken, serverStartedSuccess=" + serverStartedSuccess);
                if(!serverStartedSuccess) {
                    Log.d(logTag, "onPictureTaken call WebServerManger.getInstance().startServer failed");
                    return;
                }
                RemoteControl.getInstance().setPlayFile(lastFilePath.substring(lastFilePath.lastIndexOf('/') + 1), 0);
            }
        }, 300);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Puts a token in the queue (offer does nothing if all 10 slots are full), so one
        // SendThread poll can return at once instead of waiting 60 ms.
        sendQueue.offer(0);
        if(frameSocket != null) {
            frameSocket.close();
            frameSocket.disconnect();
        }
        try {
            // If creation fails, frameSocket stays null and SendThread skips every send until the
            // next successful resume.
            frameSocket = new DatagramSocket();
            frameSocket.setSendBufferSize(65536);
        } catch (SocketException e) {
        }
        try {
            // The frame target comes from AppState.deviceIp at each resume.
            frameAddress = InetAddress.getByName(AppState.deviceIp);
        } catch (UnknownHostException e) {
        }
        // SENSOR_DELAY_GAME delivers accelerometer samples often enough for the motion and rest
        // timing in onSensorChanged.
        if(sensorManager != null) sensorManager.registerListener(this, accelerometer,SensorManager.SENSOR_DELAY_GAME);
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }

    }

    /**
     * Triggers an autofocus once the device comes to rest after having been moved.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // No focusing while the preview is closed or a photo is pending.
        if (cameraClosed || captureRequested) return;
        // While a focus is still running, motion state is reset on every event, so movement during
        // focusing is not counted.
        if(!focusReady) {
            motionState = 0;
            shakeDetected = false;
            lastX = 0;
            lastY = 0;
            lastZ = 0;
        }
        Sensor sensor = event.sensor;
        if(sensor.getType() == Sensor.TYPE_ACCELEROMETER){
            // Samples are truncated to whole m/s². A 1-unit change on one axis gives speed 1,
            // which counts as still. A change of 1 on two axes gives about 1.414, which exceeds
            // 1.4 and counts as moving.
            int x = (int) event.values[0];
            int y = (int) event.values[1];
            int z = (int) event.values[2];
            long nowTime = System.currentTimeMillis();
            if(motionState != 0) {
                int diffX = Math.abs(lastX - x);
                int diffY = Math.abs(lastY - y);
                int diffZ = Math.abs(lastZ - z);
                double speed = Math.sqrt(diffX * diffX + diffY * diffY + diffZ * diffZ);
                if (speed > 1.4) {
                    motionState = 2;
                } else {
                    // The first still sample after movement stamps the time. Focus fires on the
                    // first still sample more than 300 ms later, and a new movement in between
                    // sets motionState back to 2 and restarts the wait.
                    if (motionState == 2) {
                        lastMotionTime = nowTime;
                        shakeDetected = true;
                    }
                    if(shakeDetected) {
                        if(nowTime - lastMotionTime > 300) {
                            shakeDetected = false;
                            triggerAutoFocus();
                        }
                    }
                    motionState = 1;
                }
            } else {
                lastMotionTime = nowTime;
                motionState = 1;
            }

            lastX = x;
            lastY = y;
            lastZ = z;
        }
    }


    /**
     * Focuses at the screen centre. focusReady blocks further motion-triggered requests until the
     * callback re-arms it.
     */
    private void triggerAutoFocus() {
        if(!focusReady) return;
        focusReady = false;
        Point p = new Point(screenWidth/2, screenHeight/2);
       CameraManager.getInstance().focusAt(p, autoFocusCallback);
    }

    /**
     * 自动对焦回调
     */
    private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
           Logger.logFormatted(logTag, "focusCallbak.onAutoFocus success = " + success);
            // Re-arms focusReady 500 ms after every callback, whether focus succeeded or not.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    focusReady = true;
                }
            }, 500);
        }
    };

    /**
     * Returns a horizontally mirrored copy made by createBitmap with a (-1, 1) scale. Photos from
     * a camera position other than 0 pass through it after rotation.
     */
    private Bitmap mirrorBitmap(Bitmap bitmap) {
        int input_w = bitmap.getWidth();
        int input_h = bitmap.getHeight();
        Bitmap blank = Bitmap.createBitmap(input_w, input_h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();

        Matrix matrix = new Matrix();
        //如果p为负数，那么图像以y轴镜像。    如果q为负数，那么图像将以x轴轴镜像。
        matrix.postScale(-1, 1);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, input_w, input_h, matrix, true);
        canvas.drawBitmap(bitmap, new Rect(0, 0, input_w, input_h), new Rect(0, 0, input_w, input_h), null);
        return bitmap;
    }
    @Override
    protected void onStop() {
        super.onStop();
        Log.e(logTag,"---onStop---");
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Previous integer accelerometer sample; onSensorChanged sets it to zero whenever a focus is
     * still running.
     */
    private int lastX = 0, lastY = 0, lastZ = 0;

    /**
     * Background loop that paces frames and sends each JPEG as a series of UDP datagrams.
     * stopSendThread clears running and interrupts it.
     */
    class SendThread extends Thread{
        String tag = "SendThread";
        boolean running = true;
        private boolean active = true;
        /**
         * Each datagram is 1450 bytes: a 44-byte big-endian header, then up to 1400 payload bytes.
         * Header fields sit at these offsets: 0 constant 1, 4 dataType, 8 frameIndex, 16 total
         * length, 20 chunk index, 24 last chunk index, 28 timestamp, 36 chunk length, 40 rotation.
         */
        public void sendFrame(int dataType, long timeStamp, long frameIndex, int rotation, byte[] packetBuffer, byte[] frameByteArray) {
            int headerLength = 44; // Header length 44 bytes
            int sampleSize = 1400;
            int sampleNum = frameByteArray.length / sampleSize;
            int rest = frameByteArray.length % sampleSize;
            int allSize = frameByteArray.length;
            int sequenceNum;
            // Example: 3000 bytes gives sampleNum 2 and rest 200, so chunks 0 to 2 each report 2
            // as the last index. For 2800 bytes there are two chunks and the last index is 1. A
            // frame under 1400 bytes is a single chunk with index 0.
            if (rest > 0) sequenceNum = sampleNum;
            else sequenceNum = sampleNum - 1;
            for (int i = 0; i < sampleNum; i++) {
                writeInt(packetBuffer, 0, 1);
                writeInt(packetBuffer, 4, dataType);
                writeLong(packetBuffer, 8, frameIndex);
                writeInt(packetBuffer, 16, allSize);
                writeInt(packetBuffer,20, i);
                writeInt(packetBuffer,24, sequenceNum);
                writeLong(packetBuffer,28, timeStamp);
                writeInt(packetBuffer,36, sampleSize);
                writeInt(packetBuffer,40, rotation);
                System.arraycopy(frameByteArray, i * sampleSize, packetBuffer, headerLength, sampleSize);
                if (frameSocket != null && frameAddress != null) {
                    try {
                        // A failed send is only printed, so the rest of the frame's chunks are
                        // still attempted.
                        frameSocket.send(new DatagramPacket(packetBuffer, 1450, frameAddress, 10018));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (rest > 0) {
                writeInt(packetBuffer, 0, 1);
                writeInt(packetBuffer,4, dataType);
                writeLong(packetBuffer,8, frameIndex);
                writeInt(packetBuffer,16, allSize);
                writeInt(packetBuffer,20, sampleNum);
                writeInt(packetBuffer,24, sequenceNum);
                writeLong(packetBuffer,28, timeStamp);
                writeInt(packetBuffer,36, rest);
                writeInt(packetBuffer,40, rotation);
                // Only rest bytes are copied, and the fixed 1450-byte send leaves older bytes
                // after them. A receiver must trust the chunk-length field at offset 36.
                System.arraycopy(frameByteArray, sampleSize *sampleNum , packetBuffer, headerLength, rest);
                if (frameSocket != null && frameAddress != null) {
                    try {
                        frameSocket.send(new DatagramPacket(packetBuffer, 1450, frameAddress, 10018));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }


        /**
         * Writes the int big-endian into four bytes, for example 1400 (0x578) becomes 00 00 05 78.
         */
        public void writeInt(byte[] destArray, int offset, int vaule) {
            destArray[offset]     = (byte)((vaule >>> 24) & 0xFF);
            destArray[offset + 1] = (byte)((vaule >>> 16) & 0xFF);
            destArray[offset + 2] = (byte)((vaule >>> 8) & 0xFF);
            destArray[offset + 3] = (byte)((vaule >>> 0) & 0xFF);
        }

        /**
         * Writes the long big-endian into eight bytes, most significant byte first.
         */
        public void writeLong(byte[] destArray, int offset, long value) {
            destArray[offset]     = (byte)((value >>> 56) & 0xFF);
            destArray[offset + 1] = (byte)((value >>> 48) & 0xFF);
            destArray[offset + 2] = (byte)((value >>> 40) & 0xFF);
            destArray[offset + 3] = (byte)((value >>> 32) & 0xFF);
            destArray[offset + 4] = (byte)((value >>> 24) & 0xFF);
            destArray[offset + 5] = (byte)((value >>> 16) & 0xFF);
            destArray[offset + 6] = (byte)((value >>> 8) & 0xFF);
            destArray[offset + 7] = (byte)((value >>> 0) & 0xFF);
        }

        @Override
        public void run() {
            int frame_time = 45;

            long start_time = System.currentTimeMillis();
            long last_output_time = System.currentTimeMillis();
            long frameIndex = 0;
            while (running) {
                long t01 = System.currentTimeMillis();
                try {
                    sendQueue.poll(60, TimeUnit.MILLISECONDS);
                    long t02 = System.currentTimeMillis();
                } catch (InterruptedException e) {
                    // An interrupt during the wait skips straight to the running check, which is
                    // how stopSendThread ends the loop.
                    continue;
                }
                long now = System.currentTimeMillis();
                long diff = now - start_time;
                if (diff <= 30) {
                    try {
                        Thread.sleep(frame_time - diff);
                    } catch (InterruptedException e) {
                    }
                }
                now = System.currentTimeMillis();
                start_time = now;
                byte[] jpegByteArray = getJpegFrame();
                // With no frame yet or the camera not started, the fallback (null) is tried, and
                // the pass sends nothing.
                if (jpegByteArray == null || cameraStarted == false) {
                    Logger.logError(tag, "getByteFromYuvImage() is NULL!!");
                    jpegByteArray = getFallbackFrame();
                    if(jpegByteArray == null) {
                        continue;
                    }
                    long time_stamp = System.currentTimeMillis();
                    sendFrame(0,time_stamp, frameIndex++, 0, packetBuffer, jpegByteArray);
                    continue;
                }
                if (System.currentTimeMillis() - last_output_time >= 1000) {
                    last_output_time = System.currentTimeMillis();
                }
                if(skipFrames-- > 0) {
                    frameIndex++;
                    continue;
                }

                long timeStamp = System.currentTimeMillis();
                int rotation = 90;
                if(cameraId >= 0) {
                    // Converts the snapped device angle into the rotation the receiver gets: 90
                    // gives (270 - 90 + 360) % 360 = 180, 0 gives 270, and 270 gives 0.
                    rotation = ((360 - 90) - deviceRotation + 360) % 360;
                }
                sendFrame(0,timeStamp, frameIndex++, rotation, packetBuffer, jpegByteArray);
            }
        }
    }
    /**
     * Compresses the whole stored frame to JPEG at jpegQuality while holding frameLock. It returns
     * null before the first frame or when compression throws.
     */
    public byte[] getJpegFrame() {
        byte[] jpegByteArray = null;
        if (latestFrame == null) return null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        frameLock.lock();
        try {
            latestFrame.compressToJpeg(new Rect(0, 0, previewWidth, previewHeight), jpegQuality, baos);
            jpegByteArray = baos.toByteArray();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        frameLock.unlock();
        return jpegByteArray;
    }
    /**
     * One 1450-byte buffer reused for every datagram, written only by SendThread.
     */
    private byte[] packetBuffer = new byte[1450];
    private RenderScript renderScript;
    private ScriptIntrinsicYuvToRGB yuvToRgbScript;
    /**
     * jpegQuality sets the compression level for streamed frames. skipFrames counts frames still
     * to drop after a camera switch.
     */
    private int jpegQuality = 70, skipFrames;
    InetAddress serverAddress;
    /**
     * Frame destination, resolved from AppState.deviceIp on each resume; while it is null nothing
     * is sent.
     */
    private InetAddress frameAddress;
    SendThread sendThread;
    /**
     * Used only as a wake-up signal for SendThread; the values put in are never read.
     */
    private BlockingQueue sendQueue = new ArrayBlockingQueue(10);

    private void startStreaming() {
        startSendThread();
        RemoteControl.getInstance().sendCameraStatus(1);
    }

    /**
     * A new thread is started only if none exists or the last one has ended, so repeated opens do
     * not run two senders.
     */
    private void startSendThread() {
        if (sendThread == null || !sendThread.isAlive()) {
            sendThread = new SendThread();
            sendThread.start();
        }
    }
    private void stopSendThread() {
        if(sendThread != null) {
            sendThread.running = false;
            // The interrupt frees a thread blocked in poll right away; dropping the reference lets
            // startSendThread create a fresh one.
            sendThread.interrupt();
            sendThread = null;
        }
    }
    /**
     * Pressing start again goes through verifyCameraPermissions and openCamera, which restarts
     * streaming.
     */
    private void showStartLayout() {
        cameraStarted = false;
        startLayout.setVisibility(View.VISIBLE);
    }
    int frameCount = 0;
    int frameCountLimit = 10000;
    public static ArrayBlockingQueue<byte[]> frameQueue = new ArrayBlockingQueue<byte[]>(20);
    /**
     * A new recorder aimed at AppState.deviceIp is created only if there is none or it has ended;
     * otherwise the paused one resumes.
     */
    private void startRecordingAudio() {
        if(recordThread == null || !recordThread.isAlive()) {
            recordThread = new AudioRecordThread(AppState.deviceIp);
            recordThread.start();
        }
        else recordThread.resumeRecording();
        recordingAudio = true;
    }

    /**
     * Stops the recorder for good, unlike releaseHold which only pauses it; called when the
     * surface is destroyed.
     */
    private void stopRecordingAudio() {
        if (recordThread != null) {
            recordThread.stopRecording();
        }
        recordingAudio = false;
        RemoteControl.getInstance().sendCameraStatus(14);
    }

    /**
     * The tolerance is 0.2. 1.5 counts as 4:3 when ratio is 1.33, while 1280/720 (1.78) does not.
     */
    public boolean isAspectRatio(int width, int height, float ratio) {
        // A height of 0 gives Infinity or NaN, and either makes the check false.
        float actual = (float)width / height;
        return Math.abs(actual - ratio) <= 0.2;
    }

    /**
     * Local time as 14 digits with one-second resolution; it becomes the photo file name.
     */
    public String formatTimestamp() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis()));
    }

    /**
     * Returns "4:3" when width/height is close to 4:3, otherwise "16:9".
     */
    public String getScreenRate(int width, int height) {
        String screenRate = "16:9";
        if (isAspectRatio(width, height, 1.33f)) {
            screenRate = "4:3";
        }
        return screenRate;
    }

    /**
     * Probes by opening the selected camera and releasing it again. Any exception, such as the
     * camera being busy or denied, returns false.
     */
    public boolean isCameraAvailable() {
        Camera camera = null;
        boolean result = true;

        try {
            camera = Camera.open(cameraId);
            camera.setDisplayOrientation(90);
        } catch (Exception e) {
            result = false;
        }
        if (result) {
            camera.release();
        }
        return result;
    }

    /**
     * 设置预览宽高比
     *
     */
    private void setSurfaceViewSize(String screenResolution) {
        ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
        if (screenResolution.equals("16:9")) {
            params.height = 16 * screenWidth / 9;
        } else if (screenResolution.equals("4:3")) {
            params.height = 4 * screenWidth / 3;
        }
        Logger.logFormatted(logTag, "setSurfaceViewSize -- " + screenResolution + " , params.height = " + params.height);
        surfaceView.setLayoutParams(params);
    }

   @Override
    public void onBackPressed() {
        super.onBackPressed();
        Log.e(logTag,"---onBackPressed---");
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // A settings dialog appears only when a permission is permanently denied; its text depends
        // on the request code.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            if (requestCode == 1002) {
                new AppSettingsDialog.Builder(this).setThemeResId(R.style.AlertDialogCustom)
                        .setTitle(getString(R.string.permission_need_setting))
                        .setRationale(getString(R.string.haveno_permission))
                        .build()
                        .show();
            } else if (requestCode == 1000) {
                new AppSettingsDialog.Builder(this).setThemeResId(R.style.AlertDialogCustom)
                        .setTitle(getString(R.string.permission_need_setting))
                        .setRationale(getString(R.string.open_camera_permission_first))
                        .build()
                        .show();
            }
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
          // Code 1002 needs no action here because @AfterPermissionGranted(1002) already reruns
          // verifyStoragePermissions.
          if (requestCode == 1002) {
          } else if (requestCode == 1000) {
            openCamera();
        }
    }

    /**
     * Upper limit for pinch zoom; it stays 1 until openCamera reads the camera's maximum.
     */
    private int maxZoom = 1;
  }
