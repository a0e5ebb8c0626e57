/*
 * Draws a blue line up to the progress point, the percentage text right after it, and a grey line
 * for the rest, all along the vertical centre. setProgress clamps to 0..max and redraws; max stays
 * 100, as nothing sets it.
 */
package com.quatetor.mobile.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal bar with the percentage written where the reached part ends.
 */
public class NumberProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int max = 100;
    private int progress;

    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setProgress(int progress) {
        // Out-of-range values are clamped: 150 gives 100 and -5 gives 0.
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height fits one line of text plus the vertical padding.
        int height = (int) (paint.getFontSpacing() + getPaddingTop() + getPaddingBottom());
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text = progress + "%";
        float textWidth = paint.measureText(text);
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - textWidth;
        float reached = getPaddingLeft() + width * progress / max;
        float centerY = getHeight() / 2f;
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.rgb(0x3F, 0x9B, 0xF6));
        canvas.drawLine(getPaddingLeft(), centerY, reached, centerY, paint);
        // Subtracting half of descent plus ascent centres the glyphs on centerY.
        canvas.drawText(text, reached, centerY - (paint.descent() + paint.ascent()) / 2, paint);
        paint.setColor(Color.rgb(0xCC, 0xCC, 0xCC));
        canvas.drawLine(reached + textWidth, centerY, getWidth() - getPaddingRight(), centerY, paint);
    }
}
