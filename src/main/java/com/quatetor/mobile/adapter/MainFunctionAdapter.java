/*
 * Shows function entries, each with an icon and a label, and forwards a tapped entry to a
 * FunctionClickListener. Rows are reused through a FunctionViewHolder kept in the view tag. The
 * click listener is replaced on each bind so that it carries the current entry. A null function
 * list is treated as empty.
 */
package com.quatetor.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quatetor.mobile.bean.FuncMode;
import com.torsavel.mobile.R;

import java.util.List;

public class MainFunctionAdapter extends BaseAdapter {
    List<FuncMode> functions;
    private LayoutInflater inflater;
    private Context context;

    private FunctionClickListener listener;

    public MainFunctionAdapter(Context context, List<FuncMode> functions) {
        this.context = context;
        this.functions = functions;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setListener(FunctionClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the view shows nothing.
        if (functions == null)
            return 0;
        else
            return functions.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for a null list, matching the zero count from getCount.
        if (functions == null)
            return null;
        else
            return functions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        FunctionViewHolder holder = null;
        if (convertView == null) {
            holder = new FunctionViewHolder();
            convertView = inflater.inflate(R.layout.item_main_function, null);
            holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.root_layout);
            holder.icon = (ImageView) convertView.findViewById(R.id.function_imageView);
            holder.titleText = (TextView) convertView.findViewById(R.id.function_name);
            convertView.setTag(holder);
        } else {
            holder = (FunctionViewHolder) convertView.getTag();
        }
        // The cast holds because getItem returns elements of the FuncMode list.
        final FuncMode function = (FuncMode) getItem(position);
        holder.icon.setImageResource(function.iconResId);
        holder.titleText.setText(function.label);

        // The listener is set on the whole row view rather than on rootLayout. It checks for a
        // null FunctionClickListener at tap time, so setListener may be called at any point.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (listener != null) {
                    listener.onFunctionClick(function);
                }
            }
        });
        return convertView;
    }

    static final class FunctionViewHolder {
        public RelativeLayout rootLayout;
        public ImageView icon;
        public TextView titleText;
    }

    public interface FunctionClickListener {
        void onFunctionClick(FuncMode funcMode);
    }

}
