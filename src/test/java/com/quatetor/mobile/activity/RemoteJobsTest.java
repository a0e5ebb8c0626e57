/*
 * Drives the remote pad, the second TV remote, the ATV menu, the camera, the speech tool and the
 * keyboard screens against a Receiver on loopback. Before each test, connect() resets the
 * RemoteControl singleton and starts a Receiver named Box with two apps. It then creates
 * UdpService and waits until the address is selected and the TCP state reads 1. Each test presses
 * views and uses expect() to wait for the matching Receiver event. Two shadows change platform
 * behaviour for every test here: YuvJpeg encodes preview frames to JPEG, and RealSleep makes
 * SystemClock.sleep block the thread. MediaFiles backs MediaStore inserts with real files.
 */
package com.quatetor.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.quatetor.mobile.AppHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.app.Dialog;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.bus.RemoteControl;
import com.quatetor.mobile.common.AppState;
import com.quatetor.mobile.dialog.RemoteControlDialog;
import com.torsavel.mobile.R;
import com.torsavel.mobile.bean.AppDataInfo;
import com.torsavel.mobile.common.AppConfig;
import com.torsavel.mobile.component.net.TcpConnectManager;
import com.torsavel.mobile.component.net.UdpService;
import com.torsavel.mobile.component.view.FadingTextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSensor;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

import receiver.Receiver;

