/*
 * Draws a circular progress display: a gray track ring, a green ring swept clockwise from the top
 * in proportion to progress / maxProgress, the progress value with a percent sign in the center,
 * and up to two optional hint lines above and below it. All drawing happens in onDraw from the
 * fields, reusing one Paint and one RectF. setProgress redraws on the UI thread and
 * setProgressNotInUiThread posts the redraw from any thread. The other setters take effect only at
 * the next redraw.
 */
package com.torsavel.mobile.component.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {
	private Context context;

	private int maxProgress = 100;
	private int progress = 0;
	private RectF rect;
	private Paint paint;
	/**
	 * Ring stroke in raw pixels, not scaled by density.
	 */
	private final int strokeWidth = 8;
	private final int spacing = 2;
	private String unit = "%";

	private int textColor = Color.WHITE;
	private int hint1Color = Color.rgb(0x99, 0x99, 0x99);
	private int hint2Color = Color.rgb(0x99, 0x99, 0x99);
	private int trackColor = Color.rgb(0xe9, 0xe9, 0xe9);
	private int progressColor = Color.GREEN;

	private String txtHint1;

	private String txtHint2;

	public int getMaxProgress() {
		return maxProgress;
	}

	public String getmTxtHint1() {
		return txtHint1;
	}

	public String getmTxtHint2() {
		return txtHint2;
	}

	public void setMaxProgress(int maxProgress) {
		this.maxProgress = maxProgress;
	}

	public void setmTxtHint1(String txtHint1) {
		this.txtHint1 = txtHint1;
	}

	public void setmTxtHint2(String txtHint2) {
		this.txtHint2 = txtHint2;
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	public void setProgressNotInUiThread(int progress) {
		this.progress = progress;
		// postInvalidate queues the redraw on the UI thread, so this can be called from a worker
		// thread.
		this.postInvalidate();
	}

	/**
	 * The only constructor takes an AttributeSet, so the view cannot be built from a Context
	 * alone, and no attribute is read from the set.
	 */
	public CircleProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		rect = new RectF();
		paint = new Paint();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		String text = "";
		int textHeight = 0;
		int textWidth = 0;

		int canvasWidth = this.getWidth();
		int canvasHeight = this.getHeight();
		// The drawing square uses the smaller side and stays anchored at the top-left corner, so a
		// wider view leaves empty space on the right.
		if (canvasWidth != canvasHeight) {
			int newCanvasSize = Math.min(canvasWidth, canvasHeight);
			canvasWidth = newCanvasSize;
			canvasHeight = newCanvasSize;
		}
		paint.setAntiAlias(true); // 消除锯齿
		paint.setColor(trackColor);
		canvas.drawColor(Color.TRANSPARENT);
		paint.setStrokeWidth(strokeWidth); // 设置圆环的宽度
		paint.setStyle(Paint.Style.STROKE); // 设置空心
		// Inset by half the 8-px stroke, so the ring's outer edge touches the edges of the square.
		rect.left = strokeWidth / 2; // 左上角x
		rect.top = strokeWidth / 2; // 左上角y
		rect.right = canvasWidth - strokeWidth / 2; // 右下角x
		rect.bottom = canvasHeight - strokeWidth / 2; // 右下角y
		canvas.drawArc(rect, -90, 360, false, paint); // 画上背景圆环
		paint.setColor(progressColor);
		// Example: progress 30 of 100 sweeps 108 degrees.
		canvas.drawArc(rect, -90, ((float) progress / (float) maxProgress)
				* 360, false, paint); // 绘制进度圆环

		paint.setStrokeWidth(2.0f);
		text = progress + unit;

		// Text size is a quarter of the square, so a 200-px square gives 50-px text with its
		// baseline at 125, placing the digits around the center.
		textHeight = canvasHeight / 4;
		paint.setTextSize(textHeight); // 设置字体大小
		paint.setColor(textColor);
		textWidth = (int) paint.measureText(text, 0, text.length());
		// 如果是填充还是描边的类型，使用描边后文字会显得胖一些
		paint.setStyle(Paint.Style.FILL);

		canvas.drawText(text, canvasWidth / 2 - textWidth / 2, canvasHeight / 2
				+ textHeight / 2, paint);

		if (!TextUtils.isEmpty(txtHint1)) {
			paint.setStrokeWidth(2.0f);
			text = txtHint1;

			// Hints use half the main text size and are placed around the quarter and
			// three-quarter heights.
			textHeight = canvasHeight / 8;
			paint.setTextSize(textHeight); // 设置字体大小
			paint.setColor(hint1Color);
			textWidth = (int) paint.measureText(text, 0, text.length());
			// 如果是填充还是描边的类型，使用描边后文字会显得胖一些
			paint.setStyle(Paint.Style.FILL);
			canvas.drawText(text, canvasWidth / 2 - textWidth / 2, canvasHeight
					/ 4 + textHeight / 2, paint);
		}

		if (!TextUtils.isEmpty(txtHint2)) {
			paint.setStrokeWidth(2.0f);
			text = txtHint2;

			textHeight = canvasHeight / 8;
			paint.setTextSize(textHeight); // 设置字体大小
			paint.setColor(hint2Color);
			textWidth = (int) paint.measureText(text, 0, text.length());
			// 如果是填充还是描边的类型，使用描边后文字会显得胖一些
			paint.setStyle(Paint.Style.FILL);
			canvas.drawText(text, canvasWidth / 2 - textWidth / 2, canvasHeight
					* 3 / 4 + textHeight / 2, paint);
		}
	}
}
