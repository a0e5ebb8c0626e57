/*
 * Tracks screen on, screen off and unlock broadcasts through one static receiver and forwards them
 * to one static listener. register stores the application context and registers the receiver for
 * the three actions, and unregister releases both and clears the listener. setListener replays the
 * current screen state at once through isScreenOn2, which reads the power service. isScreenOn2
 * reports -1 while no context is stored. All state is static, so the process shares a single
 * receiver, listener and context.
 */
package com.torsavel.mobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

/**
 * 屏幕开关与解锁广播管理;
 */
public class ScreenStateManager {

	private static ScreenStateReceiver screenReceiver;
	private static ScreenStateListener listener;
	private static Context appContext;

	public interface ScreenStateListener {
		public void onScreenOff();

		public void onScreenOn();

		public void onUserPresent();
	}

	/**
	 * screen state:
	 * 开屏 = 1;
	 * 息屏 = 0;
	 * 异常 = -1;
	 *
	 * @return
	 */
	public static int isScreenOn2() {
		// No context is stored before register, or after unregister clears it, so the state is
		// reported as -1.
		if (appContext == null) {
			return -1; // 未注册
		}
		PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
		boolean ret = pm.isScreenOn();
		if (ret) {
			return 1;
		} else {
			return 0;
		}
	}

	public static void register(Context context) {
		if (screenReceiver == null) {
			screenReceiver = new ScreenStateReceiver();
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);

		// With a null context the receiver object is created but not registered, and appContext
		// stays null, so isScreenOn2 keeps returning -1.
		if (context != null) {
			appContext = context.getApplicationContext();
			context.getApplicationContext().registerReceiver(screenReceiver, filter);
		}
	}

	public static void unregister() {
		if (appContext != null && screenReceiver != null) {
			appContext.unregisterReceiver(screenReceiver);
			screenReceiver = null;
			appContext = null;
		}
		// The listener is cleared even when no receiver was registered, so later broadcasts and
		// setListener replays stop reaching the old listener.
		listener = null;
	}

	/**
	 * 设置监听, 并在如果已经开屏或息屏监听, 立即触发相应的事件回调
	 *
	 * @param l
	 */
	public static void setListener(ScreenStateListener l) {
		ScreenStateManager.listener = l;
		if (ScreenStateManager.listener == null) {
			return;//如果为空, 不走后面的代码,直接返回
		}

		// When the state is -1 because nothing is registered, neither callback fires.
		if (isScreenOn2() == 1) {
			listener.onScreenOn();
		} else if (isScreenOn2() == 0) {
			listener.onScreenOff();
		}
	}

	/**
	 * 广播接收
	 */
	private static class ScreenStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts that arrive while no listener is set are dropped, not queued for a later
			// listener.
			if (listener == null) {
				return;
			}

			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				listener.onScreenOn();
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				listener.onScreenOff();
			} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
				listener.onUserPresent();
			}

		}
	}


}
