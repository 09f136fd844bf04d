/*
 * Tells which store installed the app by comparing the installer name saved under the
 * "installerName" preference with known store package names.
 */
package com.neo.mobile.onegram.utils;

import android.content.Context;

import com.neo.mobile.onegram.Protocol1Gram;

public class InstallerUtils implements Protocol1Gram {

    public static boolean oneStoreInstallChk(final Context context){
        // Returns true as soon as the saved name equals any entry of STR_MARKET_ONESTORE_PKGNAME;
        // an unset preference reads as "".
        for(int i=0; i<STR_MARKET_ONESTORE_PKGNAME.length; i++){
            if(PreferenceValue.getStringType(context, "installerName", "").equals(STR_MARKET_ONESTORE_PKGNAME[i]))
                return true;
        }
        return false;
    }

    public static boolean playStoreInstallChk(final Context context){
        if(PreferenceValue.getStringType(context, "installerName", "").equals("com.android.vending"))
            return true;
        return false;
    }
}
