/*
 * Shows a floating overlay window that shrinks to a small ball showing a session count and grows
 * into a panel listing sessions from ActivityTracker, with a row of operation buttons below. Three
 * LiveDataBus channels, registered once in onStartCommand, deliver command frames to
 * handleCommand, elapsed-time values to checkTimeout and pull-play values to a dialog launcher.
 * handleCommand parses a frame, updates ActivityTracker sessions and state, then drives the window
 * through setBallState or refreshData3, which post their view work onto floatButton.
 * NetworkChangeListener reports lost connections, which hide the ball. Drag handling and every
 * resize end in moveFloatView, which clamps the window to the screen size read by loadScreenSize.
 */
package com.quatetor.mobile.service;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.bus.LiveDataBus;
import app.bus.RemoteControl;
import app.base.core.device.DeviceItem;
import app.base.core.device.DeviceListener;

import com.quatetor.mobile.ClientApp;
import com.quatetor.mobile.activity.PullPlayMirrorDialogActivity;
import com.quatetor.mobile.adapter.PapaDeviceAdapter;
import com.quatetor.mobile.ball.widget.floatlayer.ButtonMorphAnimator;
import com.quatetor.mobile.ball.widget.floatlayer.FloatingActionButton;
import com.quatetor.mobile.common.AppState;
import com.quatetor.mobile.common.NetworkChangeListener;
import com.quatetor.mobile.transfer.ConnectionManager;
import com.torsavel.mobile.R;
import com.torsavel.mobile.base.MessageDispatcher;
import com.torsavel.mobile.bean.CommandInfo;
import com.torsavel.mobile.common.ActivityTracker;
import com.torsavel.mobile.common.AppConfig;
import com.torsavel.mobile.utils.ByteUtils;
import com.torsavel.mobile.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Registers itself as the device adapter's listener in onCreate and as the click listener of the
 * four operation layouts.
 */
public class SmallBallService extends Service implements DeviceListener, View.OnClickListener {
    private static final String TAG = SmallBallService.class.getSimpleName();
    private FloatingActionButton floatButton;
    private TextView subText;
    private RecyclerView rv_device;
    private PapaDeviceAdapter deviceAdapter;
    private RelativeLayout upLayout;
    private LinearLayout bottomLayout;
    private ImageView minImage;
    private NetworkChangeListener channelManager;
    private View maskView;
    private TextView operationText;
    private View bottomLine4;
    private View bottomLine5;
    private ImageView icon0, icon1, icon2, icon3;
    private LinearLayout operationLayout0, operationLayout1, operationLayout2, operationLayout3;
    /**
     * handleCommand uses the valueN fields as byte offsets into a command frame and as
     * minimum-length bounds; each name equals its number.
     */
    private final int value0 = 0;
    private final int value1 = 1;
    private final int value2 = 2;
    private final int value3 = 3;
    private final int value4 = 4;
    private final int value5 = 5;
    private final int value7 = 7;
    private final int value11 = 11;
    private final int value12 = 12;
    private final int value13 = 13;
    private final int value14 = 14;
    private final int value15 = 15;
    private final int value16 = 16;
    private final float scale = 1.0f;
    private final int value96 = 96;
    private final int value97 = 97;
    private final int value98 = 98;
    private final int value99 = 99;
    private final int value100 = 100;
    private final int value101 = 101;
    private final int value102 = 102;
    private final int value103 = 103;
    private final int value104 = 104;
    private final int value105 = 105;
    private final int value106 = 106;
    private final int value107 = 107;
    private final int value108 = 108;
    private final int value109 = 109;
    private final int value110 = 110;
    private final int value111 = 111;
    private final int value112 = 112;
    private final int value113 = 113;
    private final int value114 = 114;
    private final int value115 = 115;
    private final int value116 = 116;
    private final int value117 = 117;
    private final int value118 = 118;
    private final int value119 = 119;
    private final int value120 = 120;
    private final int value121 = 121;
    private final int value122 = 122;
    /**
     * checkTimeout compares each value from the timeout channel against this bound; a value at or
     * above it hides the ball.
     */
    private final int DEV_TIMEOUT = 10000;
    /**
     * Button states for the four operation icons, set from type-2 frames and toggled by onClick.
     * For icons 0 and 1 a state of 1 picks the first drawable; for icon 3 a state of 0 does; icon
     * 2 has three looks: 0, 1 and anything else.
     */
    private int m_Icon0State = 0;
    private int m_Icon1State = 0;
    private int m_Icon2State = 0;
    private int m_Icon3State = 0;
    /**
     * Last values parsed from type-1 frames. They stay in the fields between frames, so a shorter
     * frame leaves the optional values at offsets 117 to 121 as the previous frame set them.
     */
    int syncValue13 = 0;
    int syncValue14 = 0;
    int syncValue15 = 0;
    String syncText = null;
    int syncValue96 = 0;
    int syncValue97 = 0;
    int syncValue98 = 0;
    int syncValue99 = 0;
    int syncValue100 = 0;
    /**
     * Set to 1 when a frame reaches offset 120; updateOperationIcons then shows operationLayout2
     * and bottomLine4.
     */
    int hasExtraValues = 0;
    int syncValue117 = 0;
    int syncValue118 = 0;
    int syncValue119 = 0;
    int syncValue120 = 0;
    int syncValue121 = 0;
    /**
     * Pixel sizes filled by loadDimensions; only m_FloatViewHeight changes afterwards, through
     * updateViewHeight, and it stays between the min and max heights.
     */
    private int m_FloatViewMinSize;
    private int m_FloatBallWidth;
    private int m_FloatViewExpandedHeight;
    private int m_FloatViewWidth;
    private int m_FloatViewHeight;
    private int m_MaxFloatViewHeight;
    private int m_MinFloatViewHeight;
    private int m_FloatHeaderHeight;
    private int m_downloadLayoutHeight;
    private int m_RetractDeviceItemHeight;
    private String m_SubTextFormat;
    private String m_ConnectedChannelText;
    /**
     * Held only while updateViewHeight writes m_FloatViewHeight.
     */
    private Lock rdLock = new ReentrantLock();

