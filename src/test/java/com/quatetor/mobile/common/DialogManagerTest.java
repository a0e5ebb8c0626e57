/*
 * Queues two dialogs on the shared DialogManager and reads the one activity start it makes, which
 * must target BaseActivity. The test builds that screen from the intent and, after idling, checks
 * that only the first dialog is added. Dismissing the first with a true result and idling two
 * seconds must leave the first removed and the second added. The queue is cleared at the start
 * because INSTANCE is shared by every test in the run.
 */
package com.quatetor.mobile.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Dialogs queued with DialogManager open a container screen and show there one after another.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogManagerTest {

    /**
     * A minimal dialog with an empty TextView as its content; it binds nothing.
     */
    public static class NoticeDialog extends BaseDialogFragment {
        @Override
        protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new TextView(inflater.getContext());
        }

        @Override
        protected void bindContentView(View contentView) {
        }
    }

    @Test
    public void queuedDialogsShowOneAtATimeInTheContainer() {
        // Clears anything earlier tests left in the shared queue.
        DialogManager.INSTANCE.clear();
        NoticeDialog first = new NoticeDialog();
        NoticeDialog second = new NoticeDialog();
        DialogManager.INSTANCE.showDialog(first);
        DialogManager.INSTANCE.showDialog(second);

        // Only one started activity is read, even though two dialogs were queued.
        Intent container = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BaseActivity.class.getName(), container.getComponent().getClassName());
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class, container).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.isAdded());
        assertFalse(second.isAdded());

        first.dismissWithResult(true);
        // Two seconds of looper time give the manager room to show the next queued dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(first.isAdded());
        assertTrue(second.isAdded());
        controller.pause().stop().destroy();
    }
}
