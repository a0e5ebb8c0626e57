/*
 * Turns touches on this layout into touch packets for a remote receiver and shows a fading ball
 * where each touch event lands. The touch listener spawns a ball for every event and passes the
 * event to sendTouchData. sendTouchData fills the shared 72-byte payload under the lock and sends
 * it through the application's udpService. The mode field picks the encoding: mode 2 sends view
 * pixels and marks a quick tap with a pointer count of 0, and other modes scale coordinates to the
 * receiver's size.
 */
package com.torsavel.mobile.component.view;

import android.annotation.SuppressLint;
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

import com.torsavel.mobile.common.AppConfig;
import com.torsavel.mobile.ui.ClientApplication;
import com.torsavel.mobile.utils.ByteUtils;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TouchPadView extends RelativeLayout
{
    private boolean touching = false;
    private long    lastSendTime = 0;
    
    /**
     * Layout: byte 0 is the packet type, bytes 1 to 60 hold up to ten 6-byte pointer records, byte
     * 61 the pointer count, bytes 62 and 71 the mode, and bytes 63 to 66 and 67 to 70 the raw
     * action. The lock guards the array while it is filled and sent.
     */
    public  byte[]  payload       = new byte[72];
    public  Lock    lock          = new ReentrantLock();
    private int     mode          = 0;
    private long    downTime      = 0;
    private float   downX,downY;
    private boolean tapped        = false;

    private int refWidth  = 720;
    private int refHeight = 720;

    public TouchPadView(Context context)
    {
        super(context);
        setupTouchListener();
    }

    public TouchPadView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setupTouchListener();
    }

    public TouchPadView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setupTouchListener();
    }

    @SuppressWarnings("deprecation")
	private void spawnTouchBall(RelativeLayout rl, MotionEvent evt)
    {
        RelativeLayout.LayoutParams lp = 
          new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                          RelativeLayout.LayoutParams.WRAP_CONTENT);
        
        // The ball's top-left corner goes 15 px up and left of the touch point.
        lp.leftMargin = (int) evt.getX() - 15;
        lp.topMargin  = (int) evt.getY() - 15;

        ImageView iv = new ImageView(getContext());
        iv.setImageResource(DrawableIds.touch_ball);
        iv.setLayoutParams(lp);

        rl.addView(iv);
        
        Animation animation = AnimationUtils.loadAnimation(getContext(),AnimIds.alpha_scale_out);
        
        // The listener removes the ball when its fade ends, so balls do not build up in the
        // layout.
        animation.setAnimationListener(new ViewRemovalListener(rl,iv));
        
        iv.startAnimation(animation);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupTouchListener()
    {
        this.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent evt) {
                if (evt.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    touching = true;
                } else if (evt.getActionMasked() == MotionEvent.ACTION_UP
                        || evt.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    touching = false;
                }
                // Runs for every event, moves included; returning true keeps the whole gesture
                // coming to this listener.
                spawnTouchBall((RelativeLayout) v, evt);
                sendTouchData(evt);
                return true;
            }
        });
    }
    
    class ViewRemovalListener implements Animation.AnimationListener
    {
    	private       ViewGroup parent;
    	private final ImageView view;
    	
    	ViewRemovalListener(final ViewGroup parentView,final ImageView view)
    	{
    		this.view   = view;
    		this.parent = parentView;
    	}

		@Override
		public void onAnimationEnd(Animation animation) {
			view.setVisibility(View.GONE);
		    view.clearAnimation();
		    // Removal is posted so it happens after the animation callback returns rather than
		    // while the parent is drawing.
		    TouchPadView.this.post(new Runnable()
		    {
				@Override
				public void run() {
					try
					{
					    parent.removeView(view);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}	    	
		    });			
		}

		@Override
		public void onAnimationRepeat(Animation animation) {			
		}

		@Override
		public void onAnimationStart(Animation animation) {			
		}    	
    }

    @SuppressWarnings("deprecation")
	public void sendTouchData(MotionEvent evt)
    {
        // action keeps the pointer index bits of secondary pointer events, while actionCode strips
        // them for the per-pointer records.
        final int action       = evt.getAction();
        final int actionCode   = evt.getActionMasked();
        final int pointerNum   = evt.getPointerCount();

        if(action==MotionEvent.ACTION_MOVE)
        {
            tapped = false;
            // Moves are sent at most once per 40 ms; a dropped move leaves the payload untouched.
            if(SystemClock.uptimeMillis()-lastSendTime>40L)
                lastSendTime = SystemClock.uptimeMillis();
            else
                return;
        }
        else
        {
            if(action==MotionEvent.ACTION_DOWN)
            {
                downTime = SystemClock.uptimeMillis();
                downX = evt.getX(0);
                downY = evt.getY(0);
                tapped = false;
            }
            else
            if(action==MotionEvent.ACTION_UP)
            {
                // A tap is an up within 400 ms of the down and under 10 px from it on both axes;
                // the flag stays set until the next down or move.
                if(SystemClock.uptimeMillis()-downTime<=400
                        && Math.abs(evt.getX(0)-downX)<10
                        && Math.abs(evt.getY(0)-downY)<10)
                    tapped = true;
            }
        }

        lock.lock();
        if(this.mode==2)
        {
            payload[ 0] = 1;
            if(tapped)
                payload[61] = 0;
            else
                payload[61] = (byte)pointerNum;
        }
        else
        {
            payload[ 0] = 2;
            payload[61] = (byte)pointerNum;
        }

        payload[62] = (byte)this.mode;

        byte[] byts = ByteUtils.intToBytesLE(action);
        System.arraycopy(byts,0,payload,63,4);
        System.arraycopy(byts,0,payload,67,4);
        
        payload[71] = (byte) this.mode;

        // 6 bytes per pointer: action, index, x (low, high), y (low, high)
        for(int i=0;i<=pointerNum-1;i++)
        {
            // Ten records end at byte 60, so the cap keeps them clear of the count at byte 61.
            if(i>=10)
                break;
            payload[ 0 + i*6 + 1] = (byte)actionCode;
            payload[ 0 + i*6 + 2] = (byte)i;

            final int x = (int)evt.getX(i);
            final int y = (int)evt.getY(i);

            // Example: receiverWidth 1920, a view 960 wide and x 480 give 960, stored as low byte
            // 0xC0 then high byte 0x03. Multiplying before dividing keeps integer precision.
            final int convertedX = AppConfig.receiverWidth*x/this.getWidth();

            if(this.mode==2)
            {
                payload[0+i*6+3] = (byte)(x & 0xFF);
                payload[0+i*6+4] = (byte)((x >> 8) & 0xFF);
            }else
            {
                payload[0+i*6+3] = (byte)(convertedX & 0xFF);
                payload[0+i*6+4] = (byte)((convertedX >> 8) & 0xFF);
            }

            final int convertedY = AppConfig.receiverHeight*y/this.getHeight();

            if(this.mode==2)
            {
                payload[0+i*6+5] = (byte)(y & 0xFF);
                payload[0+i*6+6] = (byte)((y >> 8) & 0xFF);
            }else
            {
                payload[0+i*6+5] = (byte)(convertedY & 0xFF);
                payload[0+i*6+6] = (byte)((convertedY >> 8) & 0xFF);
            }
        }
        ClientApplication.getInstance().udpService.send(AppConfig.touchCommand,0,payload);
        lock.unlock();
    }
}
