/*
 * Holds the app's shared constants: intent extra keys, stored preference keys, broadcast actions,
 * event and type codes, subtitle extensions, format templates and remote endpoints. Classes
 * implement the interface, as PopUpPlayerService does, to use these names unqualified, which also
 * lets them shadow same-named platform constants. Most values are compile-time constants copied
 * into callers, while ROOT_PATH and FILE_SAVE_DIRECTORY are computed at runtime when the interface
 * is initialized. Several numeric groups reuse the same values, so a code only has meaning inside
 * its own group.
 */
package com.neo.mobile.onegram;

import android.os.Environment;

/**
 * <PRE>
 * application properties
 * </PRE>
 */
public interface Protocol1Gram {
    /**
     * Ad endpoints, one for each banner size, with the width and height given in each name.
     */
    String AD_URL_600By500  = "http://appapi.service.example/1gram_adview";
    String AD_URL_320By50   = "http://appapi.service.example/1gram_adview320x50.php";
    String AD_URL_320By100   = "http://appapi.service.example/1gram_adview320x100.php";
    String AD_URL_300By250  = "http://appapi.service.example/1gram_adview300x250.php";

    int BIGREMOTE_IDX       = 4;
    int REMOTE_IDX          = 3;
    int CONVERT_NOTI_IDX    = 3000;
    /**
     * -100 lies outside any zero-based list position, so it cannot be mistaken for a real index.
     */
    int UNKNOWN_IDX         = -100;

    String STR_FIRST            = "first";
    String STR_EMPTY            = "";
    String STR_SPACE            = " ";
    String REPLACE_STR          = "...";
    /**
     * Counts for big and small ads, 10 and 15.
     */
    int BIG_AD_CNT              = 10;
    int SMALL_AD_CNT            = 15;
    /**
     * Notification channel ids, separate from the channel id that PopUpPlayerService creates for
     * itself.
     */
    String NOTI_MUSIC_CHANNEL   = "musicChannel";
    String NOTI_MEDIA_CHANNEL   = "mediaChannel";

    String YOUTUBE403_ERROR_MSG     = "youtube api failed";
    /**
     * A video id is appended directly to this prefix.
     */
    String YOUTUBE_WATCH_URL        = "https://www.youtube.com/watch?v=";
    String RANDOM                   = "random";
    String YOUTUBE_INFO_LIST        = "videoInfoList";
    String YOUTUBE_PLAY_LIST        = "videoPlayList";
    String YOUTUBE_SELECT_POS       = "videoPos";
    String YOUTUBE_NOW_PLAY_INFO    = "videoNowPlayInfo";
    String POSITION                 = "pos";
    String PLAYLIST                 = "playList";

    String AUDIO_HOLDER_KEY                 = "audioHolderKey";
    String AUDIO_PATH                       = "audioPath";
    String AUDIO_SEEK_POS                   = "audioSeekPos";
    String CHANGE_LIST_FLAG                 = "changeListFlag";
    String YOUTUBE_DOWN_HELP_URL            = "http://blog.service.example/m/542";

    String PV_INFO                          = "1GRAM_INFO";
    String PV_INSTALLER_NAME                = "installerName";
    String HELP_MAIL_SCHEME                 = "mailto:help@service.example";

    String EVENT                    = "event";
    String TAG                      = "1Gram";

    // setting
    String PV_KEY_DOWNLOAD_PATH                     = "downloadPath";
    /**
     * These strings are the keys under which settings are stored, so changing one makes previously
     * saved values unreadable.
     */
    String PV_KEY_SET_VOLUME                        = "setVolume";
    String PV_KEY_SET_BRIGHTNESS                    = "setBrightness";
    String PV_KEY_VIDEO_REPEAT                      = "playVideoRepeatInfo";
    String PV_KEY_AUDIO_REPEAT                      = "playAudioRepeatInfo";
    String PV_KEY_SELECT_SORT_POS                   = "selectSortPos";
    String PV_KEY_YOUTUBE_SETTING                   = "youtubeSettingValue";
    String PV_KEY_SET_PLAY_OPTION                   = "setPlayOption";
    String PV_KEY_YOUTUBE_BACKGROUND_PLAY           = "youtubeBackGroundPlay";
    String PV_KEY_BACKGROUND_PLAY                   = "videoBackGroundPlay";
    String PV_KEY_ROTATION_LOCK                     = "rotationLock";
    String PV_KEY_BRIGHTNESS                        = "brightnessValue";
    String PV_KEY_SET_GESTURE_CONTROL               = "setGestureControl";
    String PV_KEY_CODE_POS                          = "keyCodePosition";
    String PV_KEY_CODE_ARRAY                        = "keyCodeArray";
    String PV_KEY_SHOW_VIDEOCHANGE_BUTTON           = "showVideoChangeBtn";
    String PV_KEY_SEPARATE_MEDIA                    = "separateMedia";
    String PV_KEY_AUDIO_TAB                         = "audioTab";
    String PV_KEY_VIDEO_TAB                         = "videoTab";
    String PV_KEY_YOUTUBE_TAB                       = "youtubeTab";
    String PV_KEY_FILE_SORT                         = "fileSort";
    String PV_KEY_SAVE_DATE                         = "keySaveDate";
    String PV_KEY_TODAY_CHK                         = "todayCheck";
    String PV_KEY_SKIP_TIME_VALUE                   = "skipTimeValue";
    String PV_KEY_SET_CONVERSION_FILE_EXT           = "conversionFileExt";
    String PV_YOUTUBE_PLAY_OPTION                   = "youtubePlayOption";

