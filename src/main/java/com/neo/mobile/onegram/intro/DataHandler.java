package com.neo.mobile.onegram.intro;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.neo.mobile.onegram.network.StringFromURL;

/**
 * One GET of url on a worker thread; the body goes to responseData, a failure or an empty body to
 * errorData, both on the main thread. onDestroy drops the answer of a request already started,
 * and a later start() begins a new one.
 */
public class DataHandler {

    public interface OnDataHandlerListener {
        void responseData(String jsonData);

        void errorData();
    }

    private final OnDataHandlerListener listener;
    private final String url;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Thread worker;

    public DataHandler(Activity ctx, OnDataHandlerListener listener, String url) {
        this.listener = listener;
        this.url = url;
    }

    public void start() {
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                String body = null;
                try {
                    body = StringFromURL.getStringFromHTTPUrl(url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final String result = body;
                final Thread self = Thread.currentThread();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (worker != self)
                            return;
                        worker = null;
                        if (result == null || result.isEmpty())
                            listener.errorData();
                        else
                            listener.responseData(result);
                    }
                });
            }
        });
        worker.start();
    }

    public void onDestroy() {
        worker = null;
    }
}
