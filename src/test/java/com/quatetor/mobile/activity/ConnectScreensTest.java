package com.quatetor.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quatetor.mobile.AppHost;
import com.quatetor.mobile.dialog.InputDialog;
import com.quatetor.mobile.util.PrefsHelper;
import com.torsavel.mobile.R;
import com.torsavel.mobile.common.AppConfig;
import com.torsavel.mobile.utils.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

import receiver.Receiver;

/** Connecting with a PIN and the pull-play request through the app's own screens, against the receiver stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ConnectScreensTest {
    private Receiver rx;
    /**
     * Null until home() runs. tapListed() uses that null to decide whether it still has to open
     * the home screen.
     */
    private MainActivity main;

    @Before
    public void phone() throws Exception {
        // A fresh RemoteControl, as at app start: its connect guard holds uptimes of earlier tests' clocks,
        // and counts 1.5 s from boot.
        java.lang.reflect.Field remote = app.bus.RemoteControl.class.getDeclaredField("instance");
        remote.setAccessible(true);
        remote.set(null, null);
        // Two seconds of main-looper clock is more than the 1.5 s the guard counts from boot, so
        // the first connect of the test is not held back by it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        ShadowSettings.setCanDrawOverlays(true);
        // Device list and selected IP are static, so a receiver found or chosen in an earlier test
        // would otherwise show up here.
        AppConfig.clearDevices();
        AppConfig.setCurrentSelectedIp("");
    }

    @After
    public void stop() {
        // Undoes the false that home() stores, and the 0 below undoes the 1 the push test stores,
        // so later tests start from the same preferences.
        PrefsHelper.putPrefFromApp("is_first_launch", Boolean.TRUE);
        AppHost.closeAll();
        rx.stop();
        PreferenceStore.setPreference("spkey_support_accept_pull_play", 0);
    }

    /** The stand-in, then the home screen. */
    private void home(String... args) throws Exception {
        rx = new Receiver(args).start();
        AppConfig.pendingUdpTarget = "127.0.0.1";
        // With this false, MainActivity can be opened directly as the home screen rather than
        // through the launcher screens.
        PrefsHelper.putPrefFromApp("is_first_launch", Boolean.FALSE);
        main = AppHost.open(MainActivity.class, null).get();
    }

    /** Taps the receiver's row once discovery has listed it; the first call opens the home screen. */
    private void tapListed(String... args) throws Exception {
        if (main == null) {
            home(args);
        }
        ListView list = main.findViewById(R.id.device_listview);
        Adapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // Waits at most 60 × 100 ms = 6 s for discovery to list a row. The tap below always goes
        // to row 0, so with several receivers listed only the first is tried.
        for (int i = 0; i < 60 && rows.getCount() == 0; i++) {
            AppHost.run(100);
        }
        rows.getView(0, null, list).findViewById(R.id.rl_root_item).performClick();
    }

    /**
     * Returns only when the newest dialog is of the asked type and showing. An older dialog of
     * that type, or one that has been dismissed, doesn't count. After 6 s it fails the test.
     */
    private static <T extends Dialog> T awaitDialog(Class<T> type) throws Exception {
        for (int i = 0; i < 60; i++) {
            AppHost.run(100);
            Dialog d = ShadowDialog.getLatestDialog();
            if (type.isInstance(d) && d.isShowing()) {
                return type.cast(d);
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    private static void answerPin(String pin) throws Exception {
        InputDialog ask = awaitDialog(InputDialog.class);
        ((EditText) ask.findViewById(R.id.input_edit)).setText(pin);
        ask.findViewById(R.id.btn_confirm).performClick();
    }

    /**
     * Each round does one of three things. If nothing has started, it runs the app for 100 ms. If
     * the started screen has the asked class, it opens it. If some other screen started, it
     * consumes that intent so that the next peek sees what was started after it.
     */
    private static <T extends Activity> T waitForNext(Activity from, Class<T> type) throws Exception {
        for (int i = 0; i < 60; i++) {
            Intent next = shadowOf(from).peekNextStartedActivity();
            if (next == null) {
                AppHost.run(100);
            } else if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                return AppHost.next(from);
            } else {
                shadowOf(from).getNextStartedActivity();
            }
        }
        throw new AssertionError(type.getSimpleName() + " not opened");
    }

    /** A receiver with a PIN asks for it; a wrong one shows the error, the right one connects. */
    @Test
    public void pinReceiverRefusesWrongPinAndConnectsWithRightOne() throws Exception {
        pinRefusedThenAccepted("--name", "Office", "--pin", "123456");
    }

    /** With an older receiver: the connect request and the PIN check go as datagrams, then the links open. */
    @Test
    public void olderPinReceiverChecksThePinOverUdp() throws Exception {
        pinRefusedThenAccepted("--name", "Office", "--pin", "123456", "--compat", "5");
    }

    /**
     * Runs the same wrong-then-right PIN steps for any receiver arguments, so the current and the
     * older (--compat) receiver share one test body.
     */
    private void pinRefusedThenAccepted(String... receiver) throws Exception {
        tapListed(receiver);
        answerPin("654321");
        String error = main.getString(R.string.pincode_error);
        // The wrong PIN's error is searched in the newest dialog's text, for up to 6 s, then
        // asserted, so a timeout fails here rather than passing silently.
        for (int i = 0; i < 60 && !AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(error); i++) {
            AppHost.run(100);
        }
        assertTrue(AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(error));

        // Lets 3 s of main-looper clock pass before the second tap on the same row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        tapListed();
        answerPin("123456");
        ConnectedActivity connected = waitForNext(main, ConnectedActivity.class);
        assertEquals("Office", ((TextView) connected.findViewById(R.id.connected_dev_name_text)).getText().toString());
    }

    /**
     * "Connecting…" goes away after an invalid code and after a connect request the receiver
     * takes but never answers; tapping the receiver again connects once it answers.
     */
    @Test
    public void connectingEndsAfterInvalidCodeAndUnansweredRequest() throws Exception {
        home("--name", "Den");
        EditText code = main.findViewById(R.id.edit_pincode);
        code.setText("999999");
        // Submits the code the way the keyboard's search key would, without a visible tap on any
        // button.
        code.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHost.run(300);
        assertFalse(loading());

        rx.powerOff();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        tapListed();
        AppHost.run(300);
        assertTrue(loading());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AppHost.run(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(loading());

        rx.stop();
        rx = new Receiver("--name", "Den").start();
        tapListed();
        waitForNext(main, ConnectedActivity.class);
    }

    /**
     * True only while a LoadingDialog is the newest dialog and still showing.
     */
    private static boolean loading() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof com.quatetor.mobile.dialog.LoadingDialog && d.isShowing();
    }

    /** The receiver's push opens the pull-play dialog; accepting it answers the receiver. */
    @Test
    public void pushFromReceiverShowsDialogAndAcceptReachesIt() throws Exception {
        // Lets the app accept pull-play for this test. stop() puts the preference back to 0.
        PreferenceStore.setPreference("spkey_support_accept_pull_play", 1);
        tapListed("--name", "Hall");
        waitForNext(main, ConnectedActivity.class);
        AppHost.run(500);

        rx.push(1);
        PullPlayMirrorDialogActivity ask = waitForNext(main, PullPlayMirrorDialogActivity.class);
        assertEquals(main.getString(R.string.if_accept_pull_play), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.hint_msg)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertTrue(ask.isFinishing());
        assertTrue(rx.await(171, 3000));
        assertEquals(1, rx.lastResult(171));
    }
}
