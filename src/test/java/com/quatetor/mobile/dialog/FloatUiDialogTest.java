/*
 * Shows the floating-UI dialog on a plain Activity and taps its switches with real touch events.
 * Each of the three switches must then read 0 both in its stored preference and in the matching
 * AppState field. The second test selects a receiver whose capabilities leave the remote layout
 * hidden while the float ball switch stays visible. Before each test the cached preferences are
 * dropped; after each test the device list and selection are cleared, so no state carries from one
 * test to the next.
 */
package com.quatetor.mobile.dialog;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.quatetor.mobile.common.AppState;
import com.quatetor.mobile.util.PrefsHelper;
import com.torsavel.mobile.R;
import com.torsavel.mobile.common.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The floating-UI options: each switch stores its preference and the AppState value the
 * services read, and the receiver's capability bits hide the remote option.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatUiDialogTest {

    /**
     * Each call builds a fresh Activity to host a new dialog.
     */
    private FloatUiDialog show() {
        FloatUiDialog dialog = new FloatUiDialog(Robolectric.buildActivity(Activity.class).setup().get());
        dialog.show();
        return dialog;
    }

    /**
     * Sends a down and an up at (5, 5), 50 ms apart with the same down time, so the view's own
     * touch handling turns them into a click.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Before
    public void freshPreferences() throws Exception {
        // PrefsHelper caches the first test's preferences in a static field; each test starts from its own defaults.
        java.lang.reflect.Field prefs = PrefsHelper.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        // The field is static, so it is read and written with a null target.
        prefs.set(null, null);
    }

    @After
    public void forgetReceiver() {
        // Clears the device list and selected IP so the next test sees no receiver.
        AppConfig.clearDevices();
        AppConfig.currentSelectedIp = null;
    }

    @Test
    public void switchesStorePreferenceAndState() {
        FloatUiDialog dialog = show();

        // Each switch is expected to start on and turn off after one tap. The checks below pass 1
        // as the default, so a preference that was never stored would fail.
        tap(dialog.findViewById(R.id.switch_zk_ball));
        tap(dialog.findViewById(R.id.switch_local_mark));
        tap(dialog.findViewById(R.id.switch_float_remote));

        assertEquals(Integer.valueOf(0), PrefsHelper.getPrefFromApp("spkey_zk_ball", 1));
        assertEquals(0, AppState.floatBallEnabled);
        assertEquals(Integer.valueOf(0), PrefsHelper.getPrefFromApp("spkey_local_mark", 1));
        assertEquals(0, AppState.localMarkEnabled);
        assertEquals(Integer.valueOf(0), PrefsHelper.getPrefFromApp("spkey_float_remote", 1));
        assertEquals(0, AppState.floatRemoteEnabled);
    }

    @Test
    public void receiverWithoutRemoteHidesTheRemoteOption() {
        AppConfig.addDevice("Box", "127.0.0.1", 0, (byte) 0, (byte) 0, (byte) 0, (byte) 7, (byte) 16, 1 << 11, null, 0);
        AppConfig.currentSelectedIp = "127.0.0.1";

        FloatUiDialog dialog = show();

        // Only the remote row is hidden; the float ball switch stays visible.
        assertEquals(View.GONE, dialog.findViewById(R.id.layout_float_remote).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.switch_zk_ball).getVisibility());
    }
}
