/*
 * Reads and sets the music stream volume through the system AudioManager. On versions above
 * TIRAMISU, setVolume() wraps the change in an audio-focus request. It changes the volume only if
 * focus is granted and always abandons focus afterwards.
 */
package com.quatetor.mobile.util;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

public class VolumeUtil {

  private AudioManager audioManager;

  public VolumeUtil(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      audioManager = context.getSystemService(AudioManager.class);
    } else {
      audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }
  }

  public int getVolume() {
    return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
  }

  /**
   * The argument is passed unscaled as the stream's volume index, so it must lie within 0 and
   * getStreamMaxVolume(STREAM_MUSIC). FLAG_PLAY_SOUND plays the feedback tone.
   */
  public void setVolume(int percent) {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
      audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, percent, AudioManager.FLAG_PLAY_SOUND);
    } else {
      int ret = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
      if (ret == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, percent, AudioManager.FLAG_PLAY_SOUND);
      }
      audioManager.abandonAudioFocus(focusListener);
    }
  }

  /**
   * Only logs focus changes; nothing reacts to losing focus.
   */
  AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
    @Override
    public void onAudioFocusChange(int focusChange) {
      Log.d("VolumeUtil", "OnAudioFocusChangeListener focusChange = " + focusChange);
    }
  };
}
