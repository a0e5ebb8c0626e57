/*
 * Starts FileWebServer over a temporary folder holding one 100-byte clip.mp4, then fetches from it
 * over loopback with HttpURLConnection. The tests cover partial responses to Range requests,
 * including one whose end runs past the file. They also cover the refusals for a missing file and
 * for a range starting at the file's length. The server is started before and stopped after each
 * test, so the fixed port is free again for the next one.
 */
package com.torsavel.mobile.component.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The phone's media server on 6898, as the receiver fetches a cast file from it (loopback only). */
public class FileWebServerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private FileWebServer server;
    private final byte[] content = new byte[100];

    @Before
    public void startServer() throws Exception {
        // Byte i holds the value i, so any slice's expected content is simply the offsets it
        // spans.
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) i;
        }
        try (FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "clip.mp4"))) {
            out.write(content);
        }
        server = new FileWebServer(folder.getRoot());
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private HttpURLConnection get(String path, String range) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:6898/" + path).openConnection();
        // Three-second limits make a server that never answers fail the test instead of hanging
        // it.
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(3000);
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        return connection;
    }

    /** A range gets that part of the file; one ending past the file is cut at its last byte. */
    @Test
    public void rangeRequestGetsThatPartOfTheFile() throws Exception {
        // Each case gives the Range header, the expected Content-Range and the start offset, and
        // both yield 10 bytes. 10-19 is taken as is, while 90-199 is cut to 90-99 because the last
        // byte is at 99.
        for (Object[] c : new Object[][]{{"bytes=10-19", "bytes 10-19/100", 10}, {"bytes=90-199", "bytes 90-99/100", 90}}) {
            HttpURLConnection connection = get("clip.mp4", (String) c[0]);
            assertEquals(206, connection.getResponseCode());
            assertEquals(c[1], connection.getHeaderField("Content-Range"));
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[64];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            byte[] expected = new byte[10];
            System.arraycopy(content, (Integer) c[2], expected, 0, 10);
            assertArrayEquals(expected, body.toByteArray());
        }
    }

    @Test
    public void missingFileAndRangePastTheEndAreRefused() throws Exception {
        assertEquals(404, get("other.mp4", null).getResponseCode());
        // Offset 100 equals the file length, the first position past its end, so the reply is 416
        // with the total size in Content-Range.
        HttpURLConnection pastEnd = get("clip.mp4", "bytes=100-");
        assertEquals(416, pastEnd.getResponseCode());
        assertEquals("bytes */100", pastEnd.getHeaderField("Content-Range"));
    }
}
