/*
 * Shows a confirm dialog over a blank view, using a message and four integers read from the
 * launching Intent's extras. Confirming sends a routing message with type byte 3 and those four
 * values through the application's udpService, then closes the activity. Any dismissal of the
 * dialog, and the user leaving the activity, also finishes it. On destruction, onDestroy clears
 * AppConfig.giveupHostDialogShowing and dismisses any dialog still open.
 */
package com.torsavel.mobile.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import app.resource.StringIds;

import com.torsavel.mobile.base.BaseActivity;
import com.torsavel.mobile.common.AppConfig;
import com.torsavel.mobile.component.view.dialog.CommonDialog;
import com.torsavel.mobile.ui.ClientApplication;
import com.torsavel.mobile.utils.Logger;

public class GiveupHostPermissionDialogActivity extends BaseActivity {

	private Context context;
	private CommonDialog dialog;

	private void showDialog(String string, final int ip3, final int ip4, final int zkLock, final int zkHost) {
		// The dialog and its listeners are built only on the first call; a later call only shows
		// the existing dialog again if it is hidden, so any new message and values it passes are
		// ignored.
		if (dialog == null) {
			dialog = new CommonDialog(this);
			dialog.setMessage(string);
            dialog.setCancelText(StringIds.cancel);
            dialog.setOkText(StringIds.confirm);
			dialog.setOkListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Any int extra missing from the Intent arrives here as 0.
					ClientApplication.getInstance().udpService.sendRoutingMessage((byte) 3, ip3, ip4, zkLock, zkHost) ;
					dialog.dismiss();
					finish();
				}
			});
			// Each dismissal ends the activity, so the blank host view is not left on screen after
			// the dialog closes.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					GiveupHostPermissionDialogActivity.this.dialog.dismiss();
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
		Logger.logError("GiveupHostDialog", "onCreate()"); 
		context = this;
		// A bare View is used as the content, so the dialog is the only visible element.
		setContentView(new View(context));
		String dlg_title = null; 
		int dev_ip_3 = 0, dev_ip_4 = 0, dev_zk_lock = 0, dev_zk_host = 0;
		
		Intent intent = getIntent();
		// Without an Intent, no dialog is shown and the activity closes at once.
		if (intent != null) {
			dlg_title = intent.getStringExtra("dlg_title");
			dev_ip_3  = intent.getIntExtra("dev_ip_3", 0);
			dev_ip_4  = intent.getIntExtra("dev_ip_4", 0);
			dev_zk_lock  = intent.getIntExtra("dev_zk_lock", 0);
			dev_zk_host  = intent.getIntExtra("dev_zk_host", 0);
			Logger.error("GiveupHostDialog", "GiveupHostPermissionDialogactivity onCreate() intent info: " + 
					"dlg_title=" + dlg_title + "," + "dev_ip_3=" + dev_ip_3 + "," + "dev_ip_4=" + dev_ip_4 + "," +
					"dev_zk_lock=" + dev_zk_lock + "," + "dev_zk_host=" + dev_zk_host);
			showDialog(dlg_title, dev_ip_3, dev_ip_4, dev_zk_lock, dev_zk_host);
		} else {
			finish();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.logError("GiveupHostDialog", "onDestroy()");
		// The flag is reset on every destroy, whichever path closed the activity.
		AppConfig.giveupHostDialogShowing = false;
		if (dialog != null) {
			dialog.dismiss();
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		Logger.logError("GiveupHostDialog", "onPause()");
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		Logger.logError("GiveupHostDialog", "onRestart()");
	}
	@Override
	protected void onResume() {
		super.onResume();
		Logger.logError("GiveupHostDialog", "onResume()");
	}
	@Override
	protected void onStart() {
		super.onStart();
		Logger.logError("GiveupHostDialog", "onStart()");
	}
	@Override
	protected void onStop() {
		super.onStop();
		Logger.logError("GiveupHostDialog", "onStop()");
	}
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		Logger.logError("GiveupHostDialog", "onUserLeaveHint()");
		// Leaving via Home closes the dialog and the activity without sending the routing message.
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
	public void handleActivityMessage(Message msg, int id) {
		super.handleActivityMessage(msg, id);
	}
}
