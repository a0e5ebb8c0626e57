/*
 * Tracks one sent command while it waits for a reply, and offers two ways to learn the outcome. A
 * caller can block in waitResponse until completeWith stores the reply and releases the one-count
 * latch. Alternatively, response and success can be set and invokeCallback called, which turns
 * them into a result code. Fields written from other threads are volatile.
 */
package app.client.core.transfer.net.filetransfer.request;

import app.filetransfer.CommandHeader;
import app.filetransfer.callback.ResponseCallback;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 等待应答的请求：应答到达、失败或超时时通知回调，或唤醒 waitResponse
 */
public class PendingRequest {
    private final String ip;
    private final int cmdIndex;
    private final long timeout;
    /**
     * Captured in epoch milliseconds when the object is constructed.
     */
    private final long sendTime = System.currentTimeMillis();
    private final ResponseCallback callback;
    /**
     * Only completeWith counts it down; any further countDown after the first has no effect.
     */
    private final CountDownLatch latch = new CountDownLatch(1);
    private volatile CommandHeader response;
    private volatile boolean success = true;

    public PendingRequest(String ip, int cmdIndex, long timeoutMillis, ResponseCallback callback) {
        this.ip = ip;
        this.cmdIndex = cmdIndex;
        this.timeout = timeoutMillis;
        this.callback = callback;
    }

    public String getIp() {
        return ip;
    }

    public ResponseCallback getCallback() {
        return callback;
    }

    public long getSendTime() {
        return sendTime;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setResponse(CommandHeader response) {
        this.response = response;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * 没有应答（失败、超时或断开）时回调 1003
     */
    public void invokeCallback() {
        if (callback != null) {
            // Example: with success true and a reply whose result is 1, the callback gets 1. With
            // success false, it gets 1003 even if a reply was stored.
            callback.onResult(success && response != null ? response.result : 1003, null);
        }
    }

    public void completeWith(CommandHeader response) {
        // The reply is stored before the latch opens, so a thread woken in waitResponse reads it.
        this.response = response;
        latch.countDown();
    }

    /**
     * 超时或失败时返回 null
     */
    public CommandHeader waitResponse(long ms) {
        try {
            if (!latch.await(ms, TimeUnit.MILLISECONDS)) {
                return null;
            }
        } catch (InterruptedException e) {
            return null;
        }
        // A reply that did arrive is still hidden as null once setSuccess(false) has been called.
        return success ? response : null;
    }

    @Override
    public String toString() {
        return "PendingRequest{ip=" + ip + ", cmdIndex=" + cmdIndex + ", timeout=" + timeout + ", sendTime=" + sendTime + "}";
    }
}
