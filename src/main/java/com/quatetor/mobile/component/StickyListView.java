/*
 * After the rows are drawn, draws a copy of the nearest section header at or above the first
 * visible row over the top of the list. The adapter supplies the header view, which is measured
 * and laid out off-screen and cached with its position. The cache is dropped when the adapter or
 * its data changes. The next visible header limits how low the copy may sit, which moves the copy
 * up as that header scrolls in. An optional shadow fades below it.
 */
package com.quatetor.mobile.component;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that keeps the section header of the rows on screen pinned at its top; the next header
 * pushes it up. The adapter says through StickyCallback which view type is a header.
 */
public class StickyListView extends ListView {

    public interface StickyCallback {
        boolean isSectionHeader(int viewType);
    }

    private final GradientDrawable shadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0x40000000, 0x00000000});
    private boolean shadowVisible = true;
    private View pinnedView;
    /**
     * This is the adapter position the cached pinnedView was made for; -1 forces a fresh getView
     * at the next draw.
     */
    private int pinnedPosition = -1;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Only the position is cleared; the old view stays until the next draw that pins a
            // header rebuilds it.
            pinnedPosition = -1;
        }

        @Override
        public void onInvalidated() {
            pinnedPosition = -1;
        }
    };

    public StickyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShadowVisible(boolean visible) {
        shadowVisible = visible;
        invalidate();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The observer leaves the old adapter, so that adapter's changes no longer reset the
        // cache.
        if (getAdapter() != null) {
            getAdapter().unregisterDataSetObserver(observer);
        }
        pinnedView = null;
        pinnedPosition = -1;
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
    }

    private boolean isSectionHeader(int position) {
        ListAdapter adapter = getAdapter();
        // Positions include list header views, as the list's own adapter counts them; viewType >=
        // 0 rules those rows out, since HeaderViewListAdapter gives header and footer rows a
        // negative type.
        ListAdapter wrapped = adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
        if (!(wrapped instanceof StickyCallback) || position < 0 || position >= adapter.getCount()) {
            return false;
        }
        int viewType = adapter.getItemViewType(position);
        return viewType >= 0 && ((StickyCallback) wrapped).isSectionHeader(viewType);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int first = getFirstVisiblePosition();
        if (getChildCount() == 0) {
            return;
        }
        int section = first;
        // Walks back from the first visible row to the nearest header at or above it.
        while (section >= 0 && !isSectionHeader(section)) {
            section--;
        }
        // Nothing is pinned above the first header, nor while the first visible row is itself the
        // header and not yet scrolled past the top padding.
        if (section < 0 || (section == first && getChildAt(0).getTop() >= getPaddingTop())) {
            return;
        }
        if (section != pinnedPosition) {
            // A fresh view with no convertView, sized to the content width and its natural height,
            // apart from the list's recycled rows.
            pinnedView = getAdapter().getView(section, null, this);
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            pinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            pinnedView.layout(0, 0, width, pinnedView.getMeasuredHeight());
            pinnedPosition = section;
        }
        int height = pinnedView.getHeight();
        int offset = 0;
        for (int i = 1; i < getChildCount(); i++) {
            if (isSectionHeader(first + i)) {
                // The next visible header pushes the copy up once it comes within one header
                // height. Example: height 40, top padding 0 and the next header at 25 give an
                // offset of -15; at 60, min keeps the offset at 0.
                offset = Math.min(0, getChildAt(i).getTop() - getPaddingTop() - height);
                break;
            }
        }
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
        // The clip adds a quarter of the header height for the shadow, so a 40 px header gets a 10
        // px shadow.
        canvas.clipRect(0, 0, pinnedView.getWidth(), height + (shadowVisible ? height / 4 : 0));
        pinnedView.draw(canvas);
        if (shadowVisible) {
            shadow.setBounds(0, height, pinnedView.getWidth(), height + height / 4);
            shadow.draw(canvas);
        }
        canvas.restore();
    }
}
