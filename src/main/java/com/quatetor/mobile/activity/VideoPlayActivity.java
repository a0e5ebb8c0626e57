/*
 * Drives playback of one video on the remote device and mirrors the device's state on screen.
 * onCreate reads the video's name, duration and list index from the intent, builds the controls
 * and registers messageHandler with MessageDispatcher; from then on, status codes arriving there
 * set isPlaying, the play button icon, the status text and the progress bar, until onDestroy
 * unregisters it. Most buttons only send commands through RemoteControl and wait for the replies
 * to change the screen, while previous and next update it themselves once startMedia2 succeeds.
 * The start, stop and timeout replies and onResume each set ConfirmWaiter to 1 and notify it,
 * releasing a thread waiting on that object.
 */
package com.quatetor.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.bus.RemoteControl;
import com.quatetor.mobile.common.AppState;
import com.quatetor.mobile.common.BaseActivity;
import com.quatetor.mobile.util.AndroidUtils;
import com.torsavel.mobile.R;
import com.torsavel.mobile.base.ActivityHandler;
import com.torsavel.mobile.base.MessageDispatcher;
import com.torsavel.mobile.bean.MediaLibrary;
import com.torsavel.mobile.common.ConfirmWaiter;

/**
 * Remote-control screen for one video on the device. It handles play/pause, volume, seek, and
 * previous/next within AppState.videos, and its state follows status messages from
 * MessageDispatcher.
 */
public class VideoPlayActivity extends BaseActivity {

	private static final String TAG = VideoPlayActivity.class.getSimpleName();

