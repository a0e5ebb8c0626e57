/*
 * Lets the user pick documents with the system picker and queues them for sending through the
 * shared ConnectionManager singleton, whose allSendFiles list the screen shows. The select button
 * calls verifyStoragePermissions, which opens the picker either directly or once EasyPermissions
 * grants request 1002. onActivityResult collects the distinct picked URIs and posts them as
 * message 9472. A worker thread turns each URI into a FileInfo, and message 9473 then refreshes
 * the list and starts the transfer. The handler gets dispatcher messages only between onResume and
 * onPause; the other codes update the list or the select button's enabled state and alpha, or show
 * toasts.
 */
package com.quatetor.mobile.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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

import app.transfer.model.FileInfo;

import com.quatetor.mobile.adapter.TransferFileAdapter;
import com.quatetor.mobile.common.Permissions;
import com.quatetor.mobile.dialog.RemoteControlDialog;
import com.quatetor.mobile.transfer.ConnectionManager;
import com.quatetor.mobile.util.UriPathResolver;
import com.torsavel.mobile.R;
import com.torsavel.mobile.base.ActivityHandler;
import com.torsavel.mobile.base.MessageDispatcher;
import com.torsavel.mobile.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements TransferFileListener so the adapter reports row clicks and delete taps back here, and
 * OnClickListener for the back icon.
 */
public class FileTransferAndroidRActivity extends com.quatetor.mobile.common.BaseActivity implements TransferFileAdapter.TransferFileListener, View.OnClickListener {

