package com.neo.mobile.onegram.network;

import com.neo.mobile.onegram.Protocol1Gram;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class StringFromURL implements Protocol1Gram {

    /**
     * The whole body of a GET on url, as UTF-8 text. A status other than 2xx or a failed
     * connection throws IOException.
     */
    public static String getStringFromHTTPUrl(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        try {
            int code = conn.getResponseCode();
            if (code / 100 != 2)
                throw new IOException("HTTP " + code + " from " + url);
            try (InputStream in = conn.getInputStream()) {
                return read(in);
            }
        } finally {
            conn.disconnect();
        }
    }

    /** The rest of the stream as UTF-8 text. */
    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toString("UTF-8");
    }
}
