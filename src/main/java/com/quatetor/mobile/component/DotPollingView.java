/*
 * Draws DOT_COUNT dots across its width and advances the lit one with a Runnable that reposts
 * itself. The loop starts when the view becomes shown and is cancelled on each visibility change
 * and on detach, so at most one loop is queued.
 */
package com.quatetor.mobile.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Loading indicator: a row of dots, one of them lit, the lit dot moving on every 300 ms while the
 * view is shown.
 */
public class DotPollingView extends View {
    private static final int DOT_COUNT = 5;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int litIndex;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            // Wraps after the last dot: index 4 goes back to 0.
            litIndex = (litIndex + 1) % DOT_COUNT;
            invalidate();
            postDelayed(this, 300);
        }
    };

    public DotPollingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (8 * getResources().getDisplayMetrics().density);
        // There are nine slots of 8 dp each (five dots and four gaps), so the preferred size is 72
        // by 8 dp.
        setMeasuredDimension(resolveSize(size * (DOT_COUNT * 2 - 1), widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float step = getWidth() / (float) (DOT_COUNT * 2 - 1);
        float radius = Math.min(step, getHeight()) / 2f;
        for (int i = 0; i < DOT_COUNT; i++) {
            paint.setColor(i == litIndex ? Color.WHITE : Color.GRAY);
            // Dot i sits in slot 2i, centred half a slot in, and the odd slots are the gaps.
            canvas.drawCircle(step * i * 2 + step / 2f, getHeight() / 2f, radius, paint);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Removing first keeps repeated visibility callbacks from starting a second loop; isShown
        // also requires every ancestor to be visible.
        removeCallbacks(poll);
        if (visibility == VISIBLE && isShown()) {
            postDelayed(poll, 300);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(poll);
        super.onDetachedFromWindow();
    }
}
