/*
 * Checks, in SUBTITLE_EXT_ARRAY order, whether CommonUtils.removePathToExt(aPath) plus each
 * extension exists as a file, and returns the first such path or null.
 */
package com.neo.mobile.onegram.utils;

import com.neo.mobile.onegram.Protocol1Gram;

import java.io.File;

public class SubTitleUtils implements Protocol1Gram {
    public static String getSubTitlePath(String aPath) {
        for(String ext :  SUBTITLE_EXT_ARRAY) {
            File f = new File(CommonUtils.removePathToExt(aPath) + ext);
            if(f.exists()) {
                return CommonUtils.removePathToExt(aPath) + ext;
            }
        }
        return null;
    }
}