    int UNKNOWN_REGIONCODE                          = 0;
    String PV_KEY_SELECT_REGIONCODE_POS             = "selectRegionCodePos";
    String PV_PLUS_FIRST_START                      = "plus_first_start";      // 플러스 버전 최초 실행 여부
    String PV_DOWN_HELP_BUTTON_SHOW                 = "down_help_btn_show";

    String ADAPTER_VIDEO = "adapterVedio";
    String ADAPTER_AUDIO = "adapterAudio";

    // string - name
    String IT_FILETYPE          = "fileType";
    /**
     * Sender and receiver must use the same IT_ key. PopUpPlayerService both reads and writes
     * IT_NOWPOS, IT_NOWSEEK_POS, IT_SUBTITLE_SYNC, IT_SUBTITLE_PATH, IT_ARRAY_TYPE, IT_FOLDER_PATH
     * and IT_SEARCH_DATA.
     */
    String IT_VIDEO_TITLE       = "title";
    /**
     * Sender and receiver must use the same key; getIntExtra(IT_NOWPOS, 0) returns 0 whenever the
     * sender used a different name.
     */
    String IT_VIDEO_THUMB       = "thumb";
    String IT_VIDEO_ID          = "videoId";
    String IT_URL_ADDR          = "urlAddr";
    String IT_HELP_CLICK        = "helpClick";
    String IT_FORCECLICK        = "forceClick";
    String IT_NOTICLICK         = "notiClick";
    String IT_NOTI_MEDIA        = "notiMedia";
    String IT_CHANGE_TITLE      = "changeTitle";
    String IT_CHANGE_TAB        = "changeTab";
    String IT_PLAY_STATE        = "playState";
    String IT_NOWPOS            = "nowPos";
    /**
     * IT_NOWSEEK_POS and IT_SUBTITLE_SYNC carry long values and must be read with getLongExtra,
     * because a Bundle returns the default when the stored type does not match.
     */
    String IT_NOWSEEK_POS       = "nowSeekPos";
    String IT_SUBTITLE_SYNC     = "subtitleSync";
    String IT_SUBTITLE_PATH     = "subTitlePath";
    String IT_SHOWFLAG          = "showFlag";
    String IT_FOLDER_PATH       = "folderPath";
    String IT_SEARCH_DATA       = "searchData";
    String IT_ARRAY_TYPE        = "arrayType";
    String ALBUMART             = "content://media/external/audio/albumart";

    String FINDER_LAST_POS = "FinderLastPos"; // 최종적으로 선택한 파일 브라우저의 이전 위치 - key

    /**
     * Download flags: 0 means no download and 1 means a file download.
     */
    int NO_DOWNLOAD             = 0;
    int FILE_DOWNLOAD           = 1;
    String FILE_SAVE_EXT        = ".jpg";

    String UTF8_CODE            = "utf-8";
    String MS949_CODE           = "MS949";

    /**
     * Rotations are strings, so they are compared as text rather than as numbers.
     */
    String ROTATION_0           = "0";
    String ROTATION_90          = "90";
    String ROTATION_180         = "180";
    String ROTATION_270         = "270";

    String REFERRER_VALUE       = "referrerValue";
    String CAN_REFERRER_MOVE    = "canReferrerMove";

    String CAN_TUTORIAL_VIEW    = "canTutorialView";

    /**
     * Installer package names are grouped in one array so that a single membership test covers all
     * of them.
     */
    String[] STR_MARKET_ONESTORE_PKGNAME    = {"com.skt.skaf.A000Z00040", "com.kt.olleh.storefront", "com.kt.olleh.istore", "com.lguplus.appstore", "android.lgt.appstore"};

