/*
 * Pairs extracted YtFile entries, keyed by integer, with one music URL.
 */
package com.neo.mobile.onegram.adapter;

import android.util.SparseArray;

import at.huber.youtubeExtractor.YtFile;

public class YExtractorItem {

    public SparseArray<YtFile> ytFiles;
    public String musicUrl;
}