    String logTag = "FileTransferAndroidR";
    private ListView documentListView;
    private TransferFileAdapter fileAdapter;
    private LinearLayout documentListEmptyView;
    private LinearLayout listEmptyView;
    private TextView retryTextView;
    private TextView emptyFileHintView;
    private ImageView backImageView;
    private LinearLayout selectFileLayout;
    private TextView selectFileButton;
    private ImageView remoteButton;
    private RelativeLayout.LayoutParams remoteLayoutParams;
    /**
     * Finger position when the remote button was pressed: raw screen Y and Y inside the button;
     * the drag code uses both to keep the grab offset.
     */
    private float touchDownRawY = 0;
    private float touchDownY = 0;
    /**
     * Time of the last tap that passed both throttles in onItemClick.
     */
    private long lastSpaceTime = 0;
    private long currentTapTime = 0;
    /**
     * Time of the last click accepted by the 500 ms check in onItemClick.
     */
    private long lastItemClickTime = 0;
    private long currentItemClickTime = 0;
    private long lastSelectTime = 0;
    private long lastRemoveTime = 0;
    /**
     * Filled in onCreate from DisplayMetrics; screenHeight bounds how far down the remote button
     * can be dragged.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Routes dispatcher and self-posted messages by handleCode; every branch that ends a loading
     * state calls dismissLoadingDialog first so the spinner never outlives the work.
     */
    private final ActivityHandler messageHandler = new ActivityHandler(this) {
        @Override
        public void dispatchMessage(Message msg, int handleCode) {
            super.dispatchMessage(msg, handleCode);
            switch (handleCode) {
                case 4256: {
                    dismissLoadingDialog();
                    FileTransferAndroidRActivity.this.showToastText("" + msg.obj);
                    finish();
                    break;
                }
                case 4298:
                    dismissLoadingDialog();
                    break;
                case 4232: // 手机没内存了
                    dismissLoadingDialog();
                    showToastText(getString(R.string.mem_not_enough));
                    break;
                case 4228: // 文件解析失败
                    dismissLoadingDialog();
                    showToastText(getString(R.string.parser_doc_err));
                    FileTransferAndroidRActivity.this.finish();
                    break;
                case 9472:
                    // The obj is the URI list built in onActivityResult.
                    List<Uri> fileList = (List<Uri>) msg.obj;
                    if (fileList.size() > 0) {
                        showLoadingDialog(getString(R.string.loading));
                        new Thread() {
                            @Override
                            public void run() {
                                // pendingFiles is cleared so it holds only this batch, while
                                // allSendFiles keeps growing across batches and feeds the list.
                                ConnectionManager.getInstance().pendingFiles.clear();
                                for (Uri uri : fileList) {
                                    Log.e(logTag, "after selected, show documents, uri = " + uri);
                                    String path = UriPathResolver.getPath(FileTransferAndroidRActivity.this, uri);
                                    // Gives {name, size}; the size is "0" when the provider has
                                    // none.
                                    String[] nameSizeInfo = FileTransferAndroidRActivity.this.queryFileInfo(uri);
                                    FileInfo fileInfo = new FileInfo();
                                    fileInfo.fileName = nameSizeInfo[0];
                                    fileInfo.fileId = ConnectionManager.getInstance().nextId();
                                    // Long.valueOf throws on a non-numeric size string, which ends
                                    // the loop before 9473 is posted.
                                    fileInfo.fileDataLength = Long.valueOf(nameSizeInfo[1]);
                                    fileInfo.sourcePath = path;
                                    fileInfo.lastUpdateTime = System.currentTimeMillis();
                                    // onDeleteClick cancels only items whose progress is in
                                    // 0..100, so a row still at -2 is just removed from the list
                                    // without a cancel call.
                                    fileInfo.progress = -2;
                                    ConnectionManager.getInstance().pendingFiles.add(fileInfo);
                                    ConnectionManager.getInstance().allSendFiles.add(fileInfo);
                                    // Caps a batch at six files: if eight are picked, the loop
                                    // stops after the sixth and the last two are not queued.
                                    if (ConnectionManager.getInstance().pendingFiles.size() >= 6) {
                                        break;
                                    }
                                }

                                // The worker touches no views; it hands control back through 9473
                                // so the list refresh and button change run in the handler.
                                messageHandler.sendEmptyMessage(9473); // 通知主界面文件列表有更新

                            }
                        }.start();
                    }
                    break;
                case 9473: // 通知主界面文件列表有更新
                    dismissLoadingDialog();
                    refreshFileList();

                    // The list is refreshed before startTransfer so the new rows exist when
                    // progress messages start to arrive.
                    ConnectionManager.getInstance().startTransfer();

                    // Stays disabled until message 1195, or 1196/1201 while isSending() is false,
                    // turns it back on.
                    selectFileButton.setEnabled(false);
                    break;
                case 1192:
                case 1193:
                case 1194:
                case 1196:
                    // The adapter wraps allSendFiles, so a notify is enough once it exists;
                    // without one, the list is built only when there is something to show.
                    if (fileAdapter != null) {
                        fileAdapter.notifyDataSetChanged();
                    } else if (ConnectionManager.getInstance().allSendFiles.size() > 0) {
                        refreshFileList(); // a received file may be the first row
                    }
                    // Only 1196 also updates the select button; the other three codes just redraw
                    // rows.
                    if (handleCode == 1196) {
                        selectFileButton.setEnabled(!ConnectionManager.getInstance().isSending());
                        // An alpha of 0.3 greys the button out while sending and 1 restores it,
                        // matching setEnabled.
                        selectFileButton.setAlpha(ConnectionManager.getInstance().isSending() ? 0.3f : 1f);
                    }
                    break;
                case 1195:
                    selectFileButton.setEnabled(true);
                    selectFileButton.setAlpha(1f);
                    break;
                case 4229: // 限制模式下提示
                    dismissLoadingDialog();
                    showMessage(getString(R.string.lockmode_playing));
                    break;
                case 4230: // 主爸爸提示
                    dismissLoadingDialog();
                    showToastText(getString(R.string.masterpapa_playing));
                    break;
                case 4215:
                    dismissLoadingDialog();
                    // The remote-control dialog opens one second after the loading dialog is
                    // dismissed.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            RemoteControlDialog dialog = new RemoteControlDialog(FileTransferAndroidRActivity.this);
                            dialog.getWindow().getAttributes().windowAnimations = R.anim.right_in;
                            dialog.show();
                        }
                    }, 1000);

