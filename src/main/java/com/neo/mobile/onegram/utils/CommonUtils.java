/*
 * Gathers static helpers used across the app: turning times, counts, sizes and dates into display
 * text; cutting file paths into folder, name and extension; reading a video's width and height
 * from media metadata; working out screen orientation and driving the system bars; opening store
 * pages and the settings screen; and a once-per-day check kept in preferences. The only state
 * shared between calls is the pair of view-count arrays, which getViewCountString fills from
 * resources on first use and then reuses. getWidthHeight relies on releaseRetriever and
 * getRotationWidthHeight, and versionCompare pads each version through normalisedVersion before
 * comparing.
 */
package com.neo.mobile.onegram.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.MimeTypeMap;

import com.neo.mobile.onegram.Protocol1Gram;
import com.neo.mobile.onegram.R;
import com.neo.mobile.onegram.utils.ui.ToastUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class CommonUtils implements Protocol1Gram {

    /**
     * Cached suffixes and divisors for getViewCountString, null until its first call loads them
     * from resources; they pair by index.
     */
    static String[] viewCountSuffixes = null;
    static long[] viewCountDivisors = null;
    /**
     * serviceName must be the fully qualified class name, because it is matched exactly against
     * the component class of each running service; the result is false when none match.
     */
    public static boolean isServiceRunningCheck(Context context, String serviceName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceName.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads "H:M:S". With fewer than three colon-separated parts it returns 0, so "5:30" gives 0,
     * while "1:02:03" gives 3600 + 120 + 3 = 3723. Parts after the third are ignored, and a
     * non-numeric part throws NumberFormatException.
     */
    public static int stringToSecond(String str) {
    	if(TextUtils.isEmpty(str)) {
    		return 0;
    	}
    	
        int hour, minutes, second;
        hour = minutes = second = 0;
        
        String tmp[] = str.split(":");
        if (tmp.length > 2) {
            hour = Integer.parseInt(tmp[0]);
            minutes = Integer.parseInt(tmp[1]);
            second = Integer.parseInt(tmp[2]);
        }
        return hour * 3600 + minutes * 60 + second;
    }

    /**
     * Removes every non-digit and parses what is left, so "1,234 views" gives 1234. A string with
     * no digits leaves "" and parseInt throws, as it does for digit runs above Integer.MAX_VALUE.
     */
    public static int stringTrimNumber(String num) {
    	if(TextUtils.isEmpty(num)) {
    		return 0;
    	}
    	
    	return Integer.parseInt(num.replaceAll("[^0-9]", ""));
    }

    /**
     * Inclusive at both ends. Math.random() lies in [0,1), so scaling by max - min + 1 and
     * truncating gives 0 to max - min; for example, min 3 and max 5 gives 3, 4 or 5.
     */
    public static int randomNumber(int min, int max) {
        return (int) (Math.random() * (max - min + 1)) + min;
    } //random Method

    /**
     * The format receives three long arguments: whole hours, minutes within the hour and seconds
     * within the minute, so 3725000 ms gives 1, 2 and 5. A negative input passes three zeros
     * instead, so the format must accept three integer conversions.
     */
    public static String longToFormattedString(String format, long input) {
    	if(input < 0) {
    		return String.format(format,0,0,0);
    	}
    	
        return String.format(format,
                TimeUnit.MILLISECONDS.toHours(input),
                TimeUnit.MILLISECONDS.toMinutes(input) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(input)),
                TimeUnit.MILLISECONDS.toSeconds(input) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(input)));
    }
    
	/**
	 * The divisors in viewCountDivisors pair by index with the suffixes in viewCountSuffixes. Both
	 * arrays must be the same length, nIndex must be in range and no divisor may be zero. The
	 * search moves to the next index until the count reaches at least one unit. If the last index
	 * is reached without that, the result is "No Views".
	 */
	public static String getViewCountString(Context context,long nTotalViewCount, int nIndex) {
		Resources res = context.getResources();

		// Both arrays are built only once per process, so a later change of resources or locale
		// does not reload them. Every divisor string must parse as a long.
		if( viewCountDivisors == null ) {
            String[] input = res.getStringArray(R.array.view_count);
            viewCountDivisors = new long[input.length];
            for (int i = 0; i < input.length; i++) {
                viewCountDivisors[i] = Long.parseLong(input[i]);
            }
        }
		if( viewCountSuffixes == null ) {
            viewCountSuffixes = res.getStringArray(R.array.view_count_value);
        }

        Locale locale = context.getResources().getConfiguration().locale;
        String ret = "";
        String szViewstr = context.getResources().getString(R.string.str_viewcount);
		float nRatio = 10.0f;
		boolean isEng = locale.getCountry().equalsIgnoreCase("ko") ? false : true;
		
		// Integer division chooses the form. With a divisor of 1000, 25300 gives 25, which is at
		// least 10 and prints as the truncated whole number "25" plus the suffix. 2530 gives 2, so
		// it prints with one decimal as "2.5" plus the suffix.
		if (nTotalViewCount / viewCountDivisors[nIndex] >= nRatio) {
            ret = szViewstr + " " + ((nTotalViewCount / viewCountDivisors[nIndex]) + viewCountSuffixes[nIndex]);
		} else if (nTotalViewCount / viewCountDivisors[nIndex] >= 1) {
            ret = szViewstr + " " + String.format("%.1f" + viewCountSuffixes[nIndex], (double) nTotalViewCount / viewCountDivisors[nIndex]);
		} else {
            if (nIndex >= viewCountDivisors.length - 1) {
                return "No Views";
            } else {
            	 return getViewCountString(context,nTotalViewCount, nIndex+1);
            }
		}

        return ret;
	}

    /**
     * Behaves like the two-argument overload, but first clamps the input to nMaxValue so the
     * displayed time never passes that limit.
     */
    public static String longToFormattedString(String format, long input,long nMaxValue) {
    	if(input < 0) {
    		return String.format(format,0,0,0);
    	}
    	
    	if( input > nMaxValue )
    	{
    		input = nMaxValue;
    	}
    	
        return String.format(format,
                TimeUnit.MILLISECONDS.toHours(input),
                TimeUnit.MILLISECONDS.toMinutes(input) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(input)),
                TimeUnit.MILLISECONDS.toSeconds(input) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(input)));
    }

    /**
     * Hours are dropped rather than carried into minutes, so 3725000 ms prints "02:05" and not
     * "62:05".
     */
    public static String longToFormatTimeString(long input) {
        return String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(input) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(input)),
                TimeUnit.MILLISECONDS.toSeconds(input) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(input)));
    }


    /**
     * Builds a new SimpleDateFormat on each call, using the default locale and time zone.
     */
    public static String dateToFormattedString(String format, Date date) {
        return (new SimpleDateFormat(format).format(date));
    }

    /**
     * DecimalFormat uses the default locale's grouping separator, so 1234567 gives "1,234,567" in
     * English locales.
     */
    public static String ToNumberString(long value) {
        DecimalFormat myFormatter = new DecimalFormat("#,###");
        return myFormatter.format(value);

    }

    /**
     * This returns only the name after the last slash, with the extension after the last dot
     * replaced. For example, "a/b/clip.mp4" with "mp3" gives "clip.mp3".
     */
    public static String getConvertFileName(String sOriName, String sConvName) {
        // With no dot, the last split part is the whole string, so the kept prefix is empty and
        // the result is just sConvName.
        String[] sType = sOriName.split("\\.");
        String sPath = sOriName.substring(0, sOriName.length() - sType[sType.length-1].length()) + sConvName;
        sPath = sPath.substring(sPath.lastIndexOf("/") + 1, sPath.length());

        return sPath;
    }

    /**
     * Keeps the trailing slash, so "a/b/c.mp4" gives "a/b/". A string with no slash is returned
     * unchanged.
     */
    public static String trimToFolderPath(String sStr) {
        String result = sStr;
        int lastIdx = sStr.lastIndexOf("/");
        if (lastIdx != -1) {
            result = sStr.substring(0, lastIdx + 1);
        }

        return result;
    }
    /**
     * split drops trailing empty strings, so "a/b/" gives "b"; "/" splits to an empty array and
     * gives "".
     */
    public static String trimToLastFolder(String sStr) {
        String result = "";
        String split[] = sStr.split("/");
        if (split != null && split.length > 0) {
            result = split[split.length - 1];
        }

        return result;
    }


    /**
     * Returns the text after the last dot, or the whole string when there is no dot.
     */
    public static String trimToFileExt(String sStr) {
        String result = sStr;
        int lastIdx = sStr.lastIndexOf(".");
        if (lastIdx != -1) {
            result = sStr.substring(lastIdx + 1, sStr.length());
        }

        return result;
    }

    /**
     * When the last dot comes before the last slash, as in "x.y/clip", the whole name after the
     * slash is returned. Otherwise the extension is cut off, so "a/b/clip.mp4" gives "clip".
     */
    public static String trimToFileTitle(String sStr) {
        String result = sStr;
        int firstIdx = sStr.lastIndexOf("/");
        int lastIdx = sStr.lastIndexOf(".");
        if (lastIdx != -1) {
            if ((firstIdx + 1) > lastIdx) {
                result = sStr.substring(firstIdx + 1, sStr.length());
            }
            else {
                result = sStr.substring(firstIdx + 1, lastIdx);
            }
        }

        return result;
    }

    /**
     * lastIndexOf returns -1 when there is no slash, so substring starts at 0 and the whole string
     * comes back.
     */
    public static String trimToFileName(String sStr) {
        String result = sStr;
        int firstIdx = sStr.lastIndexOf("/");
        result = sStr.substring(firstIdx + 1, sStr.length());
        return result;
    }

    /**
     * Splits on backslashes, not slashes, and keeps the trailing one. With no backslash, firstIdx
     * is -1 and the result is "".
     */
    public static String trimToDir(String sStr) {
        String result = sStr;
        int firstIdx = sStr.lastIndexOf("\\");
        result = sStr.substring(0, firstIdx + 1);

        return result;
    }

    /**
     * Cuts from the last dot onward anywhere in the string, so "a/b/clip.mp4" gives "a/b/clip".
     */
    public static String removePathToExt(String sStr) {
        String result = sStr;
        int lastIdx = sStr.lastIndexOf(".");
        if (lastIdx != -1) {
            result = sStr.substring(0, lastIdx);
        }

        return result;
    }

    public static String getMimeType(String path) {
        int extPos = path.lastIndexOf(".");
        // A name without a dot has no extension, and so no MIME type.
        String ext = extPos == -1 ? "" : path.substring(extPos);
        String mimeType = null;
        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(ext);

        MimeTypeMap mime = android.webkit.MimeTypeMap.getSingleton();

        // getMimeTypeFromExtension returns null for an extension it does not know, so callers must
        // accept a null result.
        mimeType = mime.getMimeTypeFromExtension(fileExtension);

        return mimeType;
    }

    /**
     * Returns the video's display size, with width and height swapped for 90 and 270 degree
     * rotation. Any failure to open the file or set the data source gives back the caller's
     * defaults. Once the source is set, missing, non-numeric or zero dimensions each become 1, so
     * the result never has a zero to divide by.
     */
    public static Pair<Integer, Integer> getWidthHeight(String filePath, int nDefWidth, int nDefHeight) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try (FileInputStream fis = new FileInputStream(filePath)) {
            retriever.setDataSource(fis.getFD());
        } catch (FileNotFoundException e) {
            releaseRetriever(retriever);
            return new Pair<Integer, Integer>(nDefWidth, nDefHeight);
        } catch (IOException e) {
            releaseRetriever(retriever);
            return new Pair<Integer, Integer>(nDefWidth, nDefHeight);
        } catch (RuntimeException e) {
            releaseRetriever(retriever);
            return new Pair<Integer, Integer>(nDefWidth, nDefHeight);
        } catch (Exception e) {
            releaseRetriever(retriever);
            return new Pair<Integer, Integer>(nDefWidth, nDefHeight);
        }

        // Width,Height 값 잘못된 값이 올 경우 예외처리..
        int nWidth = 1;
        // The metadata is read a second time inside the branch, so the value that was checked for
        // null is the one that gets parsed.
        if (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) != null) {
            try {
                nWidth = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            } catch (NumberFormatException e) {
                nWidth = 1;
            }
            nWidth = nWidth == 0 ? 1 : nWidth; //0 은 1로 변경
        }
        
        int nHeight = 1;
        if (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT) != null) {
            try {
                nHeight = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            } catch (NumberFormatException e) {
                nHeight = 1;
            }
            nHeight = nHeight == 0 ? 1 : nHeight; //0 은 1로 변경
        }
        
        // A file with no rotation tag is treated as unrotated.
        String rotate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

        if (rotate == null) {
            rotate = "0";
        }
        releaseRetriever(retriever);

        return getRotationWidthHeight(rotate, nWidth, nHeight);

    }

    /** Frees the retriever's native reader once nothing more is read from it; null is skipped. */
    public static void releaseRetriever(MediaMetadataRetriever retriever) {
        try {
            if (retriever != null) retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Swaps width and height for 90 and 270 degree rotations
    private static Pair<Integer, Integer> getRotationWidthHeight(String rotate, int nWidth, int nHeight) {
        Pair<Integer, Integer> widthAndHeight =new Pair<Integer, Integer>(nWidth, nHeight);
        // Any rotation string other than these four keeps the original order.
        switch(rotate) {
        case "0":
            widthAndHeight = new Pair<Integer, Integer>(nWidth, nHeight);
            break;
        case "90":
            widthAndHeight = new Pair<Integer, Integer>(nHeight, nWidth);
            break;
        case "180":
            widthAndHeight = new Pair<Integer, Integer>(nWidth, nHeight);
            break;
        case "270":
            widthAndHeight = new Pair<Integer, Integer>(nHeight, nWidth);
            break;
        default:
            widthAndHeight = new Pair<Integer, Integer>(nWidth, nHeight);
        }

        return widthAndHeight;
    }


    public static int getScreenOrientation(Activity activity) {
        // Rotation alone cannot tell portrait from landscape, because it is measured from the
        // device's natural orientation. The current pixel size is compared with it: taller than
        // wide at 0 or 180 degrees, or wider than tall at 90 or 270, means the natural orientation
        // is portrait.
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int orientation;
        // if the device's natural orientation is portrait:
        if ((rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) && height > width ||
                (rotation == Surface.ROTATION_90
                        || rotation == Surface.ROTATION_270) && width > height) {
            // A phone turned to ROTATION_90 reports width greater than height, takes this branch
            // and yields LANDSCAPE. A landscape-natural tablet at ROTATION_90 reports height
            // greater than width and gets PORTRAIT in the else branch.
            switch(rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    Log.e("TAG", "Unknown screen orientation. Defaulting to " +
                            "portrait.");
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        }
        // if the device's natural orientation is landscape or if the device
        // is square:
        else {
            switch(rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    Log.e("TAG", "Unknown screen orientation. Defaulting to " +
                            "landscape.");
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }

        return orientation;
    }

    /**
     * Returns "" when the package lookup fails; otherwise it returns the manifest versionName as
     * given.
     */
    public static String getAppVersion(Context context)
    {
        String version = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            version = "";
        }

        return version;
    }


    /**
     * Integer division truncates, so 128999 gives "128Kbps", and any value below 1000, including a
     * negative one, prints in bps.
     */
    public static String getMusicBitRateString(int bitRate) {
        try {
            if (bitRate < 1000) {
                return bitRate + "bps";
            }
            else {
                return bitRate / 1000 + "Kbps";
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Uses binary units with two decimals in the default locale, so 1536 gives "1.50KB" and
     * 1048576 gives "1.00MB". NaN fails every comparison and falls to the final branch, giving "".
     */
    public static String getFileSizeString(double nFileSize ) {
        String result = "";
        if (nFileSize >= 1024f && nFileSize < 1048576f) {
            result = String.format("%.2f", nFileSize / 1024f) + "KB";
        } else if (nFileSize >= 1048576f && nFileSize < 1073741824f) {
            result = String.format("%.2f", nFileSize / 1048576f) + "MB";
        } else if (nFileSize >= 1073741824f) {
            result = String.format("%.2f", nFileSize / 1073741824f) + "GB";
        } else if (nFileSize < 1024f) {
            result = String.format("%.2f", nFileSize) + "Byte";
        }else {
            result = "";
        }

        return result;

    }

    /**
     * The web address is used only when no app handles the market scheme link below it.
     */
    static final String BASE_MARKET_URL = "http://play.google.com/store/apps/details?id=";
    static final String BASE_MARKET_LINK = "market://details?id=";

    /**
     * Tries the store app's market scheme first. If no activity handles it, the web page is opened
     * instead, and an exception from that second call reaches the caller.
     */
    public static void movePlayStore(Activity activity, String packageName) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(BASE_MARKET_LINK + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(BASE_MARKET_URL + packageName)));
        }
    }

    static final String BASE_ONE_MARKET_URL ="http://onesto.re/";
    static final String  BASE_ONE_MARKET_LINK = "onestore://common/product/";

    /**
     * Follows the same two-step pattern as movePlayStore, with the app scheme first and the web
     * address as the fallback.
     */
    public static void moveOneStore(Activity activity, String packageName) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(BASE_ONE_MARKET_LINK + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(BASE_ONE_MARKET_URL + packageName)));
        }
    }

    /**
     * Each dot-separated part is right-aligned to four characters, so the plain string comparison
     * orders them numerically. "1.10" becomes "   1  10" and "1.9" becomes "   1   9", and at the
     * first difference '1' sorts above a space, so 1.10 is greater. When one version is a prefix
     * of the other, as "1.0" is of "1.0.0", the shorter one sorts first.
     */
    public static int versionCompare(String str1, String str2) {
        String vals1 = normalisedVersion(str1);
        String vals2 = normalisedVersion(str2);
        return vals1.compareTo(vals2);
    }

    private static String normalisedVersion(String version) {
        return normalisedVersion(version, ".", 4);
    }

    /**
     * %4s only pads and never truncates, so parts longer than maxWidth grow wider and can misalign
     * the comparison.
     */
    private static String normalisedVersion(String version, String sep, int maxWidth) {
        String[] split = Pattern.compile(sep, Pattern.LITERAL).split(version);
        StringBuilder sb = new StringBuilder();
        for (String s : split) {
            sb.append(String.format("%" + maxWidth + 's', s));
        }
        return sb.toString();
    }

    /**
     * Reads the platform's status_bar_height dimension by name. When it is not found, it estimates
     * 24dp on Android M and later and 25dp before that, scaled by density and rounded up; at
     * density 2.75 that is 66px and 69px.
     */
    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int result;
        try {
            int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = resources.getDimensionPixelSize(resourceId);
            }

            else {
                int height = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 24 : 25;
                result = (int) Math.ceil(height * resources.getDisplayMetrics().density);
            }

        } catch (NullPointerException e) {
            // A missing resource object or display metrics falls back to the 25dp estimate.
            return (int) Math.ceil((context.getResources().getDisplayMetrics().density) * 25f);
        }

        return result;
    }

    /**
     * Returns 0 when the device has a hardware menu or back key. Otherwise it returns the
     * platform's navigation_bar_height dimension, or 0 if that is not found. No check is made
     * whether the bar is currently shown.
     */
    public static int getSoftKeyNavigationHeight(Context context) {
        boolean hasMenuKey = false;
        boolean hasBackKey = false;

        hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

        if (hasMenuKey || hasBackKey) {
            return 0;
        }
        else {
            Resources resources = context.getResources();
            int result = 0;
            int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = resources.getDimensionPixelSize(resourceId);
            }

            return  result;

        }
    }

    /**
     * On API 12 to 18 it hides the navigation and status bars. On API 19 and later it adds sticky
     * immersive mode, so the bars can be revealed briefly by a swipe and then hide again. On API
     * 11 and below nothing changes.
     */
    public static void fullScreenCall(Activity activity) {
        // Enter Full Screen
        if( Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ) { // lower api
            View v = activity.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
            //for new api versions.
            View decorView = activity.getWindow().getDecorView();
            int uiOptions =
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Clears all system UI flags on the same API ranges that fullScreenCall covers, undoing it.
     */
    public static void normalScreenCall(Activity activity) {
        if( Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ) { // lower api
            View v = activity.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
        else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
            //for new api versions.
            View decorView = activity.getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Has no API check and uses non-sticky IMMERSIVE, unlike fullScreenCall, so a swipe that
     * reveals the bars clears the hide flags until this is called again.
     */
    public static void hideSystemUI(Activity activity) {
        // Set the IMMERSIVE flag.
        // Set the content to appear under the system bars so that the content
        // doesn't resize when the system bars hide and show.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                                            View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                                            View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    // This snippet shows the system bars. It does this by removing all the flags
    // except for the ones that make the content appear under the system bars.
    public static void showSystemUI(Activity activity ) {
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }


    /**
     * Shows the message first and then opens this app's details page in system settings, where
     * permissions can be granted.
     */
    public static void moveToPermissionSetView(Context context, String sMessage) {
        ToastUtils.getInstance().showToast(sMessage);
        context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.parse("package:" + context.getPackageName())));
    }

    /**
     * Returns true on the first call of each local calendar day and false on later calls that day.
     * The stored yyMMdd value is read before today's value is written, so the write on the first
     * call makes every later call that day return false.
     */
    public static boolean todayFirstStartCheck(Context context) {
        boolean bResult = false;
        String sSaveTodayValue = PreferenceValue.getStringType (context, "todayCheck", "");

        long mNow = System.currentTimeMillis();
        Date mReDate = new Date(mNow);
        SimpleDateFormat mFormat = new SimpleDateFormat("yyMMdd");
        String sToday = mFormat.format(mReDate);

        if (!sSaveTodayValue.equals(sToday) || sSaveTodayValue.equals("")) {
            bResult = true;
            PreferenceValue.setStringType(context, "todayCheck", sToday);
        }

        return bResult;
    }


    /**
     * Broadcasts a media scan request for the file URI built from the path, so the media index can
     * pick up the new or changed file.
     */
    public static void fileScannerUpdate(Context context, String fileName) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(new File(fileName));
        intent.setData(uri);
        context.sendBroadcast(intent);
    }

    /**
     * Parses a "yyyy-MM-dd'T'HH:mm:ss" timestamp taken as UTC; text after the seconds is ignored
     * by parse. An empty or unparsable input returns "". A time in the future, or one equal to now
     * down to the second, returns a formatted local date; otherwise the result is a relative "N
     * unit ago" string.
     */
    public static String getCreateDateString(Context mContext, String sDate) {
        if(TextUtils.isEmpty(sDate)) {
            return "";
        }

        String sDateStr = "";

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date createDate = null;
        try {
            createDate = formatter.parse(sDate);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(createDate);

        Calendar nowCal = Calendar.getInstance(TimeZone.getDefault());

        SimpleDateFormat finalFormat = new SimpleDateFormat("yyyy년 MM월 dd일");

        // A negative gap means the timestamp is ahead of the device clock.
        long ms = nowCal.getTimeInMillis() - cal.getTimeInMillis();
        finalFormat.setTimeZone (TimeZone.getDefault());

        if (ms < 0) {
            return finalFormat.format(createDate);
        }

        // Calendar fields are compared from the largest unit down, and the first positive
        // difference is returned, not the elapsed time. Something created late on the last day of
        // a year and read just after midnight therefore reports one year. Because the gap is not
        // negative, each earlier field difference of zero means the next one cannot be negative.
        int diff = nowCal.get(Calendar.YEAR) - cal.get(Calendar.YEAR);
        if (diff > 0)
            return diff + mContext.getString(R.string.str_year) + " " +mContext.getString(R.string.str_ago);

        diff = nowCal.get(Calendar.MONTH) - cal.get(Calendar.MONTH);
        if (diff > 0)
            return diff + mContext.getString(R.string.str_month) + " " +mContext.getString(R.string.str_ago);

        diff = nowCal.get(Calendar.DAY_OF_MONTH) - cal.get(Calendar.DAY_OF_MONTH);
        if (diff > 0)
            return diff + mContext.getString(R.string.str_day) + " " + mContext.getString(R.string.str_ago);

        diff = nowCal.get(Calendar.HOUR_OF_DAY) - cal.get(Calendar.HOUR_OF_DAY);
        if (diff > 0)
            return diff + mContext.getString(R.string.str_hour) + " " +mContext.getString(R.string.str_ago);

        diff = nowCal.get(Calendar.MINUTE) - cal.get(Calendar.MINUTE);
        if (diff > 0)
            return diff + mContext.getString(R.string.str_minute) + " " +mContext.getString(R.string.str_ago);

        diff = nowCal.get(Calendar.SECOND) - cal.get(Calendar.SECOND);
        if (diff > 0)
            return diff + mContext.getString(R.string.str_second) + " " +mContext.getString(R.string.str_ago);

        // Reached when all field differences are zero.
        return finalFormat.format(createDate);
    }
}
