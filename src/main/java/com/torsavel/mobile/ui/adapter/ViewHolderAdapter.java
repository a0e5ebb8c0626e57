/*
 * Base adapter that serves rows from a caller-supplied List, inflating each row from one layout
 * resource and reusing recycled rows through ViewHolder.obtain. Subclasses only implement convert
 * to fill a row's views from its item.
 */
package com.torsavel.mobile.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class ViewHolderAdapter<T> extends BaseAdapter {

	protected Context context;
	protected LayoutInflater inflater;
	protected List<T> items;
	protected final int layoutRes;

	public ViewHolderAdapter(Context context, List<T> items, int layoutRes) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.items = items;
		this.layoutRes = layoutRes;
	}

	/**
	 * This method is where you should write your logic to fill the convertView
	 */
	public abstract void convert(ViewHolder holder, T item);

	private ViewHolder getHolder(int position, View convertView, ViewGroup parent) {
		return ViewHolder.obtain(context, convertView, parent, layoutRes, position);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so an item's id changes when earlier items are inserted or
		// removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = getHolder(position, convertView, parent);
		// The holder is obtained before this check, so a position at or past items.size() returns
		// an unfilled row instead of throwing from items.get.
		if (position < getCount()) {
			convert(holder, getItem(position));
		}
        return holder.getItemView();
	}
}
