/*
 * Wraps org.json lookups so that missing, JSON null or empty values turn into defaults instead of
 * exceptions. Number getters return sentinel values and string getters return "". Object and array
 * getters return null or an empty array when the lookup throws.
 */
package com.neo.mobile.onegram.utils;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

	/**
	 * getLong and getInteger return this for missing, null or empty values, so a real value of
	 * 2147483647 cannot be told apart from a missing one.
	 */
	private static final int ERROR_CODE = Integer.MAX_VALUE;
	/**
	 * getDouble's sentinel; callers detect a missing value by comparing with 1023.0.
	 */
	private static final double DOUBLE_ERROR_CODE = 1023.0;
	
	private JsonParser(){		
	}
	
	public static boolean getBoolean(JSONObject json, String key) throws JSONException {
		if(json.isNull(key)) return false;
		// getString turns any stored value into text, so a number passes this check. An empty
		// string yields false instead of the exception getBoolean would throw.
		if(json.getString(key)==null || json.getString(key).length()==0) return false;
		return json.getBoolean(key);
	}
	
	public static long getLong(JSONObject json, String key) throws JSONException {
		if(json.isNull(key))
			return ERROR_CODE;
		if(json.getString(key) == null || json.getString(key).length() == 0)
			return ERROR_CODE;
		// For example, {"n":""} gives 2147483647, {"n":"42"} gives 42 through coercion, and
		// {"n":"x"} still throws JSONException.
		return json.getLong(key);
	}
	
	public static int getInteger(JSONObject jsonObject, String key) throws JSONException {
		if(jsonObject.isNull(key))
			return ERROR_CODE;
		if(jsonObject.getString(key) == null || jsonObject.getString(key).length() == 0 )
			return ERROR_CODE;
		return jsonObject.getInt(key);
		
	}
	
	public static double getDouble(JSONObject json, String key) throws JSONException {
		if(json.isNull(key)) 
			return DOUBLE_ERROR_CODE;
		if(json.getString(key) == null || json.getString(key).length() == 0) 
			return DOUBLE_ERROR_CODE;
		return json.getDouble(key);
	} 
	
	/**
	 * Unlike the other getters, this accepts a null object. The texts "null" and "NULL" are
	 * treated like a missing key, so {"s":"null"} yields "".
	 */
	public static String getString(JSONObject json, String key) throws JSONException{
		if(json == null || json.isNull(key)) 
			return "";
		if(json.getString(key) == null) 
			return "";
		if("NULL".equals(json.getString(key)))
			return "";
		if("null".equals(json.getString(key)))
			return "";
		return json.getString(key);		
	}
	
	/**
	 * Returns true for the cases getString maps to "", and also for an empty string.
	 */
	public static boolean isNullCheck(JSONObject json, String key) throws JSONException{		
		if(json.isNull(key)) 
			return true;	
		if(json.getString(key) == null || json.getString(key).length() == 0) 
			return true;
		if("NULL".equals(json.getString(key))) 
			return true;
		if("null".equals(json.getString(key))) 
			return true;
		return false;		
	}
	
	private static boolean isNumCheck(String str) {
		try {
			return Pattern.matches("^[0-9]+$", str);
		} catch(NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Copies every element except the one at removeIdx into a new array. [a,b,c] with index 1
	 * gives [a,c], and an index out of range gives a full copy.
	 */
	public static JSONArray removeJSONArray(JSONArray jsonArray, int removeIdx) {
		JSONArray tArray = new JSONArray();
		try {
			for(int i=0; i<jsonArray.length(); i++) {
				if(i == removeIdx)
					continue;
				tArray.put(jsonArray.get(i));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return tArray;
	}

	/**
	 * Returns null when the index is out of range or the element is not an object.
	 */
	public static JSONObject getJsonObject(JSONArray jsonArray, int readIdx) {
		try {
			JSONObject jobj = jsonArray.getJSONObject(readIdx);
			if (jobj == null) {
				return null;
			}
			else {
				return jobj;
			}
		} catch(Exception e) {
			return null;
		}
	}

	public static JSONObject getJsonObject(JSONObject fromObject, String key) {
		try {
			JSONObject jobj = fromObject.getJSONObject(key);
			if (jobj == null) {
				return null;
			}
			else {
				return jobj;
			}
		} catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * A missing key or a non-array value gives a new empty array, so callers can loop over the
	 * result without a null check.
	 */
	public static JSONArray getJSONArray(JSONObject fromObject, String key) {
		try {
			return fromObject.getJSONArray(key);
		} catch (Exception e) {
			return new JSONArray();
		}
	}

	/**
	 * Returns null on any failure, just like getJsonObject with an index.
	 */
	public static JSONObject getJSONObjectFromArray(JSONArray object, int idx) {
		JSONObject ret = null;
		try {
			ret = object.getJSONObject(idx);
			
		} catch (Exception e) {
		
		}
		return ret;
	}
}
