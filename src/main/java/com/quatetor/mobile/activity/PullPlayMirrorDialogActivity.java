/*
 * Hosts a yes/no dialog for an incoming pull-play request on an otherwise empty page. Refusing
 * answers RemoteControl with 2, and accepting calls the UDP service's acceptPullPlay. Both choices
 * close the page. The page also closes on timeout message 4257 and when the user leaves with Home.
 * The handler is registered in onCreate and onRestart and unregistered in onStop, so the timeout
 * reaches the page only while it is visible.
 */
package com.quatetor.mobile.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.quatetor.mobile.dialog.HintDialog;
import app.bus.RemoteControl;
import com.torsavel.mobile.R;
import com.torsavel.mobile.base.MessageDispatcher;
import com.torsavel.mobile.base.ActivityHandler;
import com.torsavel.mobile.ui.ClientApplication;
import com.torsavel.mobile.utils.Logger;

public class PullPlayMirrorDialogActivity extends Activity {
	private static final String TAG = "PullPlayMirrorDialog";
	private Context context;
	/**
	 * Non-null while the dialog is up. The timeout and Home paths clear it so they don't close the
	 * page twice.
	 */
	HintDialog playDialog;

	private ActivityHandler messageHandler = new ActivityHandler(this) {
		@Override
		public void dispatchMessage(Message msg, int what) {
			super.dispatchMessage(msg, what);
			switch (what) {
			// Acts only if the dialog is still open, then closes the page.
			case 4257:
				Logger.logInfo(TAG, "case What.MSG_PULLPLAY_WAIT_TIMEOUT:");
				if (playDialog != null) {
					playDialog.dismiss();
					playDialog = null;
					//超时关闭本页面
					finish();
				}
				break;
			}
		}
	};

	private void showPullPlayDialog() {
        // Any earlier dialog is closed first, so at most one is on screen.
        if (playDialog != null) {
            playDialog.dismiss();
            playDialog = null;
        }
        playDialog = new HintDialog(PullPlayMirrorDialogActivity.this, getString(R.string.if_accept_pull_play));
        playDialog.show();
        playDialog.setHintText(getString(R.string.if_accept_pull_play));
        playDialog.setCancelText(getString(R.string.play_auth_refuse));
        playDialog.setConfirmText(getString(R.string.accept_pull));
        playDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A refusal answers the pull-play request with 2 before closing the page.
                RemoteControl.getInstance().answerPullPlay(2);
				//拒绝甩播
				finish();
            }
        });
        playDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				// Accepting passes the request to the UDP service before the dialog and the page
				// close.
				ClientApplication.getInstance().udpService.acceptPullPlay();
                playDialog.dismiss();
				//接受甩播
				finish();
            }
        });
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logError(TAG, "onCreate()");
		context = this;
		// An empty View as content leaves the dialog as the only visible element.
		View v = new View(context);
		setContentView(v);
		showPullPlayDialog();
		MessageDispatcher.getInstance().register(MessageDispatcher.getInstance().registerCaller(2), messageHandler);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger.logInfo(TAG, "onPause()");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Logger.logInfo(TAG, "onStop()");
		// Registration happens in onCreate and again in onRestart, so the timeout reaches this page
		// whenever it is visible.
		MessageDispatcher.getInstance().unregister(messageHandler);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Logger.logInfo(TAG, "onRestart()");
		MessageDispatcher.getInstance().register(MessageDispatcher.getInstance().registerCaller(2), messageHandler);
	}

	@Override
	protected void onDestroy() {
		// Closes a dialog still showing, which avoids the leaked-window error Android reports when
		// an activity is destroyed with a dialog attached.
		if (playDialog != null) {
			playDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		Logger.logInfo(TAG, "onUserLeaveHint()");
		//当点了home键回桌面时，退出
		if (playDialog != null) {
			playDialog.dismiss();
			playDialog = null;
			finish();
		}
	}
}
