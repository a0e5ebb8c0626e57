/*
 * Base activity that registers itself with AppState, styles the status bar, and listens on four
 * LiveDataBus channels: receiver dialog commands, overlay permission, device disconnection and app
 * update status. It also queues BaseDialogFragment instances. DialogManager offers the next
 * candidate, dialogStack keeps weak references to what has been shown, and currentDialog holds the
 * one on screen. showNextDialog compares priorities to replace the stack, push onto it or keep the
 * current dialog, and a positive result from a dialog pops it and runs showNextDialog again.
 * onResume makes this activity DialogManager's container, onPause takes the current dialog off
 * screen, and onDestroy dismisses the whole stack.
 */
package com.quatetor.mobile.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;

import app.bus.LiveDataBus;
import app.bus.RemoteControl;

import com.gyf.immersionbar.ImmersionBar;
import com.quatetor.mobile.ClientApp;
import com.quatetor.mobile.activity.MainActivity;
import com.quatetor.mobile.dialog.HintDialog;
import com.quatetor.mobile.dialog.LoadingDialog;
import com.quatetor.mobile.dialog.TipsDialog;
import com.quatetor.mobile.dialog.UpdateProgressDialog;
import com.quatetor.mobile.service.MarkService;
import com.quatetor.mobile.service.SmallBallService;
import com.quatetor.mobile.util.AppUpdater;
import com.quatetor.mobile.util.PrefsHelper;
import com.quatetor.mobile.util.ToastUtil;
import com.torsavel.mobile.R;
import com.torsavel.mobile.base.MessageDispatcher;
import com.torsavel.mobile.component.view.dialog.CommonDialog;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Stack;

import pub.devrel.easypermissions.EasyPermissions;

