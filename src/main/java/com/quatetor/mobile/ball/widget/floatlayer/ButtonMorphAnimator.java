/*
 * Animates a floating button's window size together with its background color and corner radius,
 * then reports completion. Callers set the start and end values, duration and optional listener
 * through the setters before calling start, since unset values stay at zero. start builds one
 * animator per property, runs them together in an AnimatorSet, and feeds width and height frames
 * into one shared set of window layout parameters. The two fields holding the latest animated
 * width and height let each size listener use its partner's most recent value.
 */
package com.quatetor.mobile.ball.widget.floatlayer;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.drawable.GradientDrawable;
import android.view.WindowManager;

public class ButtonMorphAnimator {

    private int startColor;
    private int endColor;
    
    private int startWidth;
    private int endWidth;
    
    private float startCornerRadius,endCornerRadius;
    private int startHeight;
    private int endHeight;
    
    private int duration;
    
    /**
     * Optional; if null, the end of the animation is simply not reported.
     */
    private EndCallback endListener;
    private FloatingActionButton button;

    /**
     * Kept as fields so the width and height listeners can see each other's latest value; zero
     * means the other animator has not ticked yet.
     */
    private int currentWidth=0;

    private int currentHeight=0;

    public ButtonMorphAnimator(FloatingActionButton button) {
        this.button = button;
    }

    public interface EndCallback {

        void onAnimationFinished();
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setStartColor(int startColor) {
        this.startColor = startColor;
    }

    public void setStartCornerRadius(float startCornerRadius) {
        this.startCornerRadius = startCornerRadius;
    }

    public void setStartWidth(int startWidth) {
        this.startWidth = startWidth;
    }

    public void setEndListener(EndCallback callback) {
        this.endListener = callback;
    }

    public void setEndColor(int endColor) {
        this.endColor = endColor;
    }

    public void setEndCornerRadius(float endCornerRadius) {
        this.endCornerRadius = endCornerRadius;
    }

    public void setEndWidth(int endWidth) {
        this.endWidth = endWidth;
    }

    public void setStartHeight(int startHeight) {
        this.startHeight = startHeight;
    }

    public void setEndHeight(int endHeight) {
        this.endHeight = endHeight;
    }

    /**
     * The content view's background must be a GradientDrawable, or the cast below throws
     * ClassCastException.
     */
    public void start() {
        ValueAnimator widthAnimator = ValueAnimator.ofInt(this.startWidth, this.endWidth);
        ValueAnimator heightAnimator = ValueAnimator.ofInt(this.startHeight, this.endHeight);

        // The button is told its final size up front, while the window itself grows or shrinks
        // frame by frame through the listeners below.
        button.updateSize(endWidth,endHeight);

        // One parameter object, placed at the button's current position, is reused for every frame
        // by both size listeners.
        final WindowManager.LayoutParams params = FloatingActionButton.LayoutParamsFactory.createLayoutParams(button.getContext());
        params.x = button.getParamX();
        params.y = button.getParamY();

        widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currentWidth = ((int) animation.getAnimatedValue());
                // Zero falls back to the start size; for example, with startHeight 50, a first
                // width tick of 100 lays out 100 by 50 until the height animator reports.
                params.width = currentWidth>0?currentWidth:startWidth;
                params.height = currentHeight>0?currentHeight:startHeight;
                button.getWindowManager().updateViewLayout(button, params);
            }
        });

        heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currentHeight = ((int) animation.getAnimatedValue());
                params.width = currentWidth>0?currentWidth:startWidth;
                params.height = currentHeight>0?currentHeight:startHeight;
                button.getWindowManager().updateViewLayout(button, params);
            }
        });

        final GradientDrawable background =(GradientDrawable) button.getContentView().getBackground();
        // The "color" property goes through the drawable's color setter; ArgbEvaluator blends each
        // channel, not the packed int as a number.
        ObjectAnimator colorAnimation = ObjectAnimator.ofInt(background, "color", new int[]{this.startColor, this.endColor});
        colorAnimation.setEvaluator(new ArgbEvaluator());

        ObjectAnimator radiusAnimation = ObjectAnimator.ofFloat(background, "cornerRadius",startCornerRadius, this.endCornerRadius);

        AnimatorSet animatorSet = new AnimatorSet();
        // Set on the AnimatorSet, the duration applies to all four child animators, so they finish
        // together.
        animatorSet.setDuration((long)this.duration);
        animatorSet.playTogether(widthAnimator, heightAnimator, colorAnimation, radiusAnimation);
        animatorSet.addListener(new Animator.AnimatorListener() {

            public void onAnimationStart(Animator animator) {
            }

            // Only the end of the set is reported; start, cancel and repeat are ignored.
            public void onAnimationEnd(Animator animator) {
                if(ButtonMorphAnimator.this.endListener != null) {
                    ButtonMorphAnimator.this.endListener.onAnimationFinished();
                }

            }

            public void onAnimationCancel(Animator animator) {
            }

            public void onAnimationRepeat(Animator animator) {
            }
        });
        animatorSet.start();
    }
}