                    break;
                case 1201:
                    selectFileButton.setEnabled(!ConnectionManager.getInstance().isSending());
                    selectFileButton.setAlpha(ConnectionManager.getInstance().isSending() ? 0.3f : 1f);
                    break;
            }
        }
    };

    // 更新列表
    private void refreshFileList() {
        Log.d(logTag, "data2View -- size = " + ConnectionManager.getInstance().allSendFiles.size());
        // When allSendFiles is empty, updateEmptyState has already switched to the empty view, so
        // no adapter is created or touched.
        if (!updateEmptyState()) {
            return;
        }

        // One adapter is created lazily and reused; later refreshes only swap its items.
        if (fileAdapter == null) {
            Log.d(logTag, "data2View -- 1111 = " + ConnectionManager.getInstance().allSendFiles.size());
            fileAdapter = new TransferFileAdapter(this, ConnectionManager.getInstance().allSendFiles);
            fileAdapter.setListener(this);

        } else {
            Log.d(logTag, "data2View -- 2222 = " + ConnectionManager.getInstance().allSendFiles.size());
            fileAdapter.setItems(ConnectionManager.getInstance().allSendFiles);
        }
        // The adapter is set on every refresh, so the ListView is bound even when the adapter was
        // built before the list first had data.
        documentListView.setAdapter(fileAdapter);
        fileAdapter.notifyDataSetChanged();
    }

    private void openFilePicker() {
        try {
            // ACTION_OPEN_DOCUMENT with multi-select on; if starting it throws, the catch retries
            // with ACTION_GET_CONTENT and the same extras. Both use request code 10000, which
            // onActivityResult checks.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            this.startActivityForResult(intent, 10000);
        } catch (Exception e) {
            Logger.info(logTag, "getAllDocuments2 Exception e = " + e.getMessage());
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            this.startActivityForResult(intent, 10000);
        }
    }

    /**
     * Returns true when there are files to list; otherwise it switches to the empty layout (list
     * hidden, retry hidden, no-file hint shown) and returns false.
     */
    private boolean updateEmptyState() {
        Logger.debug(logTag, "hasFiles() TransferManager.getInstance().mAllSendFiles = " + ConnectionManager.getInstance().allSendFiles.size());

        // 已选择的文件
        if (ConnectionManager.getInstance().allSendFiles != null && ConnectionManager.getInstance().allSendFiles.size() > 0) {
            documentListEmptyView.setVisibility(View.GONE);
            return true;
        } else { // 未选择的文件
            documentListView.setVisibility(View.GONE);
            documentListEmptyView.setVisibility(View.VISIBLE);
            retryTextView.setVisibility(View.GONE);
            listEmptyView.setVisibility(View.VISIBLE);
            emptyFileHintView.setText(R.string.document_nofile);
            return false;
        }
    }

    private void initViews() {
        TextView titleTextView = (TextView) findViewById(R.id.photo_title_textView);
        titleTextView.setText(R.string.function_file_transfer);

        backImageView = (ImageView) findViewById(R.id.back_imageView);
        documentListEmptyView = (LinearLayout) findViewById(R.id.document_list_empty_view);
        listEmptyView = (LinearLayout) findViewById(R.id.list_empty_view);
        retryTextView = (TextView) findViewById(R.id.list_retry);
        emptyFileHintView = (TextView) findViewById(R.id.empty_file_hint_view);
        // Retry goes through the same permission check as the select button, so the picker opens
        // only with storage or media access.
        retryTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyStoragePermissions();
            }
        });

        documentListView = (ListView) findViewById(R.id.sticky_listview_document_list);
        documentListView.setFastScrollAlwaysVisible(false);

        backImageView.setOnClickListener(this);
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
        // Drags the remote button vertically and treats a short press as a tap; returning true
        // consumes every event, so no click listener is reached.
        remoteButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float rawY = event.getRawY();
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    touchDownRawY = rawY;
                    touchDownY = event.getY();
                    // Layout params are captured on press and changed in place during the move.
                    remoteLayoutParams = (RelativeLayout.LayoutParams) remoteButton.getLayoutParams();
                } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    // Moves of 15 px or less from the press point are ignored, so a tap with a
                    // little jitter still counts as a tap on release.
                    if (Math.abs(rawY - touchDownRawY) > 15) {
                        // The new top margin is rawY - touchDownY, which keeps the same finger
                        // offset inside the button. Example: with screenHeight 2000, a press at
                        // raw 1000 with y 20 and a move to 1100 gives a margin of 1080. A move to
                        // 1700 is ignored because 2000 - 1700 < 400, and so is any margin of 400
                        // or less.
                        if ((rawY - touchDownY) <= 400
                                || screenHeight - rawY < 400) {
                            return true;
                        }
                        remoteLayoutParams.topMargin = (int) (rawY - touchDownY);
                        remoteButton.setLayoutParams(remoteLayoutParams);
                    }
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    // A release within 15 px of the press is a tap and opens RemoteControlDialog.
                    if (Math.abs(rawY - touchDownRawY) <= 15) {
                        RemoteControlDialog dialog = new RemoteControlDialog(FileTransferAndroidRActivity.this);
                        dialog.getWindow().getAttributes().windowAnimations = R.anim.right_in;
                        dialog.show();
                    }
                }
                return true;
            }
        });

        // ConnectionManager.init runs on a worker thread, and only when no transfer task exists,
        // so an ongoing transfer is not set up again.
        if (!ConnectionManager.getInstance().hasTransferTask()) {
            new Thread() {
                @Override
                public void run() {
                    ConnectionManager.getInstance().init();
                }
            }.start();
        }

        // Shows files ConnectionManager already holds as soon as the screen opens, without waiting
        // for a message.
        if (ConnectionManager.getInstance().allSendFiles.size() > 0) {
            refreshFileList();
        }
    }

    @Override
    public void onItemClick(FileInfo item) {
        Log.e(logTag, "click touping...,path=" + item.sourcePath);
        // Two throttles apply. A click within 500 ms of the last accepted click is dropped. A
        // click that passes is then dropped if it is within 2000 ms of the last tap that got
        // through both checks. Example: clicks at 0 and 600 ms; the second passes the first check
        // but 600 < 2000, so it returns.
        currentItemClickTime = System.currentTimeMillis();
        if (currentItemClickTime - lastItemClickTime < 500) {
            return;
        }
        lastItemClickTime = currentItemClickTime;

        currentTapTime = System.currentTimeMillis();
        if (currentTapTime - lastSpaceTime < 2000) {
            Log.e(logTag, "-----你点击过快-----,space_time=" + (currentTapTime - lastSpaceTime));
            return;
        }
        lastSpaceTime = currentTapTime;
    }

    @Override
    public void onDeleteClick(FileInfo item) {

        // Only items whose progress is in 0..100 are cancelled in ConnectionManager; the others
        // are only taken off the list.
        if (item.progress >= 0 && item.progress <= 100) {
            ConnectionManager.getInstance().cancelFile(item);
        }

        // Removal changes allSendFiles, which the adapter shares, so a notify redraws without the
        // row; pendingFiles is left as is.
        ConnectionManager.getInstance().allSendFiles.remove(item);

        if (fileAdapter != null) {
            fileAdapter.notifyDataSetChanged();
        }
    }

    // 多权限判断回调接口
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // 1002 is the request code used in verifyStoragePermissions; on a grant the picker opens
        // right away.
        if (requestCode == 1002) {
            openFilePicker();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // A settings dialog appears only when a permission is permanently denied; a plain denial
        // does nothing, and the user can tap again.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logWithCaller("mRequestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data);
        // Ignores cancelled pickers and other request codes; data is read only for a 10000 /
        // RESULT_OK result.
        if (10000 == requestCode && resultCode == Activity.RESULT_OK) {
            List<Uri> fileList = new ArrayList<>();
            // A single pick arrives in getData and a multi-pick in ClipData; in both cases
            // contains() drops repeated URIs.
            if (data.getData() != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    fileList.clear();
                    if (!fileList.contains(uri)) {
                        fileList.add(uri);
                    }
                }
            } else {
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        Uri uri = item.getUri();
                        if (uri != null) {
                            if (!fileList.contains(uri)) {
                                fileList.add(uri);
                            }
                        }
                    }
                }
            }

            if (fileList.size() > 0) {
                //进入选中的document列表
                Message message = new Message();
                message.what = 9472;
                message.obj = fileList;
                messageHandler.sendMessage(message);
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_imageView:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 获取屏幕宽高
        DisplayMetrics dm = new DisplayMetrics();
        Point outPoint = new Point();
        WindowManager wm =
                (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // 获取整个屏幕的宽度和高度
        wm.getDefaultDisplay().getMetrics(dm);
        // outPoint gets the real display size, but the stored width and height come from
        // DisplayMetrics.
        wm.getDefaultDisplay().getRealSize(outPoint);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        // The layout must be set before initViews, which looks up every view with findViewById.
        setContentView(R.layout.activity_doc_list_r);
        initViews();
    }

    @Override
    protected void onExtraDialogCommand() {

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here means transfer messages that arrive while paused are not handled;
        // onResume re-syncs the button from isSending().
        MessageDispatcher.getInstance().unregister(messageHandler);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The remote button is hidden each time the activity resumes.
        remoteButton.setVisibility(View.GONE);
        // Button state is recomputed from isSending(), since 1195/1196/1201 may have been missed
        // while paused.
        selectFileButton.setEnabled(!ConnectionManager.getInstance().isSending());
        selectFileButton.setAlpha(ConnectionManager.getInstance().isSending() ? 0.3f : 1f);
        // The handler is registered with the dispatcher under the caller that registerCaller(2)
        // returns.
        MessageDispatcher.getInstance().register(MessageDispatcher.getInstance().registerCaller(2), messageHandler);
    }

    /**
     * Returns {name, size} as strings. Defaults are "Unknown_file" and "0" when the cursor is null
     * or empty, and size stays "0" when the provider reports no size (FileSender takes the real
     * length from the file). The cursor is always closed.
     */
    public String[] queryFileInfo(Uri uri) {
        // 查询文件信息
        Cursor cursor = getContentResolver().query(uri, null, null, null, null, null);
        String displayName = "Unknown_file";
        String size = "0";
        try {
            if (cursor != null && cursor.moveToFirst()) {
                displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                Log.e(logTag, "Display Name: " + displayName);
                // A null size column leaves size at "0", so the parse in the worker gives 0.
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (!cursor.isNull(sizeIndex)) {
                    size = cursor.getString(sizeIndex);
                }
                Log.e(logTag, "Size: " + size);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return new String[]{displayName, size};
    }

    public void verifyStoragePermissions() {
        String[] perms;

        // On Android 13 (TIRAMISU) and later the media permission set is checked; older versions
        // check the storage set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms = Permissions.MEDIA_PERMISSIONS;
        } else {
            perms = Permissions.STORAGE_PERMISSIONS;
        }

        if (EasyPermissions.hasPermissions(this, perms)) {
            openFilePicker();
        } else {
            // Asks with rationale text and request code 1002; the result comes back in
            // onPermissionsGranted or onPermissionsDenied.
            EasyPermissions.requestPermissions(this, getString(R.string.no_sdcard_permission), 1002, perms);
        }
    }


}
