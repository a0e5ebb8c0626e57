/*
 * An EditText that forwards every touch to the UDP mouse queue, shows the soft keyboard on a short
 * tap, and fades out and clears whatever text is entered. Any non-empty text change restarts a
 * shared 800 ms alpha fade. When the fade ends, FadeEndListener hands the current text to the
 * interceptor, if one is set, and then clears the field. Key events reach the interceptor before
 * the input method sees them, and both interceptor return values are discarded.
 */
package com.torsavel.mobile.component.view;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

import com.torsavel.mobile.bean.TransferStats;
import com.torsavel.mobile.common.PacketPool;
import com.torsavel.mobile.component.net.UdpService;

/**自动过渡透明的EditText*/
public final class FadingTextView extends AppCompatEditText{

    String tag = "FadingTextView";
    //初始化Alpha过渡动画
    private final AlphaAnimation fadeAnimation = new AlphaAnimation(1f, 0f);

    public FadingTextView(Context context){
        super(context);
        initListeners();
    }

    public FadingTextView(Context context, AttributeSet attrs){
        super(context, attrs);
        initListeners();
    }

    public FadingTextView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        initListeners();
    }

    /**
     * Time and first-pointer position of the latest ACTION_DOWN, compared at ACTION_UP to detect a
     * tap.
     */
    private long downTime = 0;
    private float downX,downY;
    private boolean tapped = false;//本次是否为tap

    private void initListeners(){
        fadeAnimation.setDuration(800);
        // Without fill-after, the view draws fully opaque again once the fade ends, so the cleared
        // field is visible for the next input.
        fadeAnimation.setFillAfter(false);
        fadeAnimation.setAnimationListener(new FadeEndListener(this));
        setOnTouchListener(new OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent event){
                // The flag is set on DOWN and cleared on UP or CANCEL.
                if(event.getActionMasked() == MotionEvent.ACTION_DOWN){
                    touching = true;
                } else if(event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL){
                    touching = false;
                }
                if(event.getActionMasked() == MotionEvent.ACTION_MOVE){
                    // Throttles moves to one every 50 ms or more. For example, moves at 1000, 1030
                    // and 1060 ms: 1000 is forwarded, 1030 is consumed and dropped without tap
                    // checks or sending, and 1060 is forwarded.
                    if(SystemClock.uptimeMillis() - lastMoveTime > 50){
                        lastMoveTime = SystemClock.uptimeMillis();
                    }else {
                        return true;
                    }
                }
                if(event.getActionMasked() == MotionEvent.ACTION_DOWN){
                    downTime = SystemClock.uptimeMillis();
                    downX = event.getX(0);
                    downY = event.getY(0);
                    tapped = false;
                } else if(event.getActionMasked() == MotionEvent.ACTION_UP){
                    // A tap is an UP within 400 ms of DOWN with less than 10 px of drift on each
                    // axis. DOWN at (100,200), UP at (105,203) after 300 ms is a tap; the same UP
                    // after 500 ms is not.
                    if (SystemClock.uptimeMillis() - downTime <= 400 && Math.abs(event.getX(0) - downX) < 10 && Math
                            .abs(event.getY(0) - downY) < 10){//判断一个tap事件
                        tapped = true;
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context
                                                                                                              .INPUT_METHOD_SERVICE);
                        // The keyboard is requested here because the listener returns true, which
                        // keeps the EditText's own touch handling from running.
                        imm.showSoftInput(FadingTextView.this, 0);
                    }
                }
                // Sends every event that passes the throttle, including DOWN, UP and CANCEL, as a
                // pooled record holding the first pointer's view-local coordinates; put may throw
                // InterruptedException, which is only printed.
                try {
                        TransferStats ms = PacketPool.allocateMouseTouchInfo();
                        ms.x = event.getX(0);
                        ms.y = event.getY(0);
                        ms.action = event.getActionMasked();
                        ms.eventTime = event.getEventTime();
                        UdpService.mouseQueue.put(ms);
                } catch (InterruptedException e) {
                        e.printStackTrace();
                }
                return true;
            }
        });
    }

    private boolean touching = false;
    private long lastMoveTime = 0;

    private void startFade(){
        // Resetting first makes a fade already in progress start again from opaque with the full
        // 800 ms, so continued typing postpones the clear.
        fadeAnimation.reset();
        startAnimation(fadeAnimation);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter){
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // The empty check keeps the clear in onAnimationEnd from starting another fade. The fade is
        // still null while the parent constructor sets a layout's text.
        if(!TextUtils.isEmpty(text) && fadeAnimation != null){
            startFade();
        }
    }

    private TextInterceptor interceptor;

    public void setInterceptor(TextInterceptor t){
        interceptor = t;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event){
        // The interceptor's result is discarded, and super is always called afterwards, so the key
        // event continues on its normal path.
        if(interceptor != null){
            interceptor.onKeyIntercepted(keyCode, event);
        }
        return super.onKeyPreIme(keyCode, event);
    }

    //当文本变化时使用
    public static interface TextInterceptor{
        public boolean onTextIntercepted(CharSequence text);

        public boolean onKeyIntercepted(int key, KeyEvent event);
    }

    /**
     * Inner class: it reads the enclosing view's interceptor field each time a fade ends, so an
     * interceptor set later is still used.
     */
    class FadeEndListener implements Animation.AnimationListener{

        final FadingTextView owner;

        FadeEndListener(FadingTextView owner){
            this.owner = owner;
        }

        @Override
        public void onAnimationStart(Animation animation){

        }

        @Override
        public void onAnimationEnd(Animation animation){
            if(interceptor != null){
                // Called before the clear so the interceptor receives the full text that faded
                // out.
                interceptor.onTextIntercepted(owner.getText());
            }
            owner.setText("");
        }

        @Override
        public void onAnimationRepeat(Animation animation){

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        //核心代码在#initListeners()中
        return super.onTouchEvent(event);
    }

}
