/*
 * Binds PlaybackSlot rows for a list adapter in one of two layouts picked by setViewType. viewType
 * 0 shows each video row as a left and right pair (firstItem, secondItem), while viewType 1 shows
 * one video per row with its name. In both layouts a slot with itemId 1 is a section header that
 * shows only its label, and itemId 0 is a video row. getItemViewType returns that itemId, so
 * header views and video views are recycled apart. Thumbnails load through Glide, and taps on a
 * video go to the VideoSelectListener set with setVideoSelectListener.
 */
package com.quatetor.mobile.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.quatetor.mobile.component.StickyListView;
import com.torsavel.mobile.R;
import com.torsavel.mobile.bean.MediaLibrary;
import com.torsavel.mobile.bean.PlaybackSlot;
import com.torsavel.mobile.ui.adapter.ViewHolder;
import com.torsavel.mobile.ui.adapter.ViewHolderAdapter;

import java.io.File;
import java.util.List;

public class MediaListAdapter extends ViewHolderAdapter<PlaybackSlot> implements StickyListView.StickyCallback {

    /**
     * Read when a tap happens, not when the row is bound, so a listener set after rows are bound
     * still receives taps; while it is null, taps are dropped.
     */
    private VideoSelectListener videoSelectListener;
    /**
     * 0 selects the paired grid layout and 1 the single-column list; the field starts at 0, and
     * any other value leaves rows unbound by convert.
     */
    private int viewType;

    public MediaListAdapter(Context context, List<PlaybackSlot> dataSet, int layoutId) {
        // Only the application context is kept, so the Glide requests made in convert follow the
        // application's lifetime rather than an activity's.
        super(context.getApplicationContext(), dataSet, layoutId);
    }

