/*
 * Mirrors and controls audio playback on a remote device for one entry of AppState.audios.
 * onCreate reads the starting track, position and play state from the Intent, builds the views,
 * then registers playerHandler with MessageDispatcher. From then on, remote messages update the
 * position, the play/pause icon and the spinning artist image, while clicks and seek bar drags
 * send commands through RemoteControl. Prev and next share one 2-second click throttle, and
 * play/pause has its own. onDestroy unregisters the handler and broadcasts the final track index
 * and stopped flag.
 */
package com.quatetor.mobile.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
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

/**
 * Shows and controls playback of an AppState.audios entry on the remote side. Play state is
 * mirrored from messages delivered to playerHandler.
 */
public class MusicPlayActivity extends BaseActivity {
    private static final String TAG = MusicPlayActivity.class.getSimpleName();

    private TextView curTimeText;
    private TextView durationText;
    private TextView playNameText;
    private TextView playArtistText;

    private ImageView volDownButton;
    private ImageView volUpButton;
    private ImageView prevButton;
    private ImageView playStopButton;
    private ImageView nextButton;

    private ImageView backButton;

    private ImageView artistImage;

    private SeekBar progressBar;

    /**
     * Spins the artist image once every 5 seconds without end. It is paused and resumed to follow
     * play state rather than restarted, so the angle carries over between pauses.
     */
    ObjectAnimator rotateAnimator;

    private String musicName = null;
    private String musicArtist = null;
    private String devIp = null;
    /**
     * isPlaying picks which command the play/stop button sends. isStopped is set true only by the
     * remote stop message and is reported in the finish broadcast.
     */
    private boolean isPlaying;
    private boolean isStopped;
    private int duration = 0;
    private int curPosition = 0;
    private int clickedIndex = 0;

    /**
     * lastSwitchTime is shared by prev and next, so a prev followed by a next within 2000 ms is
     * refused too. lastStopTime throttles play/pause on its own.
     */
    private long     lastSwitchTime = 0;
    private long     lastStopTime = 0;

    /**
     * isSeeking keeps position messages from moving the bar while the user drags and for 1 s after
     * release. seekToken grows on each drag start, so a delayed reset left over from an earlier
     * drag cannot clear the flag during a newer one.
     */
    private boolean isSeeking;
    private int seekToken = 0;

    /**
     * clickedPos must be a valid index into AppState.audios; the prev/next handlers check
     * bounds first. A null path shows a toast and sends nothing. A non-zero callCode stops remote
     * media and closes this screen. Only on success are the labels, duration and seek bar max
     * updated.
     */
    private void playIndex(int clickedPos) {
        String path = AppState.audios.get(clickedPos).getPath();
        String name = AppState.audios.get(clickedPos).getDisplayName();
        String artist = AppState.audios.get(clickedPos).getArtist();
        if (path == null) {
            Log.e(TAG, "callMusicPlay() failed. path == null");
            showToastText(getString(R.string.music_play_failed));
            return;
        }
        // Labels, duration and bar max change only after the remote accepts the track. Position
        // text and progress are left for the next position message.
        int callCode = RemoteControl.getInstance().startMedia2(2, path);
        if (callCode == 0) {
            playNameText.setText(name);
            playArtistText.setText(artist);
            duration = AppState.audios.get(clickedPos).getDuration();
            durationText.setText(AndroidUtils.formatTime(duration));
            progressBar.setMax(duration);
        } else {
            // On failure the remote is stopped and this screen closed before the toast is shown.
            RemoteControl.getInstance().stopMedia2();
            MusicPlayActivity.this.finish();
            Log.e(TAG, "callMusicPlay() failed. callCode=" + callCode);
            showToastText(getString(R.string.music_play_failed));
        }
    }

