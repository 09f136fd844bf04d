/*
 * Tells whether the active network is mobile data, showing a toast when no usable network is
 * found.
 */
package com.neo.mobile.onegram.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.neo.mobile.onegram.R;
import com.neo.mobile.onegram.utils.ui.ToastUtils;

public class NetworkManager {

    /**
     * True only for a mobile network that is connected or connecting; Wi-Fi returns false
     * silently, any other type or state toasts str_network_not_connect, and no active network
     * toasts str_network_disable.
     */
    public static boolean isMobileDataActive(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo != null) {
            // A connected Wi-Fi network is not mobile data: report false without a toast
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnectedOrConnecting())
                return false;
            else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE && networkInfo.isConnectedOrConnecting())
                return true;
            else {
                String msg = context.getString(R.string.str_network_not_connect);
                ToastUtils.getInstance().showToast(msg);
                return false;
            }

        } else {
            String msg = context.getString(R.string.str_network_disable);
            ToastUtils.getInstance().showToast(msg);
            return false;
        }
    }
}
