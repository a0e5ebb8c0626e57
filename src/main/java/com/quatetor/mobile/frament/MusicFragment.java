/*
 * Shows the device's audio list and drives remote playback of the chosen track through
 * RemoteControl. A bottom bar opens the full player, skips to the next track, and pauses or
 * resumes. onCreateView builds the views and asks loadHandler to scan audios on a worker thread,
 * then fills the adapter from AppState.audios. Item clicks and bottom buttons call playMusic, and
 * the outcome arrives later as tagged messages in handleFragmentMessage, which set isPlaying,
 * isStopped and clickedPosition. A receiver picks up the state MusicPlayActivity leaves behind,
 * and onResume redraws the bar from those fields.
 */
package com.quatetor.mobile.frament;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quatetor.mobile.activity.MusicPlayActivity;
import com.quatetor.mobile.adapter.AudioListAdapter;
import com.quatetor.mobile.bean.AudioInfo;
import com.quatetor.mobile.common.AppState;
import com.quatetor.mobile.util.AndroidUtils;
import com.quatetor.mobile.util.MediaScanner;
import com.quatetor.mobile.util.ToastUtil;
import com.torsavel.mobile.R;
import com.torsavel.mobile.common.AppConfig;
import com.torsavel.mobile.common.ConfirmWaiter;
import com.torsavel.mobile.common.StatusHolder;
import app.bus.RemoteControl;

import java.util.ArrayList;
import java.util.List;

