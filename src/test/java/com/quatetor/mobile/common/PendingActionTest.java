/*
 * Sets a pending action on a connected screen, then feeds it the receiver's dialog codes 6 and 7.
 * After code 6 a dialog must be showing. After code 7 that dialog must be closed and
 * RemoteControlActivity started.
 */
package com.quatetor.mobile.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.quatetor.mobile.activity.ConnectedActivity;
import com.quatetor.mobile.activity.RemoteControlActivity;
import com.torsavel.mobile.common.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * A function held back for the receiver's permission opens once the receiver accepts.
 */
@RunWith(RobolectricTestRunner.class)
public class PendingActionTest {

    @Test
    public void acceptedRemoteOpensAfterTheWait() {
        ActivityController<ConnectedActivity> controller = Robolectric.buildActivity(ConnectedActivity.class).setup();
        ConnectedActivity activity = controller.get();
        // Set before the commands arrive. This test expects value 10 to lead to
        // RemoteControlActivity once the receiver accepts.
        AppConfig.pendingAction = 10;

        // The receiver's CMD_PULLPLAY_DIALOG codes: 6 wait for its answer, 7 accepted.
        activity.handleDialogCommand(6);
        // The latest dialog is the one code 6 opened.
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        activity.handleDialogCommand(7);

        // Code 7 must both close the waiting dialog and start the held-back screen.
        assertFalse(waiting.isShowing());
        assertEquals(RemoteControlActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop().destroy();
    }
}
