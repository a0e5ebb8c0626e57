/*
 * Lists devices with their name, IP and a lock icon, and reports a tapped row to a
 * DeviceClickListener. Rows are reused through a DeviceViewHolder kept in the view tag. Taps are
 * debounced across the whole adapter: lastClickTime is one field shared by every row, so an
 * accepted tap on any row blocks taps on all rows for two seconds.
 */
package com.quatetor.mobile.adapter;

import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsavel.mobile.R;
import com.torsavel.mobile.bean.DeviceInfo;

import java.util.List;

public class DeviceListAdapter extends BaseAdapter {
    private final static String TAG = DeviceListAdapter.class.getSimpleName();
    private List<DeviceInfo> devices;
    private LayoutInflater inflater;
    private Context context;
    private DeviceClickListener listener;

    /**
     * Set to true on each accepted tap and also by setClickLocked.
     */
    private boolean clickLocked = false;
    /**
     * Time of the last accepted tap in SystemClock.uptimeMillis, and 0 until the first one.
     */
    private long lastClickTime = 0;

    public DeviceListAdapter(Context context, List<DeviceInfo> devices) {
        this.context = context;
        this.devices = devices;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setDevices(List<DeviceInfo> devices) {
        this.devices = devices;
    }

    public void setClickLocked(boolean clickLocked) {
        this.clickLocked = clickLocked;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final DeviceInfo device = devices.get(position);
        DeviceViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_device_list, null);
            holder = new DeviceViewHolder();
            holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.rl_root_item);
            holder.nameText = (TextView) convertView.findViewById(R.id.dev_name_text);
            holder.lockIcon = (ImageView) convertView.findViewById(R.id.iv_pin_code_status);
            holder.ipText = (TextView) convertView.findViewById(R.id.ip_text);
            convertView.setTag(holder);
        } else {
            holder = (DeviceViewHolder) convertView.getTag();
        }

        // For a null device, the texts and icon keep whatever the reused row last showed.
        if (device != null) {
            holder.nameText.setText(device.devname);
            holder.ipText.setText(device.ip);
            // Only the value 1 shows the lock image. Any other value clears the image with
            // resource id 0.
            if (1 == device.isUsePinCode) {
                holder.lockIcon.setImageResource(R.mipmap.lock_on);
            } else {
                holder.lockIcon.setImageResource(0);
            }
        }
        // A new listener is set on every bind so that it captures this row's device, not the
        // device the reused row was first made for.
        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps less than 2000 ms after the previous accepted tap are dropped. With an
                // accepted tap at 10,000 ms, a tap at 11,500 is ignored and a tap at 12,000 goes
                // through.
                if(SystemClock.uptimeMillis() - lastClickTime < 2000){
                    return ;
                }
                lastClickTime = SystemClock.uptimeMillis();
                clickLocked = true;
                // listener is called without a null check, so setListener must be called before
                // rows can be tapped.
                listener.onDeviceClick(device);
            }
        });
        return convertView;
    }

    public void setListener(DeviceClickListener listener) {
        this.listener = listener;
    }

    static final class DeviceViewHolder {
        public RelativeLayout rootLayout;
        public TextView nameText;
        public TextView ipText;
        public ImageView lockIcon;
    }

    public interface DeviceClickListener {
        void onDeviceClick(DeviceInfo device);
    }
}
