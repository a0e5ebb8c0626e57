/*
 * Runs a full-screen Android activity that mirrors a remote receiver's screen into a layout and
 * sends control commands through the RemoteControl singleton. It also offers a side popup for
 * casting local photos, videos and audio, or for starting apps on the remote side. Button clicks,
 * drag-aware touch listeners and messages from MessageDispatcher all update shared fields such as
 * currentMarkMode, serverMode, penWidth, penColor and currentTab, and forward the resulting
 * commands to RemoteControl. The popup is built once. After that, each tab either reuses a
 * non-empty list cached in cachedLists or starts a load whose data later reaches the list through
 * refreshView or the app-list message. Most ways of ending the session go through stopSession,
 * which calls finish; finish then stops any playing media and closes the popup.
 */
package com.quatetor.mobile.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.quatetor.mobile.ClientApp;
import com.quatetor.mobile.common.AppState;
import com.quatetor.mobile.dialog.HintDialog;
import com.quatetor.mobile.util.MediaLibraryLoader;
import com.quatetor.mobile.util.ToastUtil;
import com.torsavel.mobile.R;
import com.torsavel.mobile.base.ActivityHandler;
import com.torsavel.mobile.base.MessageDispatcher;
import com.torsavel.mobile.bean.AppDataInfo;
import com.torsavel.mobile.bean.MediaItem;
import com.torsavel.mobile.bean.MediaLibrary;
import com.torsavel.mobile.common.AppConfig;
import com.torsavel.mobile.common.AppStatusManager;
import com.torsavel.mobile.common.ConfirmWaiter;
import com.torsavel.mobile.common.StatusHolder;
import com.torsavel.mobile.utils.Logger;
import app.bus.RemoteControl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MirrorControlActivity extends Activity implements View.OnClickListener {

    private Context appContext = null;

    /**
     * Main-thread handler used only by onBackPressed, to clear backPressedOnce three seconds after
     * the first press.
     */
    private Handler h = new Handler(Looper.getMainLooper());

    private RelativeLayout rootView = null;
    private LinearLayout mirrorControlLayout = null;
    /**
     * Static, so the last app list received through the dispatcher is shared by every instance of
     * this activity and outlives it; showApps reads it.
     */
    private static ArrayList<AppDataInfo> appDataList = null;

    private LinearLayout menuLayout = null;
    private ImageButton hideMenuButton = null;
    private ImageButton showMenuButton = null;
    private ImageButton homeKeyButton = null;
    private ImageButton backKeyButton = null;
    private ImageButton touchRemoteButton = null;
    private ImageButton markButton = null;
    private ImageButton markCleanButton = null;
    private ImageButton docCastButton = null;
    private LinearLayout markSettingLayout = null;
    private ImageButton littleWidthButton = null;
    private ImageButton middleWidthButton = null;
    private ImageButton largeWidthButton = null;
    private ImageView blackColorView = null;
    private ImageView whiteColorView = null;
    private ImageView yellowColorView = null;
    private ImageView redColorView = null;
    private ImageView greenColorView = null;
    private ImageView blueColorView = null;

    private ImageButton closeButton = null;

    /**
     * Filled in initViews: position i holds the view id for colour index i, matching the
     * selectedColorIndex values set in onClick (0 red, 1 green, 2 blue, 3 black, 4 white, 5
     * yellow).
     */
    private int[] colorButtonIds = null;
    private int selectedColorIndex = 0;
    private RelativeLayout.LayoutParams closeButtonParams = null;

    private ViewGroup waitingLayout = null;
    private ImageView emptyView = null;

    /**
     * Landscape size of the display taken in onCreate, width first; initViews hands this array to
     * getReceiverScreenSize.
     */
    private int[] screenSize = new int[2];

    /**
     * Photo, video, music and apps tab views, in that order; selectTab walks this list to set each
     * tab's activated state.
     */
    private List<View> fileTypeTabs = null;
    /**
     * Created lazily by the show methods under the keys picture, video, audio and app, and also
     * read under document. A list is stored only when it is non-empty, so an empty result triggers
     * a fresh load on the next tab switch.
     */
    private Map<String, List<MediaItem>> cachedLists = null;

    Animation topInAnim = null, topOutAnim = null, fadeInAnim = null, fadeOutAnim = null;
    Animation rightInAnim = null, rightOutAnim = null;
    PopupWindow filePopup = null;
    private FileListAdapter listAdapter = null;
    HintDialog exitDialog = null;

    /**
     * True from showAtLocation until 200 ms after the popup is dismissed; a doc-cast click opens
     * the panel only while this is false.
     */
    boolean filePopupShowing = false;
    private boolean backPressedOnce = false;
    /**
     * Both sizes are overwritten in onCreate with the display size, and again once the mirror
     * layout is measured; each time they are swapped so that the width is the larger value.
     */
    private int screenWidth = 1280;
    private int screenHeight = 720;
    /**
     * Sent with every setScreenPlayPan call; the width buttons set it to 3, 6 or 9.
     */
    private int penWidth = 3;
    private int penColor = Color.RED;
    /**
     * Set to 0 after touch-remote or doc-cast, 1 after mark, 3 after mark-clean, 4 after home and
     * 5 after back. Only back does not pass its value to setScreenPlayMode.
     */
    private int currentMarkMode = 0;
    private int lastAction = 0;
    /**
     * Comes from the mode_format value of message 4214. Any non-zero value hides the menu and
     * makes most menu buttons and the show-menu tap ignore input.
     */
    private int serverMode = 0;
    private int lastClickedIndex = 0;
    private ImageView photoTabView;
    private ImageView videoTabView;
    private ImageView musicTabView;
    private ImageView appsTabView;
    /**
     * First visible row per tab, saved when scrolling stops and restored by setListData; the
     * values live as long as the activity.
     */
    private int photoScrollPos = 0;
    private int videoScrollPos = 0;
    private int audioScrollPos = 0;
    private int docScrollPos = 0;
    private int appScrollPos = 0;

    private RelativeLayout.LayoutParams showMenuParams = null;



    private long lastFileClickTime = 0;
    private long lastListClickTime = 0;
    private long lastRefuseToastTime = 0;    // 上次因投影模式不满足而提示的时间，连续弹出要间隔至少4秒
    private long lastClickTime = 0;
    private boolean castModeDefault = true;

    /**
     * Starts at -1 until the popup's first tab is chosen. The tabs set 0 photos, 1 videos, 2 audio
     * and 4 apps; 3 appears in the scroll and list code, but no tab here sets it.
     */
    private int currentTab = -1;
    /**
     * Passed to MediaLibraryLoader; the show methods look up groups in it by localized strings
     * such as R.string.swtch_all. Insertion order is kept.
     */
    LinkedHashMap<String, MediaLibrary> mediaGroups = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hides the system bars and makes them transparent, so the mirror view can use the whole
        // screen.
        ImmersionBar.with(this).statusBarColor(R.color.translucent).fullScreen(true).hideBar(BarHide.FLAG_HIDE_BAR).transparentBar().init();

        setContentView(R.layout.activity_mirror_control);
        Log.e(this.getClass().getSimpleName(), "onCreate()");
        appContext = this;

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        Log.e(this.getClass().getSimpleName(), "screenWidth = " + screenWidth + " , screenHeight = " + screenHeight);
        // Keeps screenWidth as the longer side: a portrait reading of 720x1280 becomes 1280x720.
        if (screenWidth < screenHeight) {
            int temp = screenHeight;
            screenHeight = screenWidth;
            screenWidth = temp;
        }
        screenSize[0] = screenWidth;
        screenSize[1] = screenHeight;
        Log.e(this.getClass().getSimpleName(), "after switch : screenWidth = " + screenWidth + " , screenHeight = " + screenHeight);

        // Runs after the size is known, because initViews places the show-menu button at
        // screenWidth - 200.
        loadAnimations();
        initViews();

        // The floating ball service may not exist, so it is checked before use.
        if (ClientApp.getInstance().smallBallService != null) {
            ClientApp.getInstance().smallBallService.setBallState(2);
        }

        // Registered after initViews, so cases that touch markButton, the menu or the popup views
        // find the fields already assigned. Messages keep arriving until onDestroy unregisters the
        // handler.
        MessageDispatcher.getInstance().register(MessageDispatcher.getInstance().registerCaller(2), messageHandler);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(this.getClass().getSimpleName(), "onDestroy");
        // Empties the layout that was handed to startServerScreenPlay before the handler stops
        // receiving messages.
        mirrorControlLayout.removeAllViews();
        MessageDispatcher.getInstance().unregister(messageHandler);

    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e(this.getClass().getSimpleName(), "onPause()");
        // Unless keep-alive is configured, leaving the foreground resets the play state and ends
        // the session, including the receiver's screen play.
        if (!AppConfig.keepAliveOnPause) {
            AppConfig.screenPlayState = 0;
            Logger.e(this.getClass().getSimpleName(), "activity onPause, call stopSelf");
            this.stopSession(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(this.getClass().getSimpleName(), "onResume()");
    }

    @Override
    public void finish() {
        Logger.e(this.getClass().getSimpleName(), "finish self !");
        // Media started from the popup is stopped on the remote side whenever the activity closes,
        // whatever path led here.
        if (AppStatusManager.isPlayingMedia() || AppStatusManager.isPlayedMedia()) {
            RemoteControl.getInstance().stopMedia2();
        }
        // Dismissed so the popup window does not stay attached once the activity is gone; setting
        // the field to null makes any later showFilePanel rebuild it.
        if (filePopup != null) {
            filePopup.dismiss();
            filePopup = null;
        }
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // A second back press within three seconds stops the session; otherwise a hint is shown
        // and a delayed task clears the flag. For example, presses at 0 s and 2 s exit, while
        // presses at 0 s and 4 s only show the hint twice.
        if (backPressedOnce == true) {
            Log.e(this.getClass().getSimpleName(), "onBackPressed() twice , stopself");
            this.stopSession(true);
        } else {
            showAlertById(R.string.exit_screen_reverse_press_agian);
            backPressedOnce = true;
            if (h != null) {
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backPressedOnce = false;
                    }
                }, 3 * 1000);
            }
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Clicks less than 500 ms apart are dropped before any branch runs, including the colour
        // highlight at the end.
        if ((SystemClock.uptimeMillis() - lastClickTime) < 500) {
            return;
        }
        lastClickTime = SystemClock.uptimeMillis();
        if (viewId == R.id.btn_hide_menu) {
            hideMenu();
        } else if (viewId == R.id.btn_key_home) {
            // Home, back, touch-remote, mark, doc-cast and the small width button do nothing while
            // serverMode is non-zero. Mark-clean, the middle and large widths and the colours
            // still send their commands.
            if (serverMode != 0) {
                return;
            }
            currentMarkMode = 4;
            RemoteControl.getInstance().setScreenPlayMode(currentMarkMode);
        } else if (viewId == R.id.btn_key_back) {
            if (serverMode != 0) {
                return;
            }
            currentMarkMode = 5;
            // Records mode 5 locally but sends a remote key instead of a play-mode change.
            RemoteControl.getInstance().sendRemoteKey(2);
        } else if (viewId == R.id.btn_touch_remote) {
            if (serverMode != 0) {
                return;
            }
            markButton.setEnabled(true);
            touchRemoteButton.setActivated(true);
            markButton.setActivated(false);
            currentMarkMode = 0;
            RemoteControl.getInstance().setScreenPlayMode(currentMarkMode);
        } else if (viewId == R.id.btn_mark) {
            if (serverMode != 0) {
                return;
            }
            // A tap on mark while already in mark mode toggles the pen settings panel; a tap from
            // another mode only switches mode. The check at the end of onClick never hides the
            // panel for this button.
            if (currentMarkMode == 1) {
                if (markSettingLayout.isShown()) {
                    hideMarkSetting();
                } else {
                    showMarkSetting();
                }
            }
            markButton.setEnabled(true);
            touchRemoteButton.setActivated(false);
            markButton.setActivated(true);
            currentMarkMode = 1;
            RemoteControl.getInstance().setScreenPlayMode(currentMarkMode);
        } else if (viewId == R.id.btn_mark_clean) {
            currentMarkMode = 3;
            RemoteControl.getInstance().setScreenPlayMode(currentMarkMode);
        } else if (viewId == R.id.btn_doc_cast) {
            if (serverMode != 0) {
                return;
            }
            // Returns the receiver to mode 0 and the menu to the touch state before opening the
            // file panel.
            castModeDefault = false;
            currentMarkMode = 0;
            markButton.setEnabled(true);
            touchRemoteButton.setActivated(true);
            markButton.setActivated(false);
            currentMarkMode = 0;
            RemoteControl.getInstance().setScreenPlayMode(currentMarkMode);
            // Opens the panel only when it is not already showing; showFilePanel builds it on the
            // first call.
            if (!filePopupShowing) {
                showFilePanel();
            }
        } else if (viewId == R.id.btn_little_width) {
            if (serverMode != 0) {
                return;
            }
            // Width and colour always go out together, so each change also resends the other
            // current value.
            penWidth = 3;
            RemoteControl.getInstance().setScreenPlayPan(penWidth, penColor);
            littleWidthButton.setActivated(true);
            middleWidthButton.setActivated(false);
            largeWidthButton.setActivated(false);
        } else if (viewId == R.id.btn_middle_width) {
            penWidth = 6;
            RemoteControl.getInstance().setScreenPlayPan(penWidth, penColor);
            littleWidthButton.setActivated(false);
            middleWidthButton.setActivated(true);
            largeWidthButton.setActivated(false);
        } else if (viewId == R.id.btn_large_width) {
            penWidth = 9;
            RemoteControl.getInstance().setScreenPlayPan(penWidth, penColor);
            littleWidthButton.setActivated(false);
            middleWidthButton.setActivated(false);
            largeWidthButton.setActivated(true);
        } else if (viewId == R.id.btn_color_red) {
            // selectedColorIndex must equal this button's position in colorButtonIds for the
            // highlight to land on it.
            penColor = Color.RED;
            selectedColorIndex = 0;
            RemoteControl.getInstance().setScreenPlayPan(penWidth, penColor);
        } else if (viewId == R.id.btn_color_green) {
            penColor = Color.GREEN;
            selectedColorIndex = 1;
            RemoteControl.getInstance().setScreenPlayPan(penWidth, penColor);
        } else if (viewId == R.id.btn_color_blue) {
            penColor = Color.BLUE;
            selectedColorIndex = 2;
            RemoteControl.getInstance().setScreenPlayPan(penWidth, penColor);
        } else if (viewId == R.id.btn_color_black) {
            penColor = Color.BLACK;
            selectedColorIndex = 3;
            RemoteControl.getInstance().setScreenPlayPan(penWidth, penColor);
        } else if (viewId == R.id.btn_color_white) {
            penColor = Color.WHITE;
            selectedColorIndex = 4;
            RemoteControl.getInstance().setScreenPlayPan(penWidth, penColor);
        } else if (viewId == R.id.btn_color_yellow) {
            penColor = Color.YELLOW;
            selectedColorIndex = 5;
            RemoteControl.getInstance().setScreenPlayPan(penWidth, penColor);
        }

        // Runs after every accepted click, so the colour highlight is redrawn even when the click
        // was not on a colour.
        highlightColor(selectedColorIndex);
        // Any button other than mark closes an open pen settings panel, including the width and
        // colour buttons inside it.
        if (view.getId() != R.id.btn_mark && markSettingLayout.isShown()) {
            hideMarkSetting();
        }
    }

    /**
     * Shows the cached list for the type when it is non-empty. Otherwise it starts a load with
     * mediaGroups and returns, leaving the list unchanged; refreshView, which message 4398 runs,
     * later builds the list from mediaGroups for the current tab. Type 0 is photos, 1 videos, 2
     * audio and 3 documents.
     */
    public void switchFileType(int type) {
        switch (type) {
            case 0: {
                emptyView.setVisibility(View.GONE);
                if (cachedLists != null && cachedLists.containsKey("picture")) {
                    List<MediaItem> list = cachedLists.get("picture");
                    if ((list != null && list.size() > 0)) {
                        this.setListData(list);
                        return;
                    }
                }
                MediaLibraryLoader.loadImages(this, mediaGroups);
                break;
            }
            case 1: {
                emptyView.setVisibility(View.GONE);
                if (cachedLists != null && cachedLists.containsKey("video")) {
                    List<MediaItem> list = cachedLists.get("video");
                    if ((list != null && list.size() > 0)) {
                        this.setListData(list);
                        return;
                    }
                }
                MediaLibraryLoader.loadVideos(this, mediaGroups);
                break;
            }
            case 2: {
                emptyView.setVisibility(View.GONE);
                if (cachedLists != null && cachedLists.containsKey("audio")) {
                    List<MediaItem> list = cachedLists.get("audio");
                    if ((list != null && list.size() > 0)) {
                        this.setListData(list);
                        return;
                    }
                }
                // Audio shows the waiting indicator while loading; photos and videos do not.
                waitingLayout.setVisibility(View.VISIBLE);
                MediaLibraryLoader.loadAudio(this, mediaGroups);
                break;
            }
            case 3: {
                emptyView.setVisibility(View.GONE);
                if (cachedLists != null && cachedLists.containsKey("document")) {
                    List<MediaItem> list = cachedLists.get("document");
                    if ((list != null && list.size() > 0)) {
                        this.setListData(list);
                        return;
                    }
                }
                // For documents only the waiting indicator is shown; this method starts no load
                // for them.
                waitingLayout.setVisibility(View.VISIBLE);
                break;
            }
            default:
                break;
        }
    }

    protected void showToast(String info) {
        Toast.makeText(MirrorControlActivity.this, info, Toast.LENGTH_SHORT).show();
    }

    protected void showToastById(final int resId) {
        Toast.makeText(MirrorControlActivity.this, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Unlike showToastById, this goes through ToastUtil with the resolved string.
     */
    protected void showAlertById(final int resId) {
        ToastUtil.show(MirrorControlActivity.this, getString(resId));
    }

    protected void showAlert(String alertInfo) {
        ToastUtil.show(MirrorControlActivity.this, alertInfo);
    }

    /**
     * With stopScreen true it also asks the receiver to stop screen play. Every call with false
     * comes from a dispatcher message and only finishes this side.
     */
    private void stopSession(boolean stopScreen) {
        if (stopScreen)
            RemoteControl.getInstance().stopServerScreenPlay2();
        finish();
    }

    /**
     * Time the centred long toast stays up before stopSession(false) runs, for the case that shows
     * it.
     */
    private final int exitDelayMs = 3 * 1000;

    /**
     * Receives dispatcher messages for this activity and switches on the what value passed in.
     * Most cases end the session; others update the menu, the popup or its list.
     */
    private ActivityHandler messageHandler = new ActivityHandler(this) {
        @Override
        public void dispatchMessage(Message msg, int what) {
            super.dispatchMessage(msg, what);
            Log.e("MirrorControlActivity",
                    "handleMessages() what = " + what);
            switch (what) {
                case 4255:
                    Log.e("MirrorControlActivity",
                            "deal case What.MSG_DEV_DISCONNECTED , finish to  MainActivity !");
                    // Hides the floating and marking overlays and clears the stored device address
                    // and name. This case calls finish directly, so the receiver is not asked to
                    // stop screen play.
                    if (ClientApp.getInstance().smallBallService != null) {
                        ClientApp.getInstance().smallBallService.dismissFloatButton();
                    }
                    if (ClientApp.getInstance().markService != null) {
                        ClientApp.getInstance().markService.setButtonsVisibility(8);
                    }
                    AppState.deviceIp = null;
                    AppState.deviceName = null;
                    finish();
                    break;
                case 4222:
                    Log.e("MirrorControlActivity",
                            "ppt_debug handleMessages() What.CLEAN_MARK");
                    break;
                case 4303:
                    // Shows a timeout toast, then stops the session together with the receiver's
                    // screen play.
                    showToast(getString(R.string.heart_bit_timeout));
                    Log.e("MirrorControlActivity",
                            "---STOP_HEARTBIT_TIMEOUT---");
                    stopSession(true);
                    break;
                case 4226:
                    Log.e("MirrorControlActivity",
                            "handleMessage SERVER_NOT_ALLOW , ready to finish");
                    Toast toast = Toast.makeText(MirrorControlActivity.this,
                            R.string.beyond_max_thread,
                            Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    // Finishing waits exitDelayMs, so the toast is on screen before the activity
                    // closes.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stopSession(false);
                        }
                    }, exitDelayMs);

                    break;

                case 4248:
                    Log.e("MirrorControlActivity",
                            "have no permission to use this SERVER_SCREEN function!");
                    break;
                case 4214:
                    // Resets the menu to the touch state before reading the receiver's mode from
                    // the message bundle.
                    markButton.setEnabled(true);
                    touchRemoteButton.setActivated(true);
                    markButton.setActivated(false);
                    currentMarkMode = 0;
                    serverMode = msg.getData().getInt("mode_format", 0);    // 默认0
                    Log.e("MirrorControlActivity",
                            "handleMessage What.SERVER_SCREEN_READY -- mode_format = "
                                    + serverMode);
                    // Mode 0 shows the menu and requests play mode 0. Any other mode hides the
                    // menu, closes the file popup and requests play mode -1.
                    if (serverMode == 0) {
                        showMenu();
                        RemoteControl.getInstance().setScreenPlayMode(0);
                    } else {
                        hideMenu();
                        if (filePopup != null) {
                            filePopup.dismiss();
                        }
                        RemoteControl.getInstance().setScreenPlayMode(-1);
                    }
                    break;
                case 4224:
                    Log.e("MirrorControlActivity",
                            "handleMessages() SERVER_SCREEN_STOP, call stopSelf");
                    stopSession(false);
                    break;
                case 4259:
                    // waitingLayout and emptyView exist only after showFilePanel has built the
                    // popup; this case shows the empty indicator.
                    waitingLayout.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    break;
                case 4260:
                    waitingLayout.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                    Object list = msg.obj;
                    // msg.obj is cast without a check; it must be an ArrayList of AppDataInfo or
                    // the cast throws. The list is kept in the static field before showApps reads
                    // it.
                    appDataList = (ArrayList<AppDataInfo>) list;
                    showApps();
                    break;
                case 4098:
                    // notify must be called while holding the object's monitor, hence the
                    // synchronized block. The level is set first, so any thread waiting on
                    // StatusHolder sees it when it wakes.
                    synchronized (StatusHolder.getInstance()) {
                        StatusHolder.getInstance().setLevel(1);
                        StatusHolder.getInstance().notify();
                    }
                    showToastById(R.string.per_timeout);
                    stopSession(false);
                    break;
                case 4235:
                    Log.e("MirrorControlActivity",
                            "handleMessages() MSG_OPEN_SOCKET_FAILED, call stopSelf");
                    stopSession(true);
                    break;
                case 4256:
                    Log.e("MirrorControlActivity",
                            "handleMessage REFUSE_PLAY_BY_SOME_REASON , ready to finish");
                    // Only arg1 21 adds the function-disabled toast; every refusal of this kind
                    // stops the session.
                    if (msg.arg1 == 21) {
                        Toast.makeText(
                                MirrorControlActivity.this,
                                R.string.str_function_disable,
                                Toast.LENGTH_SHORT).show();
                    }
                    stopSession(false);
                    break;
                case 4229:
                    showAlert(getString(R.string.lockmode_playing));
                    Log.e("MirrorControlActivity", "handleMessages() REFUSE_PLAY_BY_LOCK_MODE, call stopSelf");
                    stopSession(false);
                    break;
                case 4230:
                    showToast(getString(R.string.masterpapa_playing));
                    Log.e("MirrorControlActivity", "handleMessages() REFUSE_PLAY_BY_MASTER_PAPA_MODE, call stopSelf");
                    stopSession(false);
                    break;
                case 4211:
                    showToastById(R.string.pincode_error);
                    stopSession(false);
                    break;
                case 4297:
                    // Closes the file popup, then sets the shared value and wakes any thread
                    // waiting on ConfirmWaiter, inside its monitor.
                    if (filePopup != null) {
                        filePopup.dismiss();
                    }
                    synchronized (ConfirmWaiter.getInstance()) {
                        ConfirmWaiter.getInstance().setValue(1);
                        ConfirmWaiter.getInstance().notify();
                    }
                    break;
                case 4398:
                    // Rebuilds the popup list for the current tab from mediaGroups.
                    refreshView();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Fades the floating show-menu button out and slides the menu in only after the fade ends. The
     * listener is replaced on each call because fadeOutAnim is shared. The button is set GONE as
     * soon as the fade starts, so it stops taking touches during the fade.
     */
    private void showMenu() {
        Log.e(this.getClass().getSimpleName(), "showMenu --");
        showMenuButton.startAnimation(fadeOutAnim);
        fadeOutAnim.setFillAfter(false);
        fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                showMenuButton.setVisibility(View.GONE);
                Log.e("MirrorControlActivity",
                        "showMenu --fade_out.onAnimationStart , showBtn gone!!");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                showMenuButton.setVisibility(View.GONE);
                Log.e("MirrorControlActivity",
                        "showMenu --fade_out.onAnimationRepeat , showBtn gone!!");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showMenuButton.setVisibility(View.GONE);
                Log.e("MirrorControlActivity",
                        "showMenu --fade_out.onAnimationEnd , showBtn gone!!");
                // 切换到菜单
                menuLayout.setVisibility(View.VISIBLE);
                menuLayout.startAnimation(topInAnim);
            }
        });
    }

    /**
     * Returns early when the menu is not on screen, so the show button is not faded in twice. The
     * menu goes GONE as the slide-out starts, and the show button fades in when the slide-out
     * ends.
     */
    private void hideMenu() {
        Log.e(this.getClass().getSimpleName(), "hideMenu --");
        if (!menuLayout.isShown()) {
            return;
        }
        menuLayout.startAnimation(topOutAnim);
        topOutAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                menuLayout.setVisibility(View.GONE);
                Log.e("MirrorControlActivity",
                        "hideMenu --top_out.onAnimationStart");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                menuLayout.setVisibility(View.GONE);
                Log.e("MirrorControlActivity",
                        "hideMenu --top_out.onAnimationRepeat");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                menuLayout.setVisibility(View.GONE);
                showMenuButton.setVisibility(View.VISIBLE);
                showMenuButton.startAnimation(fadeInAnim);
                Log.e("MirrorControlActivity",
                        "hideMenu --top_out.onAnimationEnd , showBtn visiable");
            }
        });
    }

    /**
     * Touch-down positions for the two draggable buttons. Raw values are screen coordinates; the
     * others are relative to the touched view.
     */
    private float downTouchX;
    private float downTouchY;
    private float downRawX;
    private float downRawY;

    /**
     * Binds the menu, pen settings and control views, wires their listeners and drag handling,
     * then starts mirroring into the layout. It reads screenWidth, so it must run after onCreate
     * has set the size.
     */
    private void initViews() {
        rootView = (RelativeLayout) findViewById(R.id.root_view);
        mirrorControlLayout = (LinearLayout) findViewById(R.id.llyout_mirror_controll_view);
        closeButton = (ImageButton) findViewById(R.id.btn_close);
        menuLayout = (LinearLayout) findViewById(R.id.layout_menu);
        hideMenuButton = (ImageButton) findViewById(R.id.btn_hide_menu);
        showMenuButton = (ImageButton) findViewById(R.id.btn_show_menu);
        homeKeyButton = (ImageButton) findViewById(R.id.btn_key_home);
        backKeyButton = (ImageButton) findViewById(R.id.btn_key_back);
        touchRemoteButton = (ImageButton) findViewById(R.id.btn_touch_remote);
        markButton = (ImageButton) findViewById(R.id.btn_mark);
        markCleanButton = (ImageButton) findViewById(R.id.btn_mark_clean);
        docCastButton = (ImageButton) findViewById(R.id.btn_doc_cast);
        markSettingLayout = (LinearLayout) findViewById(R.id.layout_mark_setting);
        littleWidthButton = (ImageButton) markSettingLayout.findViewById(R.id.btn_little_width);
        middleWidthButton = (ImageButton) markSettingLayout.findViewById(R.id.btn_middle_width);
        largeWidthButton = (ImageButton) markSettingLayout.findViewById(R.id.btn_large_width);
        redColorView = (ImageView) markSettingLayout.findViewById(R.id.btn_color_red);
        greenColorView = (ImageView) markSettingLayout.findViewById(R.id.btn_color_green);
        blueColorView = (ImageView) markSettingLayout.findViewById(R.id.btn_color_blue);
        blackColorView = (ImageView) markSettingLayout.findViewById(R.id.btn_color_black);
        whiteColorView = (ImageView) markSettingLayout.findViewById(R.id.btn_color_white);
        yellowColorView = (ImageView) markSettingLayout.findViewById(R.id.btn_color_yellow);
        colorButtonIds = new int[6];
        colorButtonIds[0] = R.id.btn_color_red;
        colorButtonIds[1] = R.id.btn_color_green;
        colorButtonIds[2] = R.id.btn_color_blue;
        colorButtonIds[3] = R.id.btn_color_black;
        colorButtonIds[4] = R.id.btn_color_white;
        colorButtonIds[5] = R.id.btn_color_yellow;
        // Applies the initial highlight to red, index 0.
        highlightColor(selectedColorIndex);
        // The doc-cast button is hidden for receiver type 1.
        if (AppConfig.receiverType == 1) {
            docCastButton.setVisibility(View.GONE);
        }
        // The show-menu button starts near the right edge: with screenWidth 1280 its left margin
        // is 1080.
        showMenuParams = (RelativeLayout.LayoutParams) showMenuButton.getLayoutParams();
        showMenuParams.leftMargin = (screenWidth - 200);        // 使飞屏按钮可以左右移动
        showMenuButton.setLayoutParams(showMenuParams);

        markSettingLayout.setVisibility(View.GONE);

        // closeButton and showMenuButton also get click listeners, but their touch listeners below
        // return true for every event, so taps on them are handled there.
        closeButton.setOnClickListener(this);
        littleWidthButton.setOnClickListener(this);
        middleWidthButton.setOnClickListener(this);
        largeWidthButton.setOnClickListener(this);
        redColorView.setOnClickListener(this);
        greenColorView.setOnClickListener(this);
        blueColorView.setOnClickListener(this);
        blackColorView.setOnClickListener(this);
        whiteColorView.setOnClickListener(this);
        yellowColorView.setOnClickListener(this);
        hideMenuButton.setOnClickListener(this);
        showMenuButton.setOnClickListener(this);
        homeKeyButton.setOnClickListener(this);
        backKeyButton.setOnClickListener(this);
        touchRemoteButton.setOnClickListener(this);
        markButton.setOnClickListener(this);
        markCleanButton.setOnClickListener(this);
        docCastButton.setOnClickListener(this);
        littleWidthButton.setActivated(true);
        touchRemoteButton.setActivated(true);

        // A move of more than 15 px drags the button horizontally; a release within 15 px of the
        // touch-down point counts as a tap.
        showMenuButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View touchedView, MotionEvent event) {
                float mRawX = event.getRawX();
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    downRawX = mRawX;
                    downTouchX = event.getX();
                    showMenuParams = (RelativeLayout.LayoutParams) showMenuButton.getLayoutParams();
                } else if (action == MotionEvent.ACTION_MOVE) {
                    float diff = Math.abs(mRawX - downRawX);
                    if (diff > 15) {
                        // margin is where the button's left edge would be: the raw x minus the
                        // touch offset inside the button. With an offset of 40 and the finger at
                        // 600, leftMargin becomes 560. On a 1280 px screen, a finger at 1200 is
                        // only 80 px from the right edge, so that move is ignored.
                        float margin = mRawX - downTouchX;
                        if (margin > 100) {    // 100 as left start border !!
                            int right = (int) event.getRawX();
                            int toRight = screenWidth - right;
                            if (toRight < 120) {    // 120 as right border  !!
                                return true;
                            }
                            showMenuParams.leftMargin = (int) (mRawX - downTouchX);
                            showMenuButton.setLayoutParams(showMenuParams);
                        }
                    }
                } else if (action == MotionEvent.ACTION_UP) {
                    float diff = Math.abs(mRawX - downRawX);
                    if (diff <= 15) {
                        if (serverMode == 0) {
                            showMenu();
                        } else {
                            // While serverMode is non-zero, a tap shows the refusal toast at most
                            // once every 4 seconds.
                            if (SystemClock.uptimeMillis() - lastRefuseToastTime > 4000) {
                                lastRefuseToastTime = SystemClock.uptimeMillis();
                                Toast.makeText(MirrorControlActivity.this, getString(R.string.str_function_disable),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
                return true;
            }
        });

        // Vertical counterpart for the close button. Moves over 10 px drag it and releases within
        // 8 px open the exit dialog; a release 9 px from the start does neither.
        closeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float mRawY = event.getRawY();
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    downRawY = mRawY;
                    downTouchY = event.getY();
                    closeButtonParams = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
                } else if (action == MotionEvent.ACTION_MOVE) {
                    float diff = Math.abs(mRawY - downRawY);
                    if (diff > 10) {
                        float margin = mRawY - downTouchY;
                        // topMargin follows the finger minus the touch offset, but only when that
                        // exceeds 20 px and the finger is more than 160 px above the bottom. On a
                        // 720 px tall screen, a finger at raw y 600 is ignored.
                        if (margin > 20) {
                            int bottom = (int) event.getRawY();
                            int toBottom = screenHeight - bottom;
                            if (toBottom < 160) {
                                return true;
                            }
                            closeButtonParams.topMargin = (int) (mRawY - downTouchY);
                            closeButton.setLayoutParams(closeButtonParams);
                        }
                    }
                } else if (action == MotionEvent.ACTION_UP) {
                    float diff = Math.abs(mRawY - downRawY);
                    if (diff <= 8) {
                        Log.e("MirrorControlActivity", "clicked close button , call stopSelf");
                        showExitDialog();
                    }
                }
                return true;
            }
        });

        // Starts mirroring into the layout. The layout's size is read in the posted task, because
        // a view has no measured size until its first layout pass.
        RemoteControl.getInstance().startServerScreenPlay(mirrorControlLayout);

        mirrorControlLayout.post(new Runnable() {
            @Override
            public void run() {
                // The measured size replaces screenWidth and screenHeight, with the same landscape
                // swap; screenSize keeps the display size from onCreate.
                screenWidth = mirrorControlLayout.getMeasuredWidth();
                screenHeight = mirrorControlLayout.getMeasuredHeight();
                if (screenWidth < screenHeight) {
                    int temp = screenHeight;
                    screenHeight = screenWidth;
                    screenWidth = temp;
                    Log.e("MirrorControlActivity", "llyout_mirror_controll_view.post() after switch : screenWidth = " + screenWidth
                            + " , screenHeight = " + screenHeight);
                }
                RemoteControl.getInstance().getReceiverScreenSize(screenSize);
            }
        });
    }

    /**
     * Each pair is loaded only if either half is null, so repeated calls reuse the same Animation
     * objects and their listeners.
     */
    private void loadAnimations() {
        if (topInAnim == null || topOutAnim == null) {
            topInAnim = AnimationUtils.loadAnimation(this, R.anim.top_in);
            topOutAnim = AnimationUtils.loadAnimation(this, R.anim.top_out);
        }
        if (fadeInAnim == null || fadeOutAnim == null) {
            fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.fadein);
            fadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.fadeout);
        }
        if (rightInAnim == null || rightOutAnim == null) {
            rightInAnim = AnimationUtils.loadAnimation(this, R.anim.right_in);
            rightOutAnim = AnimationUtils.loadAnimation(this, R.anim.right_out);
        }
    }

    /**
     * Paints the colour view at selectedColorIndex light grey and makes the others transparent.
     * The argument only decides the early return; every caller passes selectedColorIndex itself.
     */
    private void highlightColor(int index) {
        if (index < 0 || index > colorButtonIds.length) {
            return;
        }
        for (int i = 0; i < colorButtonIds.length; i++) {
            if (i == selectedColorIndex) {
                this.findViewById(colorButtonIds[i]).setBackgroundColor(Color.parseColor("#ffcccccc"));
            } else {
                this.findViewById(colorButtonIds[i]).setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * Goes GONE before the slide-out starts, so isShown is false at once and the next tap on mark
     * in mark mode opens the panel again.
     */
    private void hideMarkSetting() {
        markSettingLayout.setVisibility(View.GONE);
        markSettingLayout.startAnimation(rightOutAnim);
    }

    private void showMarkSetting() {
        markSettingLayout.setVisibility(View.VISIBLE);
        markSettingLayout.startAnimation(rightInAnim);
    }

    /**
     * Builds the popup on the first call and reuses it afterwards, even after a dismissal, until
     * finish clears it. For a 1280x720 size it is 768 px wide and 720 px tall, placed 256 px from
     * the left, so it covers the middle 60% of the width.
     */
    private void showFilePanel() {
        if (filePopup == null) {
            View layout = View.inflate(this, R.layout.layout_all_file, null);
            photoTabView = (ImageView) layout.findViewById(R.id.btn_file_photo);
            videoTabView = (ImageView) layout.findViewById(R.id.btn_file_video);
            musicTabView = (ImageView) layout.findViewById(R.id.btn_file_music);
            appsTabView = (ImageView) layout.findViewById(R.id.btn_apps);
            listView = (ListView) layout.findViewById(R.id.list_view);
            waitingLayout = (ViewGroup) layout.findViewById(R.id.layout_waiting);
            emptyView = (ImageView) layout.findViewById(R.id.iv_empty);
            fileTypeTabs = new ArrayList<>();
            fileTypeTabs.add(photoTabView);
            fileTypeTabs.add(videoTabView);
            fileTypeTabs.add(musicTabView);
            fileTypeTabs.add(appsTabView);
            waitingLayout.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);

            // Tab clicks less than 1.5 s apart are ignored, and tapping the current tab does
            // nothing. currentTab is set before the load, so setListData restores the scroll row
            // of the right tab.
            View.OnClickListener fileTabClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (SystemClock.uptimeMillis() - lastFileClickTime < 1500) {
                        return;
                    }
                    lastFileClickTime = SystemClock.uptimeMillis();
                    int viewId = v.getId();
                    if (viewId == R.id.btn_file_photo) {
                        if (currentTab == 0)
                            return;
                        currentTab = 0;
                        selectTab(photoTabView);
                        switchFileType(0);
                    } else if (viewId == R.id.btn_file_video) {
                        if (currentTab == 1)
                            return;
                        currentTab = 1;
                        selectTab(videoTabView);
                        switchFileType(1);
                    } else if (viewId == R.id.btn_file_music) {
                        if (currentTab == 2)
                            return;
                        currentTab = 2;
                        selectTab(musicTabView);
                        switchFileType(2);
                    } else if (viewId == R.id.btn_apps) {
                        // The apps tab uses index 4. With no cached app list it shows the waiting
                        // indicator and calls requestApps; message 4260 carries an app list into
                        // showApps.
                        if (currentTab == 4)
                            return;
                        currentTab = 4;
                        selectTab(appsTabView);
                        if (cachedLists != null && cachedLists.containsKey("app")) {
                            List<MediaItem> list = cachedLists.get("app");
                            if ((list != null && list.size() > 0)) {
                                MirrorControlActivity.this.setListData(list);
                                return;
                            }
                        }
                        MirrorControlActivity.this.waitingLayout.setVisibility(View.VISIBLE);
                        MirrorControlActivity.this.emptyView.setVisibility(View.GONE);
                        RemoteControl.getInstance().requestApps(null);
                    }
                }
            };
            photoTabView.setOnClickListener(fileTabClick);
            videoTabView.setOnClickListener(fileTabClick);
            musicTabView.setOnClickListener(fileTabClick);
            appsTabView.setOnClickListener(fileTabClick);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int index, long id) {
                    // Taps are forwarded only once an adapter exists, because onFileItemClick
                    // reads items from it.
                    if (listAdapter != null) {
                        MirrorControlActivity.this.onFileItemClick(index);
                    }
                }
            });
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                    // When scrolling stops, the first visible row is saved under the current tab
                    // for setListData to restore.
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        int pos = listView.getFirstVisiblePosition();
                        switch (currentTab) {
                            case 0:
                                photoScrollPos = pos;
                                break;
                            case 1:
                                videoScrollPos = pos;
                                break;
                            case 2:
                                audioScrollPos = pos;
                                break;
                            case 3:
                                docScrollPos = pos;
                                break;
                            case 4:
                                appScrollPos = pos;
                                break;
                            default:
                                break;
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });
            int popupWidth = (int) (screenWidth * 0.6);
            int popupHeight = screenHeight;
            // The last argument makes the popup non-focusable, so the activity keeps key focus
            // while it is shown.
            filePopup = new PopupWindow(layout, popupWidth, popupHeight, false);
            filePopup.setOutsideTouchable(true);
            filePopup.setTouchable(true);
            filePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // filePopupShowing is cleared 200 ms after a dismissal, and only if the popup
                    // has not been shown again in between.
                    messageHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (filePopup != null && !filePopup.isShowing()) {
                                filePopupShowing = false;
                            }
                        }
                    }, 200);
                }
            });
            // Selects the photo tab on first build. It passes the tab guard because
            // lastFileClickTime starts at 0 and currentTab is still -1.
            photoTabView.performClick();
        }
        // Placed at 20% of screenWidth from the left, at the top of the root view's window.
        filePopup.showAtLocation(rootView, Gravity.LEFT | Gravity.TOP, (int) (screenWidth * 0.2), 0);
        filePopupShowing = true;
    }

    private ListView listView;


    /**
     * Turns the all-photos group into list items, caches the list only when it is non-empty, sets
     * the empty indicator to match and shows the list.
     */
    private void showPictures() {
        String key = getText(R.string.swtch_all).toString();
        List<MediaItem> tempList = new ArrayList();
        // The loop runs for count entries of the group. The group key must be present in
        // mediaGroups, or the lookup throws.
        int cnt = mediaGroups.get(key).count;
        for (int i = 0; i < cnt; ++i) {
            MediaLibrary.Album album = mediaGroups.get(key).albums.get(i);

            MediaItem item = new MediaItem();
            item.displayName = album.displayName;
            item.mimeType = album.name;
            // item.path is what the adapter hands to Glide and what onFileItemClick passes to
            // startMedia2. kind 1 selects the image-loading branch in the adapter.
            item.path = album.path;
            item.kind = 1;
            tempList.add(item);
        }

        // The waiting indicator is hidden whether or not anything was found.
        waitingLayout.setVisibility(View.GONE);
        if (tempList.size() > 0) {
            if (this.cachedLists == null) {
                this.cachedLists = new HashMap<>();
            }
            this.cachedLists.put("picture", tempList);
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }

        setListData(tempList);
    }

    /**
     * Same flow for the all-videos group: items are kind 3, item.path is the video path and the
     * duration is kept in category. The group lookup throws if its key is absent from mediaGroups.
     */
    private void showVideos() {
        String key = getText(R.string.video_all).toString();
        List<MediaItem> tempList = new ArrayList();
        int cnt = mediaGroups.get(key).count;
        for (int i = 0; i < cnt; ++i) {
            MediaLibrary.Video v = mediaGroups.get(key).videos.get(i);

            MediaItem item = new MediaItem();
            item.displayName = v.displayName;
            item.mimeType = v.thumbnailPath;
            item.path = v.videoPath;
            item.category = v.durationMs;
            item.kind = 3;
            tempList.add(item);
        }

        waitingLayout.setVisibility(View.GONE);
        if (tempList.size() > 0) {
            if (this.cachedLists == null) {
                this.cachedLists = new HashMap<>();
            }
            this.cachedLists.put("video", tempList);
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }

        setListData(tempList);
    }

    /**
     * Same flow for the all-audio group. Items are kind 2, so the adapter shows the fixed audio
     * icon.
     */
    private void showAudios() {
        String key = getText(R.string.audio_all).toString();
        int cnt = mediaGroups.get(key).count;
        List<MediaItem> tempList = new ArrayList();
        for (int i = 0; i < cnt; ++i) {
            // The audio group's entries are read from its photos list. p.path becomes item.path,
            // which is the value sent by startMedia2(2, ...).
            MediaLibrary.Photo p = mediaGroups.get(key).photos.get(i);

            MediaItem item = new MediaItem();
            item.displayName = p.displayName;
            item.mimeType = p.artist;
            item.path = p.path;
            item.category = p.duration;
            item.title = p.title;
            item.kind = 2;
            item.artist = p.artist;
            item.url = p.album;
            tempList.add(item);
        }

        waitingLayout.setVisibility(View.GONE);
        if (tempList.size() > 0) {
            if (this.cachedLists == null) {
                this.cachedLists = new HashMap<>();
            }
            this.cachedLists.put("audio", tempList);
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }

        setListData(tempList);
    }

    /**
     * Builds kind-5 items from the static appDataList and shows them. For a null or empty list
     * nothing changes and nothing is cached, so the next apps tab click requests the list again.
     */
    private void showApps() {
        if (appDataList != null && appDataList.size() > 0) {
            List<MediaItem> list = new ArrayList<>();
            for (int i = 0; i < appDataList.size(); ++i) {
                MediaItem item = new MediaItem();
                item.displayName = appDataList.get(i).appName;
                item.description = appDataList.get(i).pkgName;
                item.thumbnailBytes = appDataList.get(i).iconBytes;
                // kind 5 makes the adapter decode thumbnailBytes. item.description carries the
                // package name that onFileItemClick sends.
                item.kind = 5;
                list.add(item);
            }

            if (this.cachedLists == null) {
                this.cachedLists = new HashMap<>();
            }
            this.cachedLists.put("app", list);

            setListData(list);
        }
    }

    /**
     * Scrolls only when the saved row exists in the new list: a saved row of 30 in a 20-row list
     * leaves the list where setAdapter put it.
     */
    private void scrollListTo(int pos) {
        if (listView.getCount() > pos) {
            listView.setSelection(pos);
        }
    }

    /**
     * Rebuilds the list for photos, videos or audio from mediaGroups; the apps tab and the initial
     * -1 are ignored.
     */
    private void refreshView() {
        Logger.e("MirrorControlActivity", "data2View()  currentType = " + currentTab);
        switch (currentTab) {
            case 0:
                showPictures();
                break;
            case 1:
                showVideos();
                break;
            case 2:
                showAudios();
                break;
            default:
                break;
        }
    }

    /**
     * Reuses one adapter for all tabs: its contents are replaced and it is set on the list again,
     * then the saved scroll row for currentTab is restored. currentTab must already name the tab
     * whose data is passed in.
     */
    private void setListData(List<MediaItem> list) {

        if (listAdapter == null) {
            listAdapter = new FileListAdapter(this);
        }

        listAdapter.clear();
        listAdapter.addAll(list);

        listView.setAdapter(listAdapter);

        switch (currentTab) {
            case 0:
                scrollListTo(photoScrollPos);
                break;
            case 1:
                scrollListTo(videoScrollPos);
                break;
            case 2:
                scrollListTo(audioScrollPos);
                break;
            case 3:
                scrollListTo(docScrollPos);
                break;
            case 4:
                scrollListTo(appScrollPos);
                break;
        }
    }

    private void selectTab(View tab) {
        if (fileTypeTabs != null && fileTypeTabs.size() > 0) {
            for (int i = 0; i < fileTypeTabs.size(); i++) {
                // Matches by view id: the given tab is activated and every other tab is
                // deactivated.
                if (tab.getId() == fileTypeTabs.get(i).getId()) {
                    tab.setActivated(true);
                } else {
                    fileTypeTabs.get(i).setActivated(false);
                }
            }
        }
    }

    /**
     * Records the index before the 1.2 s repeat guard, so a dropped tap still updates
     * lastClickedIndex. Photos, videos and audio each send item.path with their own first argument
     * to startMedia2. The apps tab starts the package held in item.description and closes the
     * popup.
     */
    public void onFileItemClick(int pos) {
        lastClickedIndex = pos;

        long curMs = SystemClock.uptimeMillis();
        if (curMs - lastListClickTime < 1200) {
            return;
        }
        lastListClickTime = curMs;

        MediaItem item = listAdapter.getItem(pos);

        switch (currentTab) {
            case 0:
                RemoteControl.getInstance().startMedia2(3, item.path);
                break;
            case 1:
                RemoteControl.getInstance().startMedia2(1, item.path);
                break;
            case 2:
                RemoteControl.getInstance().startMedia2(2, item.path);
                break;
            case 4:
                RemoteControl.getInstance().startApp(item.description);

                // 菜单隐藏
                if (filePopup != null) {
                    filePopup.dismiss();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Dismisses any earlier dialog first, so only one exists at a time. The cancel listener adds
     * nothing; confirming stops the session together with the receiver's screen play.
     */
    private void showExitDialog() {
        if (exitDialog != null) {
            exitDialog.dismiss();
            exitDialog = null;
        }
        exitDialog = new HintDialog(this, getString(R.string.exit_mirrorcontrol_msg));
        exitDialog.show();
        exitDialog.setHintText(getString(R.string.exit_mirrorcontrol_msg));
        exitDialog.setCancelListener(new View.OnClickListener() {

            @Override
            public void onClick(View clicked) {
            }
        });
        exitDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                Logger.e(
                        "MirrorControlActivity",
                        "hintDialog ConfirmClick to finish self !");
                stopSession(true);
            }
        });
    }

    /**
     * List adapter for every popup tab. getView inflates its own row layout, so the resource id
     * given to the superclass is 0.
     */
    class FileListAdapter extends ArrayAdapter<MediaItem> {
        Context context;

        public FileListAdapter(@NonNull Context context) {
            super(context, 0);
            this.context = context;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View v, @NonNull ViewGroup root) {
            ItemViewHolder holder = null;
            // Rows are recycled: a new row stores its icon and name views in a holder set as its
            // tag, and a reused row reads the holder back.
            if (v == null) {
                LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = factory.inflate(R.layout.item_file_and_app_list, null);
                holder = new ItemViewHolder();
                holder.icon = (ImageView) v.findViewById(R.id.img_icon);
                holder.nameText = (TextView) v.findViewById(R.id.text_name);
                v.setTag(holder);
            } else {
                holder = (ItemViewHolder) v.getTag();
            }
            MediaItem item = getItem(position);
            // The placeholder is set first, so a recycled row never keeps the previous item's icon
            // while Glide loads or for kinds with no branch.
            holder.icon.setImageResource(R.drawable.pictures_no);
            if (item.kind == 0) {
                holder.icon.setImageResource(R.drawable.pictures_no);
            } else if (item.kind == 1) {
                Glide.with(context).load(item.path).diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().into(holder.icon);
            } else if (item.kind == 3) {
                Glide.with(context).load(item.path).diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().into(holder.icon);
            } else if (item.kind == 2) {

                holder.icon.setImageResource(R.drawable.icon_audio);
            } else if (item.kind == 4) {
                // Kind 4 picks a file-type icon from mediaType; values outside 0 to 5 keep the
                // placeholder.
                if (item.mediaType == 0) {
                    holder.icon.setImageResource(R.drawable.pictures_no);
                } else if (item.mediaType == 1) {
                    holder.icon.setImageResource(R.drawable.icon_word);
                } else if (item.mediaType == 2) {
                    holder.icon.setImageResource(R.drawable.icon_excel);
                } else if (item.mediaType == 3) {
                    holder.icon.setImageResource(R.drawable.icon_ppt);
                } else if (item.mediaType == 4) {
                    holder.icon.setImageResource(R.drawable.icon_pdf);
                } else if (item.mediaType == 5) {
                    holder.icon.setImageResource(R.drawable.pictures_no);
                }
            } else if (item.kind == 5) {
                // For kind 5, thumbnailBytes must not be null, because its length is read
                // directly.
                holder.icon.setImageBitmap(BitmapFactory.decodeByteArray(item.thumbnailBytes, 0, item.thumbnailBytes.length));
            }
            holder.nameText.setText(getItem(position).displayName);
            return v;
        }
    }

    /**
     * Holds the two row views found once for each inflated row.
     */
    class ItemViewHolder {
        ImageView icon;
        TextView nameText;
    }
}
