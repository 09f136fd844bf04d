/*
 * Keeps objects in one static, thread-safe map shared across the process. The audio list is stored
 * under a fixed key, and removeHolder or clearHolder drop entries. ConcurrentHashMap rejects null,
 * so putting a null list throws.
 */
package com.neo.mobile.onegram.utils;

import com.neo.mobile.onegram.Protocol1Gram;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataHolder implements Protocol1Gram {
	private static Map<String, Object> mDataHolder = new ConcurrentHashMap<String, Object>();

	public static void putAudioDataHolder(Object audioList) {
		mDataHolder.put("audioHolderKey", audioList);
	}

	public static Object getAudioDataHolder() {
		return mDataHolder.get("audioHolderKey");
	}
	
    public static void removeHolder(String removeKey) {
    	mDataHolder.remove(removeKey);
    }
    
    public static void clearHolder() {
    	mDataHolder.clear();
    }
}
