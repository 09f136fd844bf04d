/*
 * Holds one subtitle cue: its start time, end time and text, read back through getters.
 */
package com.neo.mobile.onegram.adapter;

public class SubTitleData {

    long stTime;
    long edTime;
    String text;

    public SubTitleData(long stTime, long edTime, String text){
        this.stTime = stTime;
        this.edTime = edTime;
        this.text = text;
    }

    public long getStTime() {
        return stTime;
    }

    public long getEdTime() {
        return edTime;
    }

    public String getText() {
        return text;
    }
}