public class MusicFragment extends com.torsavel.mobile.base.BaseFragment {
    private static final String TAG = MusicFragment.class.getSimpleName();
    private List<AudioInfo> musicList = new ArrayList<>();
    private MusicListener listener;
    private ListView musicListView;
    private AudioListAdapter adapter;
    private ProgressDialog loadingDialog;
    private RelativeLayout bottomControlLayout;
    /**
     * Index into AppState.audios of the chosen track, or -1 when none is chosen. At -1 every
     * bottom-bar click returns early.
     */
    public int clickedPosition = -1;
    private ImageView nextButton;
    private ImageView playStopButton;
    private TextView nameFocusText;
    private TextView artistFocusText;
    private LinearLayout documentEmptyView;
    private LinearLayout listEmptyView;
    private TextView retryText;
    private TextView emptyFileHint;
    /**
     * Both fields are shared by all instances. devIp is checked before each item click and passed
     * to MusicPlayActivity. liveCount counts instances between onCreate and onDestroy, so devIp is
     * cleared only when the last one goes.
     */
    private static String devIp;
    private static int liveCount = 0;
    /**
     * Latest playback progress from message 4107, handed to MusicPlayActivity as music_cur_pos.
     */
    private int currentPosition = 0;
    /**
     * Together the two flags give three states: playing (true, false), paused (false, false) after
     * 4300, and stopped (false, true) after 4298, 4098 or 4301. The play/stop button chooses
     * pause, resume or a fresh playMusic from these states.
     */
    private boolean isPlaying;
    private boolean isStopped;
    /**
     * Item clicks and the next button share lastClickTime, so one debounces the other. The
     * play/stop button has its own lastPlayClickTime.
     */
    private long lastClickTime = 0;
    private long lastPlayClickTime = 0;
    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates the fragment. The scan thread posts 10011 back here, so the dialog and views are
     * touched only on that thread.
     */
    private Handler loadHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // start loading the audio list
                case 10010:{
                    // Kept in loadingDialog so that either 10011 or onDestroyView can dismiss it.
                    loadingDialog = ProgressDialog.show(getActivity(), getString(R.string.dlg_loading), getString(R.string.loading));
                    new Thread() {
                        public void run() {
                            // The scan runs off the handler's thread. 10011 then reads
                            // AppState.audios.
                            MediaScanner.loadAudios();
                            loadHandler.sendEmptyMessage(10011);
                        }
                    }.start();
                    break;
                }
                // audio list loaded
                case 10011:{
                    if (null != loadingDialog) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // The list shown is AppState.audios, not musicList. Every position in this
                    // class indexes AppState.audios, so it must stay in step with the adapter.
                    List<AudioInfo> tempList = AppState.audios;
                    if(null != tempList && tempList.size() > 0){
                        documentEmptyView.setVisibility(View.GONE);
                        adapter.setItems(AppState.audios);
                        adapter.notifyDataSetChanged();
                    } else {
                        // With no audios, the empty view replaces the list and the retry link is
                        // hidden, leaving only the no-audio hint.
                        documentEmptyView.setVisibility(View.VISIBLE);
                        retryText.setVisibility(View.GONE);
                        listEmptyView.setVisibility(View.VISIBLE);
                        emptyFileHint.setText(R.string.media_noaudio);
                    }
                    // Runs in both branches, so with zero or one audio the next button ends up
                    // disabled.
                    updateNextButton();
                    break;
                }
            }
        }
    };
    /**
     * Binds the views and gives all three bottom controls one shared click listener. It must run
     * before loadHandler handles 10011, which uses adapter and the empty views.
     */
    private void initViews(View inflaterView){
        musicListView = inflaterView.findViewById(R.id.music_listview);
        // The adapter starts with the empty musicList. It is filled from AppState.audios once
        // message 10011 arrives.
        adapter = new AudioListAdapter(getContext(),musicList);
        musicListView.setAdapter(adapter);
        musicListView.setOnItemClickListener(itemClickListener);
        bottomControlLayout = inflaterView.findViewById(R.id.music_bottom_ctl_layout);
        nextButton = inflaterView.findViewById(R.id.music_bottom_next_img);
        playStopButton = inflaterView.findViewById(R.id.music_bottom_play_stop_img);
        bottomControlLayout.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);
        playStopButton.setOnClickListener(clickListener);
        nameFocusText = inflaterView.findViewById(R.id.music_name_focus_text);
        artistFocusText = inflaterView.findViewById(R.id.music_artist_focus_text);
        documentEmptyView = inflaterView.findViewById(R.id.document_list_empty_view);
        listEmptyView = inflaterView.findViewById(R.id.list_empty_view);
        retryText = inflaterView.findViewById(R.id.list_retry);
        emptyFileHint = inflaterView.findViewById(R.id.empty_file_hint_view);
    }
    public MusicFragment(){
        Log.e(TAG,"MusicFragment() constructor.");
    }
    public static MusicFragment newInstance(String ip) {
        // devIp is static, so all instances share it. It must be set before item clicks check the
        // device, and onDestroy clears it once no instance remains.
        MusicFragment.devIp =ip;
        return new MusicFragment();
    }
    /**
     * A next track needs more than one audio. For example, with one audio the button is hidden and
     * disabled.
     */
    private void updateNextButton() {

        if(AppState.audios.size() > 1 ) {
            nextButton.setImageResource(R.drawable.bottombar_next_normal);
            nextButton.setEnabled(true);
        } else {
            nextButton.setVisibility(View.INVISIBLE);
            nextButton.setEnabled(false);
        }
    }
    /**
     * Draws the icon from isPlaying alone, so the flag must be set before this runs.
     */
    private void updatePlayStopButton(){
        if(isPlaying) {
            playStopButton.setImageResource(R.drawable.bottombar_stop_normal);
        } else {
            playStopButton.setImageResource(R.drawable.bottombar_play_normal);
        }
    }

    /**
     * Starts remote playback of the entry at position in AppState.audios. Out-of-range positions
     * and entries with a null path do nothing. Success here only means the request was accepted:
     * isPlaying is set later by message 4297, so updatePlayStopButton at the end draws the state
     * as it was before.
     */
    public void playMusic(int position) {
        Log.e(TAG,"callMusicPlay() enter. temp_pos=" + position);
        int tempPos = position;
        if(position >= 0 && position < AppState.audios.size()) {

            String aPath = AppState.audios.get(tempPos).getPath();
            String aName = AppState.audios.get(tempPos).getDisplayName();
            String aArtist = AppState.audios.get(tempPos).getArtist();

            // This return comes before any mirror session is touched.
            if(null == aPath) {
                return;
            }

            // stop a running mirror session before starting media playback
            int mirror_stage = RemoteControl.getInstance().getMirrorStatus2();
            // Only statuses 1 and 10 lead to the stop. Any other value goes straight to
            // startMedia2.
            if(1 == mirror_stage || 10 == mirror_stage)
            {
                RemoteControl.getInstance().stopTffMirror2();
                RemoteControl.getInstance().stopMediaProjection2();
            }

            int ret = RemoteControl.getInstance().startMedia2(2,aPath);
            // A return of 0 highlights the row and fills the bottom-bar titles. Any other value
            // hides the bar and shows a failure toast.
            if(0 == ret) {
                adapter.setSelectedPosition(tempPos);
                adapter.notifyDataSetChanged();

                nameFocusText.setText(aName);
                artistFocusText.setText(aArtist);
            } else {
                bottomControlLayout.setVisibility(View.GONE);
                Log.e(TAG,"callMusicPlay() failed. callCode=" + ret);
                showToast(R.string.music_play_failed);
            }

            updatePlayStopButton();
        }
    }
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Taken on entry, so the 2000 ms window below is measured from the start of this
            // click.
            long localTs = System.currentTimeMillis();
            int tempPos = position;
            // The position indexes AppState.audios directly, before the device check.
            String audioPath = AppState.audios.get(position).getPath();
           // A missing device ends the click with a toast before any mirror or playback state
           // changes.
           if(!RemoteControl.getInstance().isDeviceExisted2(devIp)){
               showToastById(R.string.dev_not_exist);
               return;
           }
            int mirror_state = RemoteControl.getInstance().getMirrorStatus2();
            if (1 == mirror_state || 10 == mirror_state) {
                RemoteControl.getInstance().stopTffMirror2();

                RemoteControl.getInstance().stopMediaProjection2();
                // Blocks the UI thread for 50 ms after stopping the mirror, before playMusic
                // checks the status again.
                SystemClock.sleep(50);
            }
            boolean isSupportFormat = true;
            // A path counts as supported only if it is non-empty, contains a dot and passes
            // isSupportedAudio. For example, a null path or "track" with no dot gets the format
            // toast.
            if (audioPath != null && audioPath.length() >= 1) {
                int lastIndex = audioPath.lastIndexOf(".");
                if(lastIndex >= 0) {
                    if (!AndroidUtils.isSupportedAudio(audioPath))
                        isSupportFormat = false;
                } else {
                    isSupportFormat = false;
                }
            } else {
                isSupportFormat = false;
            }
            if (isSupportFormat) {
                //防止频繁点击
                if (localTs - lastClickTime < 2000) {
                    showToast(getString(R.string.click_too_fast));
                    return;
                } else {
                    lastClickTime = localTs;
                }

                // Clicking the row already chosen does nothing, though it has already reset the
                // 2000 ms window above.
                if (clickedPosition == tempPos) {
                    return;
                }
                // The position is recorded before the auth check. Only a zero from
                // checkMirrorAuth(3) starts playback.
                clickedPosition = tempPos;

                if (AppConfig.checkMirrorAuth(3) == 0) {
                    playMusic(tempPos);
                }
            } else {
                showToast(getString(R.string.format_not_surpot));
            }
        }
    };
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.e(TAG,"mOnClickListener. clicked_position=" + clickedPosition);
            // With no chosen track, all three buttons do nothing. Message 4298 resets
            // clickedPosition to -1.
            if (clickedPosition == -1) {
                return;
            }
            switch (v.getId()) {
                case R.id.music_bottom_ctl_layout:{
                    // Passes the chosen track, progress, flags and device address as extras. A
                    // null path returns before the activity starts.
                    Intent intent = new Intent(getActivity(), MusicPlayActivity.class);
                    String outerPath = AppState.audios.get(clickedPosition).getPath();
                    String name = AppState.audios.get(clickedPosition).getDisplayName();
                    String artist = AppState.audios.get(clickedPosition).getArtist();
                    int duration = AppState.audios.get(clickedPosition).getDuration();
                    if(null == outerPath) {
                        return;
                    }
                    intent.putExtra("music_path", outerPath);
                    intent.putExtra("music_name",name);
                    intent.putExtra("music_artist", artist);
                    intent.putExtra("music_duration",duration);
                    intent.putExtra("music_cur_pos",currentPosition);
                    intent.putExtra("clicked_position",clickedPosition);
                    intent.putExtra("isPlaying",isPlaying);
                    intent.putExtra("devIp", devIp);
                    startActivity(intent);

                    break;
                }
                case R.id.music_bottom_next_img:{
                    long localTs3 = System.currentTimeMillis();
                    //防止频繁点击
                    if (localTs3 - lastClickTime < 2000) {
                        AndroidUtils.showToast(getActivity(), R.string.click_too_fast);
                        return;
                    } else {
                        lastClickTime = localTs3;
                    }

                    // Example with 5 audios: from clickedPosition 3 it moves to 4 and plays. From
                    // 4, tempPos 5 exceeds the last index 4, so the last-one toast shows and
                    // nothing changes.
                    int tempPos = clickedPosition+1;
                    if(tempPos > (AppState.audios.size() -1 )) {
                        AndroidUtils.showToast(getActivity(),R.string.the_last_one);
                        return;
                    }
                   // Moved before playMusic, so it points to the new track even if startMedia2
                   // returns non-zero.
                   clickedPosition = tempPos;

                    playMusic(tempPos);
                    break;
                }
                case R.id.music_bottom_play_stop_img:{
                    Log.e(TAG, "music_bottom_play_stop_img, isPlaying=" + isPlaying);
                    long localTs2 = System.currentTimeMillis();
                    //防止频繁点击
                    if (localTs2 - lastPlayClickTime < 2000) {
                        AndroidUtils.showToast(getActivity(), R.string.click_too_fast);
                        return;
                    } else {
                        lastPlayClickTime = localTs2;
                    }

                    // Playing pauses, paused resumes the remote session, and stopped starts the
                    // chosen track again through playMusic. The flags change only when the
                    // matching message arrives.
                    if(isPlaying) {
                        RemoteControl.getInstance().pausePlay2();
                    } else {
                        if(!isStopped)
                            RemoteControl.getInstance().resumePlay2();
                        else
                            playMusic(clickedPosition);
                    }
                    break;
                }
            }
        }
    };

    /**
     * showToastById and showToast2 go through ToastUtil, while showToast(String) below uses Toast
     * directly.
     */
    protected void showToastById(int resId) {
        ToastUtil.show(getContext(), getString(resId));
    }
    protected void showToast2(String msg) {
        ToastUtil.show(getContext(), msg);
    }
    @Override
    protected void handleFragmentMessage(Message msg, int tag) {
        super.handleFragmentMessage(msg, tag);
        switch(tag) {
            // playback started
            case 4297: {
                isPlaying = true;
                isStopped = false;

                bottomControlLayout.setVisibility(View.VISIBLE);
                playStopButton.setImageResource(R.drawable.bottombar_stop_normal);
                Log.e(TAG,"START_MOVIE");
                // notify needs the object's monitor, or Java throws IllegalMonitorStateException.
                // Holding it here lets a thread waiting on ConfirmWaiter wake and read the value
                // 1.
                synchronized (ConfirmWaiter.getInstance()) {
                    Log.e(TAG,TAG + " handleMessages() case What.START_MOVIE");
                    ConfirmWaiter.getInstance().setValue(1);
                    ConfirmWaiter.getInstance().notify();
                }
                break;
            }
            // request timed out
            case 4098: {
                Log.e(TAG,"REQUEST_TIMEOUT");
                this.isStopped = true;
                // Same pattern as 4297: level 1 is set and waiters on StatusHolder are woken while
                // its monitor is held.
                synchronized (StatusHolder.getInstance()) {
                    Log.e(TAG,TAG + " handleMessages() case What.STOP_MOVIE");
                    StatusHolder.getInstance().setLevel(1);
                    StatusHolder.getInstance().notify();
                }
                showToast(R.string.per_timeout);
                break;
            }
            // playback paused
            case 4300: {
                // msg.obj must be a Boolean, and a null obj fails on unboxing. The result is only
                // logged: the state becomes paused either way.
                boolean isPauseOk = (Boolean) msg.obj;
                Log.e(TAG,"PAUSE_MOVIE, isPauseOk=" + isPauseOk);
                isPlaying = false;
                isStopped = false;

                playStopButton.setImageResource(R.drawable.bottombar_play_normal);
                break;
            }
            // playback resumed
            case 4299: {
                // As with 4300, the Boolean is only logged and the state becomes playing
                // regardless.
                boolean isResumeOk = (Boolean)msg.obj;
                Log.e(TAG,"RESUME_MOVIE, isResumeOk=" + isResumeOk);
                isPlaying = true;
                isStopped = false;

                playStopButton.setImageResource(R.drawable.bottombar_stop_normal);
                break;
            }
            // playback stopped; arg1 carries the reason
            case 4298: {
                // Resetting to -1 turns the bottom buttons into no-ops and lets a later click on
                // the same row play again.
                clickedPosition = -1;
                isPlaying = false;
                isStopped = true;
                playStopButton.setImageResource(R.drawable.bottombar_play_normal);
                bottomControlLayout.setVisibility(View.GONE);

                adapter.setSelectedPosition(-1);
                adapter.notifyDataSetChanged();
                Log.e(TAG,"STOP_MOVIE, clicked_position=" + clickedPosition);
                int stopReason = msg.arg1;
               // Only reasons 5 and 6 show a toast. Any other reason stops without one.
               if(stopReason == 5) {
                    showToast2(getString(R.string.lockmode_playing));
                } else if(stopReason == 6){
                    showToast(getString(R.string.masterpapa_playing));
                }

                break;
            }
            // media name too long
            case 4301: {
                Log.e(TAG,"VIDEONAME_TOO_LONG");
                this.isStopped = true;
                break;
            }
            // playback progress update
            case 4107:{
                // msg.obj must be an Integer. The value is kept only to hand to MusicPlayActivity.
                int progress = (Integer)msg.obj;
                currentPosition = progress;
                break;
            }
            default:
        }
    }

    @Override
    public void initViews() {
        // Registers the fragment's handler with the dispatcher, so the playback messages arrive.
        getHandler();
    }

    @Override
    public void showToast(String msg) {
        Toast.makeText(getActivity(),msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAttach (Context context){
        Log.e(TAG,"onAttach() enter.");
        super.onAttach(context);
        // The host must implement MusicListener. Any other context throws during attach.
        if (context instanceof MusicListener) {
            listener = (MusicListener)context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        Log.e(TAG,"onAttach() exit.");
    }
    @Override
    public void onConfigurationChanged (Configuration newConfig){
        super.onConfigurationChanged(newConfig);
    }
    /** MusicPlayActivity tells, as it closes, which song it left playing and whether it was stopped. */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras keep the current values, so an intent without them changes nothing. A
            // stopped result clears isPlaying, otherwise isPlaying is left as it was. onResume
            // then redraws from these fields.
            clickedPosition = intent.getIntExtra("cur_index", clickedPosition);
            isStopped = intent.getBooleanExtra("b_isStoped", isStopped);
            if (isStopped) {
                isPlaying = false;
            }
        }
    };

    @Override
    public void onCreate (Bundle savedInstanceState){
        Log.e(TAG,"onCreate() enter. savedInstanceState=" + savedInstanceState);
        super.onCreate(savedInstanceState);
        // Counted here and decremented in onDestroy.
        liveCount++;
        IntentFilter filter = new IntentFilter("com.quatetor.testtffmobilesdk.ACTION_FINISH_MUSIC_PLAY_ACTIVITY");
        // The overload taking export flags exists from API 33. RECEIVER_NOT_EXPORTED limits
        // delivery to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= 33) {
            getActivity().registerReceiver(finishReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(finishReceiver, filter);
        }
        Log.e(TAG,"onCreate() exit. savedInstanceState=" + savedInstanceState);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View inflaterView = inflater.inflate(R.layout.fragment_music,
                container, false);
        initViews(inflaterView);
        // Loading starts on every view creation, so the list is rescanned whenever the view is
        // rebuilt.
        loadHandler.sendEmptyMessage(10010);
        return inflaterView;
    }


    @Override
    public void onDestroy () {
        Log.e(TAG,"onDestroy() enter.");
        super.onDestroy();
        // Unregisters from the activity it registered with in onCreate. Without that pairing the
        // receiver stays registered, or unregisterReceiver throws for an unknown receiver.
        getActivity().unregisterReceiver(finishReceiver);

        // Example: two instances bring liveCount to 2. The first destroy leaves 1 and keeps devIp,
        // and the second reaches 0 and clears it. Clamping to 0 stops an extra decrement from
        // going negative.
        if (--liveCount <= 0) {
            liveCount = 0;
            devIp = null;
        }
        Log.e(TAG,"onDestroy() exit.");
    }
    @Override
    public void onDestroyView () {
        // Dismissing here keeps the dialog from outliving the view if the scan is still running.
        if (null != loadingDialog) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        super.onDestroyView();
    }
    @Override
    public void onDetach () {
        Log.e(TAG,"onDetach() enter.");
        super.onDetach();
        listener = null;
        Log.e(TAG,"onDetach() exit.");
    }
    @Override
    public void onPause () {
        Log.e(TAG,"onPause() enter.");
        super.onPause();
        Log.e(TAG,"onPause() exit.");
    }

    @Override
    public void onResume () {
        Log.e(TAG,"onResume() enter. isPlaying=" + isPlaying + ",clicked_position=" + clickedPosition);
        super.onResume();
        // Redraws the bar from the fields, including changes the finish receiver made while
        // MusicPlayActivity was on top.
        if(clickedPosition != -1) {
            bottomControlLayout.setVisibility(View.VISIBLE);
            updateNextButton();

            // clickedPosition must still be a valid index into AppState.audios. The check only
            // guards against a null entry.
            if(clickedPosition != -1 && AppState.audios.get(clickedPosition) != null){
                String title = AppState.audios.get(clickedPosition).getDisplayName();
                String artist = AppState.audios.get(clickedPosition).getArtist();
                if(null != title) {
                    nameFocusText.setText(title);
                }
                if(null != artist) {
                    artistFocusText.setText(artist);
                }
            }

            if((null != adapter) && clickedPosition != -1){
                adapter.setSelectedPosition(clickedPosition);
                adapter.notifyDataSetChanged();

                if(null != musicListView) {
                    // Posting runs the scroll after the list has handled notifyDataSetChanged.
                    musicListView.post(new Runnable(){
                        @Override
                        public void run(){
                            musicListView.smoothScrollToPosition(clickedPosition);
                        }
                    });
                }

            }
            if(isPlaying) {
                playStopButton.setImageResource(R.drawable.bottombar_stop_normal);
            } else {
                playStopButton.setImageResource(R.drawable.bottombar_play_normal);
            }
        } else {
            // With no chosen track, the bar is hidden and reset to the play icon.
            bottomControlLayout.setVisibility(View.GONE);

            playStopButton.setImageResource(R.drawable.bottombar_play_normal);
        }
        Log.e(TAG,"onResume() exit. isPlaying=" + isPlaying);
    }
    @Override
    public void onSaveInstanceState (Bundle outState) {
        Log.e(TAG,"onSaveInstanceState() enter.outState=" + outState);
        super.onSaveInstanceState(outState);
        Log.e(TAG,"onSaveInstanceState() exit.outState=" + outState);
    }
    @Override
    public void onStop () {
        Log.e(TAG,"onStop() enter.");
        super.onStop();
        Log.e(TAG,"onStop() exit.");
    }

    /**
     * Has no methods, and onAttach only tests that the host implements it.
     */
    public interface MusicListener {

    }
}