    String STR_MARKET_GOOGLE_PKGNAME        = "com.android.vending";
    String STR_1GRAM_NOMAL_PKGNAME          = "com.neo.mobile.onegram";
    String STR_1GRAM_PLUS_PKGNAME           = "com.neo.mobile.onegram.ps";
    /**
     * Product ids are strings so their leading zeros survive.
     */
    String STR_ONESTORE_PRODUCT_ID          = "0000721250";
    String STR_ONESTORE_PLUS_PRODUCT_ID     = "0000722400";


    String APP_VER                  = "VERSION";
    String CONVERT_PATH             = "convertPath";
    String CONVERT_TYPE             = "convertType";
    String CONVERT_CLOSE            = "convert_close";
    /**
     * Entries in this array include the leading dot, unlike the single extension constants below.
     * "a.smi".endsWith(".smi") is a strict match, whereas endsWith("smi") would also match "xsmi".
     */
    String SUBTITLE_EXT_ARRAY[]     = {".smi", ".srt", ".ssa", ".ass", ".psb", ".vtt"};
    String SMI_SUBTITLE_EXT         = "smi";
    String SRT_SUBTITLE_EXT         = "srt";
    String STL_SUBTITLE_EXT         = "stl";
    String TTML_SUBTITLE_EXT        = "ttml";
    String VTT_SUBTITLE_EXT         = "vtt";

    /**
     * Media kinds 1000 to 1002.
     */
    int MEDIA_VIDEO                     = 1000;
    int MEDIA_AUDIO                     = 1001;
    int MEDIA_YOUTUBE                   = 1002;
    // define for dialog type
    int LOAD_PLAY                       = 0;
    /**
     * SHOW_DIALOG and BACKGROUND_PLAY share the value 2, so any comparison treats them as equal.
     */
    int RESET_PLAY                      = 1;
    int SHOW_DIALOG                     = 2;
    int BACKGROUND_PLAY                 = 2;

    // service brodcast play event
    int PAUSE_OR_PLAY_EVENT             = 1000;
    /**
     * Playback event codes skip 1001 to 1003, so none of them collides with PAUSE_OR_PLAY_EVENT.
     */
    int NEXT_CLICK_EVENT                = 1004;
    int PREV_CLICK_EVENT                = 1005;
    int PAUSE_EVENT                     = 1006;
    int START_EVENT                     = 1007;
    int RESTART_EVENT                   = 1008;
    int RANDOM_LIST_EVENT               = 1009;
    int NOT_RANDOM_LIST_EVENT           = 1010;
    int STOP_SERVICE                    = 1011;
    int CURRENT_PLAY_FILE               = 1012;
    int PLAYER_NEXT_SKIP                = 1013;
    int PLAYER_PREV_SKIP                = 1014;

    /**
     * String.format(AUDIO_TOTAL_INFO, 3, x) gives "3 AUDIO x"; the count must be an integer type
     * for %d.
     */
    String AUDIO_TOTAL_INFO              = "%d AUDIO %s";
    /**
     * Each action string must equal exactly the action that the receiving component checks.
     */
    String AUDIO_ACTION_PLAY            = "com.onegram.audio.action.play";
    String AUDIO_ACTION_STOP            = "com.onegram.audio.action.stop";
    String AUDIO_ACTION_NEXT            = "com.onegram.audio.action.next";
    String AUDIO_ACTION_PREV            = "com.onegram.audio.action.prev";
    String AUDIO_ACTION_PAUSE           = "com.onegram.audio.action.pause";

    String VIDEO_TOTAL_INFO             = "%d VIDEO %s";
    String VIDEO_ACTION_PLAY            = "com.onegram.video.action.play";
    String VIDEO_ACTION_STOP            = "com.onegram.video.action.stop";
    String VIDEO_ACTION_PAUSE           = "com.onegram.video.action.pause";
    /**
     * Formatting "a", "b", "c" gives "a | b | c".
     */
    String VIDEO_FILE_DESC_INFO         = "%s | %s | %s";

    /**
     * EA_CHECK and CHANGE_MUSIC_INFO are both 1002, CALL_STATE_RINGING and CHANGE_MUSIC_NAME are
     * both 1003, and CALL_STATE_IDLE (1004) is numerically above RINGING.
     */
    int EA_CHECK                        = 1002;
    int CHANGE_MUSIC                    = 1001;
    int CHANGE_MUSIC_INFO               = 1002;
    int CHANGE_MUSIC_NAME               = 1003;
    int CALL_STATE_IDLE                 = 1004;
    int CALL_STATE_RINGING              = 1003;
    int BECOMING_NOISY                  = 1005;
    String MANNER_KEYBOARD_APP_PKG      = "com.dreamwiz.mannerkeyboard1";




