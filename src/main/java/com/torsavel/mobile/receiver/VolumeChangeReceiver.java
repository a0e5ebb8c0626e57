/*
 * Reacts to the system volume-changed broadcast for the music stream only. It compares the
 * stream's current level with the level this receiver saw last, then passes 16 to sendKeyEvent
 * when the level fell and 15 otherwise. The last level lives in the instance, so each registered
 * receiver tracks its own history.
 */
package com.torsavel.mobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

public class VolumeChangeReceiver extends BroadcastReceiver {

	private static final String TAG = VolumeChangeReceiver.class
			.getSimpleName();
	/**
	 * Starts at 0, so the first music-stream broadcast counts as a fall only if the level is 0.
	 */
	private int lastVolume = 0;
	IntentFilter intentFilter = new IntentFilter();

	public VolumeChangeReceiver() {
	}


	@Override
	public void onReceive(Context context, Intent intent) {

		final String action = intent.getAction();
		if ("android.media.VOLUME_CHANGED_ACTION".equals(action)) {
			int streamType = intent
					.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
			if (AudioManager.STREAM_MUSIC == streamType) {
				int curVolume = ((AudioManager) context
						.getSystemService(context.AUDIO_SERVICE))
						.getStreamVolume(AudioManager.STREAM_MUSIC);

				boolean volume_down = false;

				// A level of 0 counts as a fall even when it did not change: last 5 and current 3
				// gives down; last 0 and current 0 gives down; last 3 and current 5 gives 15.
				if (lastVolume > curVolume
						|| (lastVolume >= curVolume && 0 == curVolume)) {
					volume_down = true;
				}
				lastVolume = curVolume;//更新上次的音量
				sendKeyEvent(volume_down ? 16 : 15);

				Log.i(TAG, "receiver action=" + action + ", streamType="
						+ streamType + ", curVolume=" + curVolume
						+ ", vol_down=" + volume_down);

			} else {
				Log.d(TAG, "receiver action=" + action + ", streamType="
						+ streamType + ", curVolume=0");
			}

		}
	}

	private void sendKeyEvent(final int keyCode) {
	}

}
