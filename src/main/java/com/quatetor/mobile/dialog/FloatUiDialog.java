/*
 * Shows a settings panel with three on/off switches whose states are saved as 1 or 0 integers in
 * app preferences and copied into AppState fields. When the dialog is created, each switch reads
 * its saved value and shows it; the default is 1, so a switch starts on when nothing has been
 * saved. Flipping a switch writes the preference and the AppState field at once, and two of the
 * switches also push the change to a running service held by ClientApp. Protocol flags of the
 * currently selected device decide whether the remote-control row is shown, and show() sizes the
 * window once it is displayed.
 */
package com.quatetor.mobile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quatetor.mobile.ClientApp;
import com.quatetor.mobile.common.AppState;
import com.quatetor.mobile.util.PrefsHelper;
import com.torsavel.mobile.R;
import com.torsavel.mobile.bean.DeviceInfo;
import com.torsavel.mobile.common.AppConfig;
import com.torsavel.mobile.common.AppStatusManager;
import com.torsavel.mobile.component.view.ShSwitchView;
import com.torsavel.mobile.utils.Logger;

public class FloatUiDialog extends Dialog {
    private static final String TAG = FloatUiDialog.class.getSimpleName();

    private Context context;

    private ShSwitchView localMarkSwitch;
    private ShSwitchView zkBallSwitch;
    private ShSwitchView floatRemoteSwitch;
    private View floatLine; // 遥控器
    private RelativeLayout floatLayout; // 遥控器

    public FloatUiDialog(Context context) {
        super(context, R.style.dialogTheme);
        this.context = context;
    }

    /**
     * Runs once from onCreate, after setContentView, because every findViewById here returns null
     * before the layout is set. Each switch gets its saved state before its listener is attached,
     * so restoring that state cannot run the listener and rewrite preferences or AppState.
     */
    private void initSwitches() {
        localMarkSwitch = (ShSwitchView) findViewById(R.id.switch_local_mark);
        zkBallSwitch = (ShSwitchView) findViewById(R.id.switch_zk_ball);
        floatRemoteSwitch = (ShSwitchView) findViewById(R.id.switch_float_remote);

        // 通过协议判断后台设置隐藏项
        DeviceInfo deviceInfo = AppConfig.getDeviceInfo(AppConfig.currentSelectedIp);
        floatLine = findViewById(R.id.line_float_remote);
        floatLayout = findViewById(R.id.layout_float_remote);
        // With no DeviceInfo for the selected IP, the remote row keeps the visibility it has in
        // the layout. If either flag byte equals 1, the row and its divider line are both hidden;
        // any other value leaves them as they are.
        if (deviceInfo != null) {
            // 配置信息中第11字节
            byte remote = AppConfig.getProtocolFlag(deviceInfo.protocolConfig, 11);
            // 配置信息中第8字节
            byte visible = AppConfig.getProtocolFlag(deviceInfo.protocolConfig, 8);
            Logger.info(TAG, "initDialogView() backend_setting_visible=" + visible);
            if (visible == 1 || remote == 1) {
                floatLine.setVisibility(View.GONE);
                floatLayout.setVisibility(View.GONE);
            }
        }
        // 关闭按钮
        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FloatUiDialog.this.dismiss();
            }
        });
        //本地标注
        int ball = PrefsHelper.getPrefFromApp("spkey_local_mark", 1);
        localMarkSwitch.setOn(ball == 1);
        localMarkSwitch.setOnSwitchStateChangeListener(new ShSwitchView.StateChangeListener() {
            @Override
            public void onStateChanged(boolean on) {
                PrefsHelper.putPrefFromApp("spkey_local_mark", on ? 1 : 0);
                AppState.localMarkEnabled = (on ? 1 : 0);
                // 是否显示本地标注，是否显示浮窗
                if (AppStatusManager.isPlayingMirror() || AppStatusManager.isPlayedMirror()) {
                    if (ClientApp.getInstance().markService != null) {
                        ClientApp.getInstance().markService.setButtonsVisibility(
                                AppState.localMarkEnabled == 1 ? View.VISIBLE : View.GONE);
                    }
                }
            }
        });
        // 悬浮小球
        int zkBall = PrefsHelper.getPrefFromApp("spkey_zk_ball", 1);
        zkBallSwitch.setOn(zkBall == 1);
        zkBallSwitch.setOnSwitchStateChangeListener(new ShSwitchView.StateChangeListener() {
            @Override
            public void onStateChanged(boolean on) {
                PrefsHelper.putPrefFromApp("spkey_zk_ball", on ? 1 : 0);
                AppState.floatBallEnabled = (on ? 1 : 0);
                //设置浮窗的显示与隐藏
                if (ClientApp.getInstance().smallBallService != null) {
                    ClientApp.getInstance().smallBallService.refreshData3();
                    ClientApp.getInstance().smallBallService.setFloatEnabled(AppState.floatBallEnabled == 1);
                }
            }
        });
        //遥控器键值
        int remoteEnabled = PrefsHelper.getPrefFromApp("spkey_float_remote", 1);
        floatRemoteSwitch.setOn(remoteEnabled == 1);
        floatRemoteSwitch.setOnSwitchStateChangeListener(new ShSwitchView.StateChangeListener() {
            @Override
            public void onStateChanged(boolean on) {
                PrefsHelper.putPrefFromApp("spkey_float_remote", on ? 1 : 0);
                // No service is touched here. The new value takes effect wherever
                // AppState.floatRemoteEnabled is read.
                AppState.floatRemoteEnabled = (on ? 1 : 0);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_float_ui);
        setCanceledOnTouchOutside(false);
        initSwitches();
    }

    @Override
    public void show() {
        // super.show() runs first so the window exists before its attributes are changed. The
        // width is three quarters of the shorter screen side, so the panel fits in either
        // orientation: a 1080 x 2340 screen gives 1080 * 0.75 = 810 pixels.
        super.show();
        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = getWindow().getWindowManager().getDefaultDisplay().getWidth();
        int height = getWindow().getWindowManager().getDefaultDisplay().getHeight();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = (int)(Math.min(width, height) * 0.75);
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);
    }
}
