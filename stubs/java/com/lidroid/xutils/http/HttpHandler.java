// Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: only the members this app calls.
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicHeader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One request, run on a pool thread over HttpURLConnection; its callback runs on the main thread.
 * A 2xx reply is a success (the body as text, or the file written when target is set); any other
 * status is a failure whose message is the reply body.
 */
public class HttpHandler<T> implements Runnable {

    private final HttpMethod method;
    private final String url;
    private final RequestParams params;
    private final File target;
    private final RequestCallBack<T> callback;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;
    private volatile boolean progressPending;

    public HttpHandler(HttpMethod method, String url, RequestParams params, File target, RequestCallBack<T> callback) {
        this.method = method;
        this.url = url;
        this.params = params;
        this.target = target;
        this.callback = callback;
    }

    /** The callback then gets onCancelled instead of the outcome. */
    public void cancel() {
        cancelled = true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        try {
            HttpURLConnection conn = connect();
            int code = conn.getResponseCode();
            boolean ok = code >= 200 && code < 300;
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (ok && target != null && target.getParentFile() != null) {
                target.getParentFile().mkdirs();
            }
            try (InputStream in = ok ? conn.getInputStream() : conn.getErrorStream();
                 OutputStream out = ok && target != null ? new FileOutputStream(target) : text) {
                if (in != null) {
                    copy(in, out, conn.getContentLengthLong());
                }
            }
            String body = text.toString("UTF-8");
            if (ok) {
                Object result = target != null ? target : body;
                deliver(new ResponseInfo<>(code, headers(conn), (T) result), null, null);
            } else {
                deliver(null, new HttpException(conn.getResponseMessage()), body);
            }
        } catch (IOException | RuntimeException e) {
            deliver(null, new HttpException(e), e.getMessage());
        }
    }

    private HttpURLConnection connect() throws IOException {
        String fullUrl = url;
        HttpEntity entity = null;
        if (params != null) {
            String query = URLEncodedUtils.format(params.getQueryStringParams(), "UTF-8");
            if (!query.isEmpty()) {
                fullUrl += (fullUrl.contains("?") ? "&" : "?") + query;
            }
            // HttpURLConnection turns a GET with a body into a POST, so a GET sends none.
            entity = method == HttpMethod.GET ? null : params.getEntity();
        }
        // Like xUtils' URI building, characters outside ASCII go out percent-encoded in UTF-8.
        StringBuilder ascii = new StringBuilder();
        for (byte b : fullUrl.getBytes(StandardCharsets.UTF_8)) {
            ascii.append(b >= 0 ? String.valueOf((char) b) : String.format("%%%02X", b & 0xff));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(ascii.toString()).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        conn.setRequestMethod(method.name());
        if (params != null) {
            for (Header header : params.getHeaders()) {
                conn.addRequestProperty(header.getName(), header.getValue());
            }
        }
        if (entity != null) {
            // A Content-Type header the caller added wins over the entity's own.
            if (conn.getRequestProperty("Content-Type") == null && entity.getContentType() != null) {
                conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
            }
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                entity.writeTo(out);
            }
        }
        return conn;
    }

    private void copy(InputStream in, OutputStream out, long total) throws IOException {
        byte[] buffer = new byte[8192];
        long current = 0;
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
            current += n;
            // At most one progress report waits on the main thread at a time.
            if (!progressPending) {
                progressPending = true;
                final long done = current;
                main.post(() -> {
                    progressPending = false;
                    if (!cancelled) {
                        callback.onLoading(total, done, false);
                    }
                });
            }
        }
    }

    /** Every reply header in the order received, so repeated ones such as Set-Cookie each come through. */
    private static Header[] headers(HttpURLConnection conn) {
        List<Header> headers = new ArrayList<>();
        for (int i = 0; conn.getHeaderField(i) != null; i++) {
            if (conn.getHeaderFieldKey(i) != null) {
                headers.add(new BasicHeader(conn.getHeaderFieldKey(i), conn.getHeaderField(i)));
            }
        }
        return headers.toArray(new Header[0]);
    }

    private void deliver(ResponseInfo<T> info, HttpException error, String msg) {
        main.post(() -> {
            if (cancelled) {
                callback.onCancelled();
            } else if (error == null) {
                callback.onSuccess(info);
            } else {
                callback.onFailure(error, msg);
            }
        });
    }
}
