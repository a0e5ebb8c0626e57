/*
 * Draws an animated on/off switch and turns touches or applyChecked calls into a committed checked
 * state. Three ValueAnimators drive three rates between 0 and 1: innerContentRate sizes the light
 * inner track, knobExpandRate widens the knob while it is pressed, and knobMoveRate slides the
 * knob from left to right. Each animation frame calls a setter that invalidates, and onDraw
 * rebuilds all geometry from the rates and the sizes stored by onMeasure. During a drag
 * visualChecked follows the finger while checked changes only on release or tap. For touches, the
 * listener is told only when the result differs from the state at the press.
 */
package com.torsavel.mobile.component.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import app.resource.DrawableIds;
import app.resource.StyleableIds;

public class ShSwitchView extends View {
    private GestureDetector gestureDetector;
    private int tintColor;
    private int offColor = 0xFFCCCCCC;
    private int baseTintColor;

    private int outerStrokeWidth;
    private int shadowSpace;
    private int viewWidth;
    private int viewHeight;
    private int centerX;
    private int centerY;
    private float radius;
    /**
     * Full size of the light inner track, set in onMeasure and scaled by innerContentRate in
     * onDraw.
     */
    private float knobFullWidth;
    /**
     * Knob width when pressed (knobExpandRate 1); minKnobWidth is the resting width (rate 0),
     * which makes the knob a square.
     */
    private float maxKnobWidth;
    private float minKnobWidth;
    private float knobHeight;

    private RectF knobRect;
    private RectF trackRect;
    private RectF spareRect;
    /**
     * Reused by drawTrack so a frame allocates no rectangle.
     */
    private RectF drawRect;
    private Paint paint;
    private Path path;

    private boolean checked;
    /**
     * Side the knob is shown on; onScroll changes it mid-drag, and it is copied into checked on
     * release.
     */
    private boolean visualChecked;
    /**
     * Checked state captured at the press; touch handling fires the listener only when the
     * committed state differs from it.
     */
    private boolean checkedAtDown;

    private ValueAnimator innerContentAnimator;
    private ValueAnimator knobMoveAnimator;
    private ValueAnimator knobExpandAnimator;

    /**
     * Starts at 1 so an unchecked switch first draws with a full inner track.
     */
    private float innerContentRate = 1;
    private float knobMoveRate;
    private float knobExpandRate;

    private Drawable shadowDrawable;

    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            if (!isEnabled()) {
                return false;
            }

            // A press shrinks the inner track and grows the knob; both reverse on tap or release.
            checkedAtDown = checked;

            innerContentAnimator.setFloatValues(innerContentRate, 0);
            innerContentAnimator.start();

            knobExpandAnimator.setFloatValues(knobExpandRate, 1);
            knobExpandAnimator.start();

            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // onTouchEvent has already copied visualChecked into checked for this up event, so a
            // tap without a side change still equals checkedAtDown here and gets flipped.
            checked = visualChecked;
            if (checkedAtDown == checked) {
                //if user click on the switch, flip it
                checked = !checked;
                visualChecked = !visualChecked;
            }

            if (visualChecked) {
                knobMoveAnimator.setFloatValues(knobMoveRate, 1);
                knobMoveAnimator.start();

                innerContentAnimator.setFloatValues(innerContentRate, 0);
                innerContentAnimator.start();
            } else {
                knobMoveAnimator.setFloatValues(knobMoveRate, 0);
                knobMoveAnimator.start();

                innerContentAnimator.setFloatValues(innerContentRate, 1);
                innerContentAnimator.start();
            }

            knobExpandAnimator.setFloatValues(knobExpandRate, 0);
            knobExpandAnimator.start();

