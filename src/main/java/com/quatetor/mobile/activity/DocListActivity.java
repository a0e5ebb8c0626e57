/*
 * Lists the documents found on external storage and sends a chosen one to a remote device for
 * display. onCreate measures the screen, builds the views, may hide the floating remote button,
 * then checks storage permission. Once permission is held, scanDocuments loads AppState.documents
 * on a worker thread and posts 4398, which makes messageHandler rebuild the list through
 * setupDocumentList and updateEmptyState. A tapped item passes two time gates and an auth check
 * before openDocument sends the request. The numbered replies that close the loading dialog reach
 * messageHandler only while it is registered, between onResume and onPause.
 */
package com.quatetor.mobile.activity;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatetor.mobile.adapter.DocumentAdapter;
import com.quatetor.mobile.bean.DocumentFile;
import com.quatetor.mobile.common.AppState;
import com.quatetor.mobile.common.BaseActivity;
import com.quatetor.mobile.common.Permissions;
import com.quatetor.mobile.dialog.RemoteControlDialog;
import com.quatetor.mobile.util.AndroidUtils;
import com.quatetor.mobile.util.MediaScanner;
import com.torsavel.mobile.R;
import com.torsavel.mobile.base.ActivityHandler;
import com.torsavel.mobile.base.MessageDispatcher;
import com.torsavel.mobile.bean.DeviceInfo;
import com.torsavel.mobile.common.AppConfig;
import com.torsavel.mobile.common.StatusHolder;

import java.util.List;

