/*
 * Turns a ListView into a pull-to-refresh list: while the list is scrolled to its top, dragging
 * down grows a header view, and releasing past a threshold runs a background refresh through a
 * RefreshCallback. Touch handling writes pullDistance and updateHeaderHeight turns it into the
 * header's height, while RefreshTask and animateHeader move the header through the threshold
 * height, a loading icon, a done icon and back to collapsed. The pullEnabled flag gates all of
 * this: it starts false, so setPullRefreshInterface must be called before pulling does anything,
 * and it stays false from the start of a refresh until a collapse animation reaches zero.
 */
package com.quatetor.mobile.component;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.torsavel.mobile.R;

public class PullRefreshListView extends ListView {
    /**
     * onRefreshStart and onRefreshFinished run on the UI thread, while refresh runs on an
     * AsyncTask background thread and its result is passed to onRefreshFinished.
     */
    public interface RefreshCallback {
        void onRefreshStart();
        boolean refresh();
        void onRefreshFinished(boolean ok);
    }

    /**
     * Used in two units: as 60 dp through dpToPx for the refresh threshold and header height, and
     * as a raw pixel bound on a single move step.
     */
    private final int refreshDistance = 60;

    private View headerView;
    private ImageView headerIcon;
    /**
     * Header height in pixels, grown by touch moves and rewritten by animations.
     */
    private float pullDistance = 0.f;
    /**
     * Zero means no earlier move sample; ACTION_UP resets it so the next drag starts fresh.
     */
    private float lastTouchY = 0.f;

    private RefreshCallback refreshCallback;
    private boolean pullEnabled = false;

    public PullRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHeader(context);
        addHeaderView(headerView, null, false);
        updateHeaderHeight();
        setVerticalScrollBarEnabled(false);
        // Lowers the top padding by one pixel, the same height the collapsed header keeps.
        setPadding(getPaddingLeft(), getPaddingTop()-1, getPaddingRight(), getPaddingBottom());
    }

    private int dpToPx(int dp) {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Fades the pull icon by the fraction of the threshold pulled, e.g. 90 px of a 180 px
     * threshold gives alpha 0.5.
     */
    private void setProgress(float value) {
        headerIcon.setImageResource(R.mipmap.icon_pull_refresh);
        value = value > 1.f ? 1.f : value < 0.f ? 0.1f : value;
        headerIcon.setAlpha(value);
    }

    private void showPullIcon() {
        headerIcon.setImageResource(R.mipmap.icon_pull_refresh);
    }

    private void showLoadingIcon() {
        headerIcon.setImageResource(R.drawable.progress_loading_view);
    }

    private void showDoneIcon() {
        headerIcon.setImageResource(R.mipmap.icon_refresh_done);
    }

    private void initHeader(Context context) {
        headerView = LayoutInflater.from(context).inflate(R.layout.pull_refresh_header, this, false);
        headerIcon = (ImageView) headerView.findViewById(R.id.img);
    }

    // Animates the header height from "from" down to "to".
    private void animateHeader(float from, int to) {
        // The animated value runs from from minus to down to zero and the listener adds to back,
        // e.g. from 250 to 180 yields heights 250 down to 180 over 300 ms.
        ValueAnimator animator = ObjectAnimator.ofFloat(from - to, 0.f).setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                pullDistance = (int)(to + (Float)animation.getAnimatedValue());
                updateHeaderHeight();
                // The int cast makes the last frame exactly zero, so only a collapse to zero
                // re-enables pulling; settling at the threshold leaves it off.
                if (pullDistance == 0.f) {
                    pullEnabled = true;
                }
            }
        });
        animator.start();
    }

    private void updateHeaderHeight() {
        ViewGroup.LayoutParams params = headerView.getLayoutParams();
        // The header never goes below 1 px, even when fully collapsed.
        if (pullDistance <= 1.f) {
            params.height = 1;
        } else {
            params.height = (int) pullDistance;
        }
        headerView.setLayoutParams(params);
    }

    /**
     * Halves downward drags so the header grows at half the finger speed.
     */
    private float applyResistance(float deltaY) {
        return deltaY / 2.f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (!pullEnabled) {
            return super.onTouchEvent(event);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE: {
                // Pulling only applies while the first row is visible.
                if (getFirstVisiblePosition() != 0) {
                    break;
                }
                // The first move after a release only records a position to measure later deltas
                // from.
                if (lastTouchY != 0.f) {
                    final float deltaY = event.getY() - lastTouchY;
                    // A step of refreshDistance pixels or more is ignored but still updates
                    // lastTouchY.
                    if (deltaY > -refreshDistance && deltaY < refreshDistance) {
                        // Only downward motion is damped, e.g. 20 px down adds 10 while 20 px up
                        // removes 20.
                        pullDistance += deltaY > 0.f ? applyResistance(deltaY) : deltaY;
                    }
                    lastTouchY = event.getY();
                    if (pullDistance > 0.f) {
                        updateHeaderHeight();
                        if (pullDistance > dpToPx(refreshDistance)) {
                            showPullIcon();
                        } else {
                            setProgress(pullDistance/ dpToPx(refreshDistance));
                        }
                        // Consuming the event keeps the list from scrolling while the header is
                        // out.
                        return true;
                    } else {
                        // Pushing back past zero collapses the header and falls through to normal
                        // list scrolling.
                        pullDistance = 0.f;
                        updateHeaderHeight();
                    }
                } else {
                    lastTouchY = event.getY();
                }
            } break;
            case MotionEvent.ACTION_UP: {
                lastTouchY = 0.f;
                if (pullDistance != 0.f) {
                    // Past the threshold a refresh starts and pulling stays off until the collapse
                    // afterwards ends; a shorter pull just animates back to zero.
                    if (pullDistance > dpToPx(refreshDistance)) {
                        new RefreshTask().execute();
                        showLoadingIcon();
                        pullEnabled = false;
                    } else if (pullDistance > 0.f) {
                        animateHeader(pullDistance, 0);
                    } else {
                        pullDistance = 0.f;
                        updateHeaderHeight();
                    }
                    return true;
                }
            } break;
        }
        return super.onTouchEvent(event);
    }

    public void setPullRefreshInterface(RefreshCallback callback) {
        refreshCallback = callback;
        pullEnabled = true;
    }

    /**
     * Holds the header at the threshold height, runs the refresh in the background, then collapses
     * the header and reports the result.
     */
    private class RefreshTask extends AsyncTask<Void, Boolean, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            animateHeader(pullDistance, dpToPx(refreshDistance));
            refreshCallback.onRefreshStart();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean ok = refreshCallback.refresh();
            // publishProgress hands ok to onProgressUpdate on the UI thread; on success the sleep
            // keeps the done icon on screen for 500 ms before onPostExecute collapses the header.
            publishProgress(ok);
            if (ok) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return ok;
        }

        @Override
        protected void onProgressUpdate(Boolean... values) {
            super.onProgressUpdate(values);
            if (values[0]) {
                showDoneIcon();
            } else {
                // On failure the collapse starts at once rather than after the done icon.
                animateHeader(pullDistance, 0);
            }
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            super.onPostExecute(ok);

            // Collapsing from the current height to zero is what sets pullEnabled back to true.
            animateHeader(pullDistance, 0);

            refreshCallback.onRefreshFinished(ok);
        }
    }
}
