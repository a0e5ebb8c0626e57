/*
 * Serves files under a root directory over HTTP on port 6898 using NanoHTTPD. serve logs each
 * request and answers CORS preflights directly. Every other request goes to serveStaticFile, which
 * maps the URI path onto rootDir and passes the file to buildFileResponse. That method computes an
 * ETag and picks 200, 206, 304 or 416 from the Range, If-Range and If-None-Match headers.
 * setRootDir can replace the directory while the server runs, and later requests resolve against
 * the new one.
 */
package com.torsavel.mobile.component.net;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;

public class FileWebServer extends NanoHTTPD {
    /**
     * Base directory for every request path; when it is null or does not exist, each file request
     * answers 404.
     */
    protected File rootDir;

    static {
        // Touching NanoHTTPD's MIME table when the class loads means getMimeTypeForFile has its
        // extension map ready before the first request.
        NanoHTTPD.mimeTypes();
    }

    public FileWebServer(File wwwRoot) {
        super(6898);
        this.rootDir = wwwRoot;
    }

    /**
     * 接收每一次请求，返回对应文件，未找到时返回404
     */
    @Override
    public Response serve(IHTTPSession session) {

        System.out.println("serve enter ---- getMethod = " + session.getMethod());

        Map<String, String> header = session.getHeaders();
        Map<String, String> parms = session.getParms();
        String uri = session.getUri();

        System.out.println(session.getMethod() + " '" + uri + "' ");
        // A preflight is answered before headers are printed or any file lookup happens, so such
        // OPTIONS requests never touch rootDir.
        if (isCorsPreflight(session)) {
            return buildCorsPreflightResponse(session);
        }

        printHeaders(header);
        printRequestParameters(parms);

        // Wrapped read-only so buildFileResponse can look headers up but cannot change the
        // session's map; lookups below use lowercase names, matching how NanoHTTPD stores request
        // header keys.
        header = Collections.unmodifiableMap(header);

        return serveStaticFile(header, session, uri);
    }

    /**
     * 直接返回一个404响应
     */
    protected Response notFoundResponse() {
        return newFixedLengthResponse(Status.NOT_FOUND, "text/plain", "Error 404, file not found.");
    }


