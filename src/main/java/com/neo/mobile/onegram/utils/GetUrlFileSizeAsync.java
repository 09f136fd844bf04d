/*
 * Reads a URL's Content-Length on a background thread and delivers it to a listener on the main
 * thread. The first execute argument is the URL, and the size is kept in a field between
 * doInBackground and onPostExecute.
 */
package com.neo.mobile.onegram.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class GetUrlFileSizeAsync extends AsyncTask<String, String, String> {


    /**
     * Stays 0 when the URL is malformed or the connection fails. It becomes -1 when the server
     * sends no length, since getContentLength returns -1 for unknown.
     */
    long m_nFileSize;
    FileSizeGetListener mListener = null;

    public interface FileSizeGetListener {
        public void onFileSize(long fileSize);
    }

    /**
     * The context argument is not kept.
     */
    public GetUrlFileSizeAsync(Context context) {
    }



    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        URL url;

        try {
            url = new URL(params[0]);
            URLConnection urlConnection = url.openConnection();

            urlConnection.connect();
            m_nFileSize = urlConnection.getContentLength();
            // Only the header was needed, so the connection and its stream are let go at once.
            if (urlConnection instanceof HttpURLConnection)
                ((HttpURLConnection) urlConnection).disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
    }

    @Override
    protected void onPostExecute(String result) {
        // The listener is called without a null check, so setFileSizeGetListener must be called
        // before the task completes.
        mListener.onFileSize(m_nFileSize);
    }

    public void setFileSizeGetListener(FileSizeGetListener listener) {
        this.mListener = listener;
    }

}
