/*
 * Scans QR codes with the HMS Scan Kit RemoteView placed in a full-screen frame, and returns the
 * first decoded HmsScan to the caller as the "scanResult" extra with RESULT_OK. The scan box is a
 * square as wide as the screen, centred vertically. A scan line animates over the box. onStart
 * through onDestroy each pass their lifecycle call on to RemoteView, which needs these calls to
 * start and release the camera.
 */
package com.quatetor.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.huawei.hms.hmsscankit.OnResultCallback;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanBase;
import com.torsavel.mobile.R;

public class QrScanNewActivity extends Activity {
	private RemoteView remoteView;

	int screenWidth;
	int screenHeight;

	private void startScanAnimation() {
		ImageView scanLine = findViewById(R.id.scan_line);

		TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
				Animation.RELATIVE_TO_PARENT, 0.2f, Animation.RELATIVE_TO_PARENT, 0.8f);
		animation.setDuration(2000);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.REVERSE);
		animation.setInterpolator(new LinearInterpolator());

		scanLine.setAnimation(animation);
		animation.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, or Android throws an AndroidRuntimeException.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_hms_scan);
		float mDensity = getResources().getDisplayMetrics().density;//屏幕密度（0.75 / 1.0 / 1.5）
		screenWidth = getResources().getDisplayMetrics().widthPixels;//屏幕宽（像素，如：480px）
		screenHeight = getResources().getDisplayMetrics().heightPixels;//屏幕高（像素，如：800px）
		Rect rect = new Rect();
		rect.left = 0;

		// 正方形地 扫码区域
		rect.right = screenWidth ;
		// The square is centred vertically. For example, on a 1080 x 2340 screen top is 1170 - 540
		// = 630 and bottom is 1710.
		rect.top = screenHeight/2 - screenWidth/2;
		rect.bottom = screenHeight/2 + screenWidth/2;

		/* 1.创建 RemoteView 实例 */
		remoteView = new RemoteView.Builder().setContext(this)
				.setBoundingBox(rect).setFormat(HmsScanBase.QRCODE_SCAN_TYPE).build();
		// 加载 RemoteView
		remoteView.onCreate(savedInstanceState);

		remoteView.setOnResultCallback(new OnResultCallback() {
			@Override
			public void onResult(HmsScan[] result) {
				// Only the first code is used, and only when its original value is non-empty.
				// Empty results keep the scanner open.
				if (result != null && result.length > 0 && result[0] != null && !TextUtils.isEmpty(result[0].getOriginalValue())) {
					Intent intent = new Intent();
					intent.putExtra("scanResult", result[0]);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});

		// 4. 将页面的 RemoteView 添加到当前页面
		FrameLayout frameLayout = findViewById(R.id.rim);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);

		// The frame is filled with the RemoteView, so the scan line and back button must come from
		// the layout itself.
		frameLayout.addView(remoteView, params);

		ImageView backButton = (ImageView) findViewById(R.id.iv_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		startScanAnimation();
	}
	@Override
	protected void onStart() {
		super.onStart();
		// RemoteView needs each activity lifecycle call passed on in the same order.
		remoteView.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		remoteView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		remoteView.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		remoteView.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		remoteView.onDestroy();
	}
}
