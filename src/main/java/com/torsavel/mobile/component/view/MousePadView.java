/*
 * A touch pad layout that draws a fading ball at each touch point and sends the touches to the UDP
 * mouse queue. For each event the touch listener first spawns a ripple, then drops any MOVE that
 * comes within 50 ms of the last forwarded one. It then fills a pooled record from the first
 * pointer and puts it on UdpService.mouseQueue. Each ripple is a new ImageView child whose
 * RippleEndListener hides it when the animation ends and posts its removal from the layout.
 */
package com.torsavel.mobile.component.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.resource.AnimIds;
import app.resource.DrawableIds;

import com.torsavel.mobile.bean.TransferStats;
import com.torsavel.mobile.common.PacketPool;
import com.torsavel.mobile.component.net.UdpService;

public class MousePadView extends RelativeLayout{

    private boolean touching = false;

    public MousePadView(Context context){
        super(context);
        initListeners();
    }

    private void spawnRipple(RelativeLayout parent,MotionEvent e){
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The ball's top-left corner is placed 15 px above and to the left of the touch point; a
        // touch at (120,80) gives margins (105,65).
        lp.leftMargin = (int) e.getX() - 15;
        lp.topMargin = (int) e.getY() - 15;
        ImageView tp = new ImageView(getContext());
        tp.setImageResource(DrawableIds.touch_ball);
        tp.setLayoutParams(lp);
        parent.addView(tp);
        Animation anim = AnimationUtils.loadAnimation(getContext(),AnimIds.alpha_scale_out);
        // The listener owns the ball's cleanup; without it, every touch would leave another child
        // view in the layout.
        anim.setAnimationListener(new RippleEndListener(parent,tp));

        tp.startAnimation(anim);
    }

    private long lastMoveTime = 0;

    private void initListeners(){
        setOnTouchListener(new OnTouchListener(){
                @Override
                public boolean onTouch(View view, MotionEvent event){
                    if(event.getActionMasked() == MotionEvent.ACTION_DOWN){
                        touching = true;
                    } else if(event.getActionMasked() == MotionEvent.ACTION_UP || event
                            .getActionMasked() == MotionEvent.ACTION_CANCEL){
                        touching = false;
                    }
                    // The ripple is spawned before the throttle, so dropped moves still draw a
                    // ball even though they are not sent.
                    spawnRipple((RelativeLayout)view,event);
                    if(event.getActionMasked() == MotionEvent.ACTION_MOVE){
                        // A move within 50 ms of the last forwarded move is consumed but not sent;
                        // 1000 ms is sent, 1030 ms is dropped, 1060 ms is sent.
                        if(SystemClock.uptimeMillis() - lastMoveTime > 50){
                            lastMoveTime = SystemClock.uptimeMillis();
                        }else {
                            return true;
                        }
                    }
                    try {
                        TransferStats ms = PacketPool.allocateMouseTouchInfo();
                        ms.x = event.getX(0);
                        ms.y = event.getY(0);
                        ms.action = event.getActionMasked();
                        ms.eventTime = event.getEventTime();
                        // put may throw InterruptedException, which is printed; the event is still
                        // reported as handled.
                        UdpService.mouseQueue.put(ms);
                    }catch(InterruptedException e){
                        e.printStackTrace();
                    }
                    return true;
                    }
                });
    }

    public MousePadView(Context context, AttributeSet attrs){
        super(context, attrs);
        initListeners();
    }

    public MousePadView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        initListeners();
    }

    class RippleEndListener implements Animation.AnimationListener{

        private final ImageView ball;
        private ViewGroup parent;

        RippleEndListener(ViewGroup parent,ImageView ball){
            this.ball = ball;
            this.parent = parent;
        }

        @Override
        public void onAnimationEnd(Animation animation){
            // The ball is hidden and its animation cleared at once, so it does not show between
            // here and the posted removal.
            ball.setVisibility(View.GONE);
            ball.clearAnimation();
            // The removal runs later on the view's message queue, after this callback has
            // returned; any exception it throws is printed instead of propagating.
            post(new Runnable(){
                    @Override
                    public void run(){
                        try {
                            parent.removeView(ball);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }});
        }

        @Override
        public void onAnimationStart(Animation animation){
        }

        @Override
        public void onAnimationRepeat(Animation animation){
        }

    }

}
