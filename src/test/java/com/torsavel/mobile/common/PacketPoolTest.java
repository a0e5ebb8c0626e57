/*
 * Plain JUnit checks on how PacketPool reuses CommandInfo and PacketBuffer. An object that is
 * freed and then allocated again comes back as the same instance, with every field the test set
 * back at its reset value. Each test frees the object again at the end, so the pool is left as it
 * began.
 */
package com.torsavel.mobile.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.torsavel.mobile.bean.CommandInfo;
import com.torsavel.mobile.bean.PacketBuffer;

import org.junit.Test;

public class PacketPoolTest {

    @Test
    public void freedCommandComesBackCleared() {
        CommandInfo cmd = PacketPool.allocateCmdInfo();
        cmd.cmdId = 162;
        cmd.packLen = 40;
        cmd.dataStart = 20;
        cmd.dstIp.append("127.0.0.1");
        PacketPool.freeCmdInfo(cmd);

        CommandInfo again = PacketPool.allocateCmdInfo();
        assertSame(cmd, again);
        assertEquals(0, again.cmdId);
        assertEquals(0, again.packLen);
        // dataStart resets to 13, not to 0.
        assertEquals(13, again.dataStart);
        assertEquals("", again.dstIp.toString());
        PacketPool.freeCmdInfo(again);
    }

    @Test
    public void recycledExitMarkerIsNoLongerAnExitMarker() {
        PacketBuffer marker = PacketPool.allocatePicDataInfo();
        // The screen player marks the exit request with length 1, then the buffer is freed.
        marker.length = 1;
        marker.writePos = 5;
        PacketPool.freePicDataInfo(marker);

        PacketBuffer frame = PacketPool.allocatePicDataInfo();
        assertSame(marker, frame);
        assertEquals(0, frame.length);
        // type resets to -1 and length to 0, so a reused buffer no longer reads as the length-1
        // marker.
        assertEquals(-1, frame.type);
        assertEquals(0, frame.writePos);
        PacketPool.freePicDataInfo(frame);
    }
}
