/*
 * Animation listener that, when a dialog's exit animation ends, posts a PostExitRunnable to the
 * content view 50 ms later to finish the dismissal with the result it holds.
 */
package com.quatetor.mobile.common;

import android.view.animation.Animation;

class ExitAnimationListener implements Animation.AnimationListener {
    final BaseDialogFragment fragment;
    final boolean result;

    ExitAnimationListener(BaseDialogFragment fragment, boolean result) {
        this.fragment = fragment;
        this.result = result;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The 50 ms delay lets the animation end before the fragment is removed.
        fragment.contentView.postDelayed(new PostExitRunnable(this), 50L);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
