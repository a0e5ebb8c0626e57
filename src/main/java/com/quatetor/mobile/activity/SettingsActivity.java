/*
 * Shows the settings screen and links each row to the remote-control, preference and permission
 * code it drives. onCreate only inflates the layout. Each onResume calls initView2, which wires
 * the rows again, loads both switches from saved preferences, shows the connected device name and
 * then the current resolution label. The device-name and resolution dialogs push their confirmed
 * values to RemoteControl and show them on screen. The NFC row is debounced and checks location
 * access, either opening NfcWriterActivity at once or asking for the permission under request code
 * 1001, which the EasyPermissions callbacks then handle.
 */
package com.quatetor.mobile.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.quatetor.mobile.ClientApp;
import com.quatetor.mobile.common.AppState;
import com.quatetor.mobile.common.BaseActivity;
import com.quatetor.mobile.common.Permissions;
import com.quatetor.mobile.dialog.FloatUiDialog;
import com.quatetor.mobile.dialog.InputDialog;
import com.quatetor.mobile.dialog.ResolutionDialog;
import com.quatetor.mobile.util.AndroidUtils;
import com.quatetor.mobile.util.PrefsHelper;
import com.torsavel.mobile.R;
import com.torsavel.mobile.common.ActivityTracker;
import com.torsavel.mobile.common.AppConfig;
import com.torsavel.mobile.component.view.ShSwitchView;
import com.torsavel.mobile.common.AppStatusManager;
import com.torsavel.mobile.ui.ClientApplication;
import com.torsavel.mobile.utils.Logger;

import java.util.List;

