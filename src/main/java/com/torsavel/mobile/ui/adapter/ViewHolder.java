package com.torsavel.mobile.ui.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder {

	private final SparseArray<View> views;
	private View itemView;
	private int position;

	private ViewHolder(Context context, ViewGroup parent, int layoutId, int position) {
		this.position = position;
		this.views = new SparseArray<View>();
		this.itemView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		// The holder is stored as the view's tag so that obtain() can recover it when the list
		// hands this view back for reuse.
		this.itemView.setTag(this);
	}

	/**
	 * Returns a new ViewHolder, or the one attached to the recycled view with
	 * its position updated.
	 * 
	 * @param context
	 * @param oldView
	 * @param parent
	 * @param layoutId
	 * @param position
	 * @return a ViewHolder object
	 */
	public static ViewHolder obtain(Context context, View oldView, ViewGroup parent, int layoutId, int position) {
		ViewHolder holder;
		if (oldView == null) {
			holder = new ViewHolder(context, parent, layoutId, position);
		} else {
			// The recycled view must have been created by obtain(); a view without this holder as
			// its tag gives null here or a ClassCastException.
			holder = (ViewHolder) oldView.getTag();
			// Only the position is updated; cached subviews still belong to the same item view and
			// stay valid.
			holder.position = position;
		}

		return holder;
	}

	public View getItemView() {
		return itemView;
	}

	public int getPosition() {
		return position;
	}

	/**
	 * This method returns the subview of itemView with the id parameter you
	 * passed, caching it for later calls
	 */
	@SuppressWarnings("unchecked")
	public <T extends View> T findView(int id) {
		View view = views.get(id);
		if (view == null) {
			view = itemView.findViewById(id);
			views.put(id, view);
		}

		// The cast is unchecked; asking for the wrong view type fails with ClassCastException at
		// the caller's assignment.
		return (T) view;
	}


    public ViewHolder setImageResource(int viewId, int resId) {
        ImageView imgView = findView(viewId);
        imgView.setImageResource(resId);
        return this;
    }

    public ViewHolder setText(int viewId, String str) {
        TextView textView = findView(viewId);
        textView.setText(str);
        return this;
    }


}
