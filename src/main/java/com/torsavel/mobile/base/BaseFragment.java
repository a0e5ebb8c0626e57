/*
 * Base fragment that follows the activity base: onCreate records the subclass's short class name,
 * runs initViews and registers a connectivity and Wi-Fi supplicant receiver on the host activity,
 * and onDestroy unregisters it and tears down the dispatcher handler. The receiver maps supplicant
 * states to codes for onNetworkStateChanged but acts only while active is true. getHandler lazily
 * creates a handler bound weakly to this fragment whose messages reach handleFragmentMessage.
 * Toasts shown through showToast are collected and cancelled together when the fragment is hidden.
 */
package com.torsavel.mobile.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.torsavel.mobile.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseFragment extends Fragment {
    /**
     * Holds the latest value passed to onHiddenChanged.
     */
    protected boolean hidden;
    /**
     * Gates the network receiver; this class never sets it, so it stays false unless a subclass
     * raises it.
     */
    protected boolean active;
    private BaseFragmentHandler handler;
    private List<Toast> toasts = new ArrayList<Toast>();
    private Toast lastToast;
    /**
     * Updated from connectivity broadcasts; unlike the activity base it is not copied to
     * AppConfig.
     */
    protected boolean wifiConnected;
    private String childName;

    public abstract void initViews();

    /**
     * Receives 1 while associating or in the four-way handshake, 2 at the group handshake or
     * completion, and 3 on disconnect or scan.
     */
    protected void onNetworkStateChanged(int state) {

    }

    private void registerNetworkReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        // Registered on the host activity, so getActivity must be non-null here, and onDestroy
        // must unregister through that same activity.
        getActivity().registerReceiver(networkReceiver, filter);
    }

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // While inactive, every broadcast is ignored, including connectivity updates to
            // wifiConnected.
            if (!active) {
                return;
            }
            if (intent.getAction().equals(
                    ConnectivityManager.CONNECTIVITY_ACTION)) {
                setWifiConnected(isWifiActive());
            } else if (intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                // States outside the three groups below, such as AUTHENTICATING, report nothing.
                SupplicantState state = (SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                Logger.logWithCaller("SUPPLICANT_STATE_CHANGED_ACTION:state=" + state);
                if (state == SupplicantState.ASSOCIATING
                        || state == SupplicantState.ASSOCIATED
                        || state == SupplicantState.FOUR_WAY_HANDSHAKE) {
                    onNetworkStateChanged(1);
                } else if (state == SupplicantState.GROUP_HANDSHAKE || state == SupplicantState.COMPLETED) {
                    onNetworkStateChanged(2);
                } else if (state == SupplicantState.DISCONNECTED || state == SupplicantState.SCANNING) {
                    onNetworkStateChanged(3);

                }
            }
        }
    };

    /**
     * Cancels every tracked toast and empties the list so the same toasts are not cancelled again.
     */
    protected void cancelToasts() {
        for (Toast toast : toasts) {
            if (toast != null) {
                toast.cancel();
            }
        }
        toasts.clear();
    }

    protected Handler getHandler() {
        if (handler == null) {
            // Same registration as the activity base: depth 2 picks the class that called
            // getHandler as the dispatcher key.
            handler = new BaseFragmentHandler(this);
            int holder = MessageDispatcher.getInstance().registerCaller(2);
            MessageDispatcher.getInstance().register(holder, handler);
        }
        return handler;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // trace[1] is the caller of this onCreate, normally a subclass calling super;
        // a.b.HomeFragment becomes HomeFragment.
        StackTraceElement[] trace = new Throwable().getStackTrace();
        String className = trace[1].getClassName();

        int firstDotIndex = className.lastIndexOf(".");
        childName = className.substring(firstDotIndex < 0 ? 0 : (firstDotIndex + 1));

        Logger.logWithCaller("childName=" + childName);
        initViews();
        registerNetworkReceiver();
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onDestroy() {
        Logger.logWithCaller("childName=" + childName);
        if (handler != null) {
            Logger.logWithCaller("removeCallbacksAndMessages && removeHandler");
            handler.removeCallbacksAndMessages(null);
            MessageDispatcher.getInstance().unregister(handler);
            handler = null;
        }
        try {
            // The receiver lives on the activity, so it is removed there; IllegalArgumentException
            // means it was not registered and is ignored.
            if (networkReceiver != null) getActivity().unregisterReceiver(networkReceiver);
        } catch (IllegalArgumentException e) {
        }
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        this.hidden = hidden;
        if (hidden) {
            // Hiding cancels every toast this fragment has shown; showing the fragment again does
            // not bring them back.
            cancelToasts();
        }
    }

    @Override
    public void onPause() {
        Logger.logWithCaller("childName=" + childName);
        super.onPause();
    }

    @Override
    public void onResume() {
        Logger.logWithCaller("childName=" + childName);
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    protected boolean isWifiActive() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nw = connectivityManager.getActiveNetworkInfo();
        return nw != null && ConnectivityManager.TYPE_WIFI == nw.getType();
    }

    /**
     * -1 arrives when the fragment is collected or being removed; the handler is cleared and
     * unregistered, and a later getHandler would build a new one.
     */
    protected void handleFragmentMessage(Message msg, int id) {
        if (id == -1) {
            if (handler != null) {
                Logger.logWithCaller("removeCallbacksAndMessages && removeHandler");
                handler.removeCallbacksAndMessages(null);
                MessageDispatcher.getInstance().unregister(handler);
                handler = null;
            }
        }
    }

    protected void setWifiConnected(boolean isWifiConnected) {
        this.wifiConnected = isWifiConnected;
        Logger.logWithCaller("isWifiConnected=" + isWifiConnected);
    }

    protected void showToast(int resId) {
        // Both overloads track the toast so cancelToasts can reach it.
        lastToast = Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT);
        lastToast.show();
        toasts.add(lastToast);
    }

    protected void showToast(String text) {
        lastToast = Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT);
        lastToast.show();
        toasts.add(lastToast);
    }

    /**
     * Holds the fragment weakly, so SafeHandler can check isRemoving before passing on the real
     * message id.
     */
    private final class BaseFragmentHandler extends SafeHandler {

        public BaseFragmentHandler(Fragment fragment) {
            super(fragment);
        }

        @Override
        public void dispatchMessage(Message msg, int id) {
            handleFragmentMessage(msg, id);
        }
    }

}
