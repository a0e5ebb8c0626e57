/*
 * Lets the user pick documents in the system document picker and sends a chosen one to the
 * connected device for display. Storage permission is checked first. Picked URIs then build up
 * across picker results, are resolved to paths, are filtered by extension into DocumentFile items
 * and are shown through DocumentAdapter. A tap on an item must pass two debounce checks;
 * RemoteControl then starts the document if AppConfig.checkMirrorAuth(5) returns 0, and otherwise
 * the item waits for onExtraDialogCommand. Replies arrive as numbered messages to messageHandler,
 * which is registered only between onResume and onPause and drives the loading dialog, the toasts
 * and closing the screen.
 */
package com.quatetor.mobile.activity;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.OpenableColumns;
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

import app.bus.RemoteControl;

import com.quatetor.mobile.adapter.DocumentAdapter;
import com.quatetor.mobile.bean.DocumentFile;
import com.quatetor.mobile.common.AppState;
import com.quatetor.mobile.common.BaseActivity;
import com.quatetor.mobile.common.Permissions;
import com.quatetor.mobile.dialog.RemoteControlDialog;
import com.quatetor.mobile.util.AndroidUtils;
import com.quatetor.mobile.util.UriPathResolver;
import com.torsavel.mobile.R;
import com.torsavel.mobile.base.ActivityHandler;
import com.torsavel.mobile.base.MessageDispatcher;
import com.torsavel.mobile.bean.DeviceInfo;
import com.torsavel.mobile.common.AppConfig;
import com.torsavel.mobile.common.StatusHolder;
import com.torsavel.mobile.component.net.WebServerManager;
import com.torsavel.mobile.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class DocListForAndroidRActivity extends BaseActivity implements DocumentAdapter.OnDocumentClickListener, View.OnClickListener {

    String logTag = "DocListForAndroidR";

    /**
     * URIs picked in every picker session so far. A new pick is added only if it is not already
     * present, and after each result the whole list is rebuilt into documentItems.
     */
    List<Uri> selectedUris = new ArrayList<>();
    List<DocumentFile> documentItems = new ArrayList<>();
    /**
     * Id for the next DocumentFile; it keeps rising on every rebuild. Picking file A gives A id
     * 100; picking B next rebuilds both, giving A 101 and B 102.
     */
    int nextItemId = 100;

    private DocumentAdapter adapter;
    private DocumentFile selectedItem;
    private Handler handler = null;
    private ImageView backButton;
    private ImageView remoteButton;
    private TextView retryButton;
    private TextView emptyFileHintView;

    private ListView documentListView;
    private LinearLayout emptyView;
    private LinearLayout documentListEmptyView;
    private LinearLayout selectFileLayout;
    private TextView selectFileButton;
    private RelativeLayout.LayoutParams remoteLayoutParams;
    /**
     * Raw screen Y and in-view Y of the last ACTION_DOWN on the remote button. They tell a tap
     * from a drag and place the button while it is dragged.
     */
    private float touchDownY = 0;
    private float touchDownViewY = 0;

    /**
     * Timestamps for three debounce gates: 2000 ms and 500 ms between item clicks, and 1000 ms
     * between load requests.
     */
    private long lastSelectTime = 0;
    private long currentSelectTime = 0;
    private long lastClickTime = 0;
    private long clickTimestamp = 0;
    private long lastLoadTime = 0;
    private long loadRequestTime = 0;

    /**
     * Handles numbered replies from MessageDispatcher while the activity is resumed. Most cases
     * close the loading dialog and show a message, and some also finish the screen.
     */
    private ActivityHandler messageHandler = new ActivityHandler(this) {
        @Override
        public void dispatchMessage(Message msg, int what) {
            super.dispatchMessage(msg, what);
            switch (what) {
                case 4301:
                    ///< 视频名称过长
                    WebServerManager.getInstance().stopFileServer(logTag + " case What.VIDEONAME_TOO_LONG");
                    showToastResource(R.string.video_name_too_long);
                    break;
                case 4098:
                    dismissLoadingDialog();
                    WebServerManager.getInstance().stopFileServer(logTag + " case What.REQUEST_TIMEOUT");
                    showToastResource(R.string.per_timeout);

                    // Sets the shared status level to 1 and wakes one thread waiting on the
                    // StatusHolder monitor. notify must be called while that lock is held, or it
                    // throws IllegalMonitorStateException.
                    synchronized (StatusHolder.getInstance()) {
                        StatusHolder.getInstance().setLevel(1);
                        StatusHolder.getInstance().notify();
                    }

                    break;
                case 4397:
                    // Only this case opens the loading dialog; case 4398 closes it and refreshes
                    // the list.
                    showLoadingDialog(getString(R.string.doc_scanning));

                    break;
                case 4232:
                    dismissLoadingDialog();
                    showToastText(getString(R.string.mem_not_enough));
                    break;
                case 4216:
                    dismissLoadingDialog();
                    showMessageResource(R.string.no_install_process_doc_app);
                    finish();
                    break;
                case 4256:
                    dismissLoadingDialog();
                    showToastText("" + msg.obj);
                    finish();
                    break;
                case 4233:
                    showToastResource(R.string.document_play_create_error);
                    finish();
                    break;
                case 4230:
                    dismissLoadingDialog();
                    showToastText(getString(R.string.masterpapa_playing));
                    break;
                case 4229:
                    dismissLoadingDialog();
                    showMessage(getString(R.string.lockmode_playing));
                    break;
                case 4228:
                    dismissLoadingDialog();
                    showToastText(getString(R.string.parser_doc_err));
                    finish();
                    break;
                case 4398:
                    dismissLoadingDialog();
                    refreshDocumentList();
                    break;
                case 4215:
                    dismissLoadingDialog();
                    showToastResource(R.string.airplay_success);
                    // 投屏命令执行成功后等待1秒，打开遥控器页面
                    if(remoteButton.isShown()) {
                        // Opens the remote control dialog one second after the success toast, and
                        // only while the floating remote button is visible. Hiding the button in
                        // onCreate or onResume therefore also suppresses this dialog.
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // 打开遥控页面dialog
                                RemoteControlDialog dlg = new RemoteControlDialog(DocListForAndroidRActivity.this);
                                dlg.getWindow().getAttributes().windowAnimations = R.anim.right_in;
                                dlg.show();
                            }
                        }, 1000);
                    }
                    break;
                case 4298:
                    // Only closes the loading dialog.
                    dismissLoadingDialog();

                    break;
            }
        }
    };


    /**
     * Creates the adapter for the first non-empty list; after that it only swaps the items and
     * notifies the adapter. For an empty list updateListVisibility shows the empty view and the
     * adapter is left as it is.
     */
    private void refreshDocumentList() {
        if (updateListVisibility()) {
            if (adapter == null) {
                adapter = new DocumentAdapter(DocListForAndroidRActivity.this, documentItems);
                adapter.setClickListener(DocListForAndroidRActivity.this);
                documentListView.setAdapter(adapter);
            } else {
                adapter.setItems(documentItems);
                adapter.notifyDataSetChanged();
            }
        }
    }


    private void openDocumentPicker() {
        // ACTION_OPEN_DOCUMENT with EXTRA_ALLOW_MULTIPLE returns a single URI in getData or
        // several in getClipData. onActivityResult handles both under request code 10000.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("application/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, 10000);
    }

    // 0 = unsupported, 1 = doc, 2 = xls, 3 = ppt, 4 = pdf, 5 = txt
    private int getDocumentType(String path) {
        // Matches a substring of the text after the last dot, tested in this order, so
        // "report.docx" gives 1 and "sheet.xlsx" gives 2. A path with no dot gives 0, and
        // "/a.b/file" gives 0 because its suffix is "b/file".
        int idx = path.lastIndexOf(".");
        String subFix = "";
        if (idx == -1) {
            return 0;
        }
        subFix = path.substring(idx + 1, path.length());
        if (subFix.contains("doc")) {
            return 1;
        } else if (subFix.contains("xls")) {
            return 2;
        } else if (subFix.contains("ppt")) {
            return 3;
        } else if (subFix.contains("pdf")) {
            return 4;
        } else if (subFix.contains("txt")) {
            return 5;
        } else {
            return 0;
        }
    }

    /**
     * Returns true only when there is something to list, so the caller touches the adapter only
     * then. The empty branch also hides the retry button and sets the no-file hint.
     */
    private boolean updateListVisibility() {
        if (null == documentItems || documentItems.size() <= 0) {
            documentListView.setVisibility(View.GONE);
            documentListEmptyView.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyFileHintView.setText(R.string.document_nofile);

            return false;
        } else {
            documentListView.setVisibility(View.VISIBLE);
            documentListEmptyView.setVisibility(View.GONE);

            return true;
        }
    }

    private void initViews() {
        backButton = findViewById(R.id.back_imageView);
        documentListEmptyView = findViewById(R.id.document_list_empty_view);
        emptyView = findViewById(R.id.list_empty_view);
        retryButton = findViewById(R.id.list_retry);
        emptyFileHintView = findViewById(R.id.empty_file_hint_view);
        // The retry text and the select-file button both restart the permission check, which opens
        // the picker once access is granted.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyStoragePermissions();
            }
        });

        documentListView = findViewById(R.id.sticky_listview_document_list);
        documentListView.setFastScrollAlwaysVisible(false);
        backButton.setOnClickListener(this);

        selectFileLayout = findViewById(R.id.layout_select_file);
        selectFileButton = findViewById(R.id.btn_select_file);

        selectFileLayout.setVisibility(View.VISIBLE);

        selectFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyStoragePermissions();
            }
        });

        remoteButton = findViewById(R.id.btn_dlg_remote);
        // Lets the floating remote button be dragged up and down or opened with a tap. A move of
        // more than 15 px from the down position counts as a drag, and an up within 15 px counts
        // as a tap.
        remoteButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float rawY = event.getRawY();
                Log.d(logTag, "onTouch -- action = " + event.getActionMasked() + ", rawY = " + rawY + ", mTouchDownY= " + touchDownY + ",mTouchDownViewY = " + touchDownViewY);
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    touchDownY = rawY;
                    touchDownViewY = event.getY();
                    remoteLayoutParams = (RelativeLayout.LayoutParams) remoteButton.getLayoutParams();
                } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    boolean isScrollDirection = Math.abs(rawY - touchDownY) > 15;
                    if (isScrollDirection) {
                        // The new top margin is the raw Y minus the touch offset inside the view.
                        // It applies only with more than 400 px above and at least 400 px below;
                        // for example, rawY 900 and offset 30 give margin 870 when screenHeight is
                        // at least 1300.
                        if (rawY - touchDownViewY > 400 && (screenHeight - rawY) >= 400) {
                            remoteLayoutParams.topMargin = (int) (rawY - touchDownViewY);
                            remoteButton.setLayoutParams(remoteLayoutParams);
                        } else {
                            return true;
                        }
                    }
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    if (Math.abs(rawY - touchDownY) <= 15) {
                        // 打开遥控页面dialog
                        RemoteControlDialog dlg = new RemoteControlDialog(DocListForAndroidRActivity.this);
                        dlg.getWindow().getAttributes().windowAnimations = R.anim.right_in;
                        dlg.show();
                    }
                }
                // Every event is consumed, so the button never gets ordinary click callbacks.
                return true;
            }
        });
    }

    private void loadDocument(DocumentFile item) {
        // Ignores a load request that comes less than 1000 ms after the last accepted one.
        loadRequestTime = System.currentTimeMillis();
        if (loadRequestTime - lastLoadTime < 1000) {
            return;
        }
        lastLoadTime = loadRequestTime;

        showLoadingDialog(getString(R.string.loading));
        // Only a sent request gets a reply (4215...) that closes the dialog.
        if (RemoteControl.getInstance().startTffDocument2(item.path, item.size, item.modifiedDate) != 0) {
            dismissLoadingDialog();
        }
    }

    @Override
    protected void onExtraDialogCommand() {
        // Resumes a click that checkMirrorAuth(5) held back, using the item saved in selectedItem.
        if (AppConfig.pendingAction == 5) {
            loadDocument(selectedItem);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // 1002 is the request code that verifyStoragePermissions uses.
        if (requestCode == 1002) {
            openDocumentPicker();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

        // Only a permanent denial opens the settings dialog. A plain denial does nothing, and the
        // user can retry from the buttons.
        if (EasyPermissions.somePermissionPermanentlyDenied(DocListForAndroidRActivity.this, perms)) {
            if (requestCode == 1002) {
                new AppSettingsDialog.Builder(this)
                        .setThemeResId(R.style.AlertDialogCustom)
                        .setTitle(getString(R.string.permission_need_setting))
                        .setRationale(getString(R.string.haveno_permission))
                        .build()
                        .show();
            }
        }
    }

    @Override
    public void onDocumentClick(DocumentFile item) {
        Log.e(logTag, "click touping...,path=" + item.path);

        clickTimestamp = System.currentTimeMillis();
        // Two gates in a row: a click within 500 ms of the last click that passed the first gate
        // is dropped, and so is one within 2000 ms of the last accepted selection. Clicks at 0,
        // 600 and 2100 ms accept 0; 600 passes the first gate but fails the second; 2100 is
        // accepted.
        if (clickTimestamp - lastClickTime < 500) {
            return;
        }

        lastClickTime = clickTimestamp;

        currentSelectTime = System.currentTimeMillis();
        if (currentSelectTime - lastSelectTime < 2000) {
            Log.e(logTag, "-----你点击过快-----,space_time=" + (currentSelectTime - lastSelectTime));
            return;
        } else {
            lastSelectTime = currentSelectTime;
        }
        // Recorded before the mode check so onExtraDialogCommand can resend it later.
        selectedItem = item;

        // The load starts right away only when AppConfig.checkMirrorAuth(5) returns 0.
        if (AppConfig.checkMirrorAuth(5) == 0) {
            loadDocument(selectedItem);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logWithCaller("mRequestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data);
        if (10000 == requestCode) {
            if (resultCode == RESULT_OK) {
                // A single pick arrives in getData. With several picks getData is null and the
                // URIs come in ClipData.
                if (data.getData() != null) {
                    Uri uri = data.getData();
                    if (uri != null){
                        if (selectedUris == null) {
                            selectedUris = new ArrayList<>();
                        }
                        // Duplicate URIs are skipped, so picking the same file again does not list
                        // it twice; the resolved path is only logged here.
                        if (!selectedUris.contains(uri)) {
                            selectedUris.add(uri);
                            String realPath = UriPathResolver.getPath(DocListForAndroidRActivity.this, uri);
                            Log.e(logTag, "after selected, uri = " + uri + "\n filePath = " + realPath);
                        }
                    }
                } else {
                    ClipData clipData = data.getClipData();
                    if (null != clipData) {
                        if (selectedUris == null) {
                            selectedUris = new ArrayList<>();
                        }
                        for (int count = 0; count < clipData.getItemCount(); count++) {
                            Uri uri = clipData.getItemAt(count).getUri();
                            if (uri != null) {
                                if (!selectedUris.contains(uri)) {
                                    selectedUris.add(uri);
                                    String realPath = UriPathResolver.getPath(DocListForAndroidRActivity.this, uri);
                                    Log.e(logTag, "after multiple selected, uri = " + uri + "\n filePath = " + realPath);
                                }
                            }
                        }
                    }
                }

                // documentItems is cleared and rebuilt from every URI selected so far, not only
                // from this result.
                if (selectedUris.size() > 0) {
                    if (documentItems == null) {
                        documentItems = new ArrayList<>();
                    }
                    documentItems.clear();
                    for (Uri uri : selectedUris) {
                        Log.e(logTag, "after selected, show documents, uri = " + uri);
                        String path = UriPathResolver.getPath(DocListForAndroidRActivity.this, uri);

                        // The file name and size come from the content provider, while the path
                        // from UriPathResolver decides the type.
                        String[] fileInfo = queryFileInfo(uri);

                        int docType = getDocumentType(path);
                        // Files whose extension is not one of the five known types are left out of
                        // the list.
                        if (docType == 0) {
                            continue;
                        }
                        // When the provider has no size, it is read from the resolved path with
                        // File.length. The date is set to the current time, not the file's own
                        // date.
                        DocumentFile item = new DocumentFile(nextItemId++, fileInfo[0], "", path,
                                "Unknown".equals(fileInfo[1]) ? new File(path).length() : Long.valueOf(fileInfo[1]), System.currentTimeMillis(), docType);

                        documentItems.add(item);
                        // Refreshes after each added item, so when every file is skipped the list
                        // is not refreshed here.
                        refreshDocumentList();
                    }
                }
            }
        }
    }


    /**
     * Display size taken in onCreate; screenHeight limits how far the remote button can be
     * dragged.
     */
    private int screenWidth;
    private int screenHeight;

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back_imageView) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // screenWidth and screenHeight take the DisplayMetrics values, which the platform may
        // report without system decorations, not the real size from getRealSize.
        DisplayMetrics metrics = new DisplayMetrics();

        WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        android.graphics.Point size = new Point();
        windowManager.getDefaultDisplay().getRealSize(size);

        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        setContentView(R.layout.activity_doc_list_r);

        initViews();
        // When protocol flag 11 of the selected device's config is 1, the remote button is hidden
        // on this screen.
        DeviceInfo info = AppConfig.getDeviceInfo(AppConfig.currentSelectedIp);
        if (info != null) {
            int findResult = AppConfig.getProtocolFlag(info.protocolConfig, 11);
            if (findResult == 1) {
                remoteButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Once unregistered, replies that arrive while the screen is paused are not handled by
        // this handler.
        MessageDispatcher.getInstance().unregister(messageHandler);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the floating remote when AppState.floatRemoteEnabled is 0. Nothing here makes it
        // visible again, so a hide from onCreate also stays.
        if (AppState.floatRemoteEnabled == 0) {
            remoteButton.setVisibility(View.GONE);
        }
        MessageDispatcher.getInstance().register(MessageDispatcher.getInstance().registerCaller(2), messageHandler);
    }

    public String[] queryFileInfo(Uri uri) {
        // Returns {name, size}. The defaults "Unknown_file" and "0" apply when the query gives no
        // row, and the size is "Unknown" when the provider's size column is null; the caller
        // replaces that with the file length.
        String fileName = "Unknown_file";
        String size = "0";
        Cursor cursor = getContentResolver().query(uri, null, null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                Log.e(logTag, "Display Name: " + fileName);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);

                if (!cursor.isNull(sizeIndex)) {
                    size = cursor.getString(sizeIndex);
                } else {
                    size = "Unknown";
                }
                Log.e(logTag, "Size: " + size);
            }
        } finally {
            // The cursor is closed in finally even when reading a column throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        return new String[]{fileName, size};
    }


    public void verifyStoragePermissions() {
        String[] perms;
        // API 33 and later use Permissions.MEDIA_PERMISSIONS, and older versions use
        // Permissions.STORAGE_PERMISSIONS. The outcome of the request comes back to
        // onPermissionsGranted or onPermissionsDenied with code 1002.
        if (Build.VERSION.SDK_INT >= 33) {
            perms = Permissions.MEDIA_PERMISSIONS;
        } else {
            perms = Permissions.STORAGE_PERMISSIONS;
        }

        if (EasyPermissions.hasPermissions(this, perms)) {
            openDocumentPicker();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.no_sdcard_permission), 1002, perms);
        }
    }

}