    //最顶部状态栏的高度
    private int statusBarHeight;
    /**
     * The overlay's window layout parameters, shared by the touch listener, moveFloatView and
     * refreshFloatLayout; x and y are the window's screen position.
     */
    private WindowManager.LayoutParams windowParams;

    /**
     * Looks up the platform's status bar dimension by name; moveFloatView subtracts it so the
     * window's bottom edge stays on screen.
     */
    private int getStatusBarHeight() {
        Resources resources = this.getResources();
        int resourceId = resources.getIdentifier("status_bar_height",
                "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    /**
     * 展开动画逻辑
     *
     * @param duration
     */
    private void expandView(int duration) {
        // Morphs floatButton from a ball of side m_FloatViewMinSize with full corner radius into a
        // square-cornered panel of m_FloatViewWidth by m_FloatViewHeight. Callers pass 0, so the
        // change is immediate. Callers must set m_FloatViewHeight first, because it is read here
        // as the end height.
        ButtonMorphAnimator buttonMorph = new ButtonMorphAnimator(floatButton);
        buttonMorph.setStartWidth(m_FloatViewMinSize);
        buttonMorph.setEndWidth(m_FloatViewWidth);
        buttonMorph.setStartHeight(m_FloatViewMinSize);
        buttonMorph.setEndHeight(m_FloatViewHeight);
        buttonMorph.setStartColor(this.getResources().getColor(R.color.floatview_stroke));
        buttonMorph.setEndColor(this.getResources().getColor(R.color.floatview_bg));
        buttonMorph.setStartCornerRadius(m_FloatViewMinSize);
        buttonMorph.setEndCornerRadius(0);
        buttonMorph.setDuration(duration);
        buttonMorph.setEndListener(new ButtonMorphAnimator.EndCallback() {
            @Override
            public void onAnimationFinished() {
                // Removes the ball background so the panel layout shows. The bottom bar is shown
                // only in bottomBarMode 0, the same case in which loadDimensions leaves room for
                // it.
                floatButton.getContentView().setBackground(null);
                upLayout.setVisibility(View.VISIBLE);
                rv_device.setVisibility(View.VISIBLE);
                if (0 == ActivityTracker.bottomBarMode) {
                    bottomLayout.setVisibility(View.VISIBLE);
                } else {
                    bottomLayout.setVisibility(View.GONE);
                }
                maskView.setVisibility(View.VISIBLE);
                subText.setVisibility(View.GONE);
                //设置宽高
                moveFloatView(floatButton.getParamX(), floatButton.getParamY(), m_FloatViewWidth, m_FloatViewHeight);
                // Re-reads the sessions; this can hide the window again if there are none or no
                // device IP is set.
                refreshData3();
            }
        });
        buttonMorph.start();
    }

    /**
     * 缩小动画逻辑
     *
     * @param duration
     */
    private void collapseView(int duration) {
        // Reverse of expandView: panel size back to a round ball, with the same end callback
        // pattern.
        ButtonMorphAnimator buttonMorph = new ButtonMorphAnimator(floatButton);
        buttonMorph.setStartWidth(m_FloatViewWidth);
        buttonMorph.setEndWidth(m_FloatViewMinSize);
        buttonMorph.setStartHeight(m_FloatViewHeight);
        buttonMorph.setEndHeight(m_FloatViewMinSize);
        buttonMorph.setStartColor(this.getResources().getColor(R.color.floatview_bg));
        buttonMorph.setEndColor(this.getResources().getColor(R.color.floatview_stroke));
        buttonMorph.setStartCornerRadius(0);
        buttonMorph.setEndCornerRadius(m_FloatViewMinSize);
        buttonMorph.setDuration(duration);
        buttonMorph.setEndListener(new ButtonMorphAnimator.EndCallback() {
            @Override
            public void onAnimationFinished() {
                // mutate() gives this view its own drawable state, so changes to it do not spread
                // to other users of the same resource.
                GradientDrawable drawable = (GradientDrawable) getResources().getDrawable(
                        R.drawable.floatview_bg_min).mutate();
                floatButton.getContentView().setBackground(drawable);
                upLayout.setVisibility(View.GONE);
                rv_device.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.GONE);
                maskView.setVisibility(View.GONE);
                // subText is the ball's label; refreshData3 writes the session count into it while
                // it is visible.
                subText.setVisibility(View.VISIBLE);
                //设置宽高
                moveFloatView(floatButton.getParamX(), floatButton.getParamY(), m_FloatViewMinSize, m_FloatViewMinSize);
                refreshData3();
            }
        });
        buttonMorph.start();
    }

    int syncValue101 = 0;
    int syncValue102 = 0;
    int syncValue103 = 0;
    int syncValue104 = 0;
    int syncValue105 = 0;
    int syncValue106 = 0;
    int syncValue107 = 0;
    int syncValue108 = 0;
    int syncValue109 = 0;
    int syncValue110 = 0;
    int syncValue111 = 0;
    int syncValue112 = 0;
    int syncValue113 = 0;
    int syncValue114 = 0;
    int syncValue115 = 0;
    int syncValue116 = 0;
    /**
     * Parses a little-endian frame: bytes 1 to 2 pick the frame type, and 13 plus the value read
     * at offset 7 gives the declared length. Types 0 to 4 are handled: 0 clears sessions, 1
     * updates a session, 2 updates the operation buttons, 3 hides the ball and 4 shows it; other
     * types are ignored. Runs on the main thread because it is called from a LiveData observer.
     */
    private void handleCommand(CommandInfo info)
             {
        byte[] msgData = info.buffer;
        // The length field is read at offsets 7 to 10, so shorter frames are dropped before any
        // read.
        if (msgData == null || msgData.length < 11) {
            Log.w(TAG, "handleCommand() buffer too short");
            return;
        }
        ByteUtils.readInt16LE(new byte[] { msgData[3], msgData[4]});
        //Cmd
        short checkState = ByteUtils.readInt16LE(new byte[]{msgData[1], msgData[2]});
        //Length
        int length = 13 + ByteUtils.readUnsignedLE(msgData, 7, 4);

        // Clears every session; the window is not touched here.
        if (0 == checkState) {
            ActivityTracker.clearSessions();
        } else if (1 == checkState) {
            // Branch 1 reads up to offset 100, so the frame must declare at least 101 bytes.
            if (length <= value100 || msgData.length <= value100) {
                Log.w(TAG, "handleCommand() buffer too short, length=" + msgData.length);
                return;
            }
            // Byte 15 is the length of a text field that starts at offset 16; bytes 13 and 14 are
            // passed to updateSession as-is.
            syncValue13 = 0xFF & msgData[13];
            syncValue14 = 0xFF & msgData[14];
            syncValue15 = 0xFF & msgData[15];
            syncValue96 = 0xFF & msgData[value96];
            syncValue97 = 0xFF & msgData[value97];
            syncValue98 = 0xFF & msgData[value98];
            syncValue99 = 0xFF & msgData[value99];
            syncValue100 = 0xFF & msgData[value100];
            // Set only when both the declared length and the array go past offset 120; in that
            // case offsets 117 to 120 are read too.
            hasExtraValues = (length > value120 && msgData.length > value120) ? 1 : 0;
            if (length > value120 && msgData.length > value120) {
                syncValue117 = 0xFF & msgData[value117];
                syncValue118 = 0xFF & msgData[value118];
                syncValue119 = 0xFF & msgData[value119];
                syncValue120 = 0xFF & msgData[value120];
            }
            if (length > value121 && msgData.length > value121) {
                // Unlike the other fields, this byte is not masked, so a byte of 0xFF is stored as
                // -1.
                syncValue121 = msgData[value121];
            }

            // Copies syncValue15 bytes from offset 16, decodes them with the default charset and
            // trims them. If syncValue15 is 0, syncText keeps the previous frame's text. If the
            // frame ends before 16 plus that count, arraycopy throws and the text becomes null.
            // Example: syncValue15 = 5 reads bytes 16 to 20.
            try {
                int index = 0;
                while (index < syncValue15) {
                    byte[] channel5BlVersion = new byte[syncValue15];
                    System.arraycopy(msgData, value16, channel5BlVersion, 0, syncValue15);
                    syncText = new String(channel5BlVersion).trim();
                    index++;
                }
            } catch (Exception e) {
                Log.w(TAG, "socketReceiveSmallBallUISyncCmd.receive(),Exception=" + e.toString());
                syncText = null;
            }
            // When resetExtraFlag is 1, the value at offset 117 is dropped and 0 is passed, and
            // the field keeps that 0.
            if (1 == ActivityTracker.resetExtraFlag) {
                syncValue117 = 0;
            }
            // The argument order puts offsets 118 and 119 before 117. Offset 120 is not passed;
            // type-2 frames use it for icon 2.
            ActivityTracker.updateSession(syncValue13, syncValue14, syncText, syncValue96, syncValue97, syncValue98,
                    syncValue99, syncValue100, syncValue118, syncValue119, syncValue117, syncValue121);
        } else if (2 == checkState) {
            // Branch 2 reads up to offset 116, so the frame must declare at least 117 bytes.
            if (length <= value116 || msgData.length <= value116) {
                Log.w(TAG, "handleCommand() buffer too short, length=" + msgData.length);
                return;
            }
            // Of offsets 101 to 116, only 101 to 106 are used below: 101 to 103 and 105 set the
            // icons, 104 picks the ball state and 106 sets previewEnabled.
            syncValue101 = 0xFF & msgData[value101];
            syncValue102 = 0xFF & msgData[value102];
            syncValue103 = 0xFF & msgData[value103];
            syncValue104 = 0xFF & msgData[value104];
            syncValue105 = 0xFF & msgData[value105];
            syncValue106 = 0xFF & msgData[value106];
            syncValue107 = 0xFF & msgData[value107];
            syncValue108 = 0xFF & msgData[value108];
            syncValue109 = 0xFF & msgData[value109];
            syncValue110 = 0xFF & msgData[value110];
            syncValue111 = 0xFF & msgData[value111];
            syncValue112 = 0xFF & msgData[value112];
            syncValue113 = 0xFF & msgData[value113];
            syncValue114 = 0xFF & msgData[value114];
            syncValue115 = 0xFF & msgData[value115];
            syncValue116 = 0xFF & msgData[value116];
            hasExtraValues = 0;
            if (length > value120 && msgData.length > value120) {
                hasExtraValues = 1;
            }
            if (length > value120 && msgData.length > value120) {
                syncValue117 = 0xFF & msgData[value117];
                syncValue118 = 0xFF & msgData[value118];
                syncValue119 = 0xFF & msgData[value119];
                syncValue120 = 0xFF & msgData[value120];
            }
            // The states must be set before updateOperationIcons, because its posted runnable
            // reads these fields rather than its arguments.
            m_Icon0State = syncValue102;
            m_Icon1State = syncValue103;
            m_Icon3State = syncValue105;
            // Icon 2 takes the value at offset 120; a frame that stops earlier leaves the value an
            // earlier frame stored.
            m_Icon2State = syncValue120;
            ActivityTracker.previewEnabled = syncValue106;
            // channelState 1 is what lets updateVisibility show the window.
            ActivityTracker.channelState = 1;
            updateOperationIcons(syncValue101, syncValue102, syncValue103);
            // A value of 0 at offset 104 only refreshes the list; any other value collapses the
            // window to the ball through setBallState(2).
            if (0 == syncValue104) {
                refreshData3();
                return;
            } else {
                setBallState(2);
                return;
            }
        } else if (3 == checkState) {
            // The ball state and channelState change together under stateLock, as in
            // onConnectionChanged and checkTimeout.
            ActivityTracker.stateLock.lock();
            setBallState(0);
            ActivityTracker.channelState = 0;
            ActivityTracker.stateLock.unlock();
            MessageDispatcher.getInstance().sendEmptyMessage(4248);
        } else if (4 == checkState) {
            // setBallState(1) posts message 4251, which enables the ball and updates the button
            // layouts.
            ActivityTracker.stateLock.lock();
            setBallState(1);
            ActivityTracker.channelState = 1;
            ActivityTracker.stateLock.unlock();
        }
    }

    /**
     * The callback forwards to onConnectionChanged through floatButton.post, so the view work runs
     * on the main thread. Events arriving before floatButton exists are dropped.
     */
    private void initChannelManager() {
        channelManager = new NetworkChangeListener(this, new NetworkChangeListener.ConnectionListener() {
            @Override
            public void onConnectionChanged(boolean isConnected) {
                if (floatButton != null) {
                    floatButton.post(new Runnable() {
                        @Override
                        public void run() {
                            SmallBallService.this.onConnectionChanged(isConnected);
                        }
                    });
                }
            }
        });
        channelManager.start();
    }

    /**
     * Replaced in onCreate by the display height plus 40; drag moves whose raw Y is at or past it
     * are ignored.
     */
    private int maxTouchY = 1920;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the service, which for
     * a Service is the main thread.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // show the collapsed ball
                case 4247:
                    showBall();
                    break;
                // device connected: show the ball and refresh the operation buttons
                case 4251:
                    setFloatEnabled(true);
                    updateVisibility();
                    // A speak state of 1 hides operationLayout1 and a snapshot state of 1 hides
                    // operationLayout0; any other value shows them.
                    int speakState = ActivityTracker.getSpeakState();
                    int snapshotState = ActivityTracker.getSnapshotState();
                    ActivityTracker.getInputState();
                    if (1 == speakState) {
                        operationLayout1.setVisibility(View.GONE);
                    } else {
                        operationLayout1.setVisibility(View.VISIBLE);
                    }
                    if (1 == snapshotState) {
                        operationLayout0.setVisibility(View.GONE);
                    } else {
                        operationLayout0.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };

    /**
     * dismiss() is used on destroy; hideFloatButton only sets the view to GONE so it can be shown
     * again.
     */
    public void dismissFloatButton() {
        if (floatButton != null) {
            floatButton.dismiss();
        }
    }

    public void hideFloatButton() {
        if (floatButton != null) {
            floatButton.setVisibility(View.GONE);
        }
    }

    /**
     * Sizes the panel for the current list before expanding, because expandView reads
     * m_FloatViewHeight. Example: with header 48, item 60, bottom 48 and three devices, 180 + 96 =
     * 276, which updateViewHeight keeps since it lies between 216 and 336.
     */
    public void onFloatClick() {
        subText.setVisibility(View.GONE);
        updateViewHeight(m_RetractDeviceItemHeight * deviceList.size() + m_FloatHeaderHeight
                + m_downloadLayoutHeight);
        expandView(0);
        byte DW = 7;
        RemoteControl.getInstance().sendRawControl(DW, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Sets the window flags on both the static field and windowParams; windowParams takes effect
     * when moveFloatView calls updateViewLayout at the end of the collapse.
     */
    public void showBall() {
        FloatingActionButton.windowFlags = 552;
        windowParams.flags = 552;
        collapseView(0);
    }

    /**
     * Only a lost connection is handled; true is ignored. The state changes under stateLock,
     * pending outgoing data is cleared, the ball and mark-service buttons are hidden, and a
     * disconnect event is posted if a device IP was selected.
     */
    public void onConnectionChanged(boolean isConnected) {
        if (!isConnected) {
            ActivityTracker.stateLock.lock();
            if (ClientApp.getInstance().smallBallService != null) {
                setBallState(0);
            }
            ActivityTracker.channelState = 0;
            ActivityTracker.stateLock.unlock();
            ConnectionManager.getInstance().clearAllSendData();

            this.hideFloatButton();
            if (ClientApp.getInstance().markService != null) {
                ClientApp.getInstance().markService.setButtonsVisibility(8);
            }
            if (!TextUtils.isEmpty(AppConfig.currentSelectedIp)) {
                LiveDataBus.getInstance().getChannel("MSG_DEV_DISCONNECTED", Integer.class)
                        .postValue(1);
            }
        }
    }

    /**
     * The arguments are not read; the posted runnable applies the m_IconNState fields,
     * previewEnabled and hasExtraValues on the main thread.
     */
    public void updateOperationIcons(int mode, int snapshotState, int speakState) {
        floatButton.post(new Runnable() {
            public void run() {
                icon0.setImageResource(m_Icon0State == 1 ? R.drawable.zk_bottom_11 : R.drawable.zk_bottom_12);
                icon1.setImageResource(m_Icon1State == 1 ? R.drawable.zk_bottom_21 : R.drawable.zk_bottom_22);
                icon3.setImageResource(m_Icon3State == 0 ? R.drawable.zk_bottom_41 : R.drawable.zk_bottom_42);
                icon2.setImageResource((m_Icon2State == 0) ? R.drawable.zk_bottom_31 :
                        ((1 == m_Icon2State) ? R.drawable.zk_bottom_32: R.drawable.zk_bottom_33));
                operationLayout3.setVisibility(ActivityTracker.previewEnabled == 0 ? View.GONE :View.VISIBLE);
                bottomLine5.setVisibility(ActivityTracker.previewEnabled == 0 ? View.GONE: View.VISIBLE);
                operationLayout2.setVisibility(hasExtraValues == 1 ? View.VISIBLE: View.GONE);
                bottomLine4.setVisibility(hasExtraValues == 1 ? View.VISIBLE: View.GONE);
            }
        });
    }

    private boolean printDeviceList;

    /**
     * The same list instance is given to deviceAdapter, so refilling it and calling
     * notifyDataSetChanged updates the shown rows; it is changed only inside refreshData3's posted
     * runnable.
     */
    List<DeviceItem> deviceList = new ArrayList<DeviceItem>();

    /**
     * Posts the refresh to the main thread. The window is hidden when the float is disabled, no
     * device IP is set or there are no sessions. Otherwise the list is refilled from
     * ActivityTracker: the ball gets the count as its label, or the panel is re-laid out. While
     * the adapter reports a touch press, no view is updated.
     */
    public void refreshData3()
            {
        if (printDeviceList) {
            Log.e(TAG, "refreshData()->" + Arrays.toString(deviceList.toArray()));
            printDeviceList = false;
        }

        floatButton.post(new Runnable() {
            @Override
            public void run() {
                if (!isFloatShow) {
                    floatButton.setVisibility(View.GONE);
                    return;
                }
                if (TextUtils.isEmpty(AppState.deviceIp)) {
                    hideFloatButton();
                    return;
                }

                int count = ActivityTracker.getSessionCount();
                deviceList.clear();

                if (count > 0) {
                    deviceList.addAll(ActivityTracker.getSessionList());
                    if (isFloatShow && !deviceAdapter.isTouchPressed()) {
                        if (subText.getVisibility() == View.VISIBLE) {
                            subText.setText("" + count);
                            deviceAdapter.notifyDataSetChanged();
                        } else {
                            refreshFloatLayout();
                        }
                        updateVisibility();
                    }
                } else {
                    hideFloatButton();
                }
            }
        });
    }

    /**
     * Worked values with header 48 and item 60 in bottomBarMode 0: min = 48 + 120 + 48 = 216 and
     * max = 48 + 240 + 48 = 336; with the bottom bar hidden they become 168 and 288. The panel
     * height is reset to min each time, and updateVisibility calls this every time it shows the
     * window.
     */
    public void loadDimensions() {

        m_FloatHeaderHeight = getResources().getDimensionPixelOffset(R.dimen.zk_floatview_header);
        if (0 == ActivityTracker.bottomBarMode) {
            m_downloadLayoutHeight = getResources().getDimensionPixelOffset(
                    R.dimen.zk_floatview_header);
        } else {
            // The bottom bar is hidden, so the panel keeps no room for it.
            m_downloadLayoutHeight = 0;
        }

        m_FloatViewMinSize = getResources().getDimensionPixelOffset(R.dimen.floatview_min);

        m_FloatBallWidth = getResources().getDimensionPixelOffset(R.dimen.zk_floatball_width);
        m_RetractDeviceItemHeight = getResources().getDimensionPixelOffset(
                R.dimen.zk_floatview_item_height);
        m_MaxFloatViewHeight = m_FloatHeaderHeight + m_RetractDeviceItemHeight * 4
                + m_downloadLayoutHeight;
        m_MinFloatViewHeight = m_FloatHeaderHeight + m_RetractDeviceItemHeight * 2
                + m_downloadLayoutHeight;
        m_FloatViewExpandedHeight = m_MinFloatViewHeight;
        m_FloatViewWidth = m_FloatBallWidth;
        m_FloatViewHeight = m_MinFloatViewHeight;
    }

    /**
     * State 0, or an empty device IP, collapses and hides the ball; state 1 enables it through
     * uiHandler message 4251; state 2 collapses it to the ball. When the float is disabled, the
     * window is hidden at once on the calling thread.
     */
    public void setBallState(final int state) {
        Logger.setLogLevel(2);
        if (!isFloatShow) {
            floatButton.setVisibility(View.GONE);
            return;
        }

        if (state == 1) {
            uiHandler.sendEmptyMessage(4251);
        }

        floatButton.post(new Runnable() {
            @Override
            public void run() {
                if (state == 0 || TextUtils.isEmpty(AppState.deviceIp)) {
                    showBall();
                    hideFloatButton();
                } else if (state == 2) {
                    showBall();
                }
            }
        });
    }

    /**
     * Re-applies the current window geometry through moveFloatView, so the clamp uses the screen
     * size after a rotation.
     */
    public void relayoutFloat() {
        floatButton.post(new Runnable() {
            @Override
            public void run() {
                moveFloatView(windowParams.x, windowParams.y, windowParams.width,
                        windowParams.height);
            }
        });
    }

    /**
     * Posted through uiHandler so it can be called from any thread; the adapter is checked because
     * it exists only after onCreate.
     */
    public void refreshAdapter() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (deviceAdapter != null) {
                    deviceAdapter.resetClickState();
                    deviceAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Read once when the service object is built; later changes come only through setFloatEnabled.
     */
    private boolean isFloatShow = AppState.floatBallEnabled == 1;

    public void setFloatEnabled(boolean enabled) {
        Logger.setLogLevel(2);
        this.isFloatShow = enabled;
        updateVisibility();
    }

    /**
     * The window shows only when the float is enabled and channelState is 1; dimensions are
     * reloaded first because bottomBarMode may have changed.
     */
    public void updateVisibility() {
        if (floatButton != null) {
            if (isFloatShow && ActivityTracker.channelState == 1) {
                loadDimensions();
                floatButton.setVisibility(View.VISIBLE);
            } else {
                floatButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each button flips its own state, redraws its icon at once and sends its control code; the
     * next type-2 frame overwrites the state with the device's value. For icon 2 the flip moves
     * only between 0 and 1, so a frame state of 2 becomes 0 on a click.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_zk_wireless_snapshot) {
            Log.e(TAG, "ll_zk_wireless_snapshot.onclick() before call sendSmallBallUiEventCmd(CLICK_SMALLBALL_SNAPSHOT)");
            m_Icon0State = m_Icon0State == 0 ? 1 : 0;
            icon0.setImageResource(m_Icon0State == 1 ? R.drawable.zk_bottom_11 : R.drawable.zk_bottom_12);
            RemoteControl.getInstance().sendRawControl((byte) 5, 0, 0, 0, 0, 0, 0);
        } else if (v.getId() == R.id.ll_zk_wireless_speak) {
            Log.e(TAG, "ll_zk_wireless_speak.onclick() before call sendSmallBallUiEventCmd(CLICK_SMALLBALL_SPEAK)");
            m_Icon1State = m_Icon1State == 0 ? 1 : 0;
            icon1.setImageResource(m_Icon1State == 1 ? R.drawable.zk_bottom_21 : R.drawable.zk_bottom_22);
            RemoteControl.getInstance().sendRawControl((byte) 6, 0, 0, 0, 0, 0, 0);
        }else if (v.getId() == R.id.ll_zk_touch) {
            Log.e(TAG, "ll_zk_wireless_preview.onclick() before call sendSmallBallUiEventCmd(CLICK_SMALLBALL_MIRROR_PREVIEW)");
            m_Icon2State = m_Icon2State == 0 ? 1 : 0;
            icon2.setImageResource(m_Icon2State == 0 ? R.drawable.zk_bottom_31 :
                    ((1 == m_Icon2State) ? R.drawable.zk_bottom_32
                            : R.drawable.zk_bottom_33));
            RemoteControl.getInstance().sendRawControl((byte) 19, 0, 0, 0, 0, 0, 0);

        } else if (v.getId() == R.id.ll_zk_preview) {
            Log.e(TAG, "ll_zk_wireless_preview.onclick() before call sendSmallBallUiEventCmd(CLICK_SMALLBALL_MIRROR_PREVIEW)");
            m_Icon3State = m_Icon3State == 0 ? 1 : 0;
            icon3.setImageResource(m_Icon3State == 0 ? R.drawable.zk_bottom_41 : R.drawable.zk_bottom_42);
            RemoteControl.getInstance().sendRawControl((byte) 9, 0, 0, 0, 0, 0, 0);

        }

    }

    /**
     * The screen size must be reloaded before relayoutFloat, because the clamp reads it; the label
     * text is set again from resources for the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.e(TAG, "onConfigurationChanged() newConfig=" + newConfig.toString() +
                "zk_xBase = " + getResources().getDimension(R.dimen.zk_xbase) + ", zk_yBase = "
                + getResources().getDimension(R.dimen.zk_ybase) + "xBase = " + getResources().getDimension(R.dimen.xbase) +
                ", yBase = " + getResources().getDimension(R.dimen.ybase));
        loadScreenSize();

        operationText.setText(R.string.wireless_central_control);
        relayoutFloat();
    }

    // moveFloatView clamps against this size, so it is read at start and on each rotation.
    private void loadScreenSize() {
        // getRealSize gives the full display size, including system bars; moveFloatView subtracts
        // only the status bar.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point outPoint = new Point();
        display.getRealSize(outPoint);
        AppConfig.screenWidth = outPoint.x;
        AppConfig.screenHeight = outPoint.y;
        statusBarHeight = getStatusBarHeight();
    }

    /**
     * Inflates the overlay layout, binds the buttons and the list adapter, then builds floatButton
     * with windowParams. loadDimensions must run before windowParams is sized. The window starts
     * collapsed and hidden; a type-4 frame or a short timeout value later shows it through message
     * 4251.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate() --- isFloatShow = " + isFloatShow);
        maxTouchY = getResources().getDisplayMetrics().heightPixels + 40;

        RelativeLayout view = (RelativeLayout) LinearLayout.inflate(this,
                R.layout.zk_floatview2, null);
        minImage = (ImageView) view.findViewById(R.id.img_min);

        rv_device = (RecyclerView) view.findViewById(R.id.rv_floatview);
        upLayout = (RelativeLayout) view.findViewById(R.id.rl_floatview_up);
        bottomLayout = (LinearLayout) view.findViewById(R.id.rl_floatview_bottom);
        maskView = view.findViewById(R.id.zk_border_view);

        operationText = (TextView) view.findViewById(R.id.tv_wireless_central_control);
        icon0 = (ImageView) view.findViewById(R.id.iv_zk_bottom1);
        icon1 = (ImageView) view.findViewById(R.id.iv_zk_bottom2);
        icon2 = (ImageView) view.findViewById(R.id.iv_zk_bottom3);
        icon3 = (ImageView) view.findViewById(R.id.iv_zk_bottom4);
        operationLayout0 = (LinearLayout) view.findViewById(R.id.ll_zk_wireless_snapshot);
        operationLayout1 = (LinearLayout) view.findViewById(R.id.ll_zk_wireless_speak);
        operationLayout2 = (LinearLayout) view.findViewById(R.id.ll_zk_touch);
        operationLayout3 = (LinearLayout) view.findViewById(R.id.ll_zk_preview);
        bottomLine4 = view.findViewById(R.id.line_zk_bottom_4);
        bottomLine5 = view.findViewById(R.id.line_zk_bottom_5);

        minImage = (ImageView) view.findViewById(R.id.img_min);

        icon3.setImageResource(m_Icon3State == 0 ? R.drawable.zk_bottom_41 : R.drawable.zk_bottom_42);
        operationLayout3.setVisibility(ActivityTracker.previewEnabled == 0 ? View.GONE :View.VISIBLE);
        bottomLine5.setVisibility(ActivityTracker.previewEnabled == 0 ? View.GONE :View.VISIBLE);
        operationLayout0.setOnClickListener(this);
        operationLayout1.setOnClickListener(this);
        operationLayout2.setOnClickListener(this);
        operationLayout3.setOnClickListener(this);

        // A long press sends its own control code, and returning true stops the same press from
        // also firing onClick.
        operationLayout2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                RemoteControl.getInstance().sendRawControl((byte)20, 0, 0, 0, 0, 0, 0);
                return true;
            }
        });

        icon3.setClickable(false);

        subText = (TextView) view.findViewById(R.id.sub_text);
        m_ConnectedChannelText = "" + getResources().getText(R.string.connected_channel);

        rv_device.setHasFixedSize(true);
        LinearLayoutManager factory = new LinearLayoutManager(this);
        rv_device.setLayoutManager(factory);
        deviceAdapter = new PapaDeviceAdapter(deviceList);
        deviceAdapter.setListener(this);
        rv_device.setAdapter(deviceAdapter);
        if (0 == ActivityTracker.bottomBarMode) {
            bottomLayout.setVisibility(View.VISIBLE);
        } else {
            bottomLayout.setVisibility(View.GONE);
        }
        loadDimensions();
        windowParams = FloatingActionButton.LayoutParamsFactory.createLayoutParams(SmallBallService.this);
        windowParams.width = m_FloatViewWidth;
        windowParams.height = m_FloatViewHeight;
        windowParams.y = 140;// floating icon y off set
        // Builds the overlay from windowParams; floatButton keeps its own copy of the position and
        // size, which moveFloatView and refreshFloatLayout keep in step.
        floatButton = new FloatingActionButton.LayoutParamsFactory(this).setFloating(true)
                .setContentView(view, null).setPosition(8)
                .setLayoutParams(windowParams).build();

        floatButton.setParamY(140);

        floatButton.setClickable(false);
        minImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showBall();
            }
        });
        subText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onFloatClick();
            }
        });

        floatButton.setOnTouchListener(floatTouchListener);

        subText.setOnTouchListener(floatTouchListener);

        // Order matters: this applies the initial enable flag, then showBall collapses to ball
        // size and hideFloatButton hides it until a connection state arrives.
        setFloatEnabled(isFloatShow);

        showBall();

        hideFloatButton();

        initChannelManager();
        loadScreenSize();

    }

    /**
     * One listener serves both floatButton and subText, so the drag fields are shared. startX and
     * startY follow the window until the first move of a gesture; the up event compares against
     * them to tell a tap from a drag.
     */
    View.OnTouchListener floatTouchListener = new View.OnTouchListener() {
        float downX;
        int startX;
        float downY;
        int startY;
        int moved = 0;

        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            // 获取触屏上的X坐标
            float curX = event.getX();
            // 获取触屏上的Y坐标
            float curY = event.getY();

            // moved is 0 between gestures, so the start point is taken from the window's current
            // position.
            if (moved == 0) {
                startX = windowParams.x;
                startY = windowParams.y;
            }

            if (action == MotionEvent.ACTION_DOWN) {
                downX = curX;
                downY = curY;
            } else if (action == MotionEvent.ACTION_MOVE) {
                if (event.getRawY() >= maxTouchY) {
                    return true;
                }
                // The width and height are refreshed from floatButton's record, so
                // updateViewLayout does not undo a resize done since the last drag.
                windowParams.width = floatButton.getParamW();
                windowParams.height = floatButton.getParamH();
                // getX is relative to the view, which moves with the window, so the offset is
                // damped: a finger delta of 30 px moves the window 10 px.
                windowParams.x += (int) (curX - downX) / 3;
                windowParams.y += (int) (curY - downY) / 3;
                moved = 1;

                floatButton.getWindowManager().updateViewLayout(floatButton, windowParams);
            } else if (action == MotionEvent.ACTION_UP) {
                int x = windowParams.x;
                int y = windowParams.y;

                // A total shift of 5 px or less on both axes counts as a tap; in ball mode it
                // opens the panel, and the window is not re-clamped.
                if (Math.abs(startX - x) <= 5 && Math.abs(startY - y) <= 5) {
                    if (subText.getVisibility() == View.VISIBLE) {
                        onFloatClick();
                    }
                    return true;
                }
                moved = 0;
                // A real drag ends by clamping the window back onto the screen.
                moveFloatView(windowParams.x, windowParams.y, windowParams.width,
                        windowParams.height);
            }
            return true;
        }
    };

    // keeps the float view inside the screen, below the status bar
    private void moveFloatView(int x, int y, int width, int height) {
        // With the factors 0.0 and 1.0 the window stays fully on screen. Example: screen width
        // 1080, width 300, x 900 gives 1080 - 900 = 180 < 300, so x becomes 780. For y with screen
        // height 2340, status bar 80, height 216 and y 2200, 60 < 216, so y becomes 2044.
        if (x < 0 && Math.abs(x) > width * 0.0F) {
            x = -(int) (width * 0.0F);
        } else if (x > 0 && AppConfig.screenWidth - x < width * 1.0F) {
            x = (int) (AppConfig.screenWidth - width * 1.0F);
        }
        if (y < 0 && Math.abs(y) > height * 0.0F) {
            y = -(int) (height * 0.0F);
        } else if (y > 0 && AppConfig.screenHeight - statusBarHeight - y < height * 1.0F) {
            y = (int) (AppConfig.screenHeight - statusBarHeight - height * 1.0F);
        }
        windowParams.x = x;
        windowParams.y = y;
        windowParams.width = width;
        windowParams.height = height;
        // The clamped geometry is written to windowParams and to floatButton's own record before
        // the window manager applies it.
        floatButton.updatePosition(x, y);
        floatButton.updateSize(width, height);
        floatButton.getWindowManager().updateViewLayout(floatButton, windowParams);
    }

    /**
     * Recomputes the panel height from the list size and applies it to windowParams and
     * floatButton, then clamps through moveFloatView. The "(n)" suffix is built only above four
     * devices, which is more than the max height fits.
     */
    public void refreshFloatLayout() {
        updateViewHeight(m_RetractDeviceItemHeight * deviceList.size() + m_FloatHeaderHeight
                + m_downloadLayoutHeight);
        if (deviceList.size() > 4) {
            m_SubTextFormat = "(" + deviceList.size() + ")";
        } else {
            m_SubTextFormat = "";
        }
        m_ConnectedChannelText = "" + getResources().getText(R.string.connected_channel);
        windowParams.width = m_FloatViewWidth;
        windowParams.height = m_FloatViewHeight;
        floatButton.setParamW(m_FloatViewWidth);
        floatButton.setParamH(m_FloatViewHeight);
        floatButton.getWindowManager().updateViewLayout(floatButton, windowParams);
        moveFloatView(windowParams.x, windowParams.y, m_FloatViewWidth, m_FloatViewHeight);

        // RecyclerView rejects this call while it is computing a layout, so the exception is
        // logged instead of ending the refresh.
        try {
            deviceAdapter.notifyDataSetChanged();
        } catch (java.lang.IllegalStateException e) {
            Log.e(TAG, "IllegalStateException e=" + e.toString());
        }
    }

    /**
     * Clamps the requested height to the min and max. Example with min 216 and max 336: one device
     * gives 156, which becomes 216; three give 276, which is kept; five give 396, which becomes
     * 336.
     */
    private void updateViewHeight(int mHeight) {
        rdLock.lock();
        if (mHeight < m_MinFloatViewHeight) {
            m_FloatViewHeight = m_MinFloatViewHeight;
        } else if (mHeight < m_MaxFloatViewHeight) {
            m_FloatViewHeight = mHeight;
        } else {
            m_FloatViewHeight = m_MaxFloatViewHeight;
        }
        rdLock.unlock();
    }

    /**
     * observeForever observers are not removed on their own, so all three are removed here. The
     * global reference is cleared only if it still points to this instance, so a newer service is
     * left in place.
     */
    @Override
    public void onDestroy() {
        if (channelManager != null) {
            channelManager.stop();
        }

        this.dismissFloatButton();
        LiveDataBus.getInstance().getChannel("CMD_SMALLBALLUI_REFRESH", CommandInfo.class).removeObserver(refreshObserver);
        LiveDataBus.getInstance().getChannel("SMALLBALLUI_TIMEOUT", Long.class).removeObserver(timeoutObserver);
        LiveDataBus.getInstance().getChannel("PULL_PLAY_CMD", Integer.class).removeObserver(pullPlayObserver);
        if (ClientApp.getInstance().smallBallService == this) {
            ClientApp.getInstance().smallBallService = null;
        }

        this.stopSelf();
        super.onDestroy();
        Log.e(TAG, "onDestroy()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand()");
        // The global reference is set on every start; the observers are added only once.
        ClientApp.getInstance().smallBallService = this;
        // The observers are added on the first start only. observeForever hands a new observer the
        // channel's last value at once; that value is older than this service, so it is skipped.
        if (!observing) {
            observing = true;
            registering = true;
            LiveDataBus.getInstance().getChannel("CMD_SMALLBALLUI_REFRESH", CommandInfo.class)
                    .observeForever(refreshObserver);

            LiveDataBus.getInstance().getChannel("SMALLBALLUI_TIMEOUT", Long.class)
                    .observeForever(timeoutObserver);

            LiveDataBus.getInstance().getChannel("PULL_PLAY_CMD", Integer.class).observeForever(pullPlayObserver);
            registering = false;
        }

        // START_NOT_STICKY: the system does not restart the service after killing it unless it is
        // started again.
        return START_NOT_STICKY;
    }

    private boolean observing;
    /**
     * Set only while observeForever runs, so each observer skips the value delivered during
     * registration.
     */
    private boolean registering;

    /**
     * LiveData calls onChanged on the main thread, so handleCommand and its view work run there.
     */
    private final Observer<CommandInfo> refreshObserver = new Observer<CommandInfo>() {
        @Override
        public void onChanged(CommandInfo command) {
            if (registering) {
                return;
            }
            handleCommand(command);
        }
    };

    private final Observer<Long> timeoutObserver = new Observer<Long>() {
        @Override
        public void onChanged(Long t) {
            if (registering) {
                return;
            }
            checkTimeout(t);
        }
    };

    /**
     * A value of 1 opens the pull-play dialog; NEW_TASK is needed to start an activity from a
     * Service context.
     */
    private final Observer<Integer> pullPlayObserver = new Observer<Integer>() {
            @Override
            public void onChanged(Integer reserve) {
                if (registering) {
                    return;
                }
                Log.d(TAG, "CMD_PULLPLAY_DIALOG reserve = " + reserve);
                if (reserve == 1) {
                    Intent showIntent = new Intent(SmallBallService.this, PullPlayMirrorDialogActivity.class);
                    showIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(showIntent);
                }
            }
        };

    /**
     * Acts only while the TCP connect state is 1. Example: 12000 hides the ball under stateLock,
     * 3000 shows it through setBallState(1), and any value is ignored when the connect state
     * differs.
     */
    private void checkTimeout(long diffTime) {
        if (diffTime >= DEV_TIMEOUT && 1 == com.torsavel.mobile.component.net.TcpConnectManager.getConnectState()) {
            Log.e(TAG, "SmallBallUiTimeOutCheckThread call ClientConfig.clearSenderDevices() by (diffTime >= DEV_TIMEOUT) diffTime=" + diffTime);
            ActivityTracker.stateLock.lock();
            setBallState(0);
            ActivityTracker.channelState = 0;
            ActivityTracker.stateLock.unlock();
        } else if (diffTime < DEV_TIMEOUT && 1 == com.torsavel.mobile.component.net.TcpConnectManager.getConnectState()) {
            setBallState(1);
        }
    }

    public SmallBallService() {
    }

    /**
     * Only started, never bound; returning null refuses binding.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
