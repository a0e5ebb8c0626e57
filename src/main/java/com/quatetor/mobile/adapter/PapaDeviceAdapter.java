/*
 * Binds a list of DeviceItem rows for a RecyclerView and turns taps on each row into RemoteControl
 * commands addressed by the device's ip3 and ip4. onBindViewHolder draws each row from the item's
 * status fields. The row's click, long-click and touch listeners send a command, and for lock and
 * look they also flip the local status and call notifyDataSetChanged so the row redraws at once. A
 * touch on the name records curClickPos, curClickStatus and cachedCount; later binds keep the
 * pressed colour on that row until its playStatus differs from the recorded value, and then clear
 * the record. Host taps post message 4111 to messageHandler, which opens
 * GiveupHostPermissionDialogActivity.
 */
package com.quatetor.mobile.adapter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.bus.RemoteControl;
import app.base.core.device.DeviceItem;
import app.base.core.device.DeviceListener;
import com.quatetor.mobile.ClientApp;
import com.quatetor.mobile.activity.GiveupHostPermissionDialogActivity;
import com.quatetor.mobile.util.Debouncer;
import com.torsavel.mobile.R;
import com.torsavel.mobile.common.AppConfig;
import com.torsavel.mobile.utils.Logger;

import java.util.List;

/**
 * 主设备列表使用
 */
