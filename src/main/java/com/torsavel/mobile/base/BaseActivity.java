/*
 * Base screen that ties each activity to the shared MessageDispatcher and to system network
 * broadcasts. onCreate records the subclass's short class name for logging, runs initLayout,
 * registers a receiver for connectivity, Wi-Fi radio and Wi-Fi network broadcasts, and adds the
 * screen to ActivityTracker; onDestroy undoes each of these. The receiver turns Wi-Fi network
 * states into codes for onNetworkStateChanged and keeps wifiConnected and AppConfig in step.
 * getHandler lazily creates a weakly bound handler whose messages reach handleActivityMessage,
 * where -1 (owner gone or finishing) tears the handler down and 4097 finishes the screen.
 */
package com.torsavel.mobile.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.resource.StringIds;

import com.quatetor.mobile.common.AppState;
import com.torsavel.mobile.common.ActivityTracker;
import com.torsavel.mobile.common.AppConfig;
import com.torsavel.mobile.utils.Logger;
import com.torsavel.mobile.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends FragmentActivity {
    /**
     * Set in onResume and cleared in onPause, so it is true only while the screen is in the
     * foreground.
     */
    public boolean resumed = false;
    protected boolean wifiConnected;
    /**
     * Cleared in onStart and set only after super.onStop has returned.
     */
    public boolean stopped;
    /**
     * Null until the first getHandler call and null again after onDestroy or a -1 message, so a
     * later getHandler builds and registers a new one.
     */
    private BaseActivityHandler handler;
    /**
     * Every toast shown through showToast is appended here, and lastToast holds the most recent
     * one.
     */
    private List<Toast> toasts = new ArrayList<Toast>();
    private Toast lastToast;
    /**
     * Raised in onDestroy and lowered in onResume; while raised the network receiver ignores every
     * broadcast.
     */
    private boolean destroyed;
    /**
     * Short class name of the concrete screen, set in onCreate and used only in log lines.
     */
    private String childName;

    /**
     * Called from onCreate before the receiver is registered and before super.onCreate runs.
     */
    public abstract void initLayout();

    /**
     * The layout step of a screen that sets no view of its own: it only joins the dispatcher.
     */
    protected void initDefaultLayout() {
        getHandler();
    }

    /**
     * Receives 1 while Wi-Fi is connecting, 2 once connected and 3 when disconnected; does nothing
     * by default.
     */
    protected void onNetworkStateChanged(int state) {

    }

    protected void onWifiEnabled() {

    }

    private void registerNetworkReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        registerReceiver(networkReceiver, filter);
    }

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        final String TAG = "network_receiver";
        // Detailed state from the previous Wi-Fi network broadcast; null until the first one with
        // network info arrives.
        DetailedState lastDetailedState;


        // Result of the last Wi-Fi check made on a connectivity broadcast; starts false and is
        // only compared and stored, never passed on.
        boolean wifiConnectState;


        @Override
        public void onReceive(Context context, Intent intent) {
            // Drops broadcasts that were still queued when onDestroy ran.
            if (destroyed) return;
            String action = intent.getAction();


            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // True only when an active network exists and it is Wi-Fi; with mobile data
                // active, or no network at all, it is false.
                boolean state = isWifiActive();
                Log.i(TAG, "onReceive() case1 action=" + action + ", wifiConnectState=" + wifiConnectState + ", state=" + state);
                if (state != wifiConnectState) {
                    wifiConnectState = state;
                }
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                Log.i(TAG, "onReceive() case2 action=" + action);
                NetworkInfo networkInfo = intent
                        .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // A broadcast without network info leaves every state untouched.
                if (networkInfo != null) {
                    DetailedState detailedState = networkInfo.getDetailedState();
                    Log.i(TAG, "onReceive() case2.1 getDetailedState()=" + detailedState);
                    // Only these detailed states notify subclasses; any other state, such as
                    // OBTAINING_IPADDR, still updates lastDetailedState but reports nothing.
                    if (detailedState == DetailedState.DISCONNECTED) {
                        setWifiConnected(false);
                        onNetworkStateChanged(3);
                    } else if (detailedState == DetailedState.CONNECTING) {
                        onNetworkStateChanged(1);
                    } else if (detailedState == DetailedState.CONNECTED) {
                        setWifiConnected(true);
                        onNetworkStateChanged(2);
                    } else if (detailedState == DetailedState.DISCONNECTED
                            && lastDetailedState == DetailedState.AUTHENTICATING) {
                        onNetworkStateChanged(3);
                    }
                    lastDetailedState = detailedState;
                }

            } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                // Defaults to 0 when the extra is missing, a value that matches neither handled
                // case below.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                Log.i(TAG, "onReceive() case3 action=" + action + ", wifiState=" + wifiState + ", wifiOpenTime=" + wifiOpenTime);
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_ENABLED:
                        // The enabled toast and onWifiEnabled fire only once wifiOpenTime is
                        // positive; it starts at 0, so by default enabling Wi-Fi is silent.
                        if (wifiOpenTime > 0) {
                            showToast(getString(StringIds.wifi_state_enabled));
                            onWifiEnabled();
                        }
                        break;
                    case WifiManager.WIFI_STATE_DISABLED:
                        showToast(getString(StringIds.wifi_state_disabled));
                        break;
                }
            } else {
                Log.i(TAG, "onReceive() case4 action=" + action + ", childName=" + childName);
            }
        }
    };
    /**
     * Zero keeps the Wi-Fi enabled toast and callback off; a subclass can set any positive value
     * to turn them on.
     */
    protected long wifiOpenTime = 0;


    @Override
    public void finish() {
        Logger.logWithCaller("childName=" + childName);

        // Hides the soft keyboard for whichever view holds focus before the window closes.
        NetworkUtils.hideKeyboard(BaseActivity.this, getCurrentFocus());
        super.finish();
    }

    protected void showToast(String text) {

        lastToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        lastToast.show();
        toasts.add(lastToast);
    }

    protected Handler getHandler() {
        // Only the first call registers; depth 2 selects the class of the method that called
        // getHandler, and that class's id becomes the dispatcher key, so another handler under the
        // same id replaces this one.
        if (handler == null) {
            handler = new BaseActivityHandler(this);
            int holder = MessageDispatcher.getInstance().registerCaller(2);
            MessageDispatcher.getInstance().register(holder, handler);
        }
        return handler;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // trace[0] is this method and trace[1] its caller, normally a subclass onCreate calling
        // super; a caller named a.b.HomeActivity yields HomeActivity, and a name with no dot is
        // kept whole.
        StackTraceElement[] trace = new Throwable().getStackTrace();
        String className = trace[1].getClassName();

        int firstDotIndex = className.lastIndexOf(".");
        childName = className.substring(firstDotIndex < 0 ? 0 : (firstDotIndex + 1));

        Logger.logWithCaller("childName=" + childName);

        // initLayout runs first, then receiver and tracker registration, and super.onCreate runs
        // last.
        initLayout();
        registerNetworkReceiver();
        ActivityTracker.addActivity(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {

        Logger.logWithCaller("childName=" + childName);

        // Set before the receiver is removed so anything still queued for it is ignored.
        destroyed = true;

        if (handler != null) {
            Logger.logWithCaller("removeCallbacksAndMessages && removeHandler");
            // Passing null drops every pending callback and message; the dispatcher entry is then
            // removed so later dispatcher sends skip this screen.
            handler.removeCallbacksAndMessages(null);
            MessageDispatcher.getInstance().unregister(handler);
            handler = null;
        }
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered; that case is swallowed.
            if (networkReceiver != null) unregisterReceiver(networkReceiver);
        } catch (IllegalArgumentException e) {
        }
        ActivityTracker.removeActivity(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Logger.logWithCaller("childName=" + childName);
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        Logger.logWithCaller("childName=" + childName);
        destroyed = false;
        AppState.currentActivity = this;
        resumed = true;
        super.onResume();
    }

    @Override
    protected void onStart() {
        Logger.logWithCaller("childName=" + childName);
        stopped = false;
        super.onStart();
    }

    @Override
    protected void onStop() {
        Logger.logWithCaller("childName=" + childName);
        super.onStop();
        stopped = true;
    }

    protected boolean isWifiActive() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nw = connectivityManager.getActiveNetworkInfo();
        return nw != null && ConnectivityManager.TYPE_WIFI == nw.getType();
    }

    /**
     * Writes the shared AppConfig flag as well as this screen's field, so other code sees the
     * latest Wi-Fi state.
     */
    protected void setWifiConnected(boolean isWifiConnected) {
        this.wifiConnected = isWifiConnected;
        AppConfig.wifiConnected = isWifiConnected;
        Logger.logWithCaller("isWifiConnected=" + isWifiConnected);
    }


    /**
     * Public so subclasses can extend it; 4097 finishes the screen, and -1, which SafeHandler
     * sends once the screen is collected or finishing, runs the same handler teardown as
     * onDestroy.
     */
    public void handleActivityMessage(Message msg, int id) {
        if (id == 4097) {
            finish();
        } else if (id == -1) {
            if (handler != null) {
                Logger.logWithCaller("removeCallbacksAndMessages && removeHandler");
                handler.removeCallbacksAndMessages(null);
                MessageDispatcher.getInstance().unregister(handler);
                handler = null;
            }
        }

    }


    /**
     * Holds the activity only weakly and routes every message into handleActivityMessage.
     */
    private final class BaseActivityHandler extends SafeHandler {
        public BaseActivityHandler(Activity activity) {
            super(activity);
        }

        @Override
        public void dispatchMessage(Message msg, int id) {
            handleActivityMessage(msg, id);
        }
    }
}
