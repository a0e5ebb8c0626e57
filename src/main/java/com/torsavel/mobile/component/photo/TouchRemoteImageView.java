package com.torsavel.mobile.component.photo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.torsavel.mobile.common.AppConfig;
import com.torsavel.mobile.component.net.UdpService;
import com.torsavel.mobile.ui.ClientApplication;
import com.torsavel.mobile.utils.ByteUtils;

/**
 * Shows the receiver's screen as a picture. With touch control on, touches on the picture are sent
 * to the receiver as touch packets, scaled from picture pixels to the receiver's screen size;
 * otherwise the picture zooms and pans.
 */
public class TouchRemoteImageView extends TouchImageView {

    private final byte[] touchPacket = new byte[72];
    private boolean touchControl;
    private int imageWidth = 1;
    private int imageHeight = 1;
    private int remoteWidth = 1920;
    private int remoteHeight = 1080;

    public TouchRemoteImageView(Context context) {
        super(context);
    }

    public TouchRemoteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageSize(int width, int height) {
        imageWidth = Math.max(1, width);
        imageHeight = Math.max(1, height);
    }

    public void setRemoteScreenSize(int width, int height) {
        remoteWidth = width;
        remoteHeight = height;
    }

    public void enableTouchControl() {
        touchControl = true;
    }

    public void disableTouchControl() {
        touchControl = false;
    }

    public void resetView() {
        resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchControl) {
            return super.onTouchEvent(event);
        }
        UdpService udpService = ClientApplication.getInstance().udpService;
        if (udpService == null) {
            return true;
        }
        int count = Math.min(event.getPointerCount(), 10);
        // Same layout as the screen player's packets: kind 2, six bytes a finger, the count, the
        // mode (0, no painting) and the raw action.
        touchPacket[0] = 0x2;
        for (int i = 0; i < count; i++) {
            float[] p = toImagePoint(event.getX(i), event.getY(i));
            int rx = (int) (Math.max(0, Math.min(imageWidth - 1, p[0])) * remoteWidth / imageWidth);
            int ry = (int) (Math.max(0, Math.min(imageHeight - 1, p[1])) * remoteHeight / imageHeight);
            int index = i * 6;
            touchPacket[index + 1] = (byte) event.getActionMasked();
            touchPacket[index + 2] = (byte) i;
            touchPacket[index + 3] = (byte) (rx & 0xff);
            touchPacket[index + 4] = (byte) ((rx >> 8) & 0xff);
            touchPacket[index + 5] = (byte) (ry & 0xff);
            touchPacket[index + 6] = (byte) ((ry >> 8) & 0xff);
        }
        touchPacket[61] = (byte) count;
        touchPacket[62] = 0;
        System.arraycopy(ByteUtils.intToBytesLE(event.getAction()), 0, touchPacket, 63, 4);
        System.arraycopy(ByteUtils.intToBytesLE(event.getAction()), 0, touchPacket, 67, 4);
        touchPacket[71] = 0;
        udpService.sendBufferCmd(AppConfig.currentSelectedIp, 0, touchPacket);
        return true;
    }
}
