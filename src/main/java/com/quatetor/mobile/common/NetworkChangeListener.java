/*
 * Reports Wi-Fi connectivity changes to a ConnectionListener as a single boolean. start picks the
 * mechanism by API level. Below Android 13 (TIRAMISU) it registers networkReceiver for
 * connectivity and Wi-Fi broadcasts; from 13 up it registers a NetworkCallback limited to Wi-Fi
 * transport. stop undoes whichever path start chose, so the two are called as a pair on the same
 * instance. The listener can receive the same value several times in a row.
 */
package com.quatetor.mobile.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.torsavel.mobile.utils.Logger;

public class NetworkChangeListener {
    private final ConnectivityManager connectivityManager;  // 用来监听调用所有网络状态的类
    /**
     * May be null; every callback checks it before calling.
     */
    ConnectionListener listener;
    Context context;
    public interface ConnectionListener { // 定义网络连接状态检测的结果接口回调
        void onConnectionChanged(boolean isConnected);
    }

    /**
     * Only stores the context, service and listener; nothing is registered until start.
     */
    public NetworkChangeListener(Context context, ConnectionListener listener) {
        this.context = context;
        connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.listener = listener;
    }

    /**
     * In the callback, onAvailable reports true and onLost reports false. The other overrides only
     * pass through or log.
     */
    private void registerNetworkCallback() {
        final NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        final NetworkRequest networkRequest = builder.build();

        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                Log.d("NetworkChangeListener", "--NetworkCallback onAvailable --");
                if (listener != null) {
                    listener.onConnectionChanged(true);
                }
            }

            @Override
            public void onCapabilitiesChanged(Network network,
                                              NetworkCapabilities networkCapabilities) {
                super.onCapabilitiesChanged(network, networkCapabilities);
            }

            @Override
            public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                super.onLinkPropertiesChanged(network, linkProperties);
                Log.d("NetworkChangeListener", "--NetworkCallback onLinkPropertiesChanged --");
            }

            @Override
            public void onLosing(Network network, int maxMsToLive) {
                super.onLosing(network, maxMsToLive);
                Log.d("NetworkChangeListener", "--NetworkCallback onLosing --");
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                Log.d("NetworkChangeListener", "--NetworkCallback onLost --");
                if (listener != null) {
                    listener.onConnectionChanged(false);
                }
            }
        };
        // Only observes Wi-Fi. Callbacks arrive off the main thread.
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
    }

    /**
     * Stays null until registerNetworkCallback runs, which only happens through start on Android
     * 13 and up.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    public void start() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            context.registerReceiver(networkReceiver, filter);
        } else {
            registerNetworkCallback();
        }
    }

    public void stop() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Unregistering a receiver that start never registered makes unregisterReceiver throw
            // IllegalArgumentException, so stop belongs after start.
            if (networkReceiver != null) {
                context.unregisterReceiver(networkReceiver);
            }
        } else {
            unregisterNetworkCallback();
        }
    }

    private void unregisterNetworkCallback() {
        // If start never took this path, the callback is null and stop does nothing.
        if (networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
    }

    // 判断网络变化的方法
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        // Last Wi-Fi detailed state this receiver saw; null until the first network-state
        // broadcast arrives.
        NetworkInfo.DetailedState lastDetailedState;
        final String tag = "network_receiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only this action leads to a listener call; the detailed state comes from the
            // NetworkInfo extra.
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) { // Received WIFI Network state changed event intent
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (networkInfo != null) {
                    NetworkInfo.DetailedState dState = networkInfo.getDetailedState();
                    Logger.warn(tag, "onReceive() case2.1 action=" + action + ",getDetailedState()=" + dState);
                    if (dState == NetworkInfo.DetailedState.DISCONNECTED) {  // 无网络
                        if (listener != null) {
                            listener.onConnectionChanged(false);
                        }
                    } else if (dState == NetworkInfo.DetailedState.CONNECTING) {  // 当前无有效连接
                    } else if (dState == NetworkInfo.DetailedState.CONNECTED) {
                        // CONNECTED is reported only after an earlier state was recorded. The
                        // first broadcast after registering, which may just repeat the current
                        // state, therefore fires nothing. Trace: CONNECTED first gives nothing,
                        // DISCONNECTED gives false, CONNECTING gives nothing, then CONNECTED gives
                        // true.
                        if (lastDetailedState != null) { // 连接到了网络
                            if (listener != null) {
                                listener.onConnectionChanged(true);
                            }
                        }
                    }
                    // Recorded for every state, including CONNECTING and states with no branch
                    // above.
                    lastDetailedState = dState;
                }
            } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
            }
        }
    };
}
