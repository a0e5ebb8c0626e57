package com.quatetor.mobile.mirror;

/**
 * Told of the mirror state: 0 idle, 1 mirroring, 2 paused.
 */
public interface MirrorStateListener {
    void onMirrorStateChanged(int state);
}
