/*
 * Application class that keeps a static handle to itself and installs multidex support before
 * onCreate. In onCreate it gives DialogManager the context, copies three preference flags into
 * AppState, and then starts the RemoteControl SDK through initTffSdk2.
 */
package com.quatetor.mobile;

import android.content.Context;
import android.content.res.Configuration;
import android.os.StrictMode;
import android.util.Log;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import app.bus.RemoteControl;

import com.quatetor.mobile.common.AppState;
import com.quatetor.mobile.common.DialogManager;
import com.quatetor.mobile.service.MarkService;
import com.quatetor.mobile.service.SmallBallService;
import com.quatetor.mobile.util.PrefsHelper;
import com.torsavel.mobile.ui.ClientApplication;

public class ClientApp extends ClientApplication {
    private static final String TAG = ClientApp.class.getSimpleName();

    public MarkService markService;
    public SmallBallService smallBallService;
    /**
     * Set only at the end of initTffSdk2, so it stays false if init2 throws.
     */
    public boolean tffInitialized = false;

    static private ClientApp instance;

    /**
     * Returns null until onCreate has stored the instance.
     */
    public static ClientApp getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, which comes before onCreate, so classes in secondary dex
        // files can load during startup.
        MultiDex.install(base);
    }

    public void initTffSdk2() {
        Log.e("test_sdk", TAG + " initTffSdk() enter");

        RemoteControl.getInstance().init2(getApplicationContext());

        Log.e("test_sdk", TAG + " initTffSdk() exit");

        // Set after init2 returns, so true means that call finished without throwing.
        tffInitialized = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned after super.onCreate, and getInstance returns this from here on.
        instance = this;
        // The dialog queue starts its container activity and loads dialog animations from here.
        DialogManager.mAppContext = this;

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

        // These flags are read before initTffSdk2, so they are already in AppState when the SDK
        // starts.
        AppState.localMarkEnabled = PrefsHelper.getPrefFromApp("spkey_local_mark", 1);
        AppState.floatBallEnabled = PrefsHelper.getPrefFromApp("spkey_zk_ball", 1);
        AppState.floatRemoteEnabled = PrefsHelper.getPrefFromApp("spkey_float_remote", 1);

        initTffSdk2();

        Log.e("test_sdk", TAG + " onCreate() tag_show_zk_ball = " + AppState.floatBallEnabled);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.e("test_sdk", TAG + " onTerminate() enter");
    }
}
