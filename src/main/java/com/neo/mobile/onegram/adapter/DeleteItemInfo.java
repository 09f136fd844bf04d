/*
 * Holds a path, title and list position for one item.
 */
package com.neo.mobile.onegram.adapter;

public class DeleteItemInfo {
    public String path;
    public String title;
    public int pos;
}