            // For a plain tap the release step in onTouchEvent saw no change, so a tap reports its
            // change here.
            if (stateChangeListener != null && checked != checkedAtDown) {
                stateChangeListener.onStateChanged(checked);
            }

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The half of the view under the finger picks the side: with centerX 150, x 151 turns
            // it on and x 150 turns it off. Only the move to on shrinks the inner track here;
            // after a drag to off, onTouchEvent restores the inner track on release.
            if (e2.getX() > centerX) {
                if (!visualChecked) {
                    visualChecked = !visualChecked;

                    knobMoveAnimator.setFloatValues(knobMoveRate, 1);
                    knobMoveAnimator.start();

                    innerContentAnimator.setFloatValues(innerContentRate, 0);
                    innerContentAnimator.start();
                }
            } else {
                if (visualChecked) {
                    visualChecked = !visualChecked;

                    knobMoveAnimator.setFloatValues(knobMoveRate, 0);
                    knobMoveAnimator.start();
                }
            }
            return true;
        }
    };

    private boolean pendingSwitch = false;
    private boolean pendingCallListener = false;
    private boolean attached = false;


    public ShSwitchView(Context context) {
        this(context, null);
    }

    public ShSwitchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShSwitchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.ShSwitchView);
        // Default tint is 0xFF9CE949; baseTintColor keeps the undimmed value so setEnabled(true)
        // can restore it.
        tintColor = a.getColor(StyleableIds.ShSwitchView_tintColor, 0xFF9CE949);
        baseTintColor = tintColor;

        // Defaults are 1.5 dp and 5 dp converted to pixels, then truncated to int.
        int defaultStrokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, context.getResources().getDisplayMetrics());
        int defaultShadowSpace = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());

        outerStrokeWidth = a.getDimensionPixelOffset(StyleableIds.ShSwitchView_outerStrokeWidth, defaultStrokeWidth);
        shadowSpace = a.getDimensionPixelOffset(StyleableIds.ShSwitchView_shadowSpace, defaultShadowSpace);

        a.recycle();

        knobRect = new RectF();
        trackRect = new RectF();
        spareRect = new RectF();
        drawRect = new RectF();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        path = new Path();

        gestureDetector = new GestureDetector(context, gestureListener);
        // With long press off, a press held for a while can still end as a tap.
        gestureDetector.setIsLongpressEnabled(false);

        // Software layer so the paint's shadow layer shows on the rounded knob, which older
        // hardware-accelerated API levels draw only for text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        initAnimators();

        shadowDrawable = context.getResources().getDrawable(DrawableIds.shadow);
    }


    private void drawTrack(float left, float top, float right, float bottom, float radius, Canvas canvas, Paint paint) {
        drawRect.left = left;
        drawRect.top = top;
        drawRect.right = right;
        drawRect.bottom = bottom;
        canvas.drawRoundRect(drawRect, radius, radius, paint);
    }


    /**
     * Each animator runs 300 ms with deceleration and forwards its value to the matching setter.
     * Callers reset the from/to values with setFloatValues before every start, starting from the
     * current rate so a reversed animation never jumps.
     */
    private void initAnimators() {
        innerContentAnimator = ValueAnimator.ofFloat(innerContentRate, 1);
        knobExpandAnimator = ValueAnimator.ofFloat(knobExpandRate, 1);
        knobMoveAnimator = ValueAnimator.ofFloat(knobMoveRate, 1);

        innerContentAnimator.setDuration(300);
        knobExpandAnimator.setDuration(300);
        knobMoveAnimator.setDuration(300);

        innerContentAnimator.setInterpolator(new DecelerateInterpolator());
        knobExpandAnimator.setInterpolator(new DecelerateInterpolator());
        knobMoveAnimator.setInterpolator(new DecelerateInterpolator());

        innerContentAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setInnerContentRate((float) animation.getAnimatedValue());
            }
        });
        knobExpandAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setKnobExpandRate((float) animation.getAnimatedValue());
            }
        });
        knobMoveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setKnobMoveRate((float) animation.getAnimatedValue());
            }
        });
    }

    float getInnerContentRate() {
        return innerContentRate;
    }

    float getKnobExpandRate() {
        return knobExpandRate;
    }

    float getKnobMoveRate() {
        return knobMoveRate;
    }

    public ShSwitchView.StateChangeListener getOnSwitchStateChangeListener() {
        return stateChangeListener;
    }

    public int getTintColor() {
        return tintColor;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        // A switch requested with animation while detached is played here: visualChecked catches
        // up with the stored checked, and the knob animates to that side.
        if (pendingSwitch) {
            visualChecked = checked;
            if (checked) {
                knobMoveAnimator.setFloatValues(knobMoveRate, 1);
                knobMoveAnimator.start();

                innerContentAnimator.setFloatValues(innerContentRate, 0);
                innerContentAnimator.start();
            } else {
                knobMoveAnimator.setFloatValues(knobMoveRate, 0);
                knobMoveAnimator.start();

                innerContentAnimator.setFloatValues(innerContentRate, 1);
                innerContentAnimator.start();
            }

            knobExpandAnimator.setFloatValues(knobExpandRate, 0);
            knobExpandAnimator.start();

            // Fires only if applyChecked asked for it and the state differs from the one saved at
            // the last press.
            if (stateChangeListener != null && checked != checkedAtDown && pendingCallListener) {
                stateChangeListener.onStateChanged(checked);
            }
            pendingSwitch = false;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The inner track scales about the center: with knobFullWidth 260 and innerContentRate 0.5
        // it spans centerX ± 65.
        float halfKnobWidth = knobFullWidth / 2 * innerContentRate;
        float halfKnobHeight = knobHeight / 2 * innerContentRate;
        trackRect.left = centerX - halfKnobWidth;
        trackRect.top = centerY - halfKnobHeight;
        trackRect.right = centerX + halfKnobWidth;
        trackRect.bottom = centerY + halfKnobHeight;

        // Knob width runs from minKnobWidth at rest to maxKnobWidth when pressed. The edge on the
        // knob's own side stays fixed, so a knob past centerX grows to the left.
        float currentKnobWidth = minKnobWidth + (maxKnobWidth - minKnobWidth) * knobExpandRate;
        boolean rightExpand = knobRect.left + knobRect.width() / 2 > centerX;
        if (rightExpand) {
            knobRect.left = knobRect.right - currentKnobWidth;
        } else {
            knobRect.right = knobRect.left + currentKnobWidth;
        }

        float knobWidth = knobRect.width();

        // Knob travel: with viewWidth 300, an inset of 13 (shadowSpace 10 plus stroke 3) and a
        // knob 74 wide, travel is 300 − 74 − 26 = 200. The left edge runs from 13 at rate 0 to 213
        // at rate 1, which puts the right edge at 287, 13 from the view edge.
        float maxKnobRight = viewWidth - knobWidth - (shadowSpace + outerStrokeWidth) * 2;
        // The outer track fades from grey at rate 0 to tintColor at rate 1.
        offColor = blendColor(knobMoveRate, 0xFFCCCCCC, tintColor);

        knobRect.left = (shadowSpace + outerStrokeWidth) + maxKnobRight * knobMoveRate;
        knobRect.right = knobRect.left + knobWidth;

        paint.setColor(offColor);
        paint.setStyle(Paint.Style.FILL);
        // The outer track fills the view inside the shadow margin.
        drawTrack(shadowSpace, shadowSpace, viewWidth - shadowSpace, viewHeight - shadowSpace, radius, canvas, paint);

        //draw inner track
        paint.setColor(0xFFF5F5F5);
        canvas.drawRoundRect(trackRect, trackRect.height() / 2, trackRect.height() / 2, paint);

        // The knob reuses the 0xFFF5F5F5 fill set for the inner track, so the order of these steps
        // sets its color; the shadow is fainter when the view is disabled.
        paint.setShadowLayer(2, 0, shadowSpace / 2, isEnabled() ? 0x20000000 : 0x10000000);

        canvas.drawRoundRect(knobRect, radius - outerStrokeWidth, radius - outerStrokeWidth, paint);

        // The shadow is cleared before the outline so the stroke casts none and the next frame's
        // track fill starts without it.
        paint.setShadowLayer(0, 0, 0, 0);
        paint.setColor(0xFFCCCCCC);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        canvas.drawRoundRect(knobRect, radius - outerStrokeWidth, radius - outerStrokeWidth, paint);

    }

    /**
     * Called by the animators on every frame and directly by applyChecked when it does not
     * animate; invalidate schedules onDraw.
     */
    void setInnerContentRate(float innerContentRate) {
        this.innerContentRate = innerContentRate;
        invalidate();
    }

    void setKnobExpandRate(float knobExpandRate) {
        this.knobExpandRate = knobExpandRate;
        invalidate();
    }

    void setKnobMoveRate(float knobMoveRate) {
        this.knobMoveRate = knobMoveRate;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Keeps the height at least a third of the width: width 300 and height 60 give a ratio of
        // 0.2, so viewHeight becomes 99 and all geometry below uses it.
        if ((float) viewHeight / viewWidth < 0.33333f) {
            viewHeight = (int) (viewWidth * 0.33333f);
            super.setMeasuredDimension(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.getMode(widthMeasureSpec)),
                    MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.getMode(heightMeasureSpec)));
        }

        centerX = viewWidth / 2;
        centerY = viewHeight / 2;

        // A radius of half the outer track height makes the track's ends semicircles.
        radius = centerY - shadowSpace;
        trackRect.left = shadowSpace + outerStrokeWidth;
        trackRect.right = viewWidth - shadowSpace - outerStrokeWidth;
        trackRect.top = shadowSpace + outerStrokeWidth;
        trackRect.bottom = viewHeight - shadowSpace - outerStrokeWidth;

        knobFullWidth = trackRect.width();
        knobHeight = trackRect.height();

        // The knob starts as a square at the left end, with a side of viewHeight minus twice the
        // inset; onDraw changes only its left and right edges.
        knobRect.left = shadowSpace + outerStrokeWidth;
        knobRect.right = viewHeight - shadowSpace - outerStrokeWidth;
        knobRect.top = shadowSpace + outerStrokeWidth;
        knobRect.bottom = viewHeight - shadowSpace - outerStrokeWidth;

        minKnobWidth = knobRect.height();

        // The pressed width is capped at 1.25 times the square: with a 74 px knob and viewWidth
        // 300, the cap is min(210, 92.5) = 92.5.
        maxKnobWidth = viewWidth * 0.7f;
        if (maxKnobWidth > knobRect.width() * 1.25f) {
            maxKnobWidth = knobRect.width() * 1.25f;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        // Release commits the displayed side before the detector sees the event, and a release on
        // the off side restores the inner track.
        if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
            if (!visualChecked) {
                innerContentAnimator.setFloatValues(innerContentRate, 1);
                innerContentAnimator.start();
            }

            knobExpandAnimator.setFloatValues(knobExpandRate, 0);
            knobExpandAnimator.start();

            checked = visualChecked;
            if (stateChangeListener != null && checked != checkedAtDown) {
                stateChangeListener.onStateChanged(checked);
            }
        }

        return gestureDetector.onTouchEvent(event);
    }

    public void applyChecked(boolean checked, boolean animate, boolean callListener) {
        // Same state: nothing animates and no listener fires.
        if (this.checked == checked) {
            return;
        }

        // Detached and animated: only checked is stored, and onAttachedToWindow plays the
        // animation later.
        if (!attached && animate) {
            pendingSwitch = true;
            pendingCallListener = callListener;
            this.checked = checked;
            return;
        }

        this.checked = checked;
        this.visualChecked = checked;
        // Without animation the rates jump to their end values and the knob returns to its resting
        // width.
        if (!animate) {
            if (checked) {
                setKnobMoveRate(1);
                setInnerContentRate(0);
            } else {
                setKnobMoveRate(0);
                setInnerContentRate(1);
            }

            setKnobExpandRate(0);
        } else {
            if (checked) {
                knobMoveAnimator.setFloatValues(knobMoveRate, 1);
                knobMoveAnimator.start();

                innerContentAnimator.setFloatValues(innerContentRate, 0);
                innerContentAnimator.start();
            } else {
                knobMoveAnimator.setFloatValues(knobMoveRate, 0);
                knobMoveAnimator.start();

                innerContentAnimator.setFloatValues(innerContentRate, 1);
                innerContentAnimator.start();
            }

            knobExpandAnimator.setFloatValues(knobExpandRate, 0);
            knobExpandAnimator.start();
        }

        // The listener fires only when asked; the state is known to differ from the previous one.
        if (stateChangeListener != null && callListener) {
            stateChangeListener.onStateChanged(checked);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The disabled tint is halfway between the base tint and white; the base is kept so
        // re-enabling restores it.
        if (enabled) {
            tintColor = baseTintColor;
        } else {
            tintColor = blendColor(0.5f, baseTintColor, 0xFFFFFFFF);
        }
    }

    // blends the RGB channels; the result is always fully opaque
    private int blendColor(float ratio, int startColor, int endColor) {
        // Example: ratio 0.5 with red going from 204 to 156 gives 204 + (int)(−24.0) = 180; the
        // cast truncates toward zero and the input alpha is ignored.
        int sR = (startColor >> 16) & 0xFF;
        int sG = (startColor >> 8) & 0xFF;
        int sB = startColor & 0xFF;

        int eR = (endColor >> 16) & 0xFF;
        int eG = (endColor >> 8) & 0xFF;
        int eB = endColor & 0xFF;

        sR = sR + (int) ((eR - sR) * ratio);
        sG = sG + (int) ((eG - sG) * ratio);
        sB = sB + (int) ((eB - sB) * ratio);

        return sR << 16 | 0xFF000000 | sG << 8 | sB;
    }

    /**
     * Switches at once, without animation, and notifies the listener.
     */
    public void setOn(boolean on) {
        applyChecked(on, false, true);
    }

    public void setOnSwitchStateChangeListener(StateChangeListener stateChangeListener) {
        this.stateChangeListener = stateChangeListener;
    }

    /**
     * Sets both fields so a later setEnabled(true) keeps this color.
     */
    public void setTintColor(int tintColor) {
        this.tintColor = tintColor;
        this.baseTintColor = tintColor;
    }

    private StateChangeListener stateChangeListener;

    /**
     * Receives the new checked state after each committed change.
     */
    public interface StateChangeListener {
        void onStateChanged(boolean toggleState);
    }
}
