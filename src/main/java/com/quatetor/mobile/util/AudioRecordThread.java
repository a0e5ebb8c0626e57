/*
 * Records the microphone on its own thread and streams it by UDP to a single receiver. The caller
 * constructs it with the receiver's ip and starts it once. While it runs, pauseRecording and
 * resumeRecording toggle a volatile flag that decides whether reads are sent, and stopRecording
 * ends the loop. The recorder and socket exist only inside run and are released in its finally
 * block, whatever ended the loop.
 */
package com.quatetor.mobile.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Push-to-talk microphone of the camera screen: records 16-bit mono PCM while not paused and sends
 * it to the receiver's camera port 10018 in the camera datagram layout, with data type 1 (audio).
 */
public class AudioRecordThread extends Thread {
    /**
     * At 8000 Hz with 16-bit mono, a full 1400-byte read holds 700 samples, about 87 ms of sound.
     */
    private static final int SAMPLE_RATE = 8000;
    private final String ip;
    /**
     * Volatile because the control methods run on the caller's thread while run reads the flags.
     */
    private volatile boolean running = true;
    private volatile boolean paused = false;

    public AudioRecordThread(String ip) {
        this.ip = ip;
    }

    public void pauseRecording() {
        paused = true;
    }

    public void resumeRecording() {
        paused = false;
    }

    public void stopRecording() {
        running = false;
        // The interrupt wakes a pending sleep; the InterruptedException lands in run's catch, and
        // finally releases everything.
        interrupt();
    }

    @Override
    public void run() {
        // The recorder's buffer is at least 1400 bytes so it can hold one full read chunk.
        int bufSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), 1400);
        AudioRecord recorder = null;
        DatagramSocket socket = null;
        try {
            InetAddress address = InetAddress.getByName(ip);
            socket = new DatagramSocket();
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);
            recorder.startRecording();
            byte[] pcm = new byte[1400];
            // The 44-byte header plus at most 1400 PCM bytes is 1444, which fits in 1450.
            byte[] packet = new byte[1450];
            long index = 0;
            while (running) {
                // Reading happens even while paused, so paused audio is discarded rather than
                // queued and sent after resuming.
                int n = recorder.read(pcm, 0, pcm.length);
                if (paused || n <= 0) {
                    Thread.sleep(20);
                    continue;
                }
                // Header fields are big endian: [0] 1, [4] 1, [8] packet index, [16] byte count,
                // [20] and [24] 0, [28] send time in ms, [36] byte count again, [40] 0.
                writeInt(packet, 0, 1);
                writeInt(packet, 4, 1);
                writeLong(packet, 8, index++);
                writeInt(packet, 16, n);
                writeInt(packet, 20, 0);
                writeInt(packet, 24, 0);
                writeLong(packet, 28, System.currentTimeMillis());
                writeInt(packet, 36, n);
                writeInt(packet, 40, 0);
                System.arraycopy(pcm, 0, packet, 44, n);
                // Only 44 + n bytes are sent, so a short read yields a short datagram.
                socket.send(new DatagramPacket(packet, 44 + n, address, 10018));
            }
        } catch (Exception e) {
            // An unknown host, a socket or recorder error, or the interrupt from stopRecording all
            // end the thread here.
            e.printStackTrace();
        } finally {
            if (recorder != null) {
                recorder.release();
            }
            if (socket != null) {
                socket.close();
            }
        }
    }

    private static void writeInt(byte[] b, int off, int v) {
        // Most significant byte first: 1 becomes 00 00 00 01.
        for (int i = 0; i < 4; i++) b[off + i] = (byte) (v >>> (24 - 8 * i));
    }

    private static void writeLong(byte[] b, int off, long v) {
        for (int i = 0; i < 8; i++) b[off + i] = (byte) (v >>> (56 - 8 * i));
    }
}
