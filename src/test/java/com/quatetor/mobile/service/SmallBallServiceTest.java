/*
 * Tests the floating panel service in two ways. The first test starts a Receiver on loopback,
 * connects to it through UdpService and RemoteControl, then follows the live path: the session
 * report sets the ball's count, row actions send codes that rx records, and later refreshes update
 * ActivityTracker's sessions. The second test skips the network and posts hand-built frames
 * straight onto the CMD_SMALLBALLUI_REFRESH channel to check decoding and the bottom bar states.
 * The service reads shared static state, so setUp resets it first and tearDown stops whatever each
 * test started.
 */
package com.quatetor.mobile.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quatetor.mobile.ClientApp;
import com.quatetor.mobile.activity.GiveupHostPermissionDialogActivity;
import com.quatetor.mobile.common.AppState;
import com.torsavel.mobile.R;
import com.torsavel.mobile.bean.CommandInfo;
import com.torsavel.mobile.common.ActivityTracker;
import com.torsavel.mobile.common.AppConfig;
import com.torsavel.mobile.component.net.TcpConnectManager;
import com.torsavel.mobile.component.net.UdpService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.base.core.device.DeviceItem;
import app.bus.LiveDataBus;
import app.bus.RemoteControl;
import receiver.Receiver;

/** The floating multi-receiver panel, against the receiver stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class SmallBallServiceTest {

    private Receiver rx;
    private ServiceController<UdpService> udp;
    private ServiceController<SmallBallService> ball;

    @Before
    public void setUp() {
        // These fields are static and persist between tests in one run. Each test therefore starts
        // with no sessions, channel state 0, the loopback address and the ball enabled.
        ActivityTracker.clearSessions();
        ActivityTracker.channelState = 0;
        AppState.deviceIp = "127.0.0.1";
        AppState.floatBallEnabled = 1;
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Started twice, as each screen does; frames from before the start do not reach it. */
    private void startBall() {
        ball = Robolectric.buildService(SmallBallService.class).create().startCommand(0, 1).startCommand(0, 2);
    }

    @After
    public void tearDown() {
        // Stops things in reverse order of start: ball, then udp, then rx. Each is skipped when
        // null, because the second test never builds udp or rx and nulls ball after destroying it
        // itself.
        if (ball != null) {
            ball.destroy();
        }
        if (udp != null) {
            udp.destroy();
        }
        if (rx != null) {
            rx.stop();
        }
    }

    /**
     * Polls the condition for up to 10 s of real time. Each round advances the main looper by 50
     * ms so posted UI work runs, then sleeps 20 ms so network threads get real time. A condition
     * still false at the deadline fails the test with "timed out".
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    private static void touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, 5, 5, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Returns the most recently added overlay view, measured and laid out at 600 by 1000. A
     * RecyclerView attaches its row views during layout, so each call lays rows out for the
     * current data.
     */
    private static View window() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        View w = views.get(views.size() - 1);
        w.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        w.layout(0, 0, 600, 1000);
        return w;
    }

    /**
     * Child view i of the list. getChildAt gives null past the last child, and the waits below
     * rely on that to tell how many rows exist.
     */
    private static View row(int i) {
        return ((RecyclerView) window().findViewById(R.id.rv_floatview)).getChildAt(i);
    }

    private static String name(int i) {
        return ((TextView) row(i).findViewById(R.id.tv_client_name)).getText().toString();
    }

    /**
     * Asks rx.panel for n codes with a 5000 limit, requires exactly n back, and returns the
     * newest. n counts every code sent since the test began, so each call passes the next number.
     */
    private String lastCode(int n) throws InterruptedException {
        List<String> codes = rx.panel.await(n, 5000);
        assertEquals(n, codes.size());
        return codes.get(n - 1);
    }

    @Test(timeout = 60000)
    public void ballListsTheSessionAndEachRowActionReachesTheReceiver() throws Exception {
        // The Receiver is named Box with members Desk and Table; counting the name, that makes
        // three entries, which is the count the ball must show.
        rx = new Receiver("--name", "Box", "--members", "Desk,Table").start();
        AppConfig.pendingUdpTarget = "127.0.0.1";
        udp = Robolectric.buildService(UdpService.class).create();
        RemoteControl.getInstance().connectByPinOrIp("127.0.0.1");
        waitFor(() -> "127.0.0.1".equals(AppConfig.currentSelectedIp) && TcpConnectManager.getConnectState() == 1);
        startBall();

        // The receiver reports its session: the ball shows the member count.
        rx.panel(1);
        View floating = window();
        TextView count = floating.findViewById(R.id.sub_text);
        waitFor(() -> "3".equals(count.getText().toString()) && window().getVisibility() == View.VISIBLE);

        // A tap opens the panel (code 7) with one row per member.
        touch(window(), MotionEvent.ACTION_DOWN);
        touch(window(), MotionEvent.ACTION_UP);
        // The tap on the ball is the first code recorded in this test; only its prefix is checked.
        assertTrue(lastCode(1).startsWith("7 "));
        // Rows are indexed from 0, so Desk and Table are rows 1 and 2.
        waitFor(() -> row(2) != null && "Table".equals(name(2)));
        assertEquals("Desk", name(1));

        // Each row action goes out with its code and the row's address and states.
        touch(row(1).findViewById(R.id.tv_client_name), MotionEvent.ACTION_DOWN);
        touch(row(1).findViewById(R.id.tv_client_name), MotionEvent.ACTION_UP);
        waitFor(() -> rx.panel.codes.size() >= 2);
        assertEquals("1 0,10,0,0,0,0", lastCode(2));
        // The row is looked up again, and only once it exists, before every action instead of
        // being held in a variable.
        waitFor(() -> row(1) != null);
        row(1).findViewById(R.id.img_lock).performClick();
        assertEquals("2 0,10,0,0,0,0", lastCode(3));
        waitFor(() -> row(1) != null);
        // The long click and the plain click on the look icon send different codes, 18 then 17.
        // The last field reads 0 after the long click and 1 after the plain one.
        row(1).findViewById(R.id.img_look).performLongClick();
        assertEquals("18 0,10,1,0,0,0", lastCode(4));
        waitFor(() -> row(1) != null);
        row(1).findViewById(R.id.img_look).performClick();
        assertEquals("17 0,10,1,0,0,1", lastCode(5));
        waitFor(() -> row(2) != null);
        row(2).findViewById(R.id.img_disconnect).performClick();
        // Disconnecting Table, which is row 2, sends code 21 with 11 in the second field, where
        // Desk's codes carry 10.
        assertEquals("21 0,11,0,0,0,0", lastCode(6));

        // The later refresh drops the member and carries the new states.
        waitFor(() -> ActivityTracker.getSessionCount() == 2 && row(2) == null);
        DeviceItem desk = ActivityTracker.getSessionList().get(1);
        assertEquals(1, desk.playStatus);
        assertEquals(1, desk.lockStatus);
        assertEquals(1, desk.lookState);
        assertEquals(1, desk.lookMode);

        // Handing the host role to Desk asks first, then sends code 3.
        waitFor(() -> row(1) != null);
        row(1).findViewById(R.id.img_host).performClick();
        // The host button starts an activity, so the main looper runs for 200 ms before the
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent dialog = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GiveupHostPermissionDialogActivity.class.getName(), dialog.getComponent().getClassName());
        // Building the activity from the captured intent shows its confirmation dialog, which then
        // becomes the latest dialog.
        Robolectric.buildActivity(GiveupHostPermissionDialogActivity.class, dialog).setup();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btn_confirm).performClick();
        assertEquals("3 0,10,1,0,0,0", lastCode(7));
        // Host status moves from index 0 to Desk at index 1 once the receiver answers.
        waitFor(() -> ActivityTracker.getSessionList().get(1).hostStatus == 1
                && ActivityTracker.getSessionList().get(0).hostStatus == 0);

        // A receiver silent for ten seconds or more hides the ball.
        assertEquals(View.VISIBLE, floating.getVisibility());
        // 12000 is past the limit. The looper is run after the post so the service handles the
        // value before the check.
        LiveDataBus.getInstance().getChannel("SMALLBALLUI_TIMEOUT", Long.class).setValue(12000L);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, floating.getVisibility());
    }

    /** A refresh frame: selector, the declared body length, then bytes at their offsets. */
    private static CommandInfo frame(int selector, int bodyLen, int... offsetValue) {
        CommandInfo info = new CommandInfo();
        java.util.Arrays.fill(info.buffer, 13, info.buffer.length, (byte) 9);   // stale bytes from an earlier frame
        info.buffer[1] = (byte) selector;
        info.buffer[7] = (byte) bodyLen;
        // offsetValue holds pairs of offset then value. The loop bound skips a trailing unpaired
        // value.
        for (int i = 0; i + 1 < offsetValue.length; i += 2) {
            info.buffer[offsetValue[i]] = (byte) offsetValue[i + 1];
        }
        return info;
    }

    /**
     * Posts the frame on the main thread and runs the main looper, so the service has handled it
     * before the next assertion.
     */
    private static void post(CommandInfo info) {
        LiveDataBus.getInstance().getChannel("CMD_SMALLBALLUI_REFRESH", CommandInfo.class).setValue(info);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test(timeout = 20000)
    public void refreshFrames_decodeMembersWithinTheDeclaredLengthAndDriveTheBall() {
        // No connection is made here; every frame goes straight onto the bus channel.
        startBall();

        // A full member record: address, name, states, look and disconnect bytes.
        post(frame(1, 109, 13, 3, 14, 17, 15, 3, 16, 'D', 17, 'e', 18, 'n', 96, 0, 97, 1, 98, 1, 99, 0, 100, 0,
                117, 1, 118, 1, 119, 2, 120, 0, 121, 1));
        // The member lands at index 0; its name comes from the three characters set at offsets 16
        // to 18.
        DeviceItem den = ActivityTracker.getSessionList().get(0);
        assertEquals("Den", den.name);
        assertEquals(3, den.ip3);
        assertEquals(17, den.ip4);
        assertEquals(1, den.playStatus);
        assertEquals(1, den.lockStatus);
        assertEquals(1, den.lookVisibility);
        assertEquals(1, den.lookState);
        assertEquals(2, den.lookMode);
        assertEquals(1, den.disconnectStatus);

        // A record that declares fewer bytes than its fields is dropped, whatever the buffer holds.
        post(frame(1, 80, 13, 4, 14, 1, 15, 1, 16, 'X', 100, 1));
        // The count stays 1 because the 80-byte frame added nothing.
        assertEquals(1, ActivityTracker.getSessionCount());
        // One that stops before the extras keeps the earlier look bytes, not the stale ones.
        post(frame(1, 106, 13, 3, 14, 17, 15, 3, 16, 'D', 17, 'e', 18, 'n', 100, 0));
        // This frame leaves offsets 117 to 121 at 9. A lookMode still at 2 shows that the value
        // from the first frame survives.
        assertEquals(2, ActivityTracker.getSessionList().get(0).lookMode);

        // Bottom bar (2): the channel is up and the ball shows; 3 hides it, 4 brings it back, 0 clears the list.
        post(frame(2, 104, 104, 0, 106, 1));
        View window = window();
        assertEquals(1, ActivityTracker.channelState);
        assertEquals(View.VISIBLE, window.getVisibility());
        post(frame(3, 0));
        assertEquals(0, ActivityTracker.channelState);
        assertEquals(View.GONE, window.getVisibility());
        post(frame(4, 0));
        assertEquals(1, ActivityTracker.channelState);
        post(frame(0, 0));
        assertEquals(0, ActivityTracker.getSessionCount());

        // Stopped, it lets go: the app can start it again and old frames no longer reach it.
        ball.destroy();
        // Nulled so tearDown does not destroy the service a second time.
        ball = null;
        assertNull(ClientApp.getInstance().smallBallService);
        post(frame(3, 0));
        // Channel state was 1 after selector 4, and selector 3 would set it to 0. Reading 1 here
        // shows the destroyed service no longer handles the channel.
        assertEquals(1, ActivityTracker.channelState);
    }
}