public class PapaDeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held by reference and never changed in size here; the row indexes stored as view tags point
     * into it, which is why every handler checks the index against size() before using it.
     */
    private List<DeviceItem> papaDevices;//设备对象
    private DeviceListener listener;//事件监听对象

    public PapaDeviceAdapter(List<DeviceItem> papaDevices) {
        this.papaDevices = papaDevices;
    }

    @Override
    public int getItemCount() {
        return papaDevices.size();
    }

    /**
     * View that last got ACTION_DOWN on a device name; isTouchPressed asks it whether it is still
     * pressed.
     */
    private View pressedView = null;
    /**
     * Row index of the last accepted name tap, or -1 when there is none; onBindViewHolder keeps
     * that row in the pressed colour.
     */
    private int curClickPos = -1;
    /**
     * playStatus the tapped device had when the tap was accepted; a later difference from it ends
     * the pressed display.
     */
    private int curClickStatus = -1;
    /**
     * Item count when the click record was made; a bind that sees a different count clears the
     * record, because the stored row index may no longer name the same device.
     */
    private int cachedCount = 0;

    public boolean isTouchPressed() {
        // Returns false before any touch, since pressedView stays null until the first
        // ACTION_DOWN.
        return (pressedView != null) ? pressedView.isPressed() : false;
    }

    // 重置单击状态
    public void resetClickState() {
        // Setting cachedCount to 0 also makes the next bind of a non-empty list see a count change
        // and clear the record again.
        cachedCount = 0;
        curClickPos = -1;
        curClickStatus = -1;
    }

    // 添加事件监听
    public void setListener(DeviceListener listener) {
        this.listener = listener;
    }


    // 此方法每行调用一次
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // Ignores a position past the end of the current list rather than reading out of range.
        if (papaDevices.size() <= i) {
            return;
        }
        DeviceViewHolder viewHolder = (DeviceViewHolder) holder;
        // 通过位置获取对应的对象
        DeviceItem papaDevice = papaDevices.get(i);
        // 显示设备名称
        viewHolder.nameText.setText(papaDevice.getName());
        // 显示设备编号
        viewHolder.numberButton.setText((i + 1) + "");
        // 设置标签
        viewHolder.nameText.setTag(i);
        // Each clickable view stores its row index as its tag; onClick, the long-click listener
        // and the touch handler read it back to find the DeviceItem.
        viewHolder.lockImage.setTag(i);
        viewHolder.hostImage.setTag(i);
        viewHolder.lookImage.setTag(i);
        viewHolder.disconnectImage.setTag(i);

        // deviceType picks the pressed-row text style below and decides which of the lock and host
        // buttons are shown.
        int device_type = papaDevice.deviceType;

        // 设备数量变化时重置点击状态
        if (this.cachedCount != getItemCount()) {
            this.cachedCount = getItemCount();
            this.curClickPos = -1;
            this.curClickStatus = -1;
        }

        if (1 == papaDevice.playStatus) {
            // 显示设备可以操作
            viewHolder.numberButton.setBackgroundResource(R.drawable.zk_playing_icon);
            // The row under an active click is coloured in the block that follows instead.
            if (curClickPos != i) {
                viewHolder.nameText.setTextColor(ClientApp.getInstance().getResources().getColorStateList(R.drawable.text_ball_dlna_style));
                viewHolder.nameText.setSelected(true);
            }
        } else {
            // 显示设备编号
            viewHolder.numberButton.setBackgroundResource(R.drawable.zk_item_number);
            // 设置设备名称颜色
            if (curClickPos != i) {
                viewHolder.nameText.setTextColor(ClientApp.getInstance().getResources().getColorStateList(R.drawable.text_ball_dlna_style));
                viewHolder.nameText.setSelected(false);
            }
        }
        if (curClickPos == i) {
            // 设备正在操作的时候，响应手指事件，显示默认或播放状态
            if (curClickStatus != papaDevice.playStatus) {
                // Example: tapping a stopped device records curClickStatus 0. While the device
                // still reports 0, the name stays in the pressed colour. The first bind after it
                // reports 1 restores the normal style, selects the text and clears the record.
                Logger.logError("tv_client_name_ontouch", "onBindViewHolder() cur_click_playstatus=" + curClickStatus + ",papaDevice.status=" + papaDevice.playStatus + ",i=" + i);
                // Type 10 gets the default text style; every other type gets the dlna style.
                if (device_type == 10) {
                    viewHolder.nameText.setTextColor(ClientApp.getInstance().getApplicationContext().getResources().getColorStateList(R.drawable.text_ball_default_style));
                } else {
                    viewHolder.nameText.setTextColor(ClientApp.getInstance().getApplicationContext().getResources().getColorStateList(R.drawable.text_ball_dlna_style));
                }
                viewHolder.nameText.setSelected((papaDevice.playStatus == 1) ? true : false);
                this.curClickPos = -1;
                this.curClickStatus = -1;
            } else {
                viewHolder.nameText.setTextColor(ClientApp.getInstance().getResources().getColor(R.color.floatview_content_pressed));
            }
        }
        //设置是否锁屏按钮状态
        viewHolder.lockImage.setBackgroundResource((1 == papaDevice.lockStatus) ? R.drawable.zk_lock_selected : R.drawable.zk_unlock_normal);
        //设置是否主控按钮状态
        viewHolder.hostImage.setBackgroundResource((1 == papaDevice.hostStatus) ? R.drawable.zk_host_selected : R.drawable.zk_host_normal);
        //设置龙眼图标按钮状态
        if (papaDevice.lookVisibility == 0) {
            // Only lookVisibility 0 and 1 are handled. 0 hides the icon but keeps its space; any
            // other value leaves the visibility from the view's previous binding.
            viewHolder.lookImage.setVisibility(View.INVISIBLE);
        } else if (papaDevice.lookVisibility == 1) {
            //设置龙眼图标按钮状态
            viewHolder.lookImage.setVisibility(View.VISIBLE);
            if (1 == papaDevice.lookState) {
                // lookMode 2 gives zk_touch_no whatever the lookState. Otherwise lookState 1 picks
                // the look icons and any other lookState the touch icons, with lookMode 1 as the
                // selected one; for example, lookState 0 with lookMode 1 shows zk_touch_selected.
                viewHolder.lookImage.setBackgroundResource((1 == papaDevice.lookMode) ? R.drawable.zk_look_selected : ((2 == papaDevice.lookMode) ? R.drawable.zk_touch_no : R.drawable.zk_look_normal));
            } else {
                viewHolder.lookImage.setBackgroundResource((1 == papaDevice.lookMode) ? R.drawable.zk_touch_selected : ((2 == papaDevice.lookMode) ? R.drawable.zk_touch_no : R.drawable.zk_touch_normal));
            }
        }
        // 判断设备是否断开的图标显示
        Logger.logError("tv_client_name_ontouch", "onBindViewHolder() papaDevice.zk_device_disconnect_status=" + papaDevice.disconnectStatus);
        // Any nonzero disconnectStatus shows the icon, but only 1 enables it, so a status of 2
        // shows a disabled icon that does not receive taps.
        viewHolder.disconnectImage.setVisibility(papaDevice.disconnectStatus == 0 ? View.GONE : View.VISIBLE);
        viewHolder.disconnectImage.setEnabled(papaDevice.disconnectStatus == 1);

        //设置是否锁屏按钮是否显示
        if (device_type == 5 || device_type == 6 || device_type == 7) {
            // Types 5, 6 and 7 offer the lock button only while playing; INVISIBLE keeps the row's
            // layout steady when it is hidden.
            viewHolder.lockImage.setVisibility(1 == papaDevice.playStatus ? View.VISIBLE : View.INVISIBLE);
        } else {
            viewHolder.lockImage.setVisibility(View.VISIBLE);
        }
        //设置是否主控按钮是否显示
        if (device_type == 0 || device_type == 7) {
            // Only types 0 and 7 show the host button; GONE removes its space for every other
            // type.
            viewHolder.hostImage.setVisibility(View.VISIBLE);
        } else {
            viewHolder.hostImage.setVisibility(View.GONE);
        }
        // The last row has no divider below it.
        if (papaDevices.size() == i + 1)
            viewHolder.dividerImage.setVisibility(View.GONE);
        else
            viewHolder.dividerImage.setVisibility(View.VISIBLE);
    }

    /**
     * Device and time of the last accepted name tap, used to drop a repeated tap on the same
     * device within 1200 ms.
     */
    private long lastClickTime = 0;
    private int lastClickA = 0;
    private int lastClickB = 0;

    // 创建表示每个设备项的视图对象
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated with a null parent, so the root's XML layout params are not applied. The params
        // are therefore set by hand, and the height from zk_floatview_item_height replaces
        // WRAP_CONTENT.
        View viewItem = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.zk_floatview_item2, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.height = ClientApp.getInstance().getApplicationContext().getResources().getDimensionPixelOffset(R.dimen.zk_floatview_item_height);
        viewItem.setLayoutParams(params);
        return new DeviceViewHolder(viewItem);
    }


    // 缓存表示设备项的视图对象，之所以需要缓存，是为了提高RecyclerView的滚动流畅性
    // RecyclerView中只会存在一屏允许数量的项，这样当滚动时会让项回收再利用，如果不进行缓存
    // 那么每次将项滚动出视线再滚动回来后，还得重新创建视图对象
    class DeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public View rootView;
        // 设备号按钮
        public Button numberButton;
        // 设备名称
        public TextView nameText;
        // 设备龙眼图标
        public ImageView lookImage;
        // 设备锁屏图标
        public ImageView lockImage;
        // 设备主控图标
        public ImageView hostImage;
        // 设备断开连接的图标显示
        public ImageView disconnectImage;
        //设备线
        public ImageView dividerImage;

        public DeviceViewHolder(View viewItem) {
            super(viewItem);
            this.rootView = viewItem.findViewById(R.id.ll_root);
            this.numberButton = (Button) viewItem.findViewById(R.id.btn_dev_number);
            this.nameText = (TextView) viewItem.findViewById(R.id.tv_client_name);
            this.lookImage = (ImageView) viewItem.findViewById(R.id.img_look);
            this.lockImage = (ImageView) viewItem.findViewById(R.id.img_lock);
            this.hostImage = (ImageView) viewItem.findViewById(R.id.img_host);
            this.disconnectImage = (ImageView) viewItem.findViewById(R.id.img_disconnect);
            this.dividerImage = (ImageView) viewItem.findViewById(R.id.line_divider);
            // 为控件添加点击监听
            if (this.nameText != null)
                this.nameText.setOnClickListener(this);
            if (this.lockImage != null)
                this.lockImage.setOnClickListener(this);
            if (this.hostImage != null)
                this.hostImage.setOnClickListener(this);
            if (this.lookImage != null)
                this.lookImage.setOnClickListener(this);
            if (this.disconnectImage != null)
                this.disconnectImage.setOnClickListener(this);

            //长按龙眼图标的监听
            this.lookImage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The tag is the row index set in onBindViewHolder; an index past the end of
                    // the list is ignored.
                    final int i = (int) v.getTag();
                    if (i >= papaDevices.size()) {
                        return true;
                    }

                    final DeviceItem papaDevice = papaDevices.get(i);
                    //发送龙眼命令
                    RemoteControl.getInstance().sendRawControl((byte) 18, papaDevice.ip3, papaDevice.ip4, papaDevice.lockStatus, papaDevice.hostStatus, papaDevice.lookState, papaDevice.lookMode);
                    // The new lookMode depends on lookState: 0 sets mode 1, and any other state
                    // sets mode 0; the rebind that follows redraws the icon from it.
                    if (papaDevice.lookState == 0) {
                        papaDevice.lookMode = 1;
                    } else {
                        papaDevice.lookMode = 0;
                    }
                    notifyDataSetChanged();
                    // Returning true consumes the long press, so the look icon's onClick does not
                    // also fire for it.
                    return true;
                }

            });
            TextView nameTextView = this.nameText;
            //设备点击事件，手指刚点击下去接触是触发，手指点击按钮过程中位置消息消失时触发
            if (nameTextView != null) {
                nameTextView.setOnTouchListener(new View.OnTouchListener() {
                    // One Debouncer, built with 300L, per name view; every ACTION_UP on this view
                    // goes through it.
                    private Debouncer debouncer = new Debouncer(300L);

                    @Override
                    public boolean onTouch(View v, final MotionEvent event) {

                        //手指刚点击下去接触是触发
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            Logger.logError("tv_client_name_ontouch", "event.getAction()=" + event.getAction());
                            //设置当前所选的View
                            PapaDeviceAdapter.this.pressedView = v;
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            //手指点击按钮过程中位置消息消失时触发
                            final View view = v;
                            // The command is not sent during the touch event itself. The work is
                            // handed to the debouncer, and the tag is read only when it runs.
                            this.debouncer.post(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.logError("tv_client_name_ontouch", "event.getAction()=" + event.getAction());
                                    final int i = (int) view.getTag();
                                    if (i >= papaDevices.size()) {
                                        return;
                                    }
                                    // 获取点击对应的设备对象
                                    final DeviceItem papaDevice = papaDevices.get(i);
                                    if (null != papaDevice) {
                                        long curClickTime = System.currentTimeMillis();
                                        int curClickA = papaDevice.ip3;
                                        int curClickB = papaDevice.ip4;
                                        // 同一设备1200毫秒内的重复点击忽略
                                        if (curClickA == lastClickA && curClickB == lastClickB) {
                                            // Example: taps on the same device at 1000 and 2000 ms
                                            // differ by 1000, which is under 1200, so the second
                                            // tap is dropped and lastClickTime stays 1000. A third
                                            // tap at 2300 differs by 1300 and is sent. A tap on a
                                            // different device is never dropped here.
                                            if (curClickTime - lastClickTime < 1200L) {
                                                Logger.logError("tv_client_name_ontouch", "setOnTouchListener() difftime < 1200 ");
                                                return;
                                            }
                                        }
                                        lastClickTime = curClickTime;
                                        lastClickA = curClickA;
                                        lastClickB = curClickB;
                                        // Records the tap for onBindViewHolder. cachedCount is set
                                        // to the current count so the next bind does not clear the
                                        // record as a count change.
                                        PapaDeviceAdapter.this.curClickPos = i;
                                        PapaDeviceAdapter.this.curClickStatus = papaDevice.playStatus;
                                        PapaDeviceAdapter.this.cachedCount = getItemCount();
                                        // Command 1 is the row tap; the row's pressed colour lasts
                                        // until a bind sees a playStatus different from
                                        // curClickStatus.
                                        RemoteControl.getInstance().sendRawControl((byte) 1, papaDevice.ip3, papaDevice.ip4, papaDevice.lockStatus, papaDevice.hostStatus, papaDevice.lookState, papaDevice.lookMode);
                                    }
                                }
                            });
                        }

                        // Returning false leaves the event to the view's normal handling, so the
                        // name's onClick listener still runs.
                        return false;
                    }
                });
            }
        }

        // 点击对应设备项的处理
        @Override
        public void onClick(View v) {
            // One handler serves the name, lock, host, look and disconnect views, told apart by
            // view id; a name tap matches no branch here and only logs.
            int viewId = v.getId();
            final int i = (int) v.getTag();
            if (i >= papaDevices.size()) {
                return;
            }
            // 获取点击对应的设备对象
            DeviceItem papaDevice = papaDevices.get(i);
            if (null != papaDevice) {
                Logger.logError("smallball_click", "tv_client_name click papaDevice=" + papaDevice.toString());
                // 锁屏按钮的点击事件
                if (viewId == R.id.img_lock) {
                    // Command 2 is sent with the old lockStatus. The local flag then flips so the
                    // icon changes without waiting for any reply.
                    RemoteControl.getInstance().sendRawControl((byte) 2, papaDevice.ip3, papaDevice.ip4, papaDevice.lockStatus, papaDevice.hostStatus, papaDevice.lookState, papaDevice.lookMode);
                    papaDevice.lockStatus = (papaDevice.lockStatus == 0) ? 1 : 0;
                    notifyDataSetChanged();
                } else if (viewId == R.id.img_host) {
                    // 主控图标 放弃主控权
                    if (ClientApp.getInstance().smallBallService != null) {
                        // setBallState(2) is called only when smallBallService exists; the dialog
                        // message is posted either way.
                        ClientApp.getInstance().smallBallService.setBallState(2);
                    }
                    // A row with hostStatus 1 asks to give up host (arg1 0). Any other row asks to
                    // turn host over to this device (arg1 1). The dialog gets a new DeviceItem
                    // with the row's name, host and lock status.
                    if (1 == papaDevice.hostStatus) {
                        DeviceItem des = new DeviceItem(papaDevice.ip3, papaDevice.ip4);
                        des.name = papaDevice.name;
                        des.hostStatus = papaDevice.hostStatus;
                        des.lockStatus = papaDevice.lockStatus;
                        // 提示对话框
                        Message msg = Message.obtain();
                        msg.what = 4111;
                        msg.arg1 = 0;
                        msg.obj = des;
                        // Dropping any pending 4111 first means several fast taps within the 100
                        // ms delay open a single dialog, for the last tap.
                        PapaDeviceAdapter.this.messageHandler.removeMessages(4111);
                        PapaDeviceAdapter.this.messageHandler.sendMessageDelayed(msg, 100);
                    } else {
                        //设置主控权移交
                        DeviceItem des = new DeviceItem(papaDevice.ip3, papaDevice.ip4);
                        des.name = papaDevice.name;
                        des.hostStatus = papaDevice.hostStatus;
                        des.lockStatus = papaDevice.lockStatus;
                        // 提示对话框
                        Message msg = Message.obtain();
                        msg.what = 4111;
                        msg.arg1 = 1;
                        msg.obj = des;
                        PapaDeviceAdapter.this.messageHandler.removeMessages(4111);
                        PapaDeviceAdapter.this.messageHandler.sendMessageDelayed(msg, 100);
                    }
                } else if (viewId == R.id.img_look) {
                    // Command 17 uses the values from before the toggle. Afterwards lookState
                    // flips, a lookMode of 2 falls back to 0, and other modes stay.
                    RemoteControl.getInstance().sendRawControl((byte) 17, papaDevice.ip3, papaDevice.ip4, papaDevice.lockStatus, papaDevice.hostStatus, papaDevice.lookState, papaDevice.lookMode);
                    papaDevice.lookState = (papaDevice.lookState == 0) ? 1 : 0;
                    papaDevice.lookMode = (2 == papaDevice.lookMode) ? 0 : papaDevice.lookMode;
                    notifyDataSetChanged();
                } else if (viewId == R.id.img_disconnect) {
                    // Only sends command 21; no local state changes here.
                    RemoteControl.getInstance().sendRawControl((byte) 21, papaDevice.ip3, papaDevice.ip4, papaDevice.lockStatus, papaDevice.hostStatus, papaDevice.lookState, papaDevice.lookMode);
                }
            }
        }
    }

    // 延迟弹出放弃或移交主控权的对话框（消息4111）
    @SuppressLint("HandlerLeak")
    Handler messageHandler = new Handler() {
        // new Handler() binds to the Looper of the thread that builds the adapter, so
        // handleMessage runs on that thread.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 4111:
                    DeviceItem device = (DeviceItem) msg.obj;
                    String title = null;
                    Log.e("GiveupHostDialog", "PapaDeviceAdapter mHandler deal case What.DIALOG_GIVEUP_HOST_PERMISSION:");
                    // arg1 0 gives the plain give-up title, and arg1 1 appends the device name in
                    // quotes as a question; any other arg1 leaves title null.
                    if (0 == msg.arg1) {
                        title = ClientApp.getInstance().getText(R.string.control_host_give_up).toString();
                    } else if (1 == msg.arg1) {
                        title = ClientApp.getInstance().getText(R.string.control_host_turn_over) + "\n\"" + device.name + "\"?";
                    }
                    // The flag is raised before the dialog activity is started.
                    AppConfig.giveupHostDialogShowing = true;
                    Intent dialogIntent = new Intent(ClientApp.getInstance(), GiveupHostPermissionDialogActivity.class);
                    // The activity is started from the application object rather than an activity,
                    // which requires FLAG_ACTIVITY_NEW_TASK.
                    dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    dialogIntent.putExtra("dlg_title", title);
                    // The extras carry the device address and the lock and host status copied into
                    // des at tap time.
                    dialogIntent.putExtra("dev_ip_3", ((DeviceItem) msg.obj).ip3);
                    dialogIntent.putExtra("dev_ip_4", ((DeviceItem) msg.obj).ip4);
                    dialogIntent.putExtra("dev_zk_lock", ((DeviceItem) msg.obj).lockStatus);
                    dialogIntent.putExtra("dev_zk_host", ((DeviceItem) msg.obj).hostStatus);
                    ClientApp.getInstance().startActivity(dialogIntent);
                    break;
                default:
                    break;
            }
        }
    };
}
