/*
 * One suggestion: the text shown in the list, plus an integer type.
 */
package com.neo.mobile.onegram.adapter;

public class YouTubeAutoCompleteItem {

    public String title;
    public int type;
}
