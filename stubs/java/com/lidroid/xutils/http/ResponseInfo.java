// Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: only the members this app calls.
package com.lidroid.xutils.http;

import org.apache.http.Header;

/** A reply: status code, every header (repeated ones, such as Set-Cookie, each on its own) and the result. */
public class ResponseInfo<T> {

    public final int statusCode;
    public T result;
    private final Header[] headers;

    public ResponseInfo(int statusCode, Header[] headers, T result) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.result = result;
    }

    public Header[] getAllHeaders() {
        return headers;
    }
}