    /**
     * Implementing classes that use the platform's TYPE_PHONE window type must qualify it, since
     * this unqualified TYPE_PHONE is 2.
     */
    int TYPE_PHONE                      = 2;
    int TYPE_STORAGE                    = 1;
    String CHROME_APP_PKG               = "com.android.chrome";
    String FACEBOOK_PKGNAME             = "com.facebook.katana";
    String BAND_PKGNAME                 = "com.nhn.android.band";
    /**
     * Each %s takes the shared text or link; SHARE_GET_VALUE builds a query suffix, so id abc
     * gives "?videoId=abc".
     */
    String FACEBOOK_SHARE_URL           = "http://www.facebook.com/sharer/sharer.php?u=%s";
    String TWITTER_SHARE_URL            = "http://twitter.com/intent/tweet?text=%s";
    String SHARE_GET_VALUE              = "?videoId=%s";
    String LINE_SCHEME                  = "line://msg/text/";
    String LINE_SHARE_URL               = "http://line.me/R/msg/text/?";
    String VIDEO_AD_CHECK_URL           = "http://appapi.service.example/youtube_test.php";
    String VERSION_CHECK_URL            = "http://appapi.service.example/1gram_version_check_v2.php";
    /**
     * ROOT_PATH ends with a slash and FILE_SAVE_DIRECTORY ends with "/1Gram/". Both are evaluated
     * once, when the interface is first initialized, and keep that value afterwards.
     */
    String ROOT_PATH                    = Environment.getExternalStorageDirectory().getPath() + "/";
    String FILE_SAVE_DIRECTORY          = Environment.getExternalStorageDirectory() + "/1Gram/";

    String ORIGIN_PATH_STR2             = "/device_storage";
    String ORIGIN_PATH_STR              = "/storage/emulated/0";


    /**
     * Values are distinct within this block: 0–1 for search and history, 10–13 for file and URL
     * kinds, 64–66 for audio lists and 80–82 for video lists.
     */
    int TYPE_SEARCH                     = 0;
    int TYPE_HISTORY                    = 1;
    int TYPE_VIDEO                      = 10;
    int TYPE_AUDIO                      = 11;
    int TYPE_VIDEO_URL                  = 12;
    int TYPE_AUDIO_URL                  = 13;
    int TYPE_ALL_AUDIO                  = 64;
    int TYPE_AUDIO_FOLDER_DATA          = 65;
    int TYPE_FOLDER_IN_AUDIO            = 66;
    int TYPE_ALL_VIDEO                  = 80;
    int TYPE_FOLDER_DATA                = 81;
    int TYPE_FOLDER_IN_VIDEO            = 82;

    /**
     * Each repeat type equals its index in the lists below.
     */
    int TYPE_REPEAT_OFF                 = 0;
    int TYPE_REPEAT_ONE                 = 1;
    int TYPE_REPEAT_ALL                 = 2;

    /**
     * Playback options 0 to 2, with the same layout as the repeat types.
     */
    int YOUTUBE_ONE_PLAY                = 0;
    int YOUTUBE_REPEAT_PLAY             = 1;
    int YOUTUBE_AUTO_PLAY               = 2;

    int UNIQUE_VIDEO                    = 1;
    int UNIQUE_YOUTUBE                  = 2;

    // Extractor Result
    String VLC_PATH_STR                     = "/sdcard";
    /**
     * Extractor result codes 0 and 1.
     */
    int EXTRACTOR_TYPE_EXISTS_FINISH    = 0;
    int EXTRACTOR_TYPE_FINISH           = 1;
    int TIMEOUT                         = 2000; // ms

    /**
     * This request code fits in 16 bits, which the AndroidX activity APIs require of request
     * codes.
     */
    int REQ_CODE_OVERLAY_PERMISSION     = 0x1102;
    int ALL_CHECK                       = 1000;
    int ALL_UNCHECK                     = 1001;
    int PLAY_SPEED_EDIT                 = 1;
    /**
     * Because values equal indexes, the next mode is LIST[(i + 1) % 3]: ONE (1) moves to ALL (2)
     * and ALL wraps to OFF (0).
     */
    int[] VIDEO_REPEAT_TYPE_LIST        = {TYPE_REPEAT_OFF, TYPE_REPEAT_ONE, TYPE_REPEAT_ALL};
    int[] AUDIO_REPEAT_TYPE_LIST        = {TYPE_REPEAT_OFF, TYPE_REPEAT_ONE, TYPE_REPEAT_ALL};

    int SUBTITLE_OPEN                   = 0;
    /**
     * Base skip amount of 5.
     */
    int BASE_SKIP_TIME_VALUE            = 5;
}
