// Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: only the members this app calls.
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Sends requests and downloads on a thread pool; see HttpHandler for what a request does. */
public class HttpUtils {

    private ExecutorService executor = pool(3, "xUtils-http");

    public HttpUtils configRequestThreadPoolSize(int size) {
        executor.shutdown();
        executor = pool(size, "xUtils-http");
        return this;
    }

    public <T> HttpHandler<T> send(HttpMethod method, String url, RequestCallBack<T> callBack) {
        return send(method, url, null, callBack);
    }

    public <T> HttpHandler<T> send(HttpMethod method, String url, RequestParams params, RequestCallBack<T> callBack) {
        return start(new HttpHandler<>(method, url, params, null, callBack), callBack);
    }

    /** GETs url into the file at target; the result is that file. */
    public HttpHandler<File> download(String url, String target, RequestCallBack<File> callBack) {
        return start(new HttpHandler<>(HttpMethod.GET, url, null, new File(target), callBack), callBack);
    }

    private <T> HttpHandler<T> start(HttpHandler<T> handler, RequestCallBack<T> callBack) {
        callBack.onStart();
        executor.execute(handler);
        return handler;
    }

    /** A fixed pool of daemon threads, so pending work never keeps the process alive. */
    static ExecutorService pool(int size, String name) {
        return Executors.newFixedThreadPool(size, runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        });
    }
}
