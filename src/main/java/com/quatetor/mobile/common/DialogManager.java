/*
 * Queues dialog fragments and shows them through one container activity, with the single enum
 * constant as the process-wide instance. showDialog puts a fragment in a PriorityBlockingQueue and
 * calls dispatchNext, which drives a small state machine. From idle with a non-empty queue it
 * starts the container and marks showing. The container reports back through
 * setCurDialogContainer, which marks done and asks it to resumeDialogs, and clearDialogContainer
 * returns to idle. While interrupted, dispatchNext does nothing; every instance method is
 * synchronized.
 */
package com.quatetor.mobile.common;

import android.app.Application;
import android.content.Intent;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.concurrent.PriorityBlockingQueue;

public enum DialogManager {
    INSTANCE;

    /**
     * Must be assigned before the first showDialog that finds the manager idle, because
     * launchContainerActivity builds its Intent from it.
     */
    public static Application mAppContext;
    private PriorityBlockingQueue<BaseDialogFragment> mDialogFragmentsQueue;
    private WeakReference<BaseActivity> mCurDialogContainer;
    /**
     * Holds SHOW_IDLE, SHOW_ING or SHOW_DONE and starts at SHOW_IDLE from the constructor.
     */
    private volatile int mCurContainerState;
    private volatile boolean mIsInterrupted;

    private synchronized void launchContainerActivity() {
        mCurContainerState = SHOW_ING;
        final Intent intent = new Intent(mAppContext, BaseActivity.class);
        // Required because the activity is started from the Application context, not from an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mAppContext.startActivity(intent);
    }

    private synchronized void dismissContainer() {
        if (mCurDialogContainer == null) {
            mCurContainerState = SHOW_IDLE;
            return;
        }
        final BaseActivity container = mCurDialogContainer.get();
        // A live container is asked to show the queued dialogs and the state stays done. If the
        // weak reference was cleared, the container is gone and the state drops to idle.
        if (container != null) {
            container.resumeDialogs();
        } else {
            mCurContainerState = SHOW_IDLE;
        }
    }

    private synchronized void dispatchNext() {
        if (mIsInterrupted) {
            return;
        }
        // While a launch is in flight, waits for the new container to call setCurDialogContainer
        // instead of starting a second one.
        if (mCurContainerState == SHOW_ING) {
            return;
        }
        if (mCurContainerState == SHOW_DONE) {
            dismissContainer();
        } else { // mCurContainerState == SHOW_IDLE
            // 当前没有容器在显示
            if (!mDialogFragmentsQueue.isEmpty()) {
                launchContainerActivity();
            }
        }
    }

    public synchronized boolean isNonValidDialog() {
        return mIsInterrupted || mDialogFragmentsQueue.isEmpty();
    }

    public synchronized void clear() {
        if (!mDialogFragmentsQueue.isEmpty()) {
            mDialogFragmentsQueue.clear();
        }
        mCurDialogContainer = null;
        mCurContainerState = SHOW_IDLE;
        mIsInterrupted = false;
    }

    public synchronized void clearDialogContainer(@NonNull BaseActivity container) {
        // Resets to idle when no container is tracked, when the tracked one was collected, or when
        // it is this container. A different live container stays registered, so an older container
        // finishing late can't reset a newer one.
        boolean clear = true;
        if (mCurDialogContainer != null) {
            BaseActivity actualContainer = mCurDialogContainer.get();
            if (actualContainer != null && !actualContainer.equals(container)) {
                clear = false;
            }
        }
        if (clear) {
            mCurDialogContainer = null;
            mCurContainerState = SHOW_IDLE;
        }
    }

    public synchronized void setCurDialogContainer(BaseActivity container) {
        mCurDialogContainer = new WeakReference<>(container);
        mCurContainerState = SHOW_DONE;
        dispatchNext();
    }

    public synchronized void setInterruptState(boolean interrupted) {
        mIsInterrupted = interrupted;
        // Clearing the interrupt dispatches at once, so dialogs queued in the meantime show
        // without another showDialog call.
        dispatchNext();
    }

    /**
     * 获取优先级最高的弹窗
     * @return 队首弹窗，队列为空时返回null
     */
    public synchronized BaseDialogFragment peekTopDialog() {
        return mDialogFragmentsQueue.peek();
    }

    /**
     * 从队列中移除指定弹窗
     * @param dialogFragment 指定弹窗
     */
    public synchronized void removeCertainDialog(BaseDialogFragment dialogFragment) {
        if (dialogFragment == null) {
            return;
        }
        mDialogFragmentsQueue.remove(dialogFragment);
    }

    public synchronized void showDialog(@NonNull BaseDialogFragment dialogFragment) {
        mDialogFragmentsQueue.put(dialogFragment);
        dispatchNext();
    }

    /**
     * 判断优先级，数值越小优先级越高。<br/>
     * @param left 参数1
     * @param right 参数2
     * @return 参数1的数值为LEVEL_0时，返回0；<br/>
     *        参数1优先级更低，返回1；<br/>
     *        参数2优先级更低或相同，返回2；<br/>
     *        如果参数2为空，且参数1不为空，返回2；<br/>
     *        如果参数1为空，且参数2不为空，返回1；<br/>
     *        如果参数1、参数2都为空，返回-1。
     */
    public static int compareDialogPriority(BaseDialogFragment left, BaseDialogFragment right) {
        if (right == null || left == null) {
            // Example of the null cases: left null with right present gives 1, and both null gives
            // -1.
            return left == null ? (right == null ? -1 : 1) : 2;
        }

        int leftPriority = left.getPriority();
        int rightPriority = right.getPriority();
        // LEVEL_0 on the left returns 0 whatever right holds. Otherwise a smaller number means
        // higher priority. Left 1000 against right LEVEL_DEFAULT returns 2, left LEVEL_DEFAULT
        // against right 1000 returns 1, and equal priorities return 2.
        if (leftPriority == DialogManager.LEVEL_0) {
            return 0;
        }
        return rightPriority >= leftPriority ? 2 : 1;
    }

    private static final int SHOW_IDLE = 2;
    private static final int SHOW_ING = 0;
    private static final int SHOW_DONE = 1;
    public static final int LEVEL_0 = 0;
    public static final int LEVEL_1000 = 1000;
    public static final int LEVEL_DEFAULT = Integer.MAX_VALUE;
    DialogManager() {
        mDialogFragmentsQueue = new PriorityBlockingQueue<>();
        mCurContainerState = SHOW_IDLE;
    }
}