public class BaseActivity extends FragmentActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Uses the runtime class, so log lines from subclasses carry the concrete activity's name.
     */
    private final String logTag = this.getClass().getSimpleName();

    /**
     * True only between onResume and onPause, and resumeDialogs reads it so fragments are never
     * queued onto a paused activity; volatile because resumeDialogs is public and may be reached
     * from other threads.
     */
    private volatile boolean resumed;

    /**
     * Top of the stack is the most recently shown dialog; references the GC has cleared are
     * dropped lazily by peekValidDialog.
     */
    private Stack<WeakReference<BaseDialogFragment>> dialogStack = new Stack<>();
    /**
     * The dialog this activity is showing or last showed; it can differ from the stack top after
     * peekValidDialog skips dead entries.
     */
    private BaseDialogFragment currentDialog;
    CommonDialog resetHintDialog;
    HintDialog updateDialog;
    UpdateProgressDialog updateProgressDialog;
    protected LoadingDialog loadingDialog;
    TipsDialog tipsDialog;

    /**
     * Uses the main looper, so the timeout touches the wait dialog on the UI thread. Message 1280
     * is posted 15 seconds after the wait dialog appears and removed whenever the user or the
     * receiver closes that dialog first.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            // Timeout for the wait dialog; the receiver is sent answer 4 only from here, while the
            // cancel button and back key send 3.
            if (msg.what == 1280) {
                Log.i(logTag, "CMD_PULLPLAY_DIALOG MSG_ACCEPT_TIMEOUT to send time out !!!");
                RemoteControl.getInstance().answerPullPlay(4);
                dismissTipsDialog();
            }
        }
    };

    /**
     * Registered weakly on every queued dialog (see setResultCallback), so it must stay a field to
     * keep it reachable.
     */
    private BaseDialogFragment.ResultCallback dialogResultCallback = new BaseDialogFragment.ResultCallback() {
        @Override
        public void onResult(boolean result) {
            // False results come from this activity's own dismissals (dismissAndPopCurrent(false),
            // popAllDialogs), so ignoring them keeps those calls from re-entering showNextDialog.
            if (result) {
                dismissAndPopCurrent(false);
                showNextDialog();
            }
        }
    };


    @Override
    public void finish() {
        // Detaches from DialogManager before finishing, so no new dialog is routed to an activity
        // that is going away.
        DialogManager.INSTANCE.clearDialogContainer(this);
        super.finish();
        // Zero resources turn off the close transition for every subclass.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Matched by AppState.removeActivity in onDestroy; finishAllActivitiesExcept relies on
        // this registry.
        AppState.addActivity(this);
        ImmersionBar.with(this).statusBarColor(R.color.status_bar_color).statusBarAlpha(0.3f).barAlpha(0.3f).statusBarDarkFont(true).autoDarkModeEnable(true).autoStatusBarDarkModeEnable(true, 0.2f).fitsSystemWindows(true).statusBarColorTransform(R.color.status_bar_color).init();

        // Observing with this activity as owner means every live subclass instance gets each
        // command, and the observer is removed on destroy.
        LiveDataBus.getInstance().getChannel("CMD_PULLPLAY_DIALOG", Integer.class).observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer reserve) {
                Log.d(logTag, "CMD_PULLPLAY_DIALOG reserve = " + reserve);
                handleDialogCommand(reserve);
            }
        });

        LiveDataBus.getInstance().getChannel("CanDrawOverlays", Integer.class).observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer code) {
                // Any code other than 1 is ignored, so the float services start only after the
                // permission is confirmed.
                if (code == 1) {//has permission
                    startFloatServices();
                }
            }
        });
        LiveDataBus.getInstance().getChannel("MSG_DEV_DISCONNECTED", Integer.class).observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer code) {
                Log.d(logTag, "TFFLiveDataBus receive  MSG_DEV_DISCONNECTED, status = " + code);
                // exitApp receives the old deviceIp before the fields are cleared; after this,
                // other screens see no connected device.
                AppState.exitApp(AppState.deviceIp);
                AppState.deviceIp = null;
                AppState.deviceName = null;
                // Code 1 also unwinds the task to MainActivity; the toast below is shown for any
                // code.
                if (code == 1) {
                    AppState.finishAllActivitiesExcept(MainActivity.class);
                }
                // Posted through the main-looper handler so the toast runs after the current
                // observer dispatch completes.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showToastText(getString(R.string.device_disconnected));
                    }
                });
            }
        });

        LiveDataBus.getInstance().getChannel("APP_UPDATE", Integer.class).observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer code) {
                Log.d(logTag, "APP_UPDATE status = " + code);
                // Codes: 0 offers the update, -1 to -4 show a status toast, 500 installs the
                // download, and values above 100 report download percent. Codes -1 and -2 toast
                // only during a login check and clear that flag.
                if (code == 0) {
                    showUpdateDialog();
                } else if (code == -1) {
                    if (AppState.isLoggingIn) {
                        AppState.isLoggingIn = false;
                        showToastText(getString(R.string.latest_version));
                    }
                } else if (code == -2) {
                    if (AppState.isLoggingIn) {
                        AppState.isLoggingIn = false;
                        showToastText(getString(R.string.network_not_reachablility));
                    }
                } else if(code == -3){
                    showToastText(getString(R.string.app_update_failed));
                }else if (code == -4){
                    showToastText(getString(R.string.str_cancel));
                }else if (code == 500) {
                    // 500 is tested before the "code > 100" branch, so it installs instead of
                    // showing 400 percent.
                    if (updateProgressDialog != null) {
                        updateProgressDialog.dismiss();
                    }
                    // 实际安装APK文件
                    File file = null;
                    try {
                        file = AppUpdater.getInstance().getDownloadFile();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // Makes the downloaded APK world-readable for the package installer; the
                        // process is started and not waited on.
                        String[] commandline = {"chmod", "644", file.getCanonicalPath()};
                        ProcessBuilder builder = new ProcessBuilder(commandline);
                        builder.start();
                        if (Build.VERSION.SDK_INT >= 24) {//如果当前版本超过android 7.0 就会抛出FileUriExposedException异常
                            //FileProvider对uri进行了封装  兼容所有安卓版本
                            Uri apkUri = FileProvider.getUriForFile(
                                    BaseActivity.this.getApplicationContext(),
                                    getPackageName() + ".fileprovider",
                                    file);

                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                            //兼容版本
                            List<ResolveInfo> resInfoList = BaseActivity.this.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                            // Grants the content URI to every activity that can handle the install
                            // intent, not only the one chosen later.
                            for (ResolveInfo resolveInfo : resInfoList) {
                                String packageName = resolveInfo.activityInfo.packageName;
                                BaseActivity.this.grantUriPermission(packageName, apkUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }

                        } else {
                            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                        }
                        // addFlags keeps the read grant added on the FileProvider path.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (IOException e) {
                        // An IOException from getCanonicalPath or starting chmod skips the
                        // install; the progress dialog has already been dismissed.
                        e.printStackTrace();
                    }
                } else if (code > 100) {
                    if (updateProgressDialog != null) {
                        // Progress is offset by 100, so code 137 shows 37 percent.
                        updateProgressDialog.setProgress(code - 100);
                    }
                }
            }
        });
    }

    @Override
    protected void onPause() {
        // Cleared first so a resumeDialogs call during the pause does nothing.
        resumed = false;
        if (currentDialog != null) {
            if (currentDialog.isDismissing()) {
                currentDialog.dismissNow();
            } else {
                // Removes the fragment without firing callbacks or touching the stack, so
                // currentDialog stays set and showDialogFragment can add it again later.
                currentDialog.dismissSilently();
            }
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Makes this the activity that DialogManager targets with new dialogs; finish and
        // onDestroy undo it.
        DialogManager.INSTANCE.setCurDialogContainer(this);
    }

    @Override
    protected void onDestroy() {
        // Detach first so no dialog is routed here while the stack is being torn down.
        DialogManager.INSTANCE.clearDialogContainer(this);
        // The current dialog is popped before popAllDialogs, and all of them are dismissed with
        // false, so dialogResultCallback does not try to show the next dialog.
        dismissAndPopCurrent(false);
        popAllDialogs();
        // Dialogs still animating out find their weak reference empty and skip the callback.
        dialogResultCallback = null;
        // Only the window: a pending timeout still sends the receiver its "timed out" answer.
        if (tipsDialog != null) {
            tipsDialog.dismiss();
        }
        AppState.removeActivity(this);
        super.onDestroy();
    }


    private void showUpdateDialog() {
        // Created once and reused; show runs before the confirm text and listeners are set, and
        // those are set again on each call.
        if (updateDialog == null) {
            updateDialog = new HintDialog(this,
                    getString(R.string.updtae_find));
        }
        updateDialog.show();
        updateDialog.setConfirmText(getString(R.string.update_now));
        updateDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the prompt time in seconds whichever button is pressed.
                PrefsHelper.putPrefFromApp("spkey_tiped_time", System.currentTimeMillis() / 1000);
            }
        });
        updateDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateDialog.dismiss();
                showAppUpdateDialog();
                PrefsHelper.putPrefFromApp("spkey_tiped_time", System.currentTimeMillis() / 1000);
            }
        });
    }

    private void showAppUpdateDialog() {
        // Reused across updates; progress is reset to 0 because an earlier download may have left
        // it at another value.
        if (updateProgressDialog == null) {
            updateProgressDialog = new UpdateProgressDialog(this);
        }
        updateProgressDialog.show();
        updateProgressDialog.setProgress(0);
        updateProgressDialog.setMessage(getString(R.string.app_updating));
        updateProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Cancelling stops the download as well as closing the dialog.
                AppUpdater.getInstance().cancelDownload();
                dialogInterface.dismiss();
            }
        });
        // Download progress and completion come back through the APP_UPDATE channel as codes above
        // 100 and 500.
        AppUpdater.getInstance().startDownload(this);
    }

    private void startFloatServices() {
        Log.d(logTag, "has float permission, then start SmallBallService --");
        // Each service starts only while ClientApp holds no instance of it, so repeated permission
        // events do not start duplicates.
        if (ClientApp.getInstance().smallBallService == null) {
            startService(new Intent(this, SmallBallService.class));
        }
        if (ClientApp.getInstance().markService == null) {
            startService(new Intent(this, MarkService.class));
        }
    }

    private void dismissCurrentDialog() {
        if (currentDialog != null) {
            // Only runs the dialog's pre-dismiss hook; the actual dismissal is done by the caller.
            currentDialog.onBeforeDismiss();
        }
    }

    private void popAllDialogs() {
        // Recursion ends on an empty stack; each live dialog is dismissed with false, so none of
        // them brings up the next dialog.
        if (dialogStack.isEmpty()) {
            return;
        }
        WeakReference<BaseDialogFragment> ref = dialogStack.pop();
        if (ref != null) {
            BaseDialogFragment dialogFragment = ref.get();
            if (dialogFragment != null) {
                dialogFragment.dismissWithResult(false);
            }
        }
        popAllDialogs();
    }

    private void dismissAndPopCurrent(boolean dismissResult) {
        // Pops the top entry whether or not it is currentDialog, then dismisses currentDialog with
        // the given result.
        if (!dialogStack.isEmpty()) {
            dialogStack.pop();
        }
        dismissCurrentDialog();
        if (currentDialog != null) {
            currentDialog.dismissWithResult(dismissResult);
            currentDialog = null;
        }
    }

    private void dismissTipsDialog() {
        if (tipsDialog != null) {
            tipsDialog.dismiss();
        }
        // Cancels the timeout on every close, whether it is a user action or a receiver command.
        handler.removeMessages(1280);
    }

    private void showNextDialog() {

        DialogManager dialogManager = DialogManager.INSTANCE;
        // Nothing to do when DialogManager has no valid candidate and no dialog has been shown.
        if (dialogManager.isNonValidDialog() && dialogStack.isEmpty()) {
            return;
        }
        BaseDialogFragment newTopDialog = dialogManager.peekTopDialog();
        // After a pop, the next live stack entry becomes the current dialog again.
        if (currentDialog == null) {
            currentDialog = peekValidDialog();
        }

        // The result picks the branch below: -1 drops the current dialog and compares again, 0
        // clears the stack before showing the new one, 1 stacks it, anything else re-shows the
        // current one.
        int result = DialogManager.compareDialogPriority(currentDialog, newTopDialog);

        // -1: 关闭当前弹窗后重新比较；0: 新弹窗替换整个栈；1: 新弹窗压栈显示；其他: 显示当前弹窗
        switch (result) {
            case -1:
                // Recursion moves down the stack until a dialog wins or the stack is empty.
                dismissAndPopCurrent(false);
                showNextDialog();
                break;
            case 0:
            case 1:
                // Taken out of DialogManager so the same candidate is not offered again.
                dialogManager.removeCertainDialog(newTopDialog);
                if (result == 0) {
                    dismissAndPopCurrent(false);
                    popAllDialogs();
                }
                // Set before showing so the dialog's positive result returns here.
                newTopDialog.setResultCallback(dialogResultCallback);
                dialogStack.push(new WeakReference<>(newTopDialog));
                currentDialog = newTopDialog;
                showDialogFragment();
                break;
            default:
                showDialogFragment();
                break;
        }
    }

    private BaseDialogFragment peekValidDialog() {
        // Walks down the stack, dropping entries whose dialog has been collected, and returns the
        // first live one or null.
        if (dialogStack == null || dialogStack.isEmpty()) {
            return null;
        }
        WeakReference<BaseDialogFragment> dialogRef = dialogStack.peek();
        if (dialogRef != null) {
            BaseDialogFragment dialogFragment = dialogRef.get();
            if (dialogFragment != null) {
                return dialogFragment;
            }
        }
        dialogStack.pop();
        return dialogStack.isEmpty() ? null : peekValidDialog();
    }

    public void handleDialogCommand(int reserve) {
        Log.i(logTag, "CMD_PULLPLAY_DIALOG from receiver, class=" + this.getClass().getSimpleName() + ", reserve=" + reserve);
        // Receiver answers: 2 and 3 close the wait dialog with a rejection toast, 4 closes it
        // quietly (both of these also send message 4257), 5 refreshes the small-ball list, 6 opens
        // the wait dialog, and 7 closes it and calls onExtraDialogCommand. Other values are
        // ignored.
        switch (reserve) {
            case 2:
            case 3:
                dismissTipsDialog();
                showToastText(getString(R.string.per_reject));
                MessageDispatcher.getInstance().sendEmptyMessage(4257);
                break;
            case 4:
                dismissTipsDialog();
                MessageDispatcher.getInstance().sendEmptyMessage(4257);
                break;
            case 5:
                if (ClientApp.getInstance().smallBallService != null) {
                    ClientApp.getInstance().smallBallService.refreshAdapter();
                }
                break;
            case 6:
                showPushAcceptDialog();
                break;
            case 7:
                dismissTipsDialog();
                onExtraDialogCommand();
                break;
            default:
                break;
        }
    }

    /**
     * Hook for subclasses, called after command 7 has closed the wait dialog; empty here.
     */
    protected void onExtraDialogCommand() {

    }

    private void showPushAcceptDialog() {
        String message = getText(R.string.otm_wait).toString();
        // Built and wired only once, and the message is set only at creation.
        if (tipsDialog == null) {
            Log.i(logTag, "showPushAcceptDialog to create a new TipsDialog!!");
            tipsDialog = new TipsDialog(this);
            tipsDialog.setMessage(message);
            tipsDialog.setOkText(getText(R.string.cancel).toString());
            tipsDialog.setOkListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel tells the receiver answer 3 and stops the timeout before closing.
                    RemoteControl.getInstance().answerPullPlay(3);
                    handler.removeMessages(1280);
                    tipsDialog.dismiss();
                }
            });
            tipsDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // A repeat count of 0 makes a held back key answer only once.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                        RemoteControl.getInstance().answerPullPlay(3);
                        handler.removeMessages(1280);
                        tipsDialog.dismiss();
                    }
                    // Returns false so the dialog's own back handling still runs after the answer
                    // is sent.
                    return false;
                }
            });
        }
        Log.i(logTag, "showPushAcceptDialog to wait!!");
        if (tipsDialog != null && !tipsDialog.isShowing()) {
            Log.i(logTag, "showPushAcceptDialog reaady to show!!");
            tipsDialog.show();
            // The 15-second timeout starts only when the dialog is actually shown, so a repeated
            // command 6 while it is visible does not restart the timer.
            handler.sendEmptyMessageDelayed(1280, 15000L);
        }
    }

    public void resumeDialogs() {
        // Public entry for showing queued dialogs; ignored while paused.
        if (resumed) {
            showNextDialog();
        }
    }


    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
    }


    private void showDialogFragment() {
        try {
            // Skips a dialog that is already attached, leaving or visible, and never shows one on
            // a finishing activity.
            if (currentDialog == null || currentDialog.isAdded() || currentDialog.isRemoving() || currentDialog.isVisible() || isFinishing()) {
                return;
            }
            currentDialog.onBeforeShow();
            // Set again here because dismissSilently in onPause leaves the dialog without a fresh
            // registration.
            currentDialog.setResultCallback(dialogResultCallback);
            currentDialog.showSafely(getSupportFragmentManager(), null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    protected void showMessageResource(int messageResId) {
        ToastUtil.show(this, getString(messageResId));
    }

    protected void showMessage(String message) {
        ToastUtil.show(this, message);
    }


    protected void showResetHintDialog(String message, @Nullable final View.OnClickListener cancelListener,
                                       final View.OnClickListener okListener) {
        String title = getText(R.string.reset_hint_title).toString();
        if (resetHintDialog == null) {
            resetHintDialog = new CommonDialog(this);
            resetHintDialog.setTitleText(title);
            // The cancel wrapper is made only with the dialog, so the cancelListener from the
            // first call is used on every later call.
            resetHintDialog.setCancelListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cancelListener != null) {
                        cancelListener.onClick(v);
                    }
                    resetHintDialog.dismiss();
                }
            });
        }
        resetHintDialog.setMessage(message);
        // The OK listener is replaced on each call, so it always runs the latest okListener before
        // dismissing.
        resetHintDialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (okListener != null) {
                    okListener.onClick(v);
                }
                resetHintDialog.dismiss();
            }
        });
        if (!resetHintDialog.isShowing()) {
            resetHintDialog.show();
        }
    }

    protected void showLoadingDialog(String message) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
        loadingDialog.setMessage(message);
    }

    protected void showToastResource(int messageResId) {
        Toast.makeText(this, messageResId, Toast.LENGTH_SHORT).show();
    }

    protected void showToastText(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    protected void dismissLoadingDialog() {
        // The message is cleared only if the dialog was showing.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog.setMessage(null);
        }
    }

}