/** The remote-control jobs against the receiver stand-in, connected over loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RemoteJobsTest.RealSleep.class, RemoteJobsTest.YuvJpeg.class})
public class RemoteJobsTest {
    /** The phone's JPEG encoder, for the camera's preview frames: the luma plane as a grey JPEG. */
    @Implements(YuvImage.class)
    public static class YuvJpeg {
        /**
         * The YuvImage being shadowed; its byte data is the source of the pixels.
         */
        @RealObject
        YuvImage yuv;

        @Implementation
        protected boolean compressToJpeg(Rect r, int quality, OutputStream out) throws IOException {
            BufferedImage img = new BufferedImage(r.width(), r.height(), BufferedImage.TYPE_BYTE_GRAY);
            // Arrays.copyOf cuts the buffer to exactly width × height bytes, which is the length
            // setDataElements expects for a one-band image.
            img.getRaster().setDataElements(0, 0, r.width(), r.height(), Arrays.copyOf(yuv.getYuvData(), r.width() * r.height()));
            return ImageIO.write(img, "jpeg", out);
        }
    }

    /** SystemClock.sleep waits as on a phone, so the presenter's heartbeat keeps its 1 s pace. */
    @Implements(value = SystemClock.class, isInAndroidSdk = false)
    public static class RealSleep extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long ms) {
            try {
                // Blocks the calling thread for real time instead of only advancing Robolectric's
                // paused clock.
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns early, so callers can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
        }
    }

    // Created in connect() and stopped in disconnect() for every test.
    private Receiver rx;
    private ServiceController<UdpService> udp;

    @Before
    public void connect() throws Exception {
        // A fresh RemoteControl, as at app start: its 1.5 s guards hold uptimes of earlier tests' clocks.
        java.lang.reflect.Field remote = RemoteControl.class.getDeclaredField("instance");
        remote.setAccessible(true);
        remote.set(null, null);
        // The two announced apps are what the app-list test expects: a count of 2, with Music at
        // position 1 in the order given here.
        rx = new Receiver("--name", "Box", "--apps", "Video=com.example.video,Music=com.example.music").start();
        AppConfig.pendingUdpTarget = "127.0.0.1";
        // Cleared so the wait below cannot be satisfied by an address left from an earlier test.
        AppConfig.currentSelectedIp = null;
        // Only created, not started with a command; the connection is made through RemoteControl
        // next.
        udp = Robolectric.buildService(UdpService.class).create();
        RemoteControl.getInstance().connectByPinOrIp("127.0.0.1");
        // Both conditions are required: the address must be selected and TcpConnectManager must
        // report state 1.
        waitFor(() -> "127.0.0.1".equals(AppConfig.currentSelectedIp) && TcpConnectManager.getConnectState() == 1);
        AppState.deviceIp = "127.0.0.1";
    }

    @After
    public void disconnect() {
        // The service is destroyed before the Receiver stops.
        udp.destroy();
        rx.stop();
    }

    // Asks the Receiver with a 1 ms timeout on each check, so waitFor's repeated checks decide how
    // long the test waits. An interruption is rethrown unchecked so the lambda still returns only
    // a boolean.
    void expect(String event) throws InterruptedException {
        waitFor(() -> {
            try {
                return rx.remote.await(event, 1);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
    }

    // Sends a single-pointer event with meta state 0 and equal down and event times. The event is
    // recycled after dispatch, so views must not keep a reference to it.
    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void remotePad_capabilitiesKeysStripMousePadKeypadAndPowerOffCountdown() throws Exception {
        ActivityController<RemoteControlActivity> c = Robolectric.buildActivity(RemoteControlActivity.class).setup();
        RemoteControlActivity a = c.get();
        // The session must have started before the capability-driven views below are checked.
        expect("remote session started");
        View power = a.findViewById(R.id.btn_poweroff);
        waitFor(() -> power.getVisibility() == View.VISIBLE);
        ProgressBar volume = a.findViewById(R.id.progressbar_vol);
        // The bar is expected at 7 of 15 here; a volume-up key then moves it to 8.
        assertEquals(15, volume.getMax());
        assertEquals(7, volume.getProgress());

        a.findViewById(R.id.btn_key_home).performClick();
        expect("key 1");
        a.findViewById(R.id.btn_vol_up).performClick();
        expect("key 15");
        assertEquals(8, volume.getProgress());
        View strip = a.findViewById(R.id.bottom_panel);
        // Touches the strip at its horizontal middle, 1 pixel down. The Receiver's event must
        // begin with x 960, so the strip's middle maps to 960 in the receiver's coordinates.
        touch(strip, MotionEvent.ACTION_DOWN, strip.getMeasuredWidth() / 2f, 1);
        expect("touch kind 2 mode 0 action 0 pointers 1 (960,");
        // Lifts the finger so the strip's gesture ends before the mode changes.
        touch(strip, MotionEvent.ACTION_UP, strip.getMeasuredWidth() / 2f, 1);
        a.findViewById(R.id.btn_touch_mode).performClick();
        // Runs the layout change from the mode switch before the touch pad is used.
        shadowOf(Looper.getMainLooper()).idle();
        touch(a.findViewById(R.id.touch_pad), MotionEvent.ACTION_DOWN, 0, 0);
        // The pad's top-left corner is expected to arrive as (0,0).
        expect("touch kind 2 mode 0 action 0 pointers 1 (0,0)");

        a.findViewById(R.id.btn_mouse_mode).performClick();
        touch(a.findViewById(R.id.mouse_pad), MotionEvent.ACTION_DOWN, 30, 40);
        // Mouse coordinates arrive as floats, unchanged from the touch point.
        expect("mouse action 0 at 30.0,40.0");

        new RemoteControlDialog(a).show();
        // The dialog is found through Robolectric's record of the latest dialog shown.
        ShadowDialog.getLatestDialog().findViewById(R.id.keycode_dpad_center).performClick();
        expect("key 14");
        ShadowDialog.getLatestDialog().dismiss();

        a.findViewById(R.id.btn_key_mode).performClick();
        power.performClick();
        Dialog countdown = ShadowDialog.getLatestDialog();
        // One second into the countdown the label reads 4. Four more seconds bring it to its end,
        // where key 20 is sent and the screen finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("4", ((TextView) countdown.findViewById(R.id.tv_count)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        expect("key 20");
        assertTrue(a.isFinishing());
    }

    @Test
    public void remotePad_afterStopStillListsTheReceiversAppsAndLaunchesOne() throws Exception {
        ActivityController<RemoteControlActivity> c = Robolectric.buildActivity(RemoteControlActivity.class).setup();
        // Takes the screen through a full stop and restart before it is used, so the app list must
        // still work after onStop.
        c.pause().stop().restart().start().resume();
        RemoteControlActivity a = c.get();
        a.findViewById(R.id.btn_get_apps).performClick();
        expect("app list sent: 2");
        GridView grid = a.findViewById(R.id.app_grid);
        // The adapter is set asynchronously, so the wait covers both its absence and a partial
        // count.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        assertEquals("Music", ((AppDataInfo) grid.getAdapter().getItem(1)).appName);
        // Clicks position 1 (Music) with a null view and id 1.
        grid.performItemClick(null, 1, 1);
        expect("launch com.example.music");
    }

    @Test
    public void tvRemoteV2_showsThePowerBarFromTheReceiverAndSendsItsKeys() throws Exception {
        AppConfig.receiverAtv = 0;
        ActivityController<RemoteControlActivityV2> c = Robolectric.buildActivity(RemoteControlActivityV2.class).setup();
        RemoteControlActivityV2 a = c.get();
        expect("remote session started");
        View powerOff = a.findViewById(com.quatetor.mobile.R.id.layout_dialog);
        waitFor(powerOff::isShown);
        // Each pair is a view id and the key code the Receiver must report when that view is
        // clicked, checked in order.
        int[][] keys = {{com.quatetor.mobile.R.id.layout_key_f, 1}, {com.quatetor.mobile.R.id.iv_key_e, 12},
                {com.quatetor.mobile.R.id.layout_key_a, 14}, {com.quatetor.mobile.R.id.text_key_k, 16},
                {com.quatetor.mobile.R.id.layout_key_h, 2}, {com.quatetor.mobile.R.id.text_key_p, 21}};
        for (int[] k : keys) {
            a.findViewById(k[0]).performClick();
            expect("key " + k[1]);
        }
        powerOff.performClick();
        // Five seconds of countdown end with the power key and the screen finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        expect("key 20");
        assertTrue(a.isFinishing());
    }

    @Test
    public void tvRemoteV2_turnedDuringThePowerOffCountdownLeavesTheReceiverOn() throws Exception {
        AppConfig.receiverAtv = 0;
        ActivityController<RemoteControlActivityV2> c = Robolectric.buildActivity(RemoteControlActivityV2.class).setup();
        expect("remote session started");
        View powerOff = c.get().findViewById(com.quatetor.mobile.R.id.layout_dialog);
        waitFor(powerOff::isShown);
        powerOff.performClick();
        Dialog countdown = ShadowDialog.getLatestDialog();
        // Rebuilds the activity mid-countdown; the old screen's dialog must no longer be showing.
        c.recreate();
        assertFalse("countdown still showing", countdown.isShowing());
        // Six seconds exceed the five-second countdown, so any pending power key would have been
        // sent by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // A later key is awaited so that events sent before it have reached the Receiver before
        // the list is checked.
        c.get().findViewById(com.quatetor.mobile.R.id.layout_key_f).performClick();
        expect("key 1");
        // The Receiver appends events from its own thread, so the list is read under its lock.
        synchronized (rx.remote.events) {
            assertFalse("power key sent", rx.remote.events.contains("key 20"));
        }
    }

    @Test
    public void atvMenu_sendsKeysStartsMirroringAndPowersOff() throws Exception {
        // Overlay and audio permission are granted beforehand so starting the mirror needs no
        // further prompt.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AppState.deviceName = "Box";
        ActivityController<ATVMenuActivity> c = Robolectric.buildActivity(ATVMenuActivity.class).setup();
        ATVMenuActivity a = c.get();
        assertEquals("127.0.0.1", ((TextView) a.findViewById(com.quatetor.mobile.R.id.connected_dev_ip_text)).getText().toString());
        a.findViewById(com.quatetor.mobile.R.id.atv_btn_home).performClick();
        expect("key 1");
        a.findViewById(com.quatetor.mobile.R.id.atv_key_21).performClick();
        expect("key 21");

        // mirroring starts at most once in 1.5 s from boot time
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        a.findViewById(com.quatetor.mobile.R.id.mirror_layout).performClick();
        Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
        // Answers the screen-capture request with RESULT_OK and an empty data intent.
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, new Intent());
        assertTrue(rx.await(120, 10000));
        waitFor(() -> a.findViewById(com.quatetor.mobile.R.id.mirroring_layout).getVisibility() == View.VISIBLE);

        // one stop of the running mirror sends one stop request: the handler of its reply sends no second one
        waitFor(() -> RemoteControl.getInstance().getMirrorStatus2() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        a.findViewById(com.quatetor.mobile.R.id.atv_mirror_toggle).performClick();
        // Runs at most one main-looper task every 50 ms for about 1 s. This gives the Receiver's
        // reply time to arrive and be handled before the count.
        for (int i = 0; i < 20; i++) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            Thread.sleep(50);
        }
        synchronized (rx.received) {
            // Exactly one received entry may begin with "122:".
            assertEquals(1, rx.received.stream().filter(r -> r.startsWith("122:")).count());
        }
        // Once stopped, the mirror entry is shown again.
        assertEquals(View.VISIBLE, a.findViewById(com.quatetor.mobile.R.id.mirror_layout).getVisibility());

        a.findViewById(com.quatetor.mobile.R.id.btn_poweroff).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        expect("key 20");
        c.pause().stop().destroy();
    }

    /** MediaStore's images, written as files under external storage at their relative path. */
    public static class MediaFiles extends ContentProvider {
        int count;

        @Override
        public Uri insert(Uri uri, ContentValues v) {
            File f = new File(Environment.getExternalStorageDirectory(), v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)
                    + "/" + v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            // Creates the relative-path folders, so the later FileOutputStream does not fail for a
            // missing parent.
            f.getParentFile().mkdirs();
            Uri item = Uri.withAppendedPath(uri, "" + count++);
            // The stream is opened only when the app asks for it, each time it asks.
            shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(item, () -> {
                try {
                    return new FileOutputStream(f);
                } catch (FileNotFoundException e) {
                    throw new RuntimeException(e);
                }
            });
            return item;
        }

        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 1; }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    }

    @Test
    public void camera_streamsFramesTalksAndShowsThePhotoOnTheReceiver() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers MediaFiles under the authority "media", which is MediaStore's, so the app's
        // image inserts land in it.
        Robolectric.setupContentProvider(MediaFiles.class, "media");
        ActivityController<CameraActivity> c = Robolectric.buildActivity(CameraActivity.class).setup();
        CameraActivity a = c.get();
        // the screen's buttons share a one-second debounce from boot time
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        a.findViewById(R.id.btn_start_camera).performClick();
        expect("camera status 1");
        // the camera hands in an NV21 preview frame
        byte[] nv21 = new byte[CameraActivity.previewWidth * CameraActivity.previewHeight * 3 / 2];
        for (int i = 0; i < nv21.length; i++) {
            // A varying byte pattern, so the frame is not a flat image.
            nv21[i] = (byte) (i * 7 + i / 640);
        }
        // Delivers the frame as the camera callback would, with no camera object.
        a.onPreviewFrame(nv21, null);
        expect("camera frame ");

        View talk = a.findViewById(R.id.btn_audio_record);
        touch(talk, MotionEvent.ACTION_DOWN, 1, 1);
        expect("microphone audio ");
        touch(talk, MotionEvent.ACTION_UP, 1, 1);
        // Releasing the talk button is expected to send camera status 14.
        expect("camera status 14");

        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // A 64 × 48 red JPEG is passed in as the taken photo, again with no camera object.
        a.onPictureTaken(jpeg.toByteArray(), null);
        expect("photo shown ");
        // Moves past the shared one-second button debounce before the close button is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        a.findViewById(R.id.btn_close_photo_taken).performClick();
        expect("photo closed");
        c.pause().stop().destroy();
    }

    @Test
    public void speechTool_sendsModesGyroClickPageKeysHeartbeatAndExit() throws Exception {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Both sensors are added to the shadow manager, so the screen can find and register for
        // them.
        shadowOf(sm).addSensor(gyro);
        shadowOf(sm).addSensor(accel);
        ActivityController<SpeechToolActivity> c = Robolectric.buildActivity(SpeechToolActivity.class).setup();
        SpeechToolActivity a = c.get();

        a.findViewById(R.id.btn_search_light).performClick();
        expect("mode spotlight");
        View doButton = a.findViewById(R.id.btn_do);
        touch(doButton, MotionEvent.ACTION_DOWN, 5, 5);
        // Accelerometer readings are sent while the do button is held, then a gyroscope reading
        // whose three values the Receiver must echo.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel).setValues(new float[]{1f, 0f, 9f}).build());
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel).setValues(new float[]{2f, 0f, 9f}).build());
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyro).setValues(new float[]{0.5f, 0.25f, 1.5f}).build());
        expect("gyro 0.5 0.25 1.5");
        touch(doButton, MotionEvent.ACTION_UP, 5, 5);

        a.findViewById(R.id.btn_mouse).performClick();
        expect("mode mouse");
        touch(doButton, MotionEvent.ACTION_DOWN, 5, 5);
        // In mouse mode, a press sends a click carrying the last gyroscope values, 0.5 0.25 1.5.
        expect("click 0.5 0.25 1.5");
        a.findViewById(R.id.btn_next_page).performClick();
        expect("key 18");

        // the heartbeat goes on after a pause
        c.pause().resume();
        int before = rx.remote.heartbeats;
        // Requires at least two beats after the pause and resume, not one already in flight.
        waitFor(() -> rx.remote.heartbeats > before + 1);

        c.pause().stop().destroy();
        // Destroying the screen is expected to send the exit event.
        expect("presenter exit");
    }

    /** Text typed on the phone reaches the receiver as text, the added part each time. */
    @Test
    public void keyboard_sendsTypedText() throws Exception {
        KeyboardActivity a = Robolectric.buildActivity(KeyboardActivity.class).setup().get();
        TextView field = a.findViewById(R.id.text_feedback_chars);
        // The whole text is sent on the first change.
        field.setText("Hello");
        expect("text Hello");
        field.append(" TV");
        // Only the appended part " TV" is sent, so the event is "text " followed by " TV", with
        // two spaces.
        expect("text  TV");
        // the same field built from a layout that gives it text
        new FadingTextView(a, Robolectric.buildAttributeSet().addAttribute(android.R.attr.text, "Hi").build());
    }
}
