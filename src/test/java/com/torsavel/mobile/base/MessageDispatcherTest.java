/*
 * Checks that MessageDispatcher delivers one message to each registered screen, and that a screen
 * stops receiving after its id is handed to another handler that is then unregistered. Both
 * activities take an id from registerCaller in onCreate and register a main-looper Handler that
 * records message codes. After each send the test idles the main looper so the posted messages are
 * handled before the assertions.
 */
package com.torsavel.mobile.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * A plain Application replaces the one in the manifest, so only the dispatcher and these two
 * screens take part.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MessageDispatcherTest {

    /** Screens that join the dispatcher straight from onCreate, as the app's screens do. */
    public static class FirstScreen extends Activity {
        final List<Integer> got = new ArrayList<>();
        int id;

        /**
         * Each call makes a new main-looper handler that appends msg.what to this screen's list.
         */
        Handler recorder() {
            return new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    got.add(msg.what);
                }
            };
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            id = MessageDispatcher.getInstance().registerCaller(2);
            MessageDispatcher.getInstance().register(id, recorder());
        }
    }

    public static class SecondScreen extends FirstScreen {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // super.onCreate has already registered once, so this screen registers twice and keeps
            // the second id. The test still expects one recorded code per message: two after two
            // messages.
            super.onCreate(savedInstanceState);
            id = MessageDispatcher.getInstance().registerCaller(2);
            MessageDispatcher.getInstance().register(id, recorder());
        }
    }

    @Test
    public void everyRegisteredScreenGetsTheMessage() {
        FirstScreen first = Robolectric.buildActivity(FirstScreen.class).create().get();
        SecondScreen second = Robolectric.buildActivity(SecondScreen.class).create().get();
        // Different ids show that each registerCaller call hands out a new one.
        assertNotEquals(first.id, second.id);

        MessageDispatcher.getInstance().sendMessage(4239, "127.0.0.1");
        ShadowLooper.idleMainLooper();
        assertEquals(1, first.got.size());
        assertEquals(4239, (int) second.got.get(0));

        Handler gone = new Handler(Looper.getMainLooper());
        // gone takes first's id and is then unregistered. first's count staying at 1 afterwards
        // shows its recorder gets nothing from 4255.
        MessageDispatcher.getInstance().register(first.id, gone);
        MessageDispatcher.getInstance().unregister(gone);
        MessageDispatcher.getInstance().sendEmptyMessage(4255);
        ShadowLooper.idleMainLooper();
        assertEquals(1, first.got.size());
        assertEquals(2, second.got.size());
    }
}
