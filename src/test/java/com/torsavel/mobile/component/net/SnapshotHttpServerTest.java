/*
 * Starts the snapshot server through WebServerManager with a listener that records each snapshot
 * as id:data, then posts plain-text bodies to it over loopback. A body carries the data between
 * byteStart and byteEnd and the id after snapId, so byteStartffbyteEndsnapId2 reaches the listener
 * as 2:ff. Whether a post is accepted depends on AppConfig.currentSelectedIp and the sessionid
 * header. Each test therefore sets the selected address before starting, and the @After hook stops
 * the server and clears that address.
 */
package com.torsavel.mobile.component.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torsavel.mobile.common.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The snapshot sink on 6896, as the receiver posts a snapshot to it (loopback only). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SnapshotHttpServerTest {
    /**
     * Collects id:data strings in call order; it is read only after each reply has come back.
     */
    private final List<String> received = new ArrayList<>();

    @After
    public void stopServer() {
        WebServerManager.getInstance().stopSnapshotServer();
        AppConfig.currentSelectedIp = null;
    }

    private void startServer() {
        assertTrue(WebServerManager.getInstance().startSnapshotServer(new SnapshotHttpServer.SnapshotListener() {
            @Override
            public void onSnapshotReady(int snapshotId, String data) {
                received.add(snapshotId + ":" + data);
            }
        }));
    }

    /**
     * Writes the body and returns the connection unread, so a caller can read either the reply
     * text or just the status. Connection: close asks for one request per connection.
     */
    private HttpURLConnection send(String sessionId, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:6896/").openConnection();
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(3000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/plain");
        connection.setRequestProperty("Connection", "close");
        if (sessionId != null) {
            connection.setRequestProperty("sessionid", sessionId);
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    /**
     * Reads the whole reply as UTF-8 text. getInputStream throws on an error status, so this suits
     * only replies with a success code, which includes the refusal text.
     */
    private String post(String sessionId, String body) throws Exception {
        HttpURLConnection connection = send(sessionId, body);
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[256];
            for (int n; (n = in.read(buffer)) != -1; ) {
                reply.write(buffer, 0, n);
            }
        }
        return reply.toString("UTF-8");
    }

    @Test
    public void postedSnapshotReachesTheListener() throws Exception {
        AppConfig.currentSelectedIp = "127.0.0.1";
        startServer();
        assertEquals("Post Success!", post(null, "byteStartffd8ffe0byteEndsnapId7"));
        assertEquals("[7:ffd8ffe0]", received.toString());
    }

    @Test
    public void postFromAnotherHostWithoutTheSessionIsRefused() throws Exception {
        AppConfig.currentSelectedIp = "127.0.0.2";
        startServer();
        // With another host selected, a loopback post needs the sessionid header. Without it the
        // reply is the refusal text, and the single entry later shows that nothing reached the
        // listener.
        assertEquals("Sorry, ip illegal or sessionid is wrong !", post(null, "byteStartffbyteEndsnapId1"));
        assertEquals("Post Success!", post("respone_snap", "byteStartffbyteEndsnapId2"));
        assertEquals("[2:ff]", received.toString());
    }

    @Test
    public void postWithoutTheMarkersIsAnsweredWithBadRequest() throws Exception {
        AppConfig.currentSelectedIp = "127.0.0.1";
        startServer();
        // Without byteStart and byteEnd the server answers 400 and never calls the listener.
        assertEquals(400, send(null, "ffd8ffe0").getResponseCode());
        assertTrue(received.isEmpty());
    }
}