	private String videoPath = null;
	private String videoName = null;
	/**
	 * duration and curPosition share the units of the SeekBar, whose max is the duration, so
	 * progress values, reported positions and seek targets are on one scale.
	 */
	private int duration = 0, curPosition = 0;
	/**
	 * lastPlayClick times the play/pause button alone; lastSkipClick is shared by previous and
	 * next, so one accepted skip locks both for 3000 ms.
	 */
	private long lastPlayClick = 0;
	private long lastSkipClick = 0;
	/**
	 * Index into AppState.videos of the current video; previous and next move it by one.
	 */
	private int videoIndex = 0;
	/**
	 * isSeeking is true while the user drags the progress bar and for about a second after
	 * release, which keeps progress updates from moving the thumb under the finger.
	 */
	private boolean isPlaying, isSeeking;
	/**
	 * Counts drag starts, so a delayed reset scheduled by an earlier drag can tell that a newer
	 * drag has begun.
	 */
	private int seekToken = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_video_play);
		readIntent();
		initViews();
		
		// register message listener
		int listenerId = MessageDispatcher.getInstance().registerCaller(2);
		MessageDispatcher.getInstance().register(listenerId, messageHandler);
		// The answer to the play command can come before this screen registers: start from the
		// state it set.
		if (RemoteControl.getInstance().getMirrorStatus2() == 2) {
			messageHandler.sendEmptyMessage(4297);
		}
	}
	
	/**
	 * Absent extras leave the defaults: a zero duration gives a SeekBar with max 0, and index 0
	 * makes previous report the first video.
	 */
	private void readIntent() {
		Intent intent = getIntent();
		if (intent == null) {
			return;
		}
		
		videoPath = intent.getStringExtra("video_path");
		videoName = intent.getStringExtra("video_name");
		duration = intent.getIntExtra("video_duration", 0);
		videoIndex = intent.getIntExtra("video_position", 0);
		Log.e(TAG, "initIntentValue() duration=" + duration);
	}
	
	private ImageView backButton, volDownButton, volUpButton, playStopButton, prevButton, nextButton;
	private SeekBar progressBar;
	private TextView statusText, curTimeText, durationText, nameText;
	
	private void initViews() {
		backButton = (ImageView) findViewById(R.id.iv_back);
		volDownButton = (ImageView) findViewById(R.id.video_vol_sub);
		volUpButton = (ImageView) findViewById(R.id.video_vol_add);
		playStopButton = (ImageView) findViewById(R.id.video_play_stop_img);
		prevButton = (ImageView) findViewById(R.id.video_previous_img);
		nextButton = (ImageView) findViewById(R.id.video_next_img);
		backButton.setOnClickListener(clickListener);
		volDownButton.setOnClickListener(clickListener);
		volUpButton.setOnClickListener(clickListener);
		playStopButton.setOnClickListener(clickListener);
		prevButton.setOnClickListener(clickListener);
		nextButton.setOnClickListener(clickListener);
		
		statusText = (TextView) findViewById(R.id.video_play_status_text);
		curTimeText = (TextView) findViewById(R.id.video_cur_time_text);
		durationText = (TextView) findViewById(R.id.video_duration_text);
		nameText = (TextView) findViewById(R.id.video_play_name_text);
		curTimeText.setText(AndroidUtils.formatTime(curPosition));
		durationText.setText(AndroidUtils.formatTime(duration));
		nameText.setText(videoName);
		nameText.setSelected(true);
		
		progressBar = (SeekBar) findViewById(R.id.video_progress_seekbar);
		progressBar.setOnSeekBarChangeListener(seekListener);
		progressBar.setProgress(0);
		progressBar.setMax(duration);
	}
	
	@Override
	public void onBackPressed() {
		// Unlike the browser screen, back here stops remote media without checking the mirror
		// status first.
		RemoteControl.getInstance().stopMedia2();
		finish();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.e(TAG, "onPause");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Log.e(TAG, "onStop");
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// notify may only be called while holding the object's monitor, hence the synchronized
		// block; it wakes one thread waiting on ConfirmWaiter after its value is set to 1.
		synchronized (ConfirmWaiter.getInstance()) {
			Log.e(TAG, TAG + " onResume()");
			ConfirmWaiter.getInstance().setValue(1);
			ConfirmWaiter.getInstance().notify();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		MessageDispatcher.getInstance().unregister(messageHandler);
	}
	
	ActivityHandler  messageHandler = new ActivityHandler(this) {
		@Override
		public void dispatchMessage(Message msg, int typeCode) {
			super.dispatchMessage(msg, typeCode);

			// Codes not listed below get only the handling in super.dispatchMessage.
			switch (typeCode) {
			
			case 4297:
				{
					Log.e(TAG, "START_MOVIE");
					// Start reply: marks playing, shows the stop icon and releases the waiting
					// thread the same way onResume does.
					isPlaying = true;
					playStopButton.setImageResource(R.drawable.bottombar_stop_normal);
					statusText.setText(R.string.playing);
					synchronized (ConfirmWaiter.getInstance()) {
						Log.e(TAG, TAG + " handleMessages() case What.START_MOVIE");
						ConfirmWaiter.getInstance().setValue(1);
						ConfirmWaiter.getInstance().notify();
					}
				}
				break;
				
			case 4301:
				{
					Log.e(TAG, "VIDEONAME_TOO_LONG");
				}
				break;
				
			case 4300:
				{
					// msg.obj must be a Boolean for this cast to succeed; the value is only
					// logged, and the screen shows paused whether it is true or false.
					boolean isPauseOk = (Boolean) msg.obj;
					Log.e(TAG, "PAUSE_MOVIE, isPauseOk=" + isPauseOk);

					isPlaying = false;
					playStopButton.setImageResource(R.drawable.bottombar_play_normal);
					statusText.setText(R.string.video_status_paused);
				}
				break;
				
			case 4299:
				{
					// As with pause, the flag is only logged; the screen switches to playing
					// regardless.
					boolean isResumeOk = (Boolean) msg.obj;
					Log.e(TAG, "RESUME_MOVIE, isResumeOk=" + isResumeOk);

					isPlaying = true;
					playStopButton.setImageResource(R.drawable.bottombar_stop_normal);
					statusText.setText(R.string.playing);
				}
				break;
				
			case 4298:
				{
					// finish only schedules the close, so the notify and the notice below still
					// run.
					finish();
					Log.e(TAG, "STOP_MOVIE");
					synchronized (ConfirmWaiter.getInstance()) {
						Log.e(TAG, TAG + " handleMessages() case What.STOP_MOVIE");
						ConfirmWaiter.getInstance().setValue(1);
						ConfirmWaiter.getInstance().notify();
					}

					// arg1 picks an extra notice: 5 shows the lockmode_playing text through
					// showMessage, 6 shows the masterpapa_playing text as a toast, and any other
					// value shows nothing.
					int type = msg.arg1;
					if (type == 5) {
						showMessage(getString(R.string.lockmode_playing));
					} else if (type == 6) {
						showToastText(getString(R.string.masterpapa_playing));
					}
				}
				break;
			
			case 4107:
				{
					// playback progress update
					curPosition = (Integer) msg.obj;
					if (isSeeking) {
						return;
					}
					// Positions at or past the end are shown as the duration: with duration 90000,
					// an update of 90500 displays 90000 and fills the bar.
					if (curPosition >= duration) {
						curTimeText.setText(AndroidUtils.formatTime(duration));
						progressBar.setProgress(duration);
					} else {
						curTimeText.setText(AndroidUtils.formatTime(curPosition));
						progressBar.setProgress(curPosition);
					}
				}
				break;
				
			case 4098:
				{
					Log.e(TAG, "REQUEST_TIMEOUT");
					// A timeout also releases the waiting thread before the toast and the close.
					synchronized (ConfirmWaiter.getInstance()) {
						Log.e(TAG, TAG + " handleMessages() case What.START_MOVIE");
						ConfirmWaiter.getInstance().setValue(1);
						ConfirmWaiter.getInstance().notify();
					}

					showToastResource(R.string.per_timeout);
					finish();
				}
				break;
				
			case 4118:
				{
					Log.e(TAG, TAG + " handleMessages() REQUEST_REJECT");
					showToastResource(R.string.per_reject);
					int mirrorStatus = RemoteControl.getInstance().getMirrorStatus2();
					// Remote media is stopped only for mirror status 2 or 10; the screen closes in
					// every case.
					if (mirrorStatus == 2 ||
							mirrorStatus == 10) {
						RemoteControl.getInstance().stopMedia2();
					}
					finish();
				}
				break;
			
			default:
				break;
			}
		}
	};
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_back:
				RemoteControl.getInstance().stopMedia2();
				finish();
				break;
				
			case R.id.video_vol_sub:
				RemoteControl.getInstance().setMediaVolume(0);
				break;
				
			case R.id.video_vol_add:
				RemoteControl.getInstance().setMediaVolume(1);
				
				break;
				
			case R.id.video_play_stop_img:
				{
					Log.e(TAG, "video_play_stop_img, isPlaying=" + isPlaying);
					long curClick = System.currentTimeMillis();
					// Clicks within 2000 ms of the last accepted one are refused and do not move
					// the timer forward.
					if (curClick - lastPlayClick < 2000) {
						AndroidUtils.showToast(VideoPlayActivity.this, R.string.click_too_fast);
						return;
					}
					lastPlayClick = curClick;
					// isPlaying changes only when the device's reply reaches messageHandler, not
					// here, so the icon and status text follow the reply rather than the click.
					if (isPlaying == true) {
						RemoteControl.getInstance().pausePlay2();
					} else {
						RemoteControl.getInstance().resumePlay2();
					}
				}
				break;
				
			case R.id.video_previous_img:
				{
					// 播放上一个
					long curClick = System.currentTimeMillis();
					if (curClick - lastSkipClick < 3000) {
						AndroidUtils.showToast(VideoPlayActivity.this, R.string.click_too_fast);
						return;
					}
					lastSkipClick = curClick;
					// With videoIndex 0 the target is -1, so the first-entry notice appears and
					// nothing is played.
					final int index = videoIndex - 1;
					if (index < 0) {
						showToastResource(R.string.the_first_one);
						return;
					}
					playVideoAt(index);
				}
				break;
				
			case R.id.video_next_img:
				{
					// 播放下一个
					long curClick = System.currentTimeMillis();
					if (curClick - lastSkipClick < 3000) {
						AndroidUtils.showToast(VideoPlayActivity.this, R.string.click_too_fast);
						return;
					}
					lastSkipClick = curClick;
					// With 5 videos and videoIndex 4 the target 5 is past the last index 4, so the
					// last-entry notice appears instead.
					final int index = videoIndex + 1;
					// Stays on the last video; the bound is the size of AppState.videos.
					if (index > AppState.videos.size() - 1) {
						showToastResource(R.string.the_last_one);
						return;
					}
					playVideoAt(index);
				}
				break;

			default:
				break;
			}
		}
	};
	
	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Release sends the chosen position at once but keeps isSeeking set for 1000 ms; the
			// token check stops this delayed reset from ending a newer drag that started within
			// that second.
			if (seekBar == progressBar) {
				int position = seekBar.getProgress();
				RemoteControl.getInstance().seekMediaProgress2(position);
				final int token = seekToken;
				messageHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (token == seekToken) {
							isSeeking = false;
						}
					}
				}, 1000);
			}
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			if (seekBar == progressBar) {
				seekToken++;
				isSeeking = true;
			}
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (seekBar == progressBar) {
				// Only the time text follows the bar here, whether the change comes from the
				// user's drag or from setProgress in a progress update.
				curTimeText.setText(AndroidUtils.formatTime(progress));
			}
		}
	};
	
	private void playVideoAt(int position) {
		MediaLibrary.Video video = AppState.videos.get(position);
		String videoName = video.displayName;
		String videoUrl = video.videoPath;
		
		// A null path returns silently, leaving the current video, index and screen unchanged.
		if (videoUrl == null) {
			return;
		}
		
		if (position >= 0 && position < AppState.videos.size()) {
			int callCode = RemoteControl.getInstance().startMedia2(1, videoUrl);
			// The screen state changes only when startMedia2 returns 0; any other code stops
			// remote media and closes the screen with a failure toast.
			if (callCode == 0) {
				videoIndex = position;
				duration = video.durationMs;
				// The new video starts at zero with its own durationMs as the bar's max, so later
				// progress updates fit the new length.
				curPosition = 0;
				curTimeText.setText(AndroidUtils.formatTime(0));
				durationText.setText(AndroidUtils.formatTime(duration));
				nameText.setText(videoName);
				progressBar.setOnSeekBarChangeListener(seekListener);
				progressBar.setProgress(0);
				progressBar.setMax(duration);
			} else {
				RemoteControl.getInstance().stopMedia2();
				finish();
				Log.e(TAG, "callVideoPlay() failed. callCode=" + callCode);
				showToastText(getString(R.string.music_play_failed));
			}
		}
	}
}