import app.bus.RemoteControl;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class SettingsActivity extends BaseActivity implements View.OnClickListener{
	public final static String logTag = SettingsActivity.class.getSimpleName();
	private TextView titleView;
	private TextView deviceNameView;
	private TextView resolutionView;
	private ImageView backButton;
	private RelativeLayout bottomLayout;
	/**
	 * Counts taps handled by the title branch of onClick; the tenth tap shows a message and resets
	 * it to 0.
	 */
	private int titleClickCount = 0;
	/**
	 * Fast-tap counter for the title listener set in initView2; it grows only while each tap comes
	 * within 300 ms of the one before.
	 */
	private int versionClickCount = 0;
	private long lastVersionClickTime = 0;
	private ShSwitchView localMarkSwitch;
	private ShSwitchView acceptPullSwitch;
	ResolutionDialog resolutionDialog;
	InputDialog deviceNameDialog;
	private TextView serviceAgreementView;
	private TextView privacyPolicyView;
	/**
	 * Read by openNfcWriterIfPermitted: while false, a missing permission shows the hint dialog.
	 */
	private boolean permissionRequested = false;
    /**
     * Uptime in ms of the last NFC tap that was accepted; starting at 0 lets the first tap through
     * once uptime passes two seconds.
     */
    private long lastNfcClickTime = 0L;

	/**
	 * Runs on every onResume, so listeners are set again and both switches are reloaded from
	 * preferences each time the screen returns to the front.
	 */
	private void initView2()
	{
		findViewById(R.id.iv_back).setOnClickListener(this);
		findViewById(R.id.title_textView).setOnClickListener(this);
		findViewById(R.id.layoutUpdate).setOnClickListener(this);
		findViewById(R.id.layoutMobileDevName).setOnClickListener(this);
		findViewById(R.id.layout_nfc_write).setOnClickListener(this);
		findViewById(R.id.layout_feedback).setOnClickListener(this);
		findViewById(R.id.layoutResolution).setOnClickListener(this);
		findViewById(R.id.layout_float_ui).setOnClickListener(this);
		// The resolution row and its divider are hidden when any one of the three flags equals 1.
		boolean isHideResolution = AppConfig.flagU == 1 || AppConfig.flagW == 1 || ActivityTracker.resolutionManaged == 1;
		findViewById(R.id.layoutResolution).setVisibility(isHideResolution ? View.GONE : View.VISIBLE);
		findViewById(R.id.ivResolution_line).setVisibility(isHideResolution ? View.GONE : View.VISIBLE);

        backButton = (ImageView) findViewById(R.id.iv_back);
        titleView = (TextView) findViewById(R.id.title_textView);
        deviceNameView = (TextView) findViewById(R.id.tv_devname);
        resolutionView = (TextView) findViewById(R.id.tv_resolution);
        localMarkSwitch = ((ShSwitchView) findViewById(R.id.switch_local_mark));
		acceptPullSwitch = ((ShSwitchView) findViewById(R.id.switch_accept_pull_play));
        bottomLayout = (RelativeLayout) findViewById(R.id.rlbottom);
		backButton.setVisibility(View.VISIBLE);
		serviceAgreementView = (TextView)findViewById(R.id.tv_fwxy);
		privacyPolicyView = (TextView)findViewById(R.id.tv_yszc);

		serviceAgreementView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				// The page opened depends on whether the UI locale is Chinese.
				Uri content_url = Uri.parse(AndroidUtils.isChineseLocale(SettingsActivity.this)?"https://www.app.example/privacy.html":"https://www.app.example/privacy_en.html");
				intent.setData(content_url);
				startActivity(intent);
			}
		});

		privacyPolicyView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri.parse(AndroidUtils.isChineseLocale(SettingsActivity.this)?"https://www.app.example/privacy.html":"https://www.app.example/privacy_en.html");
				intent.setData(content_url);
				startActivity(intent);
			}
		});
        String devName;
		// The name shown is whatever RemoteControl reports as the connected device, read again on
		// each resume.
		devName = RemoteControl.getInstance().getConnectedDevice();
		deviceNameView.setText(devName);
		Log.e(logTag, "initView() dev_name="+devName);
        // A missing preference counts as 1, so local marking is on until the user turns it off.
        int enable = PrefsHelper.getPrefFromApp("spkey_local_mark", 1);
		if(enable==0) {
			localMarkSwitch.setOn(false);
		}else{
			localMarkSwitch.setOn(true);
		}
		// Unlike local marking, accepting pulls defaults to off (0) when the preference is
		// missing.
		enable = PrefsHelper.getPrefFromApp("spkey_support_accept_pull_play", 0);
		acceptPullSwitch.setOn(enable != 0);
		localMarkSwitch.setOnSwitchStateChangeListener(new ShSwitchView.StateChangeListener() {
			/**
			 * 状体改变返回
			 *
			 * @param isOn {@code true} 打开,{@code false}开关没有打开
			 */
			@Override
			public void onStateChanged(boolean isOn) {
				// The new state is saved first and copied into AppState, which the check below
				// reads.
				PrefsHelper.putPrefFromApp("spkey_local_mark", isOn?1:0);
				AppState.localMarkEnabled = (isOn?1:0);
				// The mark buttons update at once only while a mirror session is playing or has
				// played and markService exists. 0 and 8 are the values of View.VISIBLE and
				// View.GONE.
				if((AppStatusManager.isPlayingMirror() || AppStatusManager.isPlayedMirror()) && ClientApp.getInstance().markService!=null && ClientApp.getInstance().markService != null){
					ClientApp.getInstance().markService.setButtonsVisibility(AppState.localMarkEnabled == 1 ? 0 : 8);
				}
			}
		});

		acceptPullSwitch.setOnSwitchStateChangeListener(new ShSwitchView.StateChangeListener() {
			/**
			 * 状体改变返回
			 *
			 * @param isOn {@code true} 打开,{@code false}开关没有打开
			 */
			@Override
			public void onStateChanged(boolean isOn) {
				PrefsHelper.putPrefFromApp("spkey_support_accept_pull_play", isOn?1:0);
			}
		});

		TextView v = (TextView) findViewById(R.id.tvVersion);
		v.setText("V3.0.2.3");
		// The accept-pull row and its divider show only when authFlag is 0.
		findViewById(R.id.layoutAcceptPull).setVisibility(AppConfig.authFlag == 0 ? View.VISIBLE : View.GONE);
		findViewById(R.id.line_layoutAcceptPull).setVisibility(AppConfig.authFlag == 0 ? View.VISIBLE : View.GONE);
		// This replaces the activity as the title's click listener that was set at the top of this
		// method, so title taps are counted here.
		titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example: taps at 0, 200 and 350 ms bring the count to 3. A tap 500 ms later sets
				// it to 0 and leaves the timestamp alone, so the tap after that starts over at 1.
				// Ten quick taps in a row show the build toast.
				if(versionClickCount == 0) {
					versionClickCount ++;
					lastVersionClickTime = System.currentTimeMillis();
				}else{
					if(System.currentTimeMillis() - lastVersionClickTime < 300){
						versionClickCount ++;
						lastVersionClickTime = System.currentTimeMillis();
					}else{
						versionClickCount = 0;
					}
				}
				if(versionClickCount >= 10) {
					versionClickCount = 0;
					Toast.makeText(SettingsActivity.this, "24120615_3.0.2.3", Toast.LENGTH_SHORT).show();
				}
			}
		});

		// A pending UDP target, if set, is passed to the UDP service each time the view is set up.
		if(!TextUtils.isEmpty(AppConfig.pendingUdpTarget)) {
			ClientApplication.getInstance().udpService.setTarget(AppConfig.pendingUdpTarget);
		}
	}
	 /**
	  * Any open name dialog is dismissed and replaced, so there is never more than one. The input
	  * starts with the current device name.
	  */
	 private void showDeviceNameDialog()
	 {
		 if(deviceNameDialog != null) {
			 deviceNameDialog.dismiss();
			 deviceNameDialog = null;
		 }
		 deviceNameDialog = new InputDialog(SettingsActivity.this, 1, 16);
		 deviceNameDialog.show();
		 deviceNameDialog.showKeyboard();
		 deviceNameDialog.setTitleText(getString(R.string.settings_devname));
		 deviceNameDialog.setInputText(RemoteControl.getInstance().getConnectedDevice());
		 deviceNameDialog.setCancelListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
		 });
		 // Confirming sends the typed text to RemoteControl as the alias and shows it in the row,
		 // with no check of the text here.
		 deviceNameDialog.setConfirmListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String devName = deviceNameDialog.getInputText();
				RemoteControl.getInstance().setDeviceAlias(devName);
				deviceNameView.setText(devName);
			}
		});
	 }

	/**
	 * As with the name dialog, a new dialog replaces any open one.
	 */
	private void showResolutionDialog()
	{
		if(resolutionDialog != null) {
			resolutionDialog.dismiss();
			resolutionDialog = null;
		}
		resolutionDialog = new ResolutionDialog(SettingsActivity.this);
		resolutionDialog.show();
		resolutionDialog.setOnConfirmListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Modes 0 to 3 map to low, middle, high and auto, matching onResume. Any other
				// value leaves the label as it was but is still sent on.
				int selectedItem = resolutionDialog.selectedMode;
				if(selectedItem == 0){
					resolutionView.setText(R.string.resolution_low);
				}else if(selectedItem == 1){
					resolutionView.setText(R.string.resolution_middle);
				}else if(selectedItem == 2){
					resolutionView.setText(R.string.resolution_high);
				}else if(selectedItem == 3){
					resolutionView.setText(R.string.resolution_auto);
				}
				RemoteControl.getInstance().setResolution(selectedItem);
			}
		});
	}

    /**
     * Opens the NFC writer, asking for the needed permissions first if they are missing.
     */
    public void openNfcWriterIfPermitted() {
        // Android 13 and later request the nearby Wi-Fi set, older versions the location set.
        final String[] permissions;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = Permissions.NEARBY_WIFI_PERMISSIONS; // for android 13
        } else {
            permissions = Permissions.LOCATION_PERMISSIONS;
        }
        boolean hasLocationPermission = false;
        // On Android 13 and later, only fine location is checked. Older versions check every
        // permission in the set chosen above.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int locationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            if (locationPermission == PackageManager.PERMISSION_GRANTED) {
                hasLocationPermission = true;
            }
            Logger.logError("verifyLocationPermissions , locationPermission = " + locationPermission+", hasLocationPermission = " + hasLocationPermission );
        } else {
            hasLocationPermission = EasyPermissions.hasPermissions(this, permissions);
        }
        if (!hasLocationPermission) {
            if (!permissionRequested) {
                final String permissionList[] = permissions;
                // In the hint dialog, the first listener closes the whole settings screen and the
                // second starts the system request with code 1001.
                showResetHintDialog(getString(R.string.permission_gps_hint), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EasyPermissions.requestPermissions(SettingsActivity.this, getString(R.string.open_location_permission_first), 1001, permissionList);
                        }
                    });
            } else {
                permissionRequested = true;
            }
        } else {
            // With the permission already held, the writer opens without any dialog.
            Intent intent = new Intent(this, NfcWriterActivity.class);
            startActivity(intent);
        }
    }

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		// Only code 1001, the NFC request, leads on to the writer.
		if (requestCode == 1001) {
			Intent intent = new Intent(this, NfcWriterActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		// The settings dialog appears only once a permission is permanently denied; a plain denial
		// shows nothing.
		if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
			if (requestCode == 1001) {
				new AppSettingsDialog.Builder(this).setThemeResId(R.style.AlertDialogCustom).
						setTitle(getString(R.string.permission_need_setting)).
						setRationale(getString(R.string.permission_deny_cause_wifi_err)).build().show();
			}
		}
	}


	@Override
	public void onClick(View v) {
		// The checks run in order. Most matches return, but back and feedback fall through to the
		// later checks, which cannot match the same id.
		int viewId = v.getId();
		if(viewId == R.id.iv_back) {
			this.finish();
		}
		if(viewId == R.id.title_textView){
			titleClickCount ++;
			if(titleClickCount >= 10) {
				titleClickCount = 0;
				showMessage(getString(R.string.update_time) + "24120615");
			}
			return;
		}
		if(viewId == R.id.layoutUpdate){
			return;
		}
		// Opens the log submission screen.
		if(viewId == R.id.layout_feedback){
			startActivity(new Intent(this, SubmitAppLogActivity.class));
		}
		if(viewId == R.id.layoutMobileDevName){
			showDeviceNameDialog();
			return;
		}
		if(viewId == R.id.layoutResolution){
			showResolutionDialog();
			return;
		}
		if(viewId == R.id.layout_float_ui){
			new FloatUiDialog(this).show();
			return;
		}
        if(viewId == R.id.layout_nfc_write){
            // Taps less than 2000 ms after the last accepted one are ignored. uptimeMillis is not
            // changed by wall-clock adjustments.
            if(SystemClock.uptimeMillis() - lastNfcClickTime < 2000) return;
            lastNfcClickTime = SystemClock.uptimeMillis();
            openNfcWriterIfPermitted();
        }
	}

	/**
	 * Registered separately as a receiver. It only logs when the locale-changed action arrives.
	 */
	public static class LocaleChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
				Log.e(logTag, "Language changed !!!");
			}
		}
	}//end inner class

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Views are not bound here; binding waits for onResume.
		setContentView(R.layout.activity_settings);
		Log.e(logTag, "onCreate");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Log.e(logTag, "onResume");
		// initView2 must run before resolutionView is used below, because it assigns that field.
		initView2();
		// Same 0 to 3 mapping as the resolution dialog. Other values leave the label as the layout
		// sets it.
		int res = RemoteControl.getInstance().getResolution();
		if (res == 0) {
			resolutionView.setText(R.string.resolution_low);
		} else if (res == 1) {
			resolutionView.setText(R.string.resolution_middle);
		} else if (res == 2) {
			resolutionView.setText(R.string.resolution_high);
		} else if(res == 3) {
			resolutionView.setText(R.string.resolution_auto);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the foreground clears the shared logging-in flag.
		AppState.isLoggingIn = false;
	}
}
