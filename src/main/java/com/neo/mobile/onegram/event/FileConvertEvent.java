/*
 * Event describing a file conversion by path, type and status; START, FINISH, AUDIOLIST and
 * VIDEOLIST are its predefined integer codes.
 */
package com.neo.mobile.onegram.event;

public class FileConvertEvent {

    public static int START = 4112;
    public static int FINISH = 4113;
    public static int AUDIOLIST = 4114;
    public static int VIDEOLIST = 4115;

    public int type;

    public int status;

    public String path;

    public FileConvertEvent(String path, int type, int status){
        this.path=path;
        this.type = type;
        this.status = status;
    }
}
