package com.torsavel.mobile.common;

/**
 * The connected receiver's play level and protocol bit 1, as the connected screen last read them
 * from its device info. Level 1 together with the receiver's auth bit unlocks mirror control,
 * remote and speech.
 */
public class PlayLevelState {
    public static byte protocolBit1 = 0;
    public static byte playLevel = 0;

    public static int getPlayLevel() {
        return playLevel;
    }
}
