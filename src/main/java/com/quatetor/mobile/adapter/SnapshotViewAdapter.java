/*
 * Shows album previews in a RecyclerView. The row count comes from the snapshots list, while each
 * row's image path is read from AppState.images at the same position. onBindViewHolder cancels the
 * holder's earlier Glide request, starts a 200 by 200 centre-cropped bitmap load into a
 * CustomTarget kept on the holder, and wires the optional click listener to report the bound
 * position.
 */
package com.quatetor.mobile.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.quatetor.mobile.common.AppState;
import com.torsavel.mobile.R;
import com.torsavel.mobile.bean.MediaLibrary;

import java.util.List;

public class SnapshotViewAdapter extends RecyclerView.Adapter<SnapshotViewAdapter.ViewHolder> {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Only its size is used here, for getItemCount.
     */
    private List<MediaLibrary.Album> snapshots;
    private RecyclerView recyclerView;
    /**
     * Must be set before rows are bound; rows bound while it is null get no click listener.
     */
    private OnItemClickListener itemClickListener;

    public SnapshotViewAdapter(Context context, List<MediaLibrary.Album> snapshots) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.snapshots = snapshots;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The image path comes from AppState.images at the same position, not from
        // snapshots. Since the count comes from snapshots, images must have at least as
        // many entries.
        Glide.with(context).clear(holder.previewTarget);
        // override(200, 200) with centerCrop decodes a small square bitmap, and
        // DiskCacheStrategy.RESOURCE caches that transformed result on disk rather than the source
        // file.
        holder.previewTarget = Glide.with(context)
                .asBitmap()
                .load(AppState.images.get(position).path)
                .override(200, 200)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .centerCrop().into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
            @Override
            public void onLoadCleared(@Nullable Drawable drawable) {
                // When Glide clears the load, the view drops the bitmap, since Glide may reuse it
                // afterwards.
                holder.previewImage.setImageDrawable(null);

            }

            @Override
            public void onResourceReady(@NonNull Bitmap bitmap, @Nullable com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                holder.previewImage.setImageBitmap(bitmap);
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
            }
        });
        if(null != this.itemClickListener) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the position this row was bound at.
                    itemClickListener.onItemClick(holder.itemView, position);
                }
            });
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_snapshot_preview, parent, false);
        ViewHolder holder = new ViewHolder(view);
        // previewImage is looked up once here and kept on the holder, so binds skip findViewById.
        holder.previewImage = (ImageView) view.findViewById(R.id.item_preview_image);
        return holder;
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        return this.snapshots.size();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView previewImage;
        /**
         * The request running for this holder, replaced on each bind after the old one is cleared.
         */
        com.bumptech.glide.request.target.CustomTarget<Bitmap> previewTarget;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
