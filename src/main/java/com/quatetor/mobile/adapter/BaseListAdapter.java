/*
 * Generic base for list adapters: the subclass supplies a layout id and implements bindView.
 * getView gets a ViewHolder from ViewHolder.obtain for each position and then calls bindView with
 * that holder and the item at that position. Item ids are the positions.
 */
package com.quatetor.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torsavel.mobile.ui.adapter.ViewHolder;

import java.util.List;

public abstract class BaseListAdapter<T> extends BaseAdapter {
    protected Context context;
    protected LayoutInflater inflater;
    protected List<T> items;
    protected final int layoutId;

    public BaseListAdapter(Context ctx, List<T> data, int resId) {
        super();
        this.context = ctx;
        this.inflater = LayoutInflater.from(ctx);
        this.items = data;
        this.layoutId = resId;
    }

    private ViewHolder createHolder(int position, View convertView, ViewGroup parent) {
        return ViewHolder.obtain(this.context, convertView, parent, this.layoutId, position);
    }

    public int getCount() {
        return this.items.size();
    }

    public T getItem(int position) {
        return this.items.get(position);
    }

    /**
     * Binding is skipped when position is not below getCount, and the holder's view is then
     * returned unbound.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = createHolder(position, convertView, parent);
        if (position < getCount()) {
            bindView(holder, getItem(position));
        }
        return holder.getItemView();
    }

    public abstract void bindView(ViewHolder viewHolder, T t);

    public long getItemId(int position) {
        return (long) position;
    }
}
