/*
 * Wraps one android.hardware.Camera behind a lazily created singleton. openCamera opens a camera
 * by id, picks a preview size near 1280x720 and starts the preview with a frame callback.
 * setCameraParameters then matches the photo size to whether the screen is close to 4:3 or 16:9.
 * Most other calls, such as zoom, tap-to-focus, flash and capture, first check the camera field
 * and do nothing or return a failure value while it is null, so openCamera or switchCamera has to
 * run first. switchCamera frees the current device, reopens the other one and flips
 * cameraPosition, and release hands the device back.
 */
package com.quatetor.mobile.util;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;

import com.torsavel.mobile.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraManager {
    /**
     * Created on the first getInstance call; nothing in this class resets it.
     */
    private static CameraManager instance;
    /**
     * openCamera stores the caller's camera id here as given, before the open is tried, while
     * switchCamera writes only 0 or 1 and only after the new preview has started.
     */
    public int cameraPosition = 0; //0代表后置摄像头，1代表前置摄像头
    /**
     * Reflects only the last flash call whose setParameters succeeded; it is never read back from
     * the camera.
     */
    public Boolean flashOn = false;
    /**
     * Null until openCamera or switchCamera succeeds, and null again after release or after
     * openCamera fails.
     */
    private Camera camera;
    /**
     * Created on the first audible shutter and reused for later shots; no method here releases it.
     */
    private MediaPlayer mediaPlayer;

    private CameraManager() {

    }

    //判断后置摄像头显示比例是否接近4:3或者16:9
    private boolean isNearRatio(int screenWidth, int screenHeight, float ratio) {//ratio是宽/高的比例
        // Allows 0.20 of slack on width/height. A 1440x1080 screen gives 1.333 and passes against
        // 1.33, while a 1080x1920 portrait screen gives 0.5625, which is 0.77 away, and fails.
        float result = Math.abs((float) screenWidth / screenHeight - ratio);
        if (result <= 0.20) {
            return true;
        }
        return false;
    }

    /**
     * Keeps the widest supported picture size whose ratio matches and whose width and height are
     * both at most 2000. If none qualifies, it falls back to the first size the camera lists. For
     * 4:3, 1600x1200 qualifies, while 2048x1536 is excluded by the cap.
     */
    private Camera.Size findPictureSize(Camera.Parameters params, float ratio) throws Exception {
        List<Camera.Size> supportedPictures = params.getSupportedPictureSizes();
        Camera.Size result = null;
        for (Camera.Size s : supportedPictures) {
            int width = s.width;
            float value = (float) width / s.height;
            // The exact float comparison works for true 4:3 or 16:9 sizes because both sides round
            // the same quotient to float, as with 1600f/1200f and 4f/3f. A size that is off by a
            // pixel never matches.
            if (value == ratio) {
                if (width <= 2000 && s.height <= 2000) {
                    if (result == null) {
                        result = s;
                    } else {
                        if (width > result.width) {
                            result = s;
                        }
                    }
                }
            }
        }
        if (result == null) {
            return supportedPictures.get(0);
        }
        return result;
    }

    /**
     * Works in two passes. First, among sizes within 0.05 of the target aspect, it takes the one
     * whose height is closest to targetHeight. If none is that close in aspect, it takes the size
     * whose pixel area is closest to the target area. For 1280x720, both 1920x1080 and 1280x720
     * pass the ratio test and 1280x720 wins with a height gap of 0. A list holding only 640x480
     * and 800x600 falls to the area pass, and 800x600 wins (gap 441600 against 614400).
     */
    private Camera.Size chooseBestSize(List<Camera.Size> sizes, int targetWidth, int targetHeight) {
        double targetRatio = (double) targetWidth / targetHeight;
        // A null list gives null; both callers read the result inside try blocks, so that case
        // ends in their catch.
        if (sizes == null) return null;

        Camera.Size optimalSize = null;

        double minDiff = Double.MAX_VALUE;

        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) <= 0.05) { // 如果宽高比相近
                // Strict less-than means that on a tie the size listed earlier is kept.
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }

        if (optimalSize != null) return optimalSize;

        // 如果找不到宽高比相近的分辨率，就找一个与targetWidth * targetHeight乘积接近的
        minDiff = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            if (Math.abs(size.height * size.width - targetWidth * targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height * size.width - targetWidth * targetHeight);
            }
        }

        return optimalSize;
    }


    /**
     * Builds the instance on the first call and returns that same object afterwards; there is no
     * synchronization.
     */
    public static CameraManager getInstance() {
        if (instance == null) {
            instance = new CameraManager();
        }
        return instance;
    }

    /**
     * Ignored when no camera is open or zoom is unsupported. The value is passed on unclamped, so
     * callers keep it within 0..getMaxZoom().
     */
    public void setZoom(int zoomValue) {
        if (camera == null) return;
        Camera.Parameters parameter = camera.getParameters();
        if (!parameter.isZoomSupported()) return;
        parameter.setZoom(zoomValue);
        camera.setParameters(parameter);
    }

    public void release() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public int getCameraPosition() {
        return cameraPosition;
    }

    public int getMaxZoom() {
        if (camera == null) return -1;
        Camera.Parameters parameter = camera.getParameters();
        if (!parameter.isZoomSupported()) return -1;
        // Caps the reported maximum at 40, so a device maximum of 99 is reported as 40; -1 means
        // no camera or no zoom support.
        return parameter.getMaxZoom() <= 40 ? parameter.getMaxZoom() : 40;
    }

    public boolean isBackCamera() {
        return cameraPosition == 0;
    }

    /**
     * Expects point in the camera's focus coordinate space, -1000..1000 on each axis. It builds a
     * 600x600 square centred on the point, clamped to that range, and then starts autofocus with
     * cb. For (900, -800) the square becomes left 600, top -1000, right 1000, bottom -500. Every
     * path returns false, so callers learn the focus result only through cb.
     */
    public boolean focusAt(Point point, Camera.AutoFocusCallback cb) {
        if (camera == null) return false;
        Camera.Parameters params = null;
        try {
            params = camera.getParameters();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // Below Ice Cream Sandwich no focus area is set, and only the plain autofocus at the end
        // runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            int maxFocusAreasCount = params.getMaxNumFocusAreas();
            // Without focus-area support it still triggers a plain autofocus, then returns early
            // so the autoFocus call at the end is not made a second time.
            if (maxFocusAreasCount <= 0) {
                try {
                    camera.autoFocus(cb);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            } else {
                Log.i("CameraUtils", "onCameraFocus:" + point.x + "," + point.y);
                List<Camera.Area> focusAreas = new ArrayList<>();
                int left = point.x - 300;
                int top = point.y - 300;
                int right = point.x + 300;
                int bottom = point.y + 300;
                left = left < -1000 ? -1000 : left;
                top = top < -1000 ? -1000 : top;
                right = right > 1000 ? 1000 : right;
                bottom = bottom > 1000 ? 1000 : bottom;
                // A single area with weight 100; weights only matter relative to other areas, and
                // none are given.
                focusAreas.add(new Camera.Area(new Rect(left, top, right, bottom), 100));
                params.setFocusAreas(focusAreas);
                try {
                    camera.setParameters(params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            camera.autoFocus(cb);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Opens camera mCameraID, sets the preview size that chooseBestSize picks for 1280x720, and
     * turns on auto focus when it is offered. It then attaches holder, rotates the display by
     * degress and starts sending frames to previewCallback. It returns the chosen preview size, or
     * null when any step throws; in that case a camera that was already opened is released and the
     * field is nulled. cameraPosition is written before the open, so it keeps the requested id
     * even on failure.
     */
    public Camera.Size openCamera(SurfaceHolder holder, Camera.PreviewCallback previewCallback, int degress, int mCameraID) {
        try {
            cameraPosition = mCameraID;
            camera = Camera.open(mCameraID);
            Camera.Parameters parameters = camera.getParameters(); // 获得相机参数
            List<Camera.Size> previewSizeList = parameters.getSupportedPreviewSizes();

            Camera.Size bestSize = chooseBestSize(previewSizeList, 1280, 720);
            parameters.setPreviewSize(bestSize.width, bestSize.height);
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                // 开启相机的自动对焦功能
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            camera.setParameters(parameters);
            camera.setPreviewDisplay(holder);  //通过SurfaceView显示取景画面
            //设置摄像传感器数据的旋转方向
            camera.setDisplayOrientation(degress);
            parameters.setPreviewFormat(ImageFormat.NV21);
            camera.setPreviewCallback(previewCallback);
            // From here frames reach previewCallback until release or switchCamera clears the
            // callback.
            camera.startPreview();
            return bestSize;
        } catch (Exception e) {
            e.printStackTrace();
            if (camera != null) {
                camera.release();
                camera = null;
            }
        }
        return null;
    }

    /**
     * 根据屏幕的坐标，设置相机的首选预览尺寸和输出照片的尺寸
     *
     * @param screenWidth
     * @param screenHeight
     */
    public void setCameraParameters(int screenWidth, int screenHeight) {
        Logger.logWithCaller("--setCameraParameters-- screenWidth = " + screenWidth + " , screenHeight = " + screenHeight);
        try {
            // With no camera nothing changes. If a step throws, the exception is printed and the
            // parameters set earlier stay in force.
            if (camera != null) {
                Camera.Parameters parameters = camera.getParameters();
                // The preview size is picked the same way as in openCamera, so the screen size
                // only affects the picture size.
                Camera.Size size = chooseBestSize(parameters.getSupportedPreviewSizes(), 1280, 720);
                parameters.setPreviewSize(size.width, size.height);
                parameters.setPictureFormat(ImageFormat.JPEG);//设置照片的输出格式:jpg
                //照片的尺寸，应该跟屏幕的尺寸和比例相匹配。否则，等比拉伸，肯定有失真。
                Camera.Size pictrueSize = null;
                // The screen shape picks the photo aspect. A screen within 0.20 of 4:3 gets 4:3
                // photos; anything else, portrait screens included, gets 16:9.
                if (isNearRatio(screenWidth, screenHeight, 1.33f)) {
                    pictrueSize = findPictureSize(parameters, 4.0f / 3);
                } else {
                    pictrueSize = findPictureSize(parameters, 16.0f / 9);
                }
                parameters.setPictureSize(pictrueSize.width, pictrueSize.height);
                camera.setParameters(parameters);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Android stops the preview when a picture is taken, so this reattaches previewCallback and
     * resumes frames on the camera that is already open.
     */
    public void restartPreview(Camera.PreviewCallback previewCallback) {
        if (camera != null) {
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();
        }
    }

    /**
     * Unlike restartPreview there is no null check here, so an open camera is required.
     */
    public void stopPreview() {
        camera.stopPreview();
    }

    /**
     * Plays a click from the shutter callback, but only when the notification stream volume is
     * non-zero. It then passes the JPEG data to callback; no raw callback is given. Every
     * exception, from the sound or from takePicture itself, is swallowed, so a failed capture
     * shows only as callback never being called.
     */
    public void takePicture(final Context context, Camera.PictureCallback callback) {
        if (camera != null) {
            try {
                camera.takePicture(new Camera.ShutterCallback() {
                    @Override
                    public void onShutter() {
                        try {
                            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                            if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
                                if (mediaPlayer == null) {
                                    // MediaPlayer.create returns null when the sound can't be
                                    // loaded, hence the check below; the next shot tries to create
                                    // it again.
                                    mediaPlayer = MediaPlayer.create(context, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
                                }
                                if (mediaPlayer != null) {
                                    mediaPlayer.start();
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }, null, callback);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Toggles between position 0 and position 1. It calls Camera.open with the facing constants
     * (back 0, front 1) and applies NV21, 10 fps and auto focus where offered, then the
     * screen-based sizes from setCameraParameters, before restarting the preview. It returns the
     * new position. If open returns null it returns -1. If setPreviewDisplay throws IOException,
     * it returns the old position. With no open camera, or a position other than 0 or 1, it
     * changes nothing and returns cameraPosition.
     */
    public int switchCamera(SurfaceHolder holder, Camera.PreviewCallback callback, int dgree, int screenWidth, int screenHeight) {
        if (camera != null && cameraPosition == 0) {
            //切换到前置摄像头
            Log.i("CameraUtils", "turnCamera  from cameraPosition = " + cameraPosition);
            camera.setPreviewCallback(null);    //！！这个必须在前，不然退出出错
            camera.stopPreview();
            camera.release();
            camera = null;
            try {
                camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
                if (camera == null) {
                    return -1;
                }
                camera.setPreviewDisplay(holder);
                camera.setDisplayOrientation(dgree);
                Camera.Parameters parameters = camera.getParameters();
                parameters.setPreviewFormat(ImageFormat.NV21);
                parameters.setPreviewFrameRate(10);
                camera.setPreviewCallback(callback);
                if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    // 开启相机的自动对焦功能
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
                try {
                    camera.setParameters(parameters);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // setCameraParameters reads the newly opened camera's parameters, so it runs after
                // the setParameters above and before startPreview so that its preview size is in
                // place when streaming begins.
                setCameraParameters(screenWidth, screenHeight);
                camera.startPreview();
                // Set only after the preview starts, so an IOException earlier leaves the old
                // value in place.
                cameraPosition = 1;
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else if (camera != null && cameraPosition == 1) {
            //切换到后置摄像头
            camera.setPreviewCallback(null);    //！！这个必须在前，不然退出出错
            camera.stopPreview();
            camera.release();
            camera = null;
            try {
                camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
                if (camera == null) {
                    return -1;
                }
                camera.setPreviewDisplay(holder);
                camera.setDisplayOrientation(dgree);
                Camera.Parameters parameters = camera.getParameters();
                parameters.setPreviewFormat(ImageFormat.NV21);
                parameters.setPreviewFrameRate(10);
                camera.setPreviewCallback(callback);
                if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    // 开启相机的自动对焦功能
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
                try {
                    camera.setParameters(parameters);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                setCameraParameters(screenWidth, screenHeight);
                camera.startPreview();
                cameraPosition = 0;
                setCameraParameters(screenWidth, screenHeight);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return cameraPosition;
    }

    /**
     * Returns true and clears flashOn only when the driver accepts FLASH_MODE_OFF. With no camera,
     * or when the parameters are rejected, it returns false and flashOn keeps its value.
     */
    public boolean turnOffFlash() {
        if (camera != null) {
            Logger.logFormatted("CameraManager", "turnOffFlashLight---");
            try {
                Camera.Parameters parameter = camera.getParameters();
                parameter.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameter);
                flashOn = false;
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Uses torch mode, so the light stays on continuously rather than firing only at capture;
     * flashOn becomes true only once setParameters succeeds.
     */
    public boolean turnOnFlash() {
        if (camera != null) {
            Logger.logFormatted("CameraManager", "turnOnFlashLight---");
            try {
                Camera.Parameters parameter = camera.getParameters();
                parameter.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parameter);
                flashOn = true;
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