    @Override
    public void convert(final ViewHolder holder, final PlaybackSlot item) {
        if (this.viewType == 0) {//media list table
            if (item.itemId == 1) {
                holder.setText(R.id.tv_section_chart, item.label);
                holder.findView(R.id.tv_section_chart).setVisibility(View.VISIBLE);
                holder.findView(R.id.ll_video_chart).setVisibility(View.GONE);
                holder.findView(R.id.item_divider_chart1).setVisibility(View.GONE);
                holder.findView(R.id.item_divider_chart2).setVisibility(View.GONE);
            } else if (item.itemId == 0) {
                holder.findView(R.id.tv_section_chart).setVisibility(View.GONE);
                holder.findView(R.id.ll_video_chart).setVisibility(View.VISIBLE);

                // INVISIBLE rather than GONE keeps the empty half's space in the row, so the other
                // half keeps its place and width.
                holder.findView(R.id.video_left).setVisibility(item.firstItem == null ? View.INVISIBLE : View.VISIBLE);
                holder.findView(R.id.video_right).setVisibility(item.secondItem == null ? View.INVISIBLE : View.VISIBLE);
                holder.findView(R.id.item_divider_chart1).setVisibility(item.mode > 2 ? View.VISIBLE : View.GONE);
                // The bottom divider shows only on the final row: with getCount() 10 it is visible
                // at position 9 and gone at positions 0 through 8.
                holder.findView(R.id.item_divider_chart2).setVisibility(holder.getPosition() != getCount() - 1 ? View.GONE : View.VISIBLE);
                // Listeners are replaced on every bind so a recycled view reports the slot it now
                // shows, not the one it showed before.
                holder.findView(R.id.video_left).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (videoSelectListener != null) {
                            videoSelectListener.onVideoSelected(item.firstItem);
                        }
                    }
                });
                holder.findView(R.id.video_right).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (videoSelectListener != null) {
                            videoSelectListener.onVideoSelected(item.secondItem);
                        }
                    }
                });

                //first
                holder.setImageResource(R.id.item_video_imageView_left, R.drawable.pictures_no);
                // Both images are reset to the placeholder before any load, so a recycled view
                // never keeps the previous slot's picture while the new one loads or when a side
                // is empty.
                holder.setImageResource(R.id.item_video_imageView_right, R.drawable.pictures_no);
                if (item.firstItem != null) {
                    // If thumbnailPath names an existing file, it is loaded; otherwise videoPath is
                    // loaded.
                    if (new File(item.firstItem.thumbnailPath).exists()) {
                        Glide.with((super.context)).load(item.firstItem.thumbnailPath).centerCrop().into((ImageView) holder.findView(R.id.item_video_imageView_left));
                    } else {
                        // Without a thumbnail file, Glide is given the video file itself and draws
                        // a frame taken from it.
                        Glide.with((super.context)).load(item.firstItem.videoPath).centerCrop().into((ImageView) holder.findView(R.id.item_video_imageView_left));
                    }
                    holder.setText(R.id.item_duration_textView_left, item.firstTime);
                }

                if (item.secondItem != null) {
                    if (new File(item.secondItem.thumbnailPath).exists()) {
                        Glide.with(super.context).load(item.secondItem.thumbnailPath).centerCrop().into((ImageView) holder.findView(R.id.item_video_imageView_right));
                    } else {
                        Glide.with(super.context).load(item.secondItem.videoPath).centerCrop().into((ImageView) holder.findView(R.id.item_video_imageView_right));
                    }
                    holder.setText(R.id.item_duration_textView_right, item.secondTime);
                }
            }
        } else if (this.viewType == 1) {///media list
            if (item.itemId == 1) {
                holder.setText(R.id.tv_section_list, item.label);
                holder.findView(R.id.tv_section_list).setVisibility(View.VISIBLE);
                holder.findView(R.id.rl_video_list).setVisibility(View.GONE);
                holder.findView(R.id.item_margin_bottom).setVisibility(View.GONE);
            } else if (item.itemId == 0) {
                holder.findView(R.id.tv_section_list).setVisibility(View.GONE);
                holder.findView(R.id.rl_video_list).setVisibility(View.VISIBLE);

                // The list divider uses a lower threshold than the grid divider: any mode above 0
                // shows it.
                holder.findView(R.id.item_divider_list).setVisibility(item.mode > 0 ? View.VISIBLE : View.GONE);
                // As with the grid's bottom divider, the bottom margin appears only on the last
                // row.
                holder.findView(R.id.item_margin_bottom).setVisibility(holder.getPosition() != getCount() - 1 ? View.GONE : View.VISIBLE);

                holder.findView(R.id.rl_video_list).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (videoSelectListener != null) {
                            videoSelectListener.onVideoSelected(item.firstItem);
                        }
                    }
                });

                //firstItem
                holder.setImageResource(R.id.item_video_list_imageView, R.drawable.pictures_no);
                if (item.firstItem != null) {
                    if (new File(item.firstItem.thumbnailPath).exists()) {
                        Glide.with((super.context)).load(item.firstItem.thumbnailPath).centerCrop().into((ImageView) holder.findView(R.id.item_video_list_imageView));
                    } else {
                        Glide.with((super.context)).load(item.firstItem.videoPath).centerCrop().into((ImageView) holder.findView(R.id.item_video_list_imageView));
                    }
                    holder.setText(R.id.item_name_textView, item.firstItem.displayName);
                    holder.setText(R.id.item_duration_textView, item.firstTime);
                }
            }
        }
    }

    /**
     * Takes effect on the next bind; rows already on screen keep their layout until they are bound
     * again.
     */
    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public void setVideoSelectListener(VideoSelectListener videoSelectListener) {
        this.videoSelectListener = videoSelectListener;
    }

    @Override
    public int getItemViewType(int position) {
        // The itemId must be 0 or 1 to stay below the count returned by getViewTypeCount.
        return getItem(position).itemId;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isSectionHeader(int position) {
        // StickyListView passes the view type: type 1 (itemId 1) rows are the section headers.
        return position == 1;
    }

    /**
     * Receives the MediaLibrary.Video of the tapped view: firstItem for the left half or the list
     * row, secondItem for the right half.
     */
    public interface VideoSelectListener {
        void onVideoSelected(MediaLibrary.Video video);
    }
}
