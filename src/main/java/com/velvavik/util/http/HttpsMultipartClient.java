package com.velvavik.util.http;

import com.velvavik.receivers.DebugReceiver;

/** HttpMultipartClient for https: URLs (their connection is an HttpsURLConnection). */
public class HttpsMultipartClient extends HttpMultipartClient {

    public HttpsMultipartClient(DebugReceiver debugReceiver) {
        super(debugReceiver);
    }
}