import app.bus.RemoteControl;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class DocListActivity extends BaseActivity implements DocumentAdapter.OnDocumentClickListener{
    private ListView documentListView;
    private DocumentAdapter adapter;
    private LinearLayout documentEmptyView;
    private LinearLayout listEmptyView;
    private TextView retryView;
    private TextView emptyFileHintView;

    /**
     * Set by verifyStoragePermissions and the permission callbacks, and checked first by
     * updateEmptyState, so without it the empty view is shown even if AppState.documents holds
     * items.
     */
    private boolean hasStoragePermission ;
    private String currentPath;

    String TAG = "DocumentsListActivity";
    private DocumentFile selectedDocument;
    ////////////////////////////////////////remote button////////////////////////////////////////////
    private ImageView remoteButton;
    private RelativeLayout.LayoutParams remoteButtonParams;
    /**
     * The raw Y is screen-relative and the plain Y is the offset inside the button, so rawY minus
     * touchDownY is a top margin that keeps the finger on the same spot of the button while
     * dragging.
     */
    private float  touchDownRawY = 0f;
    private float  touchDownY= 0f;
    private int screenWidth;
    private int screenHeight;
    /**
     * Two separate gates: lastItemClickTime drops taps under 500 ms apart, and lastClickTime drops
     * taps under 2000 ms after the last accepted one.
     */
    private long lastClickTime = 0;
    private long currentClickTime = 0;
    private long lastItemClickTime = 0;
    private long itemClickTimeTemp = 0;

    /**
     * Most reply cases close the loading dialog first; 4233 and 4301 only show a toast, and 4397
     * opens the dialog instead.
     */
    private ActivityHandler messageHandler = new ActivityHandler(this) {
        @Override
        public void dispatchMessage(Message message, int messageId) {
            super.dispatchMessage(message, messageId);
            switch (messageId) {
                case 4216:
                    dismissLoadingDialog();
                    showMessageResource(R.string.no_install_process_doc_app);
                    finish();
                    break;
                case 4228:
                    dismissLoadingDialog();
                    showToastText(getString(R.string.parser_doc_err));
                    finish();
                    break;
                case 4098:
                    dismissLoadingDialog();
                    showToastResource(R.string.per_timeout);
                    // notify() needs the monitor of the same object, so the level change and the
                    // wake-up of any thread waiting on StatusHolder happen under its lock.
                    synchronized (StatusHolder.getInstance()) {
                        StatusHolder.getInstance().setLevel(1);
                        StatusHolder.getInstance().notify();
                    }
                    break;
                case 4215:
                    dismissLoadingDialog();
                    showToastResource(R.string.airplay_success);
                    // The remote dialog opens one second later only if the floating button is
                    // visible, i.e. not hidden by protocol flag 11 or by floatRemoteEnabled.
                    if(remoteButton.isShown()){
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                RemoteControlDialog remoteDialog = new RemoteControlDialog(DocListActivity.this);
                                remoteDialog.getWindow().getAttributes().windowAnimations = R.anim.right_in;
                                remoteDialog.show();
                            }
                        },1000);
                    }
                    break;
                case 4230:
                    dismissLoadingDialog();
                    showToastText(getString(R.string.masterpapa_playing));
                    break;
                case 4256:
                    dismissLoadingDialog();
                    showToastText("" + message.obj);
                    finish();
                    break;
                case 4229:
                    dismissLoadingDialog();
                    showMessage(getString(R.string.lockmode_playing));
                    break;
                case 4232:
                    dismissLoadingDialog();
                    showToastText(getString(R.string.mem_not_enough));
                    break;
                case 4233:
                    showToastResource(R.string.document_play_create_error);
                    finish();
                    break;
                case 4301:
                    showToastResource(R.string.video_name_too_long);
                    break;
                case 4397:
                    showLoadingDialog(getString(R.string.loading));
                    break;
                // Sent by the scanning thread once MediaScanner has filled AppState.documents.
                case 4398:
                    dismissLoadingDialog();
                    setupDocumentList();
                    break;
                case 4399:
                    showToastResource(R.string.haveno_permission);
                    dismissLoadingDialog();
                    updateEmptyState();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Binds nothing when updateEmptyState reports no permission or no documents. The adapter is
     * created once, with this activity as click listener; later scans only replace its items.
     */
    private void setupDocumentList() {
        if(!updateEmptyState()){
            return;
        }
        if (adapter == null) {
            adapter =  new DocumentAdapter(this, AppState.documents);
            this.adapter.setClickListener(this);
            documentListView.setAdapter(adapter);
        }else{
            adapter.setItems(AppState.documents);
        }
    }

    private void initViews(){
        documentEmptyView = findViewById(R.id.document_list_empty_view);
        listEmptyView =  findViewById(R.id.list_empty_view);
        retryView =  findViewById(R.id.list_retry);
        emptyFileHintView = findViewById(R.id.empty_file_hint_view);
        // Retrying reruns the permission check, which starts a fresh scan if permission is now
        // held.
        retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyStoragePermissions();
            }
        });
        documentListView = findViewById(R.id.sticky_listview_document_list);
        documentListView.setFastScrollAlwaysVisible(false);

        findViewById(R.id.back_imageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        remoteButton = findViewById(R.id.btn_dlg_remote);
        // A drag and a tap are told apart by 15 px of vertical travel from the press point. A move
        // is ignored while the new top margin would be 400 or less, or the finger is within 400 px
        // of the bottom. Example: with touchDownY 30 and screenHeight 1920, rawY 1000 gives margin
        // 970; rawY 420 gives 390 and is ignored. Returning true consumes every event.
        remoteButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float rawY = event.getRawY();
                if(event.getActionMasked() == MotionEvent.ACTION_DOWN){
                    touchDownRawY = rawY;
                    touchDownY = event.getY();
                    remoteButtonParams = (RelativeLayout.LayoutParams)remoteButton.getLayoutParams();
                }else if(event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(rawY -touchDownRawY)>15){
                    if(rawY - touchDownY <=400|| screenHeight-rawY<400){
                        return true;
                    }
                    remoteButtonParams.topMargin =  (int)(rawY-touchDownY);
                    remoteButton.setLayoutParams(remoteButtonParams);
                }else if(event.getActionMasked() == MotionEvent.ACTION_UP &&Math.abs(rawY -touchDownRawY)<=15){
                    RemoteControlDialog remoteDialog = new RemoteControlDialog(DocListActivity.this);
                    remoteDialog.getWindow().getAttributes().windowAnimations = R.anim.right_in;
                    remoteDialog.show();
                }
                return true;
            }
        });
    }

    private long lastOpenTime = 0;
    private long lastOpenAttemptTime =0;
    /**
     * onDocumentClick stores selectedDocument before calling checkMirrorAuth(5), so when
     * pendingAction is 5 this opens that same item.
     */
    @Override
    protected void onExtraDialogCommand() {
        if (AppConfig.pendingAction == 5) {
            openDocument(selectedDocument);
        }
    }

    private void scanDocuments(Context context) {
        // Without mounted storage the method returns silently: no loading dialog, and the list
        // stays as it was.
        String status = Environment.getExternalStorageState();
        if (!status.equals(Environment.MEDIA_MOUNTED))
            return;
        // 4397 goes through MessageDispatcher and reaches the handler only while it is registered,
        // whereas 4398 is sent straight to messageHandler.
        MessageDispatcher.getInstance().sendEmptyMessage(4397);

        new Thread() {
            // Loading runs off the main thread; 4398 then rebuilds the list from
            // AppState.documents.
            public void run() {
                MediaScanner.loadDocuments(context);
                messageHandler.sendEmptyMessage(4398);
            }
        }.start();

    }

    @Override
    public void onPermissionsDenied(int i, List<String> list) {
        // Only request code 1002 is used here. A permanent denial opens the app settings dialog;
        // an ordinary denial leaves hasStoragePermission as it was.
        if(EasyPermissions.somePermissionPermanentlyDenied(this, list)&&i==1002){
            hasStoragePermission = false;
            new AppSettingsDialog.Builder(this).setThemeResId(R.style.AlertDialogCustom)
                    .setTitle(getString(R.string.permission_need_setting))
                    .setRationale(getString(R.string.haveno_permission)).build().
                    show();
        }
    }

    @Override
    public void onPermissionsGranted(int i, List<String> list) {
        if(i ==1002){
            hasStoragePermission = true;
            scanDocuments(getApplicationContext());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // screenHeight comes from these display metrics and bounds the drag of the remote button.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        Point point = new Point();
        wm.getDefaultDisplay().getRealSize(point);
        //获取屏幕宽度
        int widthPixels = dm.widthPixels;
        //获取屏幕高度
        int heightPixels = dm.heightPixels;
        screenWidth = widthPixels;
        screenHeight = heightPixels;
        setContentView(R.layout.activity_doc_list);
        initViews();
        // With no DeviceInfo for the selected IP the button stays visible; it is hidden when
        // protocol flag 11 of the device is 1.
        DeviceInfo deviceInfo = AppConfig.getDeviceInfo(AppConfig.currentSelectedIp);
        if (deviceInfo != null) {
            int protocolConfig = deviceInfo.protocolConfig;
            if (AppConfig.getProtocolFlag(protocolConfig, 11) == 1) {
                remoteButton.setVisibility(View.GONE);
            }
        }
        verifyStoragePermissions();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here pairs with the registration in onResume, so the handler is registered
        // only while the activity is resumed.
        MessageDispatcher.getInstance().unregister(messageHandler);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume. Nothing in this class shows the button again once it is hidden.
        if(AppState.floatRemoteEnabled==0){
            remoteButton.setVisibility(View.GONE);
        }
        MessageDispatcher.getInstance().register(
                MessageDispatcher.getInstance().registerCaller(2), this.messageHandler);
    }

    // 验证权限
    public void verifyStoragePermissions() {
        if(EasyPermissions.hasPermissions(this, Permissions.STORAGE_PERMISSIONS)){
            hasStoragePermission = true;
            scanDocuments(getApplicationContext());
        }else{
            hasStoragePermission = false;
            EasyPermissions.requestPermissions(this,getString(R.string.no_sdcard_permission), 1002, Permissions.STORAGE_PERMISSIONS);
        }
    }

    /**
     * Calls under 1000 ms after the last one that went through are dropped; e.g. calls at 0 and
     * 800 ms send only one request. This gate also covers the path from onExtraDialogCommand.
     */
    private   void   openDocument(DocumentFile file){
        long time = System.currentTimeMillis();
        lastOpenAttemptTime = time;
        if(time -lastOpenTime<1000) return;
        lastOpenTime = time;
        currentPath = file.path;
        showLoadingDialog(getString(R.string.loading));
        // Only a sent request gets a reply (4215...) that closes the dialog.
        if (RemoteControl.getInstance().startTffDocument2(file.path,file.size,file.modifiedDate) != 0) {
            dismissLoadingDialog();
        }
    }

    @Override
    public void onDocumentClick(DocumentFile item) {
        Log.e(TAG,"click touping...,path="+item.path);
        itemClickTimeTemp = System.currentTimeMillis(); // 防止连续点击多个文件，如果点击过快，则将这次点击忽略
        // Example: a tap at 0 is accepted. A tap at 1500 passes this 500 ms gate and updates
        // lastItemClickTime, but fails the 2000 ms gate. A tap at 1800 then fails this gate,
        // because it is only 300 ms after 1500.
        if(itemClickTimeTemp - lastItemClickTime<500){
            return;
        }
        lastItemClickTime = itemClickTimeTemp;

        currentClickTime = System.currentTimeMillis();// 防止连续点击多次，如果点击过快，则将这次点击忽略
        if(currentClickTime-lastClickTime<2000) {
            Log.e(TAG,"-----你点击过快-----,space_time="+(currentClickTime-lastClickTime));
            return;
        }
        lastClickTime = currentClickTime;
        selectedDocument = item;
        // A nonzero result skips opening here; the item is kept in selectedDocument for
        // onExtraDialogCommand.
        int confirm = AppConfig.checkMirrorAuth(5);
        if(confirm==0) {
            // 点击后获取文档
            openDocument(selectedDocument);
        }
    }

    /**
     * Returns true only when permission is held and AppState.documents is non-null and non-empty.
     * Otherwise it hides the list and shows the empty view; the no-file hint is set only when
     * permission is present.
     */
    private boolean updateEmptyState(){
        if(!hasStoragePermission){
            documentListView.setVisibility(View.GONE);
            documentEmptyView.setVisibility(View.VISIBLE);
            retryView.setVisibility(View.GONE);
            listEmptyView.setVisibility(View.GONE);
            return false;
        }
        if(AppState.documents!=null&&AppState.documents.size()>0){
            documentListView.setVisibility(View.VISIBLE);
            documentEmptyView.setVisibility(View.GONE);
            return true;
        } else{
            documentListView.setVisibility(View.GONE);
            documentEmptyView.setVisibility(View.VISIBLE);
            retryView.setVisibility(View.GONE);
            listEmptyView.setVisibility(View.VISIBLE);
            emptyFileHintView.setText(R.string.document_nofile);
        }
        return false;
    }
}
