/*
 * Lists the device's videos grouped by date, either as chart rows holding two videos each or as
 * list rows holding one, and starts playback of a chosen video. onCreateView finds the views,
 * builds the date formatter and posts a message to loadHandler. If AppState.videos is empty, a
 * background thread fills it first; either way, refreshList(0) then builds the chart adapter on
 * the handler's looper. The adapters call back onVideoSelected, which checks the remote device
 * named by the static deviceId, throttles clicks and passes the video to playVideo. playVideo
 * opens VideoPlayActivity and starts remote media.
 */
package com.quatetor.mobile.frament;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.bus.RemoteControl;

import com.quatetor.mobile.activity.VideoPlayActivity;
import com.quatetor.mobile.adapter.MediaListAdapter;
import com.quatetor.mobile.common.AppState;
import com.quatetor.mobile.component.StickyListView;
import com.quatetor.mobile.util.MediaScanner;
import com.quatetor.mobile.util.ToastUtil;
import com.torsavel.mobile.R;
import com.torsavel.mobile.base.BaseFragment;
import com.torsavel.mobile.bean.MediaLibrary;
import com.torsavel.mobile.bean.PlaybackSlot;
import com.torsavel.mobile.common.AppConfig;
import com.torsavel.mobile.common.StatusHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link VideoFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class VideoFragment extends BaseFragment implements MediaListAdapter.VideoSelectListener {
    /**
     * Static, so the value set through newInstance is shared by every instance; onDestroy clears
     * it once no instance remains.
     */
    private static final String TAG = VideoFragment.class.getSimpleName();

    /**
     * Set in onAttach from the host and cleared in onDetach.
     */
    private OnFragmentInteractionListener listener;
    /**
     * Written by every newInstance call, so the last call decides the device for all instances;
     * onDestroy sets it to null once liveCount reaches zero.
     */
    private static String deviceId;
    /**
     * Counts instances between onCreate and onDestroy, so deviceId is cleared only when the last
     * instance goes.
     */
    private static int liveCount = 0;
    private StickyListView chartListView;
    private StickyListView listView;
    private LinearLayout documentEmptyView;
    private LinearLayout listEmptyView;
    private TextView retryView;
    private TextView emptyHintView;
    private MediaListAdapter chartAdapter;
    private MediaListAdapter listAdapter;
    /**
     * Built in onCreateView, so refreshList must not run before onCreateView.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Time of the last accepted click in onVideoSelected; rejected clicks leave it unchanged.
     */
    private long lastClickTime = 0;
    /**
     * Rendered dates that already have a header row; it is cleared at the start of each adapter
     * build, and only the keys are checked.
     */
    LinkedHashMap<String, String> shownDates = new LinkedHashMap<String, String>();

    /**
     * Rows for the chart adapter: header slots of type 1 and type 0 slots holding up to two videos
     * each.
     */
    private List<PlaybackSlot> chartItems = new ArrayList<PlaybackSlot>();

    /**
     * Rows for the list adapter: header slots and one slot per video.
     */
    private List<PlaybackSlot> listItems = new ArrayList<PlaybackSlot>();

    public int selectedIndex = -1;

    /**
     * Set by onVideoSelected before the auth check, so it holds the last chosen video even when
     * playVideo is not called.
     */
    public MediaLibrary.Video pendingVideo;

    public VideoFragment() {
        // Required empty public constructor
    }

    /**
     * destId is not stored in the fragment's arguments; it goes to the static deviceId, which
     * every instance shares.
     */
    public static VideoFragment newInstance(String destId) {
        VideoFragment fragment = new VideoFragment();
        deviceId = destId;
        return fragment;
    }

    /**
     * Bound to the looper of the thread that creates the fragment, so a message sent from the scan
     * thread is handled back on that thread.
     */
    private Handler loadHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10008:

                    // Scanning runs off the handler thread; when it finishes, it posts 10009 so
                    // the list is built on the handler thread.
                    new Thread() {
                      @Override
                        public void run() {
                          MediaScanner.loadVideos(getActivity(), AppState.videos);
                          loadHandler.sendEmptyMessage(10009);
                        }
                    }.start();

                    break;
                case 10009: {
                    // The scan can outlast the fragment; this check keeps refreshList from
                    // touching the views of a fragment that is no longer added.
                    if (!isAdded()) {
                        return;
                    }

                    refreshList(0);
                    break;
                }
            }
        }
    };

    /**
     * The device check runs before the 2000 ms throttle, so a click rejected for a missing device
     * does not reset the throttle. Example: after a click accepted at t=1000, a click at t=2500 is
     * refused (1500 < 2000), and one at t=3000 passes.
     */
    @Override
    public void onVideoSelected(MediaLibrary.Video video) {
        long currentTime = System.currentTimeMillis();
        int mirrorStatus = RemoteControl.getInstance().getMirrorStatus2();
        if (!RemoteControl.getInstance().isDeviceExisted2(deviceId)) {
            showToastResource(R.string.dev_not_exist);
            return;
        }
        if (currentTime - lastClickTime < 2 * 1000) {
            showToast(getString(R.string.click_too_fast));
            return;
        }
        lastClickTime = currentTime;
        // For mirror status 1 or 10, both mirroring and media projection are stopped, and the
        // calling thread then waits 50 ms before going on.
        if (1 == mirrorStatus ||
                10 == mirrorStatus) {
            RemoteControl.getInstance().stopTffMirror2();
            RemoteControl.getInstance().stopMediaProjection2();
            SystemClock.sleep(50);
        }

        pendingVideo = video;

        // Playback starts only when checkMirrorAuth(4) returns 0; any other result leaves the
        // video recorded only in pendingVideo.
        if (AppConfig.checkMirrorAuth(4) == 0) {
            playVideo(video);
        }
    }

    @Override
    protected void handleFragmentMessage(Message msg, int flag) {
        super.handleFragmentMessage(msg, flag);

        switch (flag) {
            case 4098: {
                // notify must be called while holding the StatusHolder monitor, which this block
                // provides; it wakes one thread waiting on that object after the level has been
                // set to 1.
                synchronized (StatusHolder.getInstance()) {
                    Log.e(TAG, TAG + " handleMessages() case What.REQUEST_TIMEOUT");
                    StatusHolder.getInstance().setLevel(1);
                    StatusHolder.getInstance().notify();
                }
                break;
            }
            case 4298:{
                // Media is stopped for any arg1; only codes 5 and 6 add a toast, with 5 shown
                // through showToast3 and 6 through showToast.
                RemoteControl.getInstance().stopMedia2();
                int code = msg.arg1;
                if (code == 5) {
                    showToast3(getString(R.string.lockmode_playing));
                } else if (code == 6){
                    showToast(getString(R.string.masterpapa_playing));
                }
                break;
            }
        }
    }

    @Override
    public void initViews() {
        getHandler();
    }

    /**
     * Does nothing when path is null or position lies outside AppState.videos. The player
     * activity starts before startMedia2 is sent.
     */
    public void playVideo(MediaLibrary.Video video) {
        String displayName = video.displayName;
        String path = video.videoPath;
        int durationMs = video.durationMs;
        int index = video.position;
        if (path == null) {
            return;
        }

        if (index >= 0 && index < AppState.videos.size()) {
            Log.e(TAG, TAG + " callVideoPlay() position = " + index);
            //do play action.
            int mirrorStatus = RemoteControl.getInstance().getMirrorStatus2();
            // Same mirror status check as in onVideoSelected, but here there is no wait after
            // stopping.
            if (1 == mirrorStatus ||
                    10 == mirrorStatus) {
                RemoteControl.getInstance().stopTffMirror2();
                RemoteControl.getInstance().stopMediaProjection2();
            }

            Intent in = new Intent(getActivity(), VideoPlayActivity.class);
            in.putExtra("video_path", path);
            in.putExtra("video_name", displayName);
            in.putExtra("video_duration", durationMs);
            in.putExtra("video_position", index);
            startActivity(in);
            RemoteControl.getInstance().startMedia2(1, path);
        }
    }

    /**
     * isList 0 shows the chart view and 1 shows the list view. Each adapter is built once from
     * AppState.videos. Later calls only switch visibility, so they do not pick up changes
     * to that list. With an empty list, only the empty views change.
     */
    public void refreshList(int isList) {
        // retryView is hidden and the hint shows the no-video text; the two list views keep
        // whatever visibility they had before.
        if (AppState.videos.size() == 0) {
            documentEmptyView.setVisibility(View.VISIBLE);
            retryView.setVisibility(View.GONE);
            listEmptyView.setVisibility(View.VISIBLE);
            emptyHintView.setText(R.string.media_novideo);
            return;
        }
        documentEmptyView.setVisibility(View.GONE);
        getString(R.string.video_all);

        if (isList == 0) {
            chartListView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else if (isList == 1) {
            chartListView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }

        if(isList == 0) {
            //  chart view
            if (chartAdapter != null) {
                return;
            }

            // Example with dates A, A, A, B. Header A comes first. Row 1 gets video 1 (count 1)
            // and video 2 (count 2), and row 2 gets video 3 (count 3). Header B resets count to 0,
            // so video 4 starts row 3 with count 1. The third addItem argument is therefore odd
            // for a row's first video and even for its second.
            shownDates.clear();
            int count = 0;
            // two videos share one row; the second fills the row created by the first
            PlaybackSlot slot = null;

            for (int i = 0; i < AppState.videos.size(); i++) {
                MediaLibrary.Video item = AppState.videos.get(i);
                // Items are grouped by dateTaken rendered through dateFormat. The grouping assumes
                // items with the same rendered value sit next to each other, since a value seen
                // earlier never gets a second header.
                String date = dateFormat.format(item.dateTaken);
                if(!shownDates.containsKey(date)) {
                    count = 0;
                    shownDates.put(date, date);
                    chartItems.add(new PlaybackSlot(1, date));
                }

                if((count%2) == 0) {
                    count++;
                    slot = new PlaybackSlot(0, null);
                    slot.addItem(item, item.durationMs, count);
                    chartItems.add(slot);
                }else if((count%2) == 1) {
                    count++;
                    // An odd count means the previous step just created slot, so slot is never
                    // null on this branch.
                    slot.addItem(item, item.durationMs, count);
                }

            }

            // Registering this fragment as listener is what routes a tap on a chart row to
            // onVideoSelected.
            chartAdapter = new com.quatetor.mobile.adapter.MediaListAdapter(getActivity(), chartItems, R.layout.item_video_chart);
            chartAdapter.setViewType(0);
            chartAdapter.setVideoSelectListener(this);
            chartListView.setAdapter(chartAdapter);
        }else if(isList == 1){
            // list view
            if(listAdapter != null){
                return;
            }

            shownDates.clear();
            int size = AppState.videos.size();

            for (int i = 0; i < size; i++) {
                MediaLibrary.Video item = AppState.videos.get(i);
                String date = dateFormat.format(item.dateTaken);

                if (!shownDates.containsKey(date)) {
                    shownDates.put(date, date);
                    listItems.add(new PlaybackSlot(1, date));
                }
                // The third addItem argument is 1 when the video is the last of its date group or
                // the last overall, and 0 otherwise. Example with dates A, A, B: header A, video 1
                // (0), video 2 (1), header B, video 3 (1).
                if (i == (size - 1)) {
                    PlaybackSlot listItem = new PlaybackSlot(0, null);
                    listItem.addItem(item, item.durationMs, 1);

                    listItems.add(listItem);
                } else {
                    MediaLibrary.Video nextItem = AppState.videos.get(i + 1);
                    // Only neighbouring videos are compared, so the last-in-group flag relies on
                    // the same adjacency of equal dates as the headers do.
                    if (date.equals(dateFormat.format(nextItem.dateTaken))) {
                        PlaybackSlot listItem = new PlaybackSlot(0, null);
                        listItem.addItem(item, item.durationMs, 0);

                        listItems.add(listItem);
                    } else {
                        PlaybackSlot listItem = new PlaybackSlot(0, null);
                        listItem.addItem(item, item.durationMs, 1);

                        listItems.add(listItem);
                    }
                }

            }

            listAdapter = new com.quatetor.mobile.adapter.MediaListAdapter(getActivity(), listItems, R.layout.item_video_list);
            listAdapter.setViewType(1);
            listAdapter.setVideoSelectListener(this);
            listView.setAdapter(listAdapter);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement OnFragmentInteractionListener makes attaching fail with a
        // RuntimeException; the interface declares no methods.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        liveCount++;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mProcessLayout = inflater.inflate(R.layout.fragment_video, container, false);

        chartListView = (StickyListView) mProcessLayout.findViewById(R.id.sticky_listview_video_chart);
        listView = (StickyListView) mProcessLayout.findViewById(R.id.sticky_listview_video_list);
        documentEmptyView = (LinearLayout) mProcessLayout.findViewById(R.id.document_list_empty_view);
        listEmptyView = (LinearLayout) mProcessLayout.findViewById(R.id.list_empty_view);
        retryView = (TextView) mProcessLayout.findViewById(R.id.list_retry);
        emptyHintView = (TextView) mProcessLayout.findViewById(R.id.empty_file_hint_view);

        Log.e(TAG, "onCreateView() ClientConfig.videoBeanList.size()="+AppState.videos.size());

        chartListView.setShadowVisible(false);
        listView.setShadowVisible(false);
        chartListView.setFastScrollAlwaysVisible(false);
        listView.setFastScrollAlwaysVisible(false);
        // Dates are rendered through the resource pattern in GMT+0, so videos are grouped by UTC
        // day rather than by the device's local day.
        dateFormat = new SimpleDateFormat(getText(R.string.data_format_ymd).toString());
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));

        // An empty AppState.videos starts a scan first (10008); otherwise the list is built
        // straight away (10009). Both messages are handled after onCreateView returns, so the
        // views are assigned by then.
        if (AppState.videos.size() < 1) {
            loadHandler.sendEmptyMessage(10008);
        } else {
            loadHandler.sendEmptyMessage(10009);
        }

        return mProcessLayout;
    }

    public interface OnFragmentInteractionListener {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Decrementing and then clamping to 0 keeps an extra onDestroy from pushing the count
        // below zero.
        if (--liveCount <= 0) {
            liveCount = 0;
            deviceId = null;
        }
        Log.e(TAG, "onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e(TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "onResume()");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e(TAG, "onStop");
    }

    protected void showToastResource(int res) {
        String msg = getString(res);
        ToastUtil.show(getContext(), msg);
    }

    protected void showToast3(String msg) {
        ToastUtil.show(getContext(), msg);
    }
}
