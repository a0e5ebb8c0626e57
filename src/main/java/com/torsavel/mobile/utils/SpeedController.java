/*
 * Adapts a video bitrate to a loss or backlog count that is sampled every 300 ms. start records
 * the initial fps and bitrate and schedules a daemon Timer. On each tick, adjustBitrate smooths
 * the sample through recordSample and chooses a delta by the sample's size. It then applies the
 * delta between 200000 and the initial bitrate and tells the listener when the bitrate changes.
 * The history list of signed sample strings is not cleared by start.
 */
package com.torsavel.mobile.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SpeedController {

    private static final String TAG = "catch";

    /**
     * Baseline set by start: the upper cap, and the reference for the fractions used in
     * adjustBitrate.
     */
    private int initialFps = 20;
    private int initialBitrate = 3000000;

    /**
     * Set only by start, so the fps passed to the listener is always the starting fps; it still
     * scales several step sizes.
     */
    private int curFps = 20;
    private int curBitrate = 3000000;

    /**
     * Recent samples, each prefixed "-" when smaller than the sample before it and "+" otherwise;
     * never more than nine.
     */
    List<String> history = new ArrayList<>();

    private final IntProvider source;
    private final SpeedListener listener;
    private Timer timer;

    public SpeedController(IntProvider source, SpeedListener listener) {
        this.source = source;
        this.listener = listener;
    }

    private void recordTrend(int val) {
        // Requires a non-empty history; e.g. a last entry of "+10" and a value of 7 appends "-7".
        if (Integer.parseInt(history.get(history.size() - 1).substring(1)) > val) {
            history.add("-" + val);
        } else {
            history.add("+" + val);
        }
    }

    private void adjustBitrate(int num) {
        num = recordSample(num);
        int delta = 0;
        boolean loss = false;

        // Samples of 2 to 4 cut 20000 per unit (3 gives -60000), except a sample of 2 once the
        // bitrate is at or below half the initial.
        if (num >= 2) {
            if (num < 5) {
                if (this.curBitrate > this.initialBitrate * 1 / 2 || num > 2) {
                    delta = -num * 20000;
                }
            } else if (num < 10) {
                // Samples of 5 to 9 cut 30000 per unit.
                delta = -num * 30000;
            } else if (num < 25) {
                // E.g. a sample of 12 at 20 fps: -200000 - (12 - 4) * 15000 = -320000.
                delta = -200000 - ((num - this.curFps / 5) * 15000);
            } else {
                // At 25 or more the cut is 16000 per unit plus 80000 (30 gives -560000); if that
                // would reach 200000 or less, the delta is set to land exactly on 200000.
                if (this.curBitrate > 200000) {
                    delta = -num * 16000;
                    if (this.curBitrate + delta <= 200000) {
                        delta = 200000 - this.curBitrate;
                    } else {
                        delta -= 80000;
                    }
                }
                // loss is true only when the history holds exactly five entries and sumHistory
                // exceeds 80.
                loss = this.history.size() == 5 && sumHistory(this.history) > 80;
            }
        } else if (this.curBitrate != this.initialBitrate && num == 0) {
            // A zero sample below the initial bitrate raises it, in larger steps the further it
            // has fallen: at 20 fps, 8000 above two thirds, 16000 above one third, else 32000.
            if (this.curBitrate > this.initialBitrate * 2 / 3) {
                delta = (this.curFps / 5) * 2000;
            } else if (this.curBitrate > this.initialBitrate / 3) {
                delta = (this.curFps / 5) * 4000;
            } else {
                delta = (this.curFps / 5) * 8000;
            }
        } else if (this.curBitrate > this.initialBitrate * 8 / 10) {
            // Reached for a sample of 1 or less, or for 0 at the initial bitrate; above 80% of
            // initial it drops by 20% of initial, e.g. 3000000 to 2400000.
            delta = -(this.initialBitrate * 2 /10);
        }

        boolean refresh = false;
        if (delta != 0) {
            // A result at or above the initial is capped there, and one above 200000 is applied;
            // any other result leaves the bitrate unchanged and sends no callback.
            if (this.curBitrate + delta >= this.initialBitrate) {
                if (this.curBitrate != this.initialBitrate) {
                    this.curBitrate = this.initialBitrate;
                    refresh = true;
                }
            } else if (this.curBitrate + delta > 200000) {
                this.curBitrate += delta;
                refresh = true;
            }

            // Logged whenever delta is non-zero, even if the bitrate did not change.
            Log.d(TAG, "curBitrate: " + this.curBitrate + " curFps: " + this.curFps + " loss: " + loss);

            if (refresh) {
                this.listener.onSpeedChanged(this.curBitrate, this.curFps, loss);
            }
        }
    }

    private int recordSample(int val) {
        // With exactly eight entries and more than two drops, the sample is capped at sumHistory;
        // e.g. entries summing 120 cap it at 30.
        if (this.history.size() == 8 && countDrops(this.history) == 1) {
            int average = sumHistory(this.history);
            if (average < val) {
                val = average;
            }
        }

        // Below nine entries the sample is appended; at nine the oldest is removed first, so the
        // count stays nine.
        if (this.history.size() < 9) {
            if (history.size() == 0) {
                this.history.add("+" + val);
            } else {
                recordTrend(val);
            }
        } else {
            this.history.remove(0);
            recordTrend(val);
        }
        return val;
    }

    /**
     * Returns the sum shifted right two bits, i.e. divided by four and rounded down for a
     * non-negative sum; Math.ceil receives an integer and changes nothing.
     */
    private int sumHistory(List<String> list) {
        int sum = 0;
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            sum += Integer.parseInt(((String) iterator.next()).substring(1));
        }
        return (int) Math.ceil((double) (sum >>> 2));
    }

    /**
     * Returns 1 if more than two entries start with "-", otherwise 0.
     */
    private int countDrops(List<String> list) {
        int count = 0;
        Iterator<String> it = list.iterator();
        while (it.hasNext()) {
            if (it.next().substring(0, 1).equals("-")) {
                count++;
            }
        }
        if (count > 2) {
            return 1;
        }
        return 0;
    }

    /**
     * Replaces any running timer and resets both current values to the new initial ones. The task
     * catches Throwable so that a failing source or listener does not end the Timer, which an
     * escaping exception would do.
     */
    public synchronized void start(int fps, int bitrate) {
        if (timer != null) {
            stop();
        }
        this.initialFps = fps;
        this.initialBitrate = bitrate;

        this.curFps = this.initialFps;
        this.curBitrate = this.initialBitrate;

        // A daemon thread does not keep the process alive; the first tick comes after 300 ms, then
        // every 300 ms at a fixed rate.
        timer = new Timer("SpeedControllerService", true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    adjustBitrate(source.getValue());
                } catch (Throwable t) {
                    Log.e(TAG, "SpeedControllerService exception");
                }
            }
        }, 300, 300);
    }

    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Called on the timer thread.
     */
    public interface SpeedListener {
        void onSpeedChanged(int bitrate, int fps, boolean loss);
    }

    /**
     * The sample read on each tick: a loss or backlog count.
     */
    public interface IntProvider {
        int getValue();
    }
}
