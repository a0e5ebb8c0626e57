/*
 * Stand-in for DiscreteScrollView (com.yarolegovich.discretescrollview, which no registry here
 * serves): a horizontal RecyclerView whose items snap to the centre, the centred one being the
 * current item, with the item transformer applied while it scrolls and listeners told of the
 * scroll and of each new current item.
 */
package com.yarolegovich.discretescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

import java.util.ArrayList;
import java.util.List;

public class DiscreteScrollView extends RecyclerView {
    private final List<OnItemChangedListener> itemChangedListeners = new ArrayList<>();
    private final List<ScrollStateChangeListener> scrollStateListeners = new ArrayList<>();
    private SnapHelper snapHelper = new PagerSnapHelper();
    private ScaleTransformer itemTransformer;
    private int itemTransitionTimeMillis = 150;
    private int currentItem = NO_POSITION;

    public DiscreteScrollView(Context context) {
        this(context, null);
    }

    public DiscreteScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A plain LinearLayoutManager, a SnapHelper and centring padding stand in for the
        // library's own layout manager; setLayoutManager is not overridden here, so a caller can
        // replace the manager and break the LinearLayoutManager casts below, whereas the library's
        // view throws when setLayoutManager is called.
        setLayoutManager(new LinearLayoutManager(context, HORIZONTAL, false));
        setClipToPadding(false);
        snapHelper.attachToRecyclerView(this);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == SCROLL_STATE_IDLE) {
                    updateCurrentItem();
                    for (ScrollStateChangeListener listener : scrollStateListeners) {
                        listener.onScrollEnd(holderAt(currentItem), currentItem);
                    }
                } else if (newState == SCROLL_STATE_DRAGGING) {
                    for (ScrollStateChangeListener listener : scrollStateListeners) {
                        listener.onScrollStart(holderAt(currentItem), currentItem);
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                applyTransformer();
                ViewHolder holder = holderAt(currentItem);
                if (dx == 0 || holder == null || holder.itemView.getWidth() == 0) {
                    return;
                }
                float offset = centreOffset(holder.itemView);
                int newPosition = offset > 0 ? currentItem - 1 : offset < 0 ? currentItem + 1 : currentItem;
                for (ScrollStateChangeListener listener : scrollStateListeners) {
                    listener.onScroll(offset, currentItem, newPosition, holderAt(currentItem), holderAt(newPosition));
                }
            }
        });
    }

    /** With slide on fling a fling may pass several items, otherwise it moves one item at most. */
    public void setSlideOnFling(boolean slideOnFling) {
        snapHelper.attachToRecyclerView(null);
        snapHelper = slideOnFling ? new LinearSnapHelper() : new PagerSnapHelper();
        snapHelper.attachToRecyclerView(this);
    }

    /** The time a smooth scroll takes per item passed. */
    public void setItemTransitionTimeMillis(int millis) {
        itemTransitionTimeMillis = millis;
    }

    /**
     * Takes only a ScaleTransformer, where the library accepts any DiscreteScrollItemTransformer.
     */
    public void setItemTransformer(ScaleTransformer transformer) {
        itemTransformer = transformer;
        applyTransformer();
    }

    public void addOnItemChangedListener(OnItemChangedListener<?> listener) {
        itemChangedListeners.add(listener);
    }

    public void addScrollStateChangeListener(ScrollStateChangeListener<?> listener) {
        scrollStateListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    @Override
    public void scrollToPosition(int position) {
        currentItem = position;
        ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, 0);
    }

    @Override
    public void smoothScrollToPosition(int position) {
        View child = getChildAt(0);
        final int itemWidth = child == null ? 1 : Math.max(1, child.getWidth());
        LinearSmoothScroller scroller = new LinearSmoothScroller(getContext()) {
            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                return (boxStart + boxEnd) / 2 - (viewStart + viewEnd) / 2;
            }

            @Override
            protected int calculateTimeForScrolling(int dx) {
                return Math.max(1, itemTransitionTimeMillis * dx / itemWidth);
            }
        };
        scroller.setTargetPosition(position);
        getLayoutManager().startSmoothScroll(scroller);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        View child = getChildAt(0);
        if (child != null) {
            // Padding of half the free width lets the first and the last item reach the centre.
            int padding = Math.max(0, (getWidth() - child.getWidth()) / 2);
            if (padding != getPaddingLeft()) {
                setPadding(padding, getPaddingTop(), padding, getPaddingBottom());
                if (currentItem != NO_POSITION) {
                    ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(currentItem, 0);
                }
                super.onLayout(changed, l, t, r, b);
            }
        }
        applyTransformer();
        if (getScrollState() == SCROLL_STATE_IDLE) {
            updateCurrentItem();
        }
    }

    private float centreOffset(View child) {
        return ((child.getLeft() + child.getRight()) / 2f - getWidth() / 2f) / child.getWidth();
    }

    private void applyTransformer() {
        if (itemTransformer == null) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getWidth() > 0) {
                itemTransformer.transformItem(child, centreOffset(child));
            }
        }
    }

    private void updateCurrentItem() {
        View centred = getLayoutManager() == null ? null : snapHelper.findSnapView(getLayoutManager());
        if (centred == null) {
            return;
        }
        int position = getChildAdapterPosition(centred);
        if (position != NO_POSITION && position != currentItem) {
            currentItem = position;
            for (OnItemChangedListener listener : itemChangedListeners) {
                listener.onCurrentItemChanged(holderAt(position), position);
            }
        }
    }

    private ViewHolder holderAt(int position) {
        return position == NO_POSITION ? null : findViewHolderForAdapterPosition(position);
    }

    public interface OnItemChangedListener<T extends ViewHolder> {
        void onCurrentItemChanged(@Nullable T viewHolder, int adapterPosition);
    }

    public interface ScrollStateChangeListener<T extends ViewHolder> {
        void onScrollStart(@NonNull T currentItemHolder, int adapterPosition);

        void onScrollEnd(@NonNull T currentItemHolder, int adapterPosition);

        void onScroll(float scrollPosition, int currentPosition, int newPosition, @Nullable T currentHolder, @Nullable T newCurrent);
    }
}