    /**
     * Every extra has a default, so a missing one gives null labels, zero times, index 0 and a
     * paused state. A null Intent leaves the field initial values in place, and isStopped always
     * starts false here.
     */
    private void initIntentValue2() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        musicName = intent.getStringExtra("music_name");
        musicArtist = intent.getStringExtra("music_artist");
        duration = intent.getIntExtra("music_duration", 0);
        curPosition = intent.getIntExtra("music_cur_pos", 0);
        clickedIndex = intent.getIntExtra("clicked_position", 0);
        isPlaying = intent.getBooleanExtra("isPlaying", false);
        isStopped = false;
        devIp = intent.getStringExtra("devIp");
        Log.e(TAG, "initIntentValue() music_cur_pos=" + curPosition + "; clicked_position=" + clickedIndex + "; duration=" + duration);
    }

    private void initViews() {
        int size = AppState.audios.size();

        // Artist image rotation.
        artistImage = (ImageView) findViewById(R.id.music_artist_img);
        rotateAnimator = ObjectAnimator.ofFloat(artistImage, "rotation", 0f, 360f);
        rotateAnimator.setDuration(5000);
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        // The animator is started and then paused at once when not playing. This way a later
        // resume from a play message continues it, since resume only acts on a paused animator.
        rotateAnimator.start();
        if (!isPlaying) {
            rotateAnimator.pause();
        }

        backButton = (ImageView) findViewById(R.id.iv_back);
        volDownButton = (ImageView) findViewById(R.id.music_vol_sub);
        volUpButton = (ImageView) findViewById(R.id.music_vol_add);
        prevButton = (ImageView) findViewById(R.id.music_previous_img);
        playStopButton = (ImageView) findViewById(R.id.music_play_stop_img);
        nextButton = (ImageView) findViewById(R.id.music_next_img);

        // The icon shows the action a press would take: stop while playing, play while paused.
        if (isPlaying) {
            playStopButton.setImageResource(R.drawable.bottombar_stop_normal);
        } else {
            playStopButton.setImageResource(R.drawable.bottombar_play_normal);
        }

        backButton.setOnClickListener(clickListener);
        volDownButton.setOnClickListener(clickListener);
        volUpButton.setOnClickListener(clickListener);
        prevButton.setOnClickListener(clickListener);
        playStopButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);

        curTimeText = (TextView) findViewById(R.id.music_cur_time_text);
        durationText = (TextView) findViewById(R.id.music_duration_text);
        playNameText = (TextView) findViewById(R.id.music_play_name_text);
        playArtistText = (TextView) findViewById(R.id.music_play_artist_text);
        curTimeText.setText(AndroidUtils.formatTime(curPosition));
        durationText.setText(AndroidUtils.formatTime(duration));
        playNameText.setText(musicName);
        playArtistText.setText(musicArtist);

        progressBar = (SeekBar) findViewById(R.id.music_progress_seekbar);
        progressBar.setOnSeekBarChangeListener(seekBarListener);
        // The max must be set first, otherwise the progress is clamped to the default max.
        progressBar.setMax(duration);
        progressBar.setProgress(curPosition);

        // With fewer than two tracks both arrows are disabled. The size is not checked again here,
        // but next still bounds-checks on every click.
        if (2 > size) {
            prevButton.setEnabled(false);
            nextButton.setEnabled(false);
        } else {
            prevButton.setEnabled(true);
            nextButton.setEnabled(true);
        }

        MessageDispatcher dispatcher = MessageDispatcher.getInstance();
        // Registered last, after every view the handler writes to exists: the text views, seek
        // bar, play/stop button and animator.
        dispatcher.register(dispatcher.registerCaller(2), playerHandler);
    }

    private  View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_back: {
                    MusicPlayActivity.this.finish();
                } break;
                case R.id.music_vol_sub: {
                    RemoteControl.getInstance().setMediaVolume(0);
                } break;
                case R.id.music_vol_add: {
                    RemoteControl.getInstance().setMediaVolume(1);
                } break;
                case R.id.music_previous_img: {
                    long click_time = System.currentTimeMillis();
                    // A refused click returns before storing the time, so the 2 s window counts
                    // from the last accepted press. Example: accepted at 0, then clicks at 1500
                    // and 2500 ms; the first is refused and the second accepted. The time is
                    // stored before the bound check, so a press on the first track also starts the
                    // window.
                    if(click_time - lastSwitchTime < 2000) {
                        AndroidUtils.showToast(MusicPlayActivity.this, R.string.click_too_fast);
                        return;
                    }
                    lastSwitchTime = click_time;
                    int index = clickedIndex - 1;
                    if (index < 0) {
                        MusicPlayActivity.this.showToastResource(R.string.the_first_one);
                    } else {
                        clickedIndex = index;
                        playIndex(clickedIndex);
                    }
                } break;
                case R.id.music_play_stop_img: {
                    Log.e(TAG, "video_play_stop_img, isPlaying=" + isPlaying);
                    long click_time = System.currentTimeMillis();
                    if(click_time - lastStopTime < 2000) {
                        AndroidUtils.showToast(MusicPlayActivity.this, R.string.click_too_fast);
                    } else {
                        lastStopTime = click_time;
                        // Only the command is sent here. isPlaying, the icon and the animation
                        // change when the remote's pause or resume message arrives.
                        if (isPlaying) {
                            RemoteControl.getInstance().pausePlay2();
                        } else {
                            RemoteControl.getInstance().resumePlay2();
                        }
                    }
                } break;
                case R.id.music_next_img: {
                    long click_time = System.currentTimeMillis();
                    if(click_time - lastSwitchTime < 2000) {
                        AndroidUtils.showToast(MusicPlayActivity.this, R.string.click_too_fast);
                        return;
                    }
                    lastSwitchTime = click_time;
                    int index = clickedIndex + 1;
                    // Past the last track a toast is shown and clickedIndex stays unchanged.
                    if (index > (AppState.audios.size() - 1)) {
                        AndroidUtils.showToast(MusicPlayActivity.this, R.string.the_last_one);
                        return;
                    }
                    clickedIndex = index;
                    playIndex(clickedIndex);
                } break;
                default: {

                } break;
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (seekBar == progressBar) {
                int progressMills = seekBar.getProgress();
                Log.e(TAG, "onStopTrackingTouch(), progress=" + progressMills);
                // The seek is sent as soon as the finger lifts, but isSeeking stays true for 1 s
                // more so position messages do not move the bar meanwhile. The token captured now
                // is compared later: if another drag has started since, seekToken has moved on and
                // that drag's flag is left alone.
                RemoteControl.getInstance().seekMediaProgress2(progressMills);
                final int token = seekToken;
                playerHandler.postDelayed(new Runnable() {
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
                // Fires for user drags and for setProgress from position messages alike, so the
                // time label follows the bar in both cases.
                curTimeText.setText(AndroidUtils.formatTime(progress));
            }
        }
    };

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_play);

        initIntentValue2();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling ends the endless repeat, and unregistering stops remote messages from
        // reaching this destroyed activity.
        rotateAnimator.cancel();
        MessageDispatcher dispatcher = MessageDispatcher.getInstance();
        dispatcher.unregister(playerHandler);
        Log.e(TAG, "onDestroy enter. isPlaying=" + isPlaying+",isStoped="+isStopped);
        Intent intent = new Intent();
        intent.setAction("com.quatetor.testtffmobilesdk.ACTION_FINISH_MUSIC_PLAY_ACTIVITY");
        // cur_index carries the track shown last, which prev/next may have moved away from the
        // clicked_position extra.
        intent.putExtra("cur_index", clickedIndex);
        intent.putExtra("b_isStoped", isStopped);

        sendBroadcast(intent);
        Log.e(TAG, "onDestroy, exit");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e(TAG, "onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e(TAG, "onStop");
    }

    ActivityHandler playerHandler = new ActivityHandler(this) {
        @Override
        public void dispatchMessage(Message msg, int what) {
            // The base class sees each message first, then it is switched on what. Codes not
            // listed change nothing here.
            super.dispatchMessage(msg, what);
            switch(what) {
                case 4107: {
                    // The position is always stored, but the view updates only when no seek is in
                    // progress. Within the last 3000 ms the label and bar jump to the full
                    // duration. Example: with duration 180000, position 177500 shows 180000, while
                    // 176000 shows 176000.
                    curPosition = (int) msg.obj;
                    if(!isSeeking) {
                        if (curPosition > (duration - 3000)) {
                            curTimeText.setText(AndroidUtils.formatTime(duration));
                            progressBar.setProgress(duration);
                        } else {
                            curTimeText.setText(AndroidUtils.formatTime(curPosition));
                            progressBar.setProgress(curPosition);
                        }
                    }
                } break;
                case 4298: {
                    // Marks the track stopped and closes the screen, so the broadcast in onDestroy
                    // reports b_isStoped as true.
                    isPlaying = false;
                    isStopped = true;
                    finish();
                    Log.e(TAG, "handleMessages STOP_MOVIE");
                } break;
                case 4297: {
                    // Restores the playing state, the stop icon and the spin of the artist image.
                    isPlaying = true;
                    isStopped = false;
                    playStopButton.setImageResource(R.drawable.bottombar_stop_normal);
                    rotateAnimator.resume();
                    Log.e(TAG, "handleMessages START_MOVIE");
                } break;
                case 4300: {
                    // The boolean in msg.obj is only logged. The paused state, icon and halted
                    // spin are applied either way, and the resume case below does the same.
                    boolean isPauseOk = (boolean) msg.obj;
                    Log.e(TAG, "handleMessages PAUSE_MOVIE, isPauseOk=" + isPauseOk);
                    isPlaying = false;
                    playStopButton.setImageResource(R.drawable.bottombar_play_normal);
                    rotateAnimator.pause();
                } break;
                case 4299: {
                    boolean isResumeOk = (boolean) msg.obj;
                    Log.e(TAG, "handleMessages RESUME_MOVIE, isResumeOk=" + isResumeOk);
                    isPlaying = true;
                    playStopButton.setImageResource(R.drawable.bottombar_stop_normal);
                    rotateAnimator.resume();
                } break;
            }
        }
    };
}
