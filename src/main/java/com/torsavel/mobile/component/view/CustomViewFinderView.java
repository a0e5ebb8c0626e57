/*
 * Replaces the barcode scanner's viewfinder drawing with its own fixed square scan frame, computed
 * once from the screen size. Each onDraw darkens everything outside that square and draws green
 * corner brackets. It then either shows the captured result bitmap over the frame, or animates a
 * gradient scan line and plots the library's candidate points, scaled from preview coordinates.
 * After each draw it schedules a redraw of just the frame area about every 16 ms. The library's
 * framingRect and preview rectangle only gate drawing; the frame drawn is always scanFrameRect.
 */
package com.torsavel.mobile.component.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import app.resource.ColorRes;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.ViewfinderView;

import java.util.ArrayList;
import java.util.List;

public class CustomViewFinderView extends ViewfinderView {

	private String customText = "个性化需求";
    //扫描线Y坐标偏移量
    private int scanLineOffset = 0;
	private float baseOffset = 0;
    //扫描线移动的速度
    private float scanSpeed = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
    //渐变扫描线
    private LinearGradient scanGradient;
    //渐变扫描线控制点位置数组
    private float[] ps = new float[]{0f, 0.5f, 1f};
    //拐角颜色
    private int cornerColor = getContext().getResources().getColor(ColorRes.c_a_green);
    //拐角的线宽
    private float cornerWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
    //拐角占扫描框边长的比例
    private float cornerRatio = 0.05f;
    //扫描线高度
    private float scanLineHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
    //扫描线颜色
	private int scanColorCenter = getContext().getResources().getColor(ColorRes.c_a_green);
	private int scanColorEdge = getContext().getResources().getColor(ColorRes.c_a_green);
    //扫描线渐变颜色
	private int[] colors = new int[]{scanColorEdge, scanColorCenter, scanColorEdge};
	private Rect scanFrameRect;
	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * Integer division, so the delay is 16 ms rather than 16.67.
	 */
	private static long FRAME_DELAY_MILLIS = 1000 / 60;
	private static float density;
    public CustomViewFinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        computeFramingRect();
    }
    private void computeFramingRect() {
    	// The cast requires an Activity context; any other context throws ClassCastException.
    	WindowManager wm = ((Activity) getContext()).getWindowManager();
		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		density = outMetrics.density;
		this.screenWidth = outMetrics.widthPixels;
		this.screenHeight = outMetrics.heightPixels;
		int leftOffset = screenWidth / 5;
		int topOffset = screenHeight / 4;
		int squareLength = screenWidth * 3 / 5;
		// Example: a 1080 by 2340 screen gives left 216, top 585 and side 648, so the frame is
		// (216, 585, 864, 1233).
		scanFrameRect = new Rect(leftOffset, topOffset, leftOffset + squareLength, topOffset + squareLength);
    }
    @Override
    @SuppressLint("DrawAllocation")
    public void onDraw(Canvas canvas) {
        refreshSizes();
        // Until the library has both rectangles, nothing is drawn and no further redraw is
        // scheduled from here.
        if (framingRect == null || cameraPreview.getPreviewFramingRect() == null) {
            return;
        }
        Rect frame = scanFrameRect;
        Rect previewFrame = cameraPreview.getPreviewFramingRect(); //预览界面的框
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        drawCommonPart(canvas, frame, width, height);

        drawCornerPart(canvas,frame);

        if (resultBitmap != null) {
            // Draw the opaque result bitmap over the scanning rectangle
            paint.setAlpha(160);
            canvas.drawBitmap(resultBitmap, null, frame, paint);
        } else {
            //绘制扫描线
            drawScanLine(canvas, frame);

            //绘制结果点
            float scaleX = frame.width() / (float) previewFrame.width();
            // Float scales, so a 648-px frame over a 700-px preview gives about 0.93.
            float scaleY = frame.height() / (float) previewFrame.height();
            drawPoint(canvas,frame,previewFrame,scaleX,scaleY);
        }

        // Request another update at the animation interval, but only repaint the
        // laser line, not the entire viewfinder mask.
        postInvalidateDelayed(FRAME_DELAY_MILLIS, frame.left, frame.top, frame.right, frame.bottom);
    }

    /**
     * 绘制通用元素（外部阴影区域、中央矩形透明区域）
     * @param canvas 画布
     * @param frame 中央矩形
     * @param width 画布宽度
     * @param height 画布高度
     */
    private void drawCommonPart(Canvas canvas, Rect frame, int width, int height) {
        //遮罩区域颜色
        if (resultBitmap != null) {
            paint.setColor(resultColor);
        } else {
            paint.setColor(maskColor);
        }

        //绘制扫码区域四周阴影区域
        canvas.drawRect(0, 0, width, frame.top, paint);
        // The + 1 offsets leave column frame.right and row frame.bottom unmasked, so the clear
        // square includes both of those edges.
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);
    }

    /**
     * 绘制扫码区四个拐角
     * @param canvas
     * @param frame
     */
    private void drawCornerPart(Canvas canvas, Rect frame) {
        // Each bracket lies just outside the frame, cornerWidth thick and cornerRatio of the side
        // long; a 648-px side gives arms of 32.4 px.
        paint.setColor(cornerColor);
        //绘制左上角
        canvas.drawRect(frame.left - cornerWidth, frame.top - cornerWidth, frame.left + frame.width() * cornerRatio, frame.top, paint);
        canvas.drawRect(frame.left - cornerWidth, frame.top, frame.left, frame.top + frame.height() * cornerRatio, paint);
        //绘制右上角
        canvas.drawRect(frame.right - frame.width() * cornerRatio, frame.top - cornerWidth, frame.right + cornerWidth, frame.top, paint);
        canvas.drawRect(frame.right, frame.top - cornerWidth, frame.right + cornerWidth, frame.top + frame.height() * cornerRatio, paint);
        //绘制左下角
        canvas.drawRect(frame.left - cornerWidth, frame.bottom, frame.left + frame.width() * cornerRatio, frame.bottom + cornerWidth, paint);
        canvas.drawRect(frame.left - cornerWidth, frame.bottom - frame.height() * cornerRatio, frame.left, frame.bottom, paint);
        //绘制右下角
        canvas.drawRect(frame.right - frame.width() * cornerRatio, frame.bottom, frame.right + cornerWidth, frame.bottom + cornerWidth, paint);
        canvas.drawRect(frame.right, frame.bottom - frame.height() * cornerRatio, frame.right + cornerWidth, frame.bottom + cornerWidth, paint);
    }

      /**
     * 绘制移动扫描线
     *
     * @param canvas
     * @param frame
     */
    private void drawScanLine(Canvas canvas, Rect frame) {
		scanLineOffset += scanSpeed;
		// Example: a 648-px frame at 7 px per frame wraps after 93 steps, about 1.5 s at 16 ms per
		// frame.
		if (scanLineOffset > frame.height()) {
			scanLineOffset = 0;
		}

		// Rebuilt every frame because the gradient is pinned to the line's current y position.
		scanGradient = new LinearGradient(
				frame.left,
				frame.top + scanLineOffset,
				frame.right,
				frame.top + scanLineOffset,
				colors,
				ps,
				Shader.TileMode.CLAMP
		);
		paint.setShader(scanGradient);
		canvas.drawRect(frame.left, frame.top + scanLineOffset, frame.right, frame.top + scanLineOffset + scanLineHeight, this.paint);
		// The same paint fills the mask on the next draw, so the shader must not stay on it.
		paint.setShader(null);
    }

	/**
	 * Current candidate points are drawn as 6-px circles at alpha 160, then moved to
	 * lastPossibleResultPoints while possibleResultPoints starts empty again. On the following
	 * draw they appear as 3-px circles at alpha 80 and are then dropped. Coordinates are scaled
	 * from the preview rectangle and offset by the frame's top-left corner.
	 */
	private void drawPoint(Canvas canvas, Rect frame, Rect previewFrame, float scaleX, float scaleY) {
		List<ResultPoint> currentPossible = possibleResultPoints;
		List<ResultPoint> currentLast = lastPossibleResultPoints;
		int frameLeft = frame.left;
		int frameTop = frame.top;
		//当前的结果点，画成大圆点
		if (currentPossible.isEmpty()) {
			// With no new points, the faded points drawn below are shown for the last time.
			lastPossibleResultPoints = null;
		} else {
			possibleResultPoints = new ArrayList<ResultPoint>(5);
			lastPossibleResultPoints = currentPossible;
			paint.setColor(resultPointColor);
			paint.setAlpha(160);
			for (ResultPoint point: currentPossible) {
				canvas.drawCircle(frameLeft + point.getX() * scaleX,
						frameTop + point.getY() * scaleY,
						6.0f, paint);
			}
		}
		//上一帧的结果点再画成半透明的小圆点，达到大圆点慢慢变成小圆点的效果
		if (currentLast != null) {
			paint.setColor(resultPointColor);
			paint.setAlpha(80);
			for (ResultPoint point: currentLast) {
				canvas.drawCircle(frameLeft + point.getX() * scaleX,
						frameTop + point.getY() * scaleY,
						3.0f, paint);
			}
		}
	}

}
