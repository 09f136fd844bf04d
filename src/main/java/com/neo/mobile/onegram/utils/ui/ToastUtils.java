package com.neo.mobile.onegram.utils.ui;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.neo.mobile.onegram.OneGramApplication;

public class ToastUtils {

    private Toast m_Toast;

    private static class LazyHolder {
        private static final ToastUtils INSTANCE = new ToastUtils();
    }

    private ToastUtils() {
    }

    public static ToastUtils getInstance() {
        // Returns null until the application context exists, so callers must check for it.
        if(OneGramApplication.getAppContext() == null) {
            return null;
        }
        return ToastUtils.LazyHolder.INSTANCE;
    }

    /**
     * show toast message
     *
     * @param pMessage
     *            message
     */
    public void showToast(final String pMessage)
    {
        // A Toast can only be made on a looper thread, so calls from worker threads go to the main one.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    showToast(pMessage);
                }
            });
            return;
        }
        // create toast if there isn't any
        if (m_Toast == null)
        {
            // One Toast is reused, so a new message replaces the text of the visible toast instead
            // of queueing.
            m_Toast = Toast.makeText(OneGramApplication.getAppContext(), "", Toast.LENGTH_SHORT);
        }
        m_Toast.setText(pMessage);
        m_Toast.show();
    }
}
