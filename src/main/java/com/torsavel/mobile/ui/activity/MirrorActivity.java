/*
 * Starts or stops screen mirroring. On launch, a set AppConfig.isMirroring flag is cleared,
 * message 4099 is dispatched and the activity closes. Otherwise the activity asks for screen
 * capture (request code 129) if the overlay permission check returns zero, or first opens the
 * overlay settings page (request code 1001). When capture is granted, the grant Intent goes to
 * ScreenRecordService and the socket in AppConfig, if any, is attached. The f_permission field is
 * shared by onCreate, onActivityResult and the delayed recheck, and the activity stays open until
 * one of those paths finishes it.
 */
package com.torsavel.mobile.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;

import app.resource.LayoutRes;
import app.resource.StringIds;

import com.torsavel.mobile.base.MessageDispatcher;
import com.torsavel.mobile.common.AppConfig;
import com.torsavel.mobile.component.play.ScreenRecordService;
import com.torsavel.mobile.ui.ClientApplication;
import com.torsavel.mobile.utils.Logger;

public class MirrorActivity extends Activity {
	public static final String TAG = MirrorActivity.class.getSimpleName();
	private MediaProjectionManager projectionManager;
	/**
	 * Last result of AppConfig.checkFloatPermission(); zero is treated as granted and any other
	 * value as not yet granted.
	 */
	int f_permission = 0;

	/**
	 * The result returns to onActivityResult under code 1001, which must stay equal to the code
	 * tested there.
	 */
	public void requestOverlayPermission() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, 1001);
    }
	@Override
	public void onActivityResult(int mRequestCode, final int resultCode, final Intent data) {
		super.onActivityResult(mRequestCode, resultCode, data);
		Logger.logWithCaller("mRequestCode=" + mRequestCode + ", resultCode=" + resultCode + ", data=" + data);
		if (mRequestCode == 129) { // 录屏授权的请求码.
			if (resultCode == Activity.RESULT_OK) {
				// The capture grant Intent is passed to ScreenRecordService under the
				// "result_data" key; a refused prompt skips this and the activity simply finishes
				// below.
				Intent intent = new Intent(MirrorActivity.this, ScreenRecordService.class);
				intent.putExtra("result_data", data);
				startService(intent);
				// The mirror socket is attached only if one is already stored in AppConfig;
				// otherwise the service starts without it.
				if (AppConfig.SOCKET != null) {
					ClientApplication.getInstance().udpService.attachMirrorSocket(AppConfig.SOCKET);
				}
			}
		} else if (1001 == mRequestCode) { // 申请悬浮窗的请求码.
            // 检测悬浮窗权限编号是否发生变化.
            f_permission = AppConfig.checkFloatPermission();
            // The delay depends on this first reading: nonzero waits 500 ms before rechecking,
            // zero posts with no delay, so the runnable still runs after this callback returns.
            Logger.logError("before f_permission=" + f_permission);
            // 权限未通过时延迟500ms再检测一次.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
					f_permission = AppConfig.checkFloatPermission();
					Logger.logError("after f_permission=" + f_permission);
					// A zero result requests capture, which comes back under code 129; anything
					// else dispatches 4110 and closes without capturing.
					if(f_permission == 0){
						projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
						Intent captureIntent = projectionManager.createScreenCaptureIntent();
						startActivityForResult(captureIntent, 129);
					}
					else {
						MessageDispatcher.getInstance().sendEmptyMessage(4110);
						finish();
					}
                }
            }, f_permission !=0 ? 500 : 0);
			// Stays open until the delayed check above has asked for capture or given up.
			return;
		}
		// Reached for code 129, whether capture was granted or not, and for any unknown code; the
		// 1001 branch returns early so the activity stays alive for its delayed check.
		finish();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.activity_mirror);
		Logger.logError(TAG, "onCreate()");
        // A launch while mirroring is flagged only clears the flag and sends 4099 with argument 0;
        // it does not start a new capture request.
        if (AppConfig.isMirroring) {
            AppConfig.isMirroring = false;
            MessageDispatcher.getInstance().sendMessage(4099, 0);
            finish();
            return;
        }
		f_permission = AppConfig.checkFloatPermission();
		if(f_permission == 0){
			projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
			Intent captureIntent = projectionManager.createScreenCaptureIntent();
			startActivityForResult(captureIntent, 129);
		}
		else {
			// 检测到悬浮窗权限未判定成功时，需要申请权限，并提示用户.
			requestOverlayPermission();
			Toast.makeText(this, StringIds.haveno_float_permission, Toast.LENGTH_SHORT).show();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.logError(TAG, "onDestroy()");
	}
	@Override
	protected void onPause() {
		super.onPause();
		Logger.logError(TAG, "onPause()");
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		Logger.logError(TAG, "onRestart()");
	}
	@Override
	protected void onResume() {
		super.onResume();
		Logger.logError(TAG, "onResume()");
	}
	@Override
	protected void onStart() {
		super.onStart();
		Logger.logError(TAG, "onStart()");
	}
	@Override
	protected void onStop() {
		super.onStop();
		Logger.logError(TAG, "onStop()");
	}
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		Logger.logError(TAG, "onUserLeaveHint()");
	}
}
