/*
 * Runs a small HTTP endpoint on port 6896 that accepts POSTed snapshot bodies, cuts a data segment
 * and a numeric id out of the raw text, and hands both to a registered SnapshotListener. A caller
 * creates the server, sets the listener and then starts it, as WebServerManager does. NanoHTTPD
 * calls serve on its own request threads, so the listener runs off the caller's thread.
 */
package com.torsavel.mobile.component.net;

import android.text.TextUtils;
import android.util.Log;

import com.torsavel.mobile.common.AppConfig;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SnapshotHttpServer extends NanoHTTPD {

    /**
     * Set through setListener before start; when it is null, parsed snapshots are dropped but the
     * client still gets a success reply.
     */
    SnapshotListener listener;
    String logTag = "SnapshotWebServer";

    static {
        NanoHTTPD.mimeTypes();
    }

    public SnapshotHttpServer() {
        // Passes only a port, so NanoHTTPD listens on all interfaces once start is called.
        super(6896);
    }

    public void setListener(SnapshotListener p) {
        this.listener = p;
    }

    @Override
    public Response serve(IHTTPSession session) {
        Method method = session.getMethod();

        if (Method.POST.equals(method)) {
            Map<String, String> files = new HashMap<>();
            Map<String, String> headers = session.getHeaders();
            String remoteIp = headers.get("http-client-ip");
            String sessionId = headers.get("sessionid");
            Log.d(logTag, "client-ip = " + remoteIp);
            // A request is refused only when both checks fail: a matching client-ip header or a
            // matching sessionid header is enough to pass, and a missing header counts as a
            // mismatch. The refusal goes out with NanoHTTPD's default 200 status.
            if (!AppConfig.currentSelectedIp.equals(remoteIp) && !"respone_snap".equals(sessionId)) {
                return newFixedLengthResponse("Sorry, ip illegal or sessionid is wrong !");
            }

            try {
                // For a raw body that is neither multipart nor form-encoded, parseBody stores the
                // whole text under the postData key; a form-encoded body goes to the parameters
                // instead and leaves postData null.
                session.parseBody(files);

                String postData = files.get("postData");
                Log.d(logTag, "param : " + postData);

                session.getQueryParameterString();
                Log.d(logTag, "header : " + headers);
                Log.d(logTag, "body : " + session.getParms().size());

                if (!TextUtils.isEmpty(postData)) {
                    // postData 格式: ...byteStart<数据>byteEnd...snapId<id>
                    String[] split = postData.split("byteStart");
                    // Example: xbyteStartABCbyteEndysnapId42 gives data ABC and id 42. A missing
                    // marker throws ArrayIndexOutOfBoundsException, and extra text after the id
                    // throws NumberFormatException; both are answered with 400 below.
                    String data = split[1].split("byteEnd")[0];
                    int snapshotId = Integer.valueOf(postData.split("snapId")[1]);
                    Log.d(logTag, "get  byteArr, length = " + data.length() + " , snapId = " + snapshotId);
                    if (listener != null) {
                        listener.onSnapshotReady(snapshotId, data);
                    }
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Post failed!");
            } catch (ResponseException re) {
                re.printStackTrace();
                return newFixedLengthResponse(re.getStatus(), MIME_PLAINTEXT, "Post failed!");
            } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                Log.w(logTag, "malformed postData", e);
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "Malformed post data!");
            }

            // An empty or absent postData also ends here with success, without calling the
            // listener.
            return newFixedLengthResponse(Response.Status.OK, "text/html", "Post Success!");

        } else {
            return newFixedLengthResponse("Sorry, only response the POST method!");
        }
    }

    public interface SnapshotListener {
        void onSnapshotReady(int snapshotId, String data_base64);
    }
}
