/*
 * Draws a circular progress ring: a solid track circle, a gradient arc that grows clockwise from
 * the top, and the percentage as text in the middle. The constructor reads three optional styled
 * attributes for track color, arc color and ring width, then sets up one paint for the ring and
 * one for the text. onMeasure makes the view square, and onDraw relies on that by taking the
 * center from the width alone. Setters change fields or paints and call invalidate, so the next
 * onDraw picks up the change.
 */
package com.torsavel.mobile.component.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import app.resource.StyleableRes;

public class CircleProgressBar extends View {

    //第一颜色（圆环）
    private int firstColor;
    //总进度
    private int maxProgress = 100;
    //当前进度
    private int progress = 0;
    //画笔对象
    private Paint progressPaint;
    //圆弧扫描角度
    private float sweepAngle;
    // 圆环宽度
    private int circleWidth;
    // 渐变色数组
    private int[] gradientColors = new int[] { Color.parseColor("#27B197"),
            Color.parseColor("#00A6D5") };

    // 文本部分
    private Paint textPaint;

    // 第二颜色(圆弧)
    private int secondColor;

    private void drawProgressArc(Canvas canvas, int center, int radius) {
        // The paint is shared with the arc, so the gradient left from the previous frame has to be
        // cleared before the track is drawn.
        progressPaint.setShader(null);
        progressPaint.setColor(firstColor);
        progressPaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(center, center, radius, progressPaint);

        // 渐变从左上到右下
        RectF oval1 = new RectF(center - radius, center - radius, center + radius, center + radius);
        // The gradient runs diagonally from (circleWidth, circleWidth) to the measured size minus
        // circleWidth, and is mirrored beyond those two points.
        LinearGradient linearGradient = new LinearGradient(circleWidth, circleWidth, getMeasuredWidth() - circleWidth ,
                getMeasuredHeight() - circleWidth, gradientColors, null, Shader.TileMode.MIRROR);
        progressPaint.setShader(linearGradient);
        progressPaint.setShadowLayer(10,10,10,Color.RED);
        // While a shader is set it supplies the arc's colors, so only the alpha of secondColor
        // shows.
        progressPaint.setColor(secondColor);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        // Example: progress 25 of 100 gives a sweep of 90 degrees, a quarter of the ring.
        sweepAngle = progress * 360.0f / maxProgress * 1.0f;
        canvas.drawArc(oval1, -90, sweepAngle, false, progressPaint); // 根据进度画圆弧，从圆心正上方（-90度）开始
    }

    private void drawProgressText(Canvas canvas, int center, int radius) {
        float progressRate = progress * 100.0f / maxProgress;
        // Formats with the default locale, so the decimal separator follows the device; progress
        // 37 shows as 37.0% where the separator is a dot.
        String progressText = String.format("%.1f",progressRate * 1.0f)+"%";
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(40);
        textPaint.setStrokeWidth(0);
        Rect progressBounds = new Rect();
        textPaint.getTextBounds(progressText, 0, progressText.length(), progressBounds);
        Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();
        // Moves the baseline so the font box is centered on the circle. Example: top -38 and
        // bottom 10 give 48 / 2 - 10 = 14, so the box spans center - 24 to center + 24.
        int baseLine = center + (fm.bottom - fm.top) / 2 - fm.bottom;
        canvas.drawText(progressText, center, baseLine, textPaint);
    }

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        //依据自定义属性配置控件显示样式
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, StyleableRes.circleProgressBar, defStyleAttr, 0);
        // Only attributes present in the set are visited. Any attribute not given keeps the
        // default assigned below.
        firstColor = Color.LTGRAY;
        secondColor = Color.BLUE;
        // Default ring width is 6 dp, which is 12 px at density 2.
        circleWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        int n = typedArray.getIndexCount();
        for (int i = 0; i < n; i++) {
            int attr = typedArray.getIndex(i);
            if (attr == StyleableRes.circleProgressBar_firstColor) {
                firstColor = typedArray.getColor(attr, Color.LTGRAY);
            } else if (attr == StyleableRes.circleProgressBar_secondColor) {
                secondColor = typedArray.getColor(attr, Color.BLUE);
            } else if (attr == StyleableRes.circleProgressBar_circleWidth) {
                circleWidth = typedArray.getDimensionPixelSize(attr, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()));
            }
        }
        // Released right after the attributes are read, because a TypedArray must be recycled once
        // it is no longer needed.
        typedArray.recycle();

        //初始化圆弧画笔
        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);//设置画笔抗锯齿

        progressPaint.setDither(true);//设置画笔的抖动

        // The stroke width is set here from the attribute, and afterwards only setCircleWidth
        // changes it.
        progressPaint.setStrokeWidth(circleWidth);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius subtracts half the stroke so the ring stays inside the view. Example: width
        // 200 and circleWidth 12 give center 100 and radius 94, so the stroke spans 88 to 100 from
        // the center.
        int center = getWidth() / 2;
        //获取圆心的x坐标
        int radius = center - circleWidth / 2;
        //圆环的半径
        drawProgressArc(canvas, center, radius);
        drawProgressText(canvas, center, radius);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Only the sizes are read, not the modes, and both sides take the smaller one; for
        // example, 300 by 200 measures as 200 by 200.
        setMeasuredDimension(Math.min(width, height), Math.min(width, height));
    }

    public void setCircleWidth(int circleWidth) {
        // Takes the width in dp and converts it to pixels, whereas the styled attribute already
        // arrives in pixels.
        this.circleWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, circleWidth, getResources().getDisplayMetrics());
        progressPaint.setStrokeWidth(this.circleWidth);
        invalidate();
    }

    public void setColorArray(int[] colorArray) {
        // Used as it is for the next arc's LinearGradient, which needs at least two colors.
        this.gradientColors = colorArray;
        invalidate();
    }

    public void setFirstColor(int firstColor) {
        this.firstColor = firstColor;
        // drawProgressArc sets the paint color from the field on every draw, so the field is the
        // value that takes effect.
        progressPaint.setColor(firstColor);
        invalidate();
    }

    public void setProgress(int progress) {
        // Treats the argument as a percentage, scales it to maxProgress and clamps the result to
        // 0..100. maxProgress stays 100 because nothing in this class reassigns it, so 50 stays 50
        // and 150 becomes 100.
        int currentProgress = progress * maxProgress / 100;
        if (currentProgress < 0) {
            currentProgress = 0;
        }
        if (currentProgress > 100){
            currentProgress = 100;
        }

        this.progress = currentProgress;
        //强制重绘
        invalidate();
    }

    public void setSecondColor(int secondColor) {
        this.secondColor = secondColor;
        progressPaint.setColor(secondColor);
        invalidate();
    }
}
