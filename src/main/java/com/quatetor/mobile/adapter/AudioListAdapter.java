/*
 * Shows a list of audio items, each row giving the display name and the duration as a clock time.
 * getView reuses rows through an AudioViewHolder kept in the view tag, and it recolors the row
 * whose position equals selectedPosition. The caller owns the list: setItems and
 * setSelectedPosition only store values, so rows show a change only after the adapter is
 * refreshed, for example with notifyDataSetChanged.
 */
package com.quatetor.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quatetor.mobile.bean.AudioInfo;
import com.torsavel.mobile.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

public class AudioListAdapter extends BaseAdapter {
    private final static String TAG = AudioListAdapter.class.getSimpleName();
    private Context context;
    private List<AudioInfo> items;
    private LayoutInflater inflater;

    /**
     * -1 means no row is highlighted, and any other value is compared with the position in
     * getView.
     */
    private int selectedPosition = -1;// 选中的位置

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    /**
     * Field initializers run before the constructor body, so both formats already exist when the
     * constructor sets their time zone.
     */
    private SimpleDateFormat shortTimeFormat = new SimpleDateFormat("mm:ss");
    private SimpleDateFormat longTimeFormat = new SimpleDateFormat("H:mm:ss");

    public AudioListAdapter(Context context, List<AudioInfo> items) {
        this.context = context;
        this.items = items;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // durations are plain milliseconds, so format them without a local time zone offset
        shortTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        longTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public void setItems(List<AudioInfo> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes when items move.
        return position;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AudioViewHolder holder = null;
        // A null convertView means a fresh row: it is inflated, and its two text views are looked
        // up once and kept in the tag for later binds.
        if (convertView == null) {
            holder = new AudioViewHolder();
            convertView = inflater.inflate(R.layout.item_audio_list, null);
            holder.titleText = (TextView) convertView.findViewById(R.id.audio_name);
            holder.artistText = (TextView) convertView.findViewById(R.id.audio_artist);
            convertView.setTag(holder);
        } else {
            holder = (AudioViewHolder) convertView.getTag();
        }
        holder.titleText.setText(items.get(position).getDisplayName());
        // Durations under one hour (3,600,000 ms) use mm:ss and longer ones use H:mm:ss. For
        // example, 125,000 ms shows "02:05" and 3,725,000 ms shows "1:02:05".
        holder.artistText.setText((items.get(position).duration < 60 * 60 * 1000 ? shortTimeFormat
                : longTimeFormat).format(items.get(position).duration));
        // Both colors are set on every bind, because a reused row could still carry the highlight
        // from another position.
        if (getSelectedPosition() != -1 && getSelectedPosition() == position) {
            holder.titleText.setTextColor(context.getResources().getColor(R.color.title_bar_bg));
            holder.artistText.setTextColor(context.getResources().getColor(R.color.title_bar_bg));
        } else {
            holder.titleText.setTextColor(context.getResources().getColor(R.color.music_name_color));
            holder.artistText.setTextColor(context.getResources().getColor(R.color.music_artist_color));
        }
        return convertView;
    }

    static final class AudioViewHolder {
        public TextView titleText;
        public TextView artistText;
    }
}
