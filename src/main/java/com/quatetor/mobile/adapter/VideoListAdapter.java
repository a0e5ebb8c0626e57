package com.quatetor.mobile.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.quatetor.mobile.component.StickyListView;
import com.torsavel.mobile.R;
import com.torsavel.mobile.bean.ConnectionConfig;
import com.torsavel.mobile.bean.MediaLibrary;
import com.torsavel.mobile.ui.adapter.ViewHolder;

import java.io.File;
import java.util.List;

/**
 * Two binding modes are picked by setViewType. Mode 0 binds a thumbnail per item. Mode 1 binds
 * section headers (viewType 1) and video rows (viewType 0). viewType also serves as the row view type.
 */
public class VideoListAdapter extends BaseListAdapter<ConnectionConfig> implements StickyListView.StickyCallback {
    private VideoItemListener listener;
    private int viewType;
    /**
     * Swaps the list and refreshes at once.
     */
    public void setVideos(List<ConnectionConfig> videos) {
        this.items = videos;
        notifyDataSetChanged();
    }

    public VideoListAdapter(Context context, List<ConnectionConfig> items, int resId) {
        // Keeps the application context, so Glide.with(context) ties loads to the application
        // lifecycle rather than a screen's.
        super(context.getApplicationContext(), items, resId);
    }

    @Override
    public void bindView(final ViewHolder holder, final ConnectionConfig item) {
        if(viewType == 0) {
            // Placeholder first so a recycled view, or an item with a null path, does not keep an
            // older image. item.image must not be null in this mode.
            Glide.with(context).clear((View) holder.findView(R.id.id_item_image));
            holder.setImageResource(R.id.id_item_image, R.drawable.pictures_no);
            View outerView = holder.findView(R.id.id_item_image);
            ImageView imageView = (ImageView) outerView;
            File file=null;
            if(!(null ==item.image.path)) {
                file = new File(item.image.path);
            }
            if(file !=null){
                RequestBuilder<Drawable> requestBuilder = Glide.with(context).load(file).diskCacheStrategy(DiskCacheStrategy.ALL);
                requestBuilder =requestBuilder.centerCrop();
                requestBuilder.into(imageView);
            }

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (listener != null) {
                        // Mode 0 reports the adapter position. Mode 1 rows report item.index
                        // instead.
                        listener.onVideoClick(holder.getPosition());
                    }
                }
            });
        }else if(viewType == 1) {
            // View types other than 0 and 1 bind nothing, leaving the recycled row as it was.
            if(item.viewType == 1) {
                holder.setText(R.id.tv_section_list, item.sectionLabel);
                holder.findView(R.id.tv_section_list).setVisibility(View.VISIBLE);
                holder.findView(R.id.rl_video_list).setVisibility(View.GONE);
                holder.findView(R.id.item_margin_bottom).setVisibility(View.GONE);
            }else if(item.viewType == 0) {
                holder.findView(R.id.tv_section_list).setVisibility(View.GONE);
                holder.findView(R.id.rl_video_list).setVisibility(View.VISIBLE);
                // The divider shows only when showDivider > 0 and this is not the last row. The
                // bottom margin shows only on the last row, so with 5 rows only position 4 gets
                // it.
                holder.findView(R.id.item_divider_list).setVisibility(item.showDivider >0 && holder.getPosition() != getCount() - 1 ?View.VISIBLE: View.GONE);
                holder.findView(R.id.item_margin_bottom).setVisibility(holder.getPosition() != getCount() - 1? View.GONE:View.VISIBLE);
                holder.findView(R.id.rl_video_list).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onVideoClick(item.index);
                        }
                    }
                });
                Glide.with(context).clear((View) holder.findView(R.id.item_video_list_imageView));
                holder.setImageResource(R.id.item_video_list_imageView, R.drawable.pictures_no);
                MediaLibrary.Album image = item.image;
                if(image !=null){
                    File file=null;
                    if(!(null ==image.path)) {
                        file = new File(image.path);
                    }

                    if(file !=null){
                        RequestBuilder<Drawable> requestBuilder = Glide.with(context).load(file).diskCacheStrategy(DiskCacheStrategy.ALL);
                        requestBuilder =requestBuilder.centerCrop();
                        requestBuilder.into((ImageView) holder.findView(R.id.item_video_list_imageView));
                    }

                    holder.findView(R.id.item_video_list_imageView).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onVideoClick(item.index);
                            }
                        }
                    });
                    holder.setText(R.id.item_name_textView, image.displayName);
                    // image.size is shown through formatFileSize, as a byte size.
                    holder.setText(R.id.item_duration_textView, Formatter.formatFileSize(context, Long.valueOf(image.size)));

                }
            }
        }
    }
    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    @Override
    public int getItemViewType(int position) {
        // View types must be 0 or 1 to fit getViewTypeCount, which limits viewType to those values.
        return getItem(position).viewType;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public void setListener(VideoItemListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isSectionHeader(int position) {
        // StickyListView passes the view type: viewType 1 rows are the section headers.
        if(position == 1){
            return true;
        } else {
            return false;
        }
    }

    public interface VideoItemListener {
        void onVideoClick(int position);
    }
}