    /**
     * 构建提供的文件，恢复的请求的断点续传信息
     */
    Response buildFileResponse(IHTTPSession session, Map<String, String> headers, File file,
                                                String mime) {
        Response res;
        try {
            // Calculate etag（文件缓存对比的ETag）
            String etag = Integer.toHexString((file.getAbsolutePath() +
                    file.lastModified() + "" + file.length()).hashCode());

            // Support (simple) skipping:（断点续传的标识）
            long startFrom = 0;
            // An endAt of -1 means no end was given; the partial branch later turns it into the
            // last byte of the file.
            long endAt = -1;
            String range = headers.get("range");
            if (range != null) {
                if (range.startsWith("bytes=")) {
                    range = range.substring("bytes=".length());
                    int minus = range.indexOf('-');
                    try {
                        // Both numbers are parsed only when the dash follows at least one
                        // character. For bytes=100-199 this gives startFrom 100 and endAt 199. For
                        // bytes=100- startFrom is set to 100 before the empty end fails to parse,
                        // so endAt stays -1. For bytes=-500 the dash is at index 0, so both keep
                        // their defaults of 0 and -1.
                        if (minus > 0) {
                            startFrom = Long.parseLong(range.substring(0, minus));
                            endAt = Long.parseLong(range.substring(minus + 1));
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }

            // Change return code and add Content-Range header when skipping is
            // requested
            long fileLen = file.length();
            /** 表示请求的 if-range 与当前文件的 ETag 不一致 */
            boolean un_match_if_range = false;
            /** 表示文件存在修改，与request 断点续传的文件修改标识进行对比 */
            boolean modify_exist_tag = true;
            /** 表示文件未修改，与request 断点续传的文件修改标识进行对比 */
            boolean un_modify_exist_tag = false;

            // An If-Range holding anything but this file's current ETag cancels the range, so the
            // client gets the whole file or a 304 instead of a slice of a changed file.
            if (headers.get("if-range") != null) {
                un_match_if_range = !etag.equals(headers.get("if-range"));
            }

            String if_none_match = headers.get("if-none-match");
            // A wildcard or an exact ETag match means the client's copy is current.
            if (if_none_match != null && ("*".equals(if_none_match) || if_none_match.equals(etag))) {
                modify_exist_tag = false;
                un_modify_exist_tag = true;
            }

            // Partial content needs a range whose start lies inside the file; a start at or past
            // the end falls through to the 416 branch below.
            if (!un_match_if_range && range != null && startFrom >= 0 && startFrom < fileLen) {
                // Return a 206 (Partial Content) response.
                if (!modify_exist_tag) {
                    // Even inside a valid range, a matching If-None-Match wins and no bytes are
                    // sent.
                    res = newFixedLengthResponse(Status.NOT_MODIFIED, mime, "");
                    res.addHeader("ETag", etag);
                } else {
                    // An open or too-large end is clamped to the last byte. Example: with fileLen
                    // 1000, bytes=100- gives endAt 999, newLen 900 and Content-Range bytes
                    // 100-999/1000.
                    if (endAt < 0 || endAt >= fileLen) {
                        endAt = fileLen - 1;
                    }
                    long newLen = endAt - startFrom + 1;
                    // When the end lies before the start, e.g. bytes=500-100, the length would be
                    // negative, so it is clamped to 0 and an empty body is sent.
                    if (newLen < 0) {
                        newLen = 0;
                    }

                    final long dataLen = newLen;
                    FileInputStream fis = new FileInputStream(file);
                    // Skipping puts the stream at the first requested byte, so the dataLen bytes
                    // read from here are exactly the requested range.
                    fis.skip(startFrom);

                    res = newFixedLengthResponse(Status.PARTIAL_CONTENT, mime, fis, dataLen);
                    res.addHeader("Accept-Ranges", "bytes");
                    res.addHeader("Content-Length", "" + dataLen);
                    res.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
                    res.addHeader("ETag", etag);
                }
            } else {
                // if-range = true,列表项文件未进行任何更改，startFrom 大于 总长度,不需要进行断点续传
                if (!un_match_if_range && range != null && startFrom >= fileLen) {
                    // Return a 416 (Range Not Satisfiable)
                    res = newFixedLengthResponse(Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
                    res.addHeader("Content-Range", "bytes */" + fileLen);
                    res.addHeader("ETag", etag);
                } else {
                    // Without a Range header, a matching If-None-Match gives 304.
                    if (range == null && un_modify_exist_tag) {
                        res = newFixedLengthResponse(Status.NOT_MODIFIED, mime, "");
                        res.addHeader("ETag", etag);
                    } else if (un_match_if_range && un_modify_exist_tag) {
                        res = newFixedLengthResponse(Status.NOT_MODIFIED, mime, "");
                        res.addHeader("ETag", etag);
                    } else {
                        // The remaining cases, such as no Range at all, or a stale If-Range
                        // without an If-None-Match match, send the whole file with status 200.
                        res = buildFullResponse(file, mime);
                        res.addHeader("Content-Length", "" + fileLen);
                        res.addHeader("ETag", etag);
                    }
                }
            }
        } catch (IOException ioe) {
            // Any IOException while opening or skipping the file becomes a 403 instead of
            // propagating to NanoHTTPD.
            res = newFixedLengthResponse(Status.FORBIDDEN, "text/plain", "Reading file failed. ");
        }
        return res;
    }

    /**
     * 返回整个文件不进行断点续传
     */
    private Response buildFullResponse(File file, String mime) throws FileNotFoundException {
        Response res = newFixedLengthResponse(Status.OK, mime, new FileInputStream(file), (int) file.length());
        // Accept-Ranges tells the client it may follow up with byte-range requests for this file.
        res.addHeader("Accept-Ranges", "bytes");
        return res;
    }

    /**
     * 支持跨域请求
     */
    private static boolean isCorsPreflight(IHTTPSession session) {
        Map<String, String> headers = session.getHeaders();

        // All three headers must be present along with OPTIONS; a bare OPTIONS request goes on to
        // the file lookup like any other method.
        return Method.OPTIONS.equals(session.getMethod()) && headers.containsKey("origin")
                && headers.containsKey("access-control-request-method")
                && headers.containsKey("access-control-request-headers");
    }

    private Response buildCorsPreflightResponse(IHTTPSession session) {

        // An empty 200 body that carries the origin and credential headers from addCorsHeaders.
        Response response = addCorsHeaders(session, newFixedLengthResponse(""));
        Map<String, String> headers = session.getHeaders();

        response.addHeader("Access-Control-Allow-Methods", "POST,GET,OPTIONS");
        Log.d("SimpleWebServer", "responseCORS------------");

        String accessControlRequestHeaders = headers.get("access-control-request-headers");
        // An empty request-header list falls back to allowing Content-Type.
        if (TextUtils.isEmpty(accessControlRequestHeaders)) {
            accessControlRequestHeaders = "Content-Type";
        }
        response.addHeader("Access-Control-Allow-Headers", accessControlRequestHeaders);

        // A Max-Age of 0 asks the browser not to cache the preflight, so each cross-origin request
        // is preceded by a new one.
        response.addHeader("Access-Control-Max-Age", "0");
        return response;
    }

    private Response addCorsHeaders(IHTTPSession session, Response response) {
        if (response != null) {
            Map<String, String> headers = session.getHeaders();
            response.addHeader("Access-Control-Allow-Credentials", "true");
            // The caller's Origin is echoed back when present, and * is used otherwise.
            response.addHeader("Access-Control-Allow-Origin",
                    headers.containsKey("origin") ? headers.get("origin") : "*");

            String accessControlRequestHeaders = headers.get("access-control-request-headers");
            if (accessControlRequestHeaders != null) {
                response.addHeader("Access-Control-Allow-Headers", accessControlRequestHeaders);
            }
        }
        return response;
    }

    private Response serveStaticFile(Map<String, String> header, IHTTPSession session, String uri) {


        // Remove URL arguments
        String contentPath = uri.trim().replace(File.separatorChar, '/');
        // The query string is cut at the first '?', so /a.mp4?t=1 looks up /a.mp4.
        if (contentPath.indexOf('?') >= 0) {
            contentPath = contentPath.substring(0, contentPath.indexOf('?'));
        }
        // A path containing ../ gets 403 before any file is resolved under rootDir.
        if (contentPath.contains("../")) {
            return newFixedLengthResponse(Status.FORBIDDEN, "text/plain",
                    "FORBIDDEN: " + "");
        }

        if (rootDir == null) {
            return notFoundResponse();
        }
        if (!rootDir.exists()) {
            return notFoundResponse();
        }

        // Request was a specific file.
        File file = new File(rootDir, contentPath);
        if (!file.exists()) {
            return notFoundResponse();
        } else {
            // Get MIME type from file name extension, if possible
            String mimeTypeForFile = NanoHTTPD.getMimeTypeForFile(contentPath);
            Response response = null;
            // The MIME type comes from the extension of the stripped path, so a query string never
            // affects it.
            response = buildFileResponse(session, header, file, mimeTypeForFile);
            if (response == null) {
                return notFoundResponse();
            }
            return response;
        }

    }

    /**
     * Debug output only; this helper and printHeaders write every key and value to standard
     * output.
     */
    private void printRequestParameters(Map<String, String> parms) {
        for (String key : parms.keySet()) {
            System.out.println("  parms: '" + key + "' = '"
                    + parms.get(key) + "'");
        }
    }

    private void printHeaders(Map<String, String> header) {
        for (String key : header.keySet()) {
            System.out.println("  header: '" + key + "' = '"
                    + header.get(key) + "'");
        }
    }


    public void setRootDir(File rootDir) {
        this.rootDir = rootDir;
    }
}
