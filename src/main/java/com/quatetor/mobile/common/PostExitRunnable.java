/*
 * Runnable that finishes the dismissal with the fragment and result held by the exit animation
 * listener.
 */
package com.quatetor.mobile.common;

class PostExitRunnable implements Runnable {
    final ExitAnimationListener exitListener;

    PostExitRunnable(ExitAnimationListener l) {
        this.exitListener = l;
    }

    @Override
    public void run() {
        exitListener.fragment.finishDismiss(exitListener.result);
    }
}
