/*
 * Streams a multipart/form-data POST whose exact byte length is known before the connection opens,
 * so HttpURLConnection can send it in fixed-length mode. The add* methods only sum part sizes into
 * declaredLength and declaredParts, and open adds the delimiter bytes to get contentLength. The
 * write* methods then emit those same bytes, into pending until connect opens the single
 * connection and flushes it, then straight to out. getResponse reads that connection and
 * disconnects it.
 */
package com.velvavik.util.http;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.velvavik.models.RespuestaJson;
import com.velvavik.receivers.DebugReceiver;
import com.velvavik.util.WSHelper;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * A multipart/form-data POST to the store's server (SendMultipart, UploadFile). The parts are
 * declared with add* (to size the body), then begin(), open(url, boundary, context), the same
 * parts written in the same order with write*, finish() and getResponse(). The request goes out
 * at writeBody, writeFile or finish, whichever comes first, because writeBody puts its getArgs in
 * the URL's query; fields written before that wait in memory.
 */
public class HttpMultipartClient {
    private static final int RESULT_CODE_MSG = 137;
    private static final int TIMEOUT = 30000;
    private static final String CRLF = "\r\n";

    private final DebugReceiver debugReceiver;
    /**
     * Running total of the header, data and trailing CRLF bytes of every declared part; open adds
     * the delimiter lines.
     */
    private long declaredLength;
    private int declaredParts;
    /**
     * Holds parts written before the connection exists. begin must run before any write* or
     * finish, since connect copies this buffer into the request.
     */
    private ByteArrayOutputStream pending;
    private URL url;
    private String boundary;
    private Context context;
    private long contentLength;
    private HttpURLConnection connection;
    private OutputStream out;

    public HttpMultipartClient(DebugReceiver debugReceiver) {
        this.debugReceiver = debugReceiver;
    }

    public void addField(String name, String value) {
        declare(head(name, null), bytes(value).length);
    }

    public void addFile(String name, String fileName, long length) {
        declare(head(name, fileName), length);
    }

    public void addFileBytes(String name, String fileName, byte[] data) {
        declare(head(name, fileName), data.length);
    }

    /** Ends the declarations: what follows is the body itself. */
    public void begin() {
        pending = new ByteArrayOutputStream();
    }

    public void open(URL url, String boundary, Context context) {
        this.url = url;
        this.boundary = boundary;
        this.context = context;
        // Each part gets one opening delimiter and the body one closing delimiter. Example:
        // boundary "b" and one field "a" = "xy" declares 44 header bytes + 2 data + 2 CRLF = 48,
        // plus 5 for "--b\r\n" and 7 for "--b--\r\n", giving 60, which is exactly what writePart
        // and finish then write.
        contentLength = declaredLength + declaredParts * bytes("--" + boundary + CRLF).length + bytes("--" + boundary + "--" + CRLF).length;
    }

    public void writeField(String name, String value) throws IOException {
        writePart(name, null, bytes(value));
    }

    /** A part of bytes; getArgs (may be null) go in the query string of the request. */
    public void writeBody(String name, String fileName, byte[] data, JSONObject getArgs) throws IOException {
        // Only the first call that reaches connect decides the URL, so getArgs passed after the
        // connection is open have no effect.
        connect(getArgs);
        writePart(name, fileName, data);
    }

    /** The first length bytes of the file at path. */
    public void writeFile(String name, String fileName, String path, long length) throws IOException {
        connect(null);
        out.write(bytes("--" + boundary + CRLF + head(name, fileName)));
        try (InputStream in = new FileInputStream(path)) {
            byte[] buf = new byte[8192];
            // Copies in chunks of at most 8192 bytes and stops at exactly length bytes, so a
            // longer file is cut to the declared size and the body still matches contentLength.
            for (long left = length; left > 0; ) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                // A file that ends early would leave the fixed-length body short, so it fails here
                // instead.
                if (n < 0) throw new IOException("File shorter than " + length + " bytes: " + path);
                out.write(buf, 0, n);
                left -= n;
            }
        }
        out.write(bytes(CRLF));
    }

    public void finish() throws IOException {
        connect(null);
        out.write(bytes("--" + boundary + "--" + CRLF));
        // Closing the stream completes the body; getResponse must come after this.
        out.close();
    }

    /**
     * The reply: its body, status, and error = true from status 400. With logStatus the status
     * also goes to the debug receiver.
     */
    public RespuestaJson getResponse(boolean logStatus) throws IOException {
        RespuestaJson respuesta = new RespuestaJson();
        try {
            respuesta.setStatusCode(connection.getResponseCode());
            respuesta.setError(respuesta.getStatusCode() >= 400);
            if (logStatus) debug("HTTP " + respuesta.getStatusCode());
            // From status 400 the reply body is on the error stream, which can be null; the json
            // then stays unset.
            InputStream in = respuesta.getError() ? connection.getErrorStream() : connection.getInputStream();
            if (in != null) respuesta.setJson(WSHelper.readBody(in));
        } finally {
            connection.disconnect();
        }
        return respuesta;
    }

    private void declare(String head, long dataLength) {
        // CRLF is ASCII, so its character length equals its UTF-8 byte count. head and value are
        // measured as UTF-8 bytes because that is how writePart writes them.
        declaredLength += bytes(head).length + dataLength + CRLF.length();
        declaredParts++;
    }

    private static String head(String name, String fileName) {
        if (fileName == null) return "Content-Disposition: form-data; name=\"" + name + "\"" + CRLF + CRLF;
        return "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"" + CRLF
                + "Content-Type: application/octet-stream" + CRLF + CRLF;
    }

    private void writePart(String name, String fileName, byte[] data) throws IOException {
        OutputStream o = out != null ? out : pending;
        o.write(bytes("--" + boundary + CRLF + head(name, fileName)));
        o.write(data);
        o.write(bytes(CRLF));
    }

    private void connect(JSONObject getArgs) throws IOException {
        if (connection != null) return;
        URL target = url;
        if (getArgs != null && getArgs.length() > 0) {
            Uri.Builder query = new Uri.Builder();
            for (Iterator<String> keys = getArgs.keys(); keys.hasNext(); ) {
                String key = keys.next();
                query.appendQueryParameter(key, String.valueOf(getArgs.opt(key)));
            }
            // Appends to an existing query with & and otherwise starts one with ?. Uri.Builder
            // percent-encodes keys and values. Example: a URL ending in ?x=1 with getArgs {"id":5}
            // becomes ...?x=1&id=5.
            target = new URL(url + (url.getQuery() == null ? "?" : "&") + query.build().getEncodedQuery());
        }
        debug("POST " + target);
        connection = (HttpURLConnection) target.openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setDoOutput(true);
        WSHelper.setHeaders(connection, context);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // From here the body must be exactly contentLength bytes, because HttpURLConnection
        // rejects a longer or shorter one.
        connection.setFixedLengthStreamingMode(contentLength);
        out = connection.getOutputStream();
        // Sends the parts buffered so far, in order, ahead of anything written through out.
        pending.writeTo(out);
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private void debug(String msg) {
        if (debugReceiver != null) {
            Bundle bundle = new Bundle();
            bundle.putString("msg", msg);
            debugReceiver.send(RESULT_CODE_MSG, bundle);
        }
    }
}
