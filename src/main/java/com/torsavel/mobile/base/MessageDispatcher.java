/*
 * Process-wide singleton that sends each message to every registered handler. Callers first call
 * registerCaller to turn their class into an integer id, then register a handler under it; the
 * SparseArray keeps one handler per id, so registering again under the same id replaces the
 * earlier handler. Each send walks all handlers and queues a separate copy of the message, and
 * unregister removes a handler by identity.
 */
package com.torsavel.mobile.base;

import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import com.torsavel.mobile.utils.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * dispatch {@link Message}s to specified handlers
 * sendMessage(),removeMessages(),sendEmptyMessageDelayed()......
 */
public class MessageDispatcher {

    /**
     * Ids come from registerCaller; put replaces any handler already held under the same id.
     */
    private SparseArray<Handler> handlers = new SparseArray<Handler>();
    /**
     * Maps short class names to ids only so getCallerName can label log lines.
     */
    private HashMap<String, Integer> handlerIds = new HashMap<String, Integer>();

    private MessageDispatcher() {

    }

    private interface InstanceHolder {
        /**
         * Built by class initialization the first time getInstance touches InstanceHolder, so
         * creation is lazy and needs no locking.
         */
        MessageDispatcher instance = new MessageDispatcher();
    }

    public static MessageDispatcher getInstance() {
        return InstanceHolder.instance;
    }

    public void register(int holderId, Handler handler) {
        handlers.put(holderId, handler);
        Logger.logWithCaller("Holder=" + getCallerName(holderId));
    }

    /**
     * Records the calling class found at the given stack depth and returns its id.
     */
    public int registerCaller(int stackDepth) {
        int identity = 0;
        StackTraceElement[] trace = new Throwable().getStackTrace();
        // Depth counts frames from this method: 0 is registerCaller, 1 its caller, and so on.
        // A screen that calls straight from onCreate or onResume puts a framework frame at that
        // depth; step back to its own class so each screen keeps its own id.
        while (stackDepth > 1 && trace[stackDepth].getClassName().startsWith("android.")) {
            stackDepth--;
        }
        String callerClassName = trace[stackDepth].getClassName();
        try {
            // The id is the Class object's hashCode; if the class cannot be loaded, the stack
            // trace is printed and 0 is returned.
            identity = Class.forName(callerClassName).hashCode();
            int firstDotIndex = callerClassName.lastIndexOf(".");
            String shortClassName = callerClassName.substring(firstDotIndex < 0 ? 0 : (firstDotIndex + 1));
            // A later class with the same short name overwrites this entry.
            handlerIds.put(shortClassName, identity);
            Logger.logFormatted("className=%s,hashCode=%s", shortClassName, identity);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return identity;
    }

    public String getCallerName(int holdId) {
        // Linear scan by value; an id with no recorded name, such as 12345, comes back as the text
        // 12345.
        for (Map.Entry<String, Integer> entry : handlerIds.entrySet()) {
            int id = entry.getValue();
            if (holdId == id) {
                return entry.getKey();
            }
        }
        return "" + holdId;
    }

    public void unregister(Handler handler) {
        Logger.logCaller();
        // indexOfValue compares by reference, so only this exact handler instance is removed; an
        // unknown handler leaves the array unchanged.
        int index = handlers.indexOfValue(handler);
        if (index >= 0) {
            handlers.removeAt(index);
        }
    }

    public void removeMessages(int what) {
        for (int i = 0; i < handlers.size(); i++) {
            Handler handler = handlers.valueAt(i);
            if (handler != null) {
                handler.removeMessages(what);
            }
        }
    }

    public void sendEmptyMessage(int what) {
        sendEmptyMessageDelayed(what, 0);
    }

    public void sendEmptyMessageDelayed(int what, long delayMillis) {
        for (int i = 0; i < handlers.size(); i++) {
            Handler handler = handlers.valueAt(i);
            if (handler != null) {
                handler.sendEmptyMessageDelayed(what, delayMillis);
            }
        }
    }

    public void sendMessage(int what, Object obj) {
        // Taken from the Message pool; it is never queued itself, only copied for each handler
        // below.
        Message message = Message.obtain();
        message.what = what;
        message.obj = obj;
        sendMessage(message);
    }

    public void sendMessage(Message message) {
        sendMessageDelayed(message, 0);
    }

    public void sendMessageDelayed(Message message, long delayMillis) {
        for (int i = 0; i < handlers.size(); i++) {
            Handler handler = handlers.valueAt(i);
            if (handler != null) {
                // A Message can sit in only one queue, so each handler gets its own copy, and
                // every copy shares the same obj.
                handler.sendMessageDelayed(Message.obtain(message), delayMillis);
            }
        }
    }
}
