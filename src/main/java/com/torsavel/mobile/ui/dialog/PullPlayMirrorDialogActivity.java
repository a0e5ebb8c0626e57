/*
 * Hosts an accept or refuse prompt for a pull-play request over a blank view. Accept calls
 * udpService.acceptPullPlay, refuse calls refusePullPlay with argument 2, and either choice closes
 * the activity. Leaving via Home or receiving message 4257 through handleActivityMessage dismisses
 * the prompt and finishes without answering.
 */
package com.torsavel.mobile.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import app.resource.StringIds;

import com.torsavel.mobile.base.BaseActivity;
import com.torsavel.mobile.component.view.dialog.CommonDialog;
import com.torsavel.mobile.ui.ClientApplication;
import com.torsavel.mobile.utils.Logger;

public class PullPlayMirrorDialogActivity extends BaseActivity {

	private Context context;
	private CommonDialog dialog;
	private void showDialog() {
		String dialog_msg = ClientApplication.getInstance().getText(StringIds.if_accept_pull_play).toString();
		// The dialog is built once; a later call only reshows the existing dialog if it is hidden.
		if (dialog == null) {
			dialog = new CommonDialog(this);
			dialog.setMessage(dialog_msg);
			dialog.setCancelText(StringIds.refuse_pull);
			dialog.setOkText(StringIds.accept_pull);
			dialog.setOkListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					ClientApplication.getInstance().udpService.acceptPullPlay();
					dialog.dismiss();
					finish();
				}
			});
			dialog.setCancelListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					ClientApplication.getInstance().udpService.refusePullPlay(2);
					dialog.dismiss();
					finish();
				}
			});
		}
		if (!dialog.isShowing()) {
			dialog.show();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logError("PullPlayMirrorDialog", "onCreate()");
		context = this;
		setContentView(new View(context));
		showDialog();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Logger.logInfo("PullPlayMirrorDialog", "onPause()");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Logger.logInfo("PullPlayMirrorDialog", "onStop()");
	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed before super.onDestroy so its window does not outlive the
		// activity that owns it.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		Logger.logInfo("PullPlayMirrorDialog", "onUserLeaveHint()");
		// Closing here sends neither an accept nor a refuse to udpService.
		if (dialog != null) {
			dialog.dismiss();
			finish();
		}
	}
	@Override
	public void initLayout() {
		getHandler();
	}
	@Override
	public void handleActivityMessage(Message msg, int what) {
		super.handleActivityMessage(msg, what);
		// Only id 4257 is acted on here; every other id gets only the BaseActivity handling called
		// above.
		switch(what) {
		case 4257: // 拉流播放等待超时.
			Logger.logInfo("PullPlayMirrorDialog", "case What.MSG_PULLPLAY_WAIT_TIMEOUT:");
			if (dialog != null) {
				dialog.dismiss();
				finish();
			}
			break;
		}
	}
}
