/*
 * Static helpers that read typed values out of untyped collections: the last string of a list
 * stored under a Properties key, and Long arrays built from lists of Longs or of numeric strings.
 */
package com.calvodex.dsp.framework.utils;

import java.util.ArrayList;
import java.util.Properties;

public class StrUtil {
	/**
	 * Returns "" for a null key, null Properties, a missing key or an empty list.
	 */
	public static String getString(Properties p, String key){
		
		String str = "";
		if( key == null || p == null)
			return str;
		
		if( p.get(key)== null)
			return str;
		
		ArrayList l = (ArrayList)p.get(key);
		if( l == null || l.size() == 0)
			return str;
		
		return (String)l.get( l.size()-1 );
	}

	/**
	 * Returns null, not an empty array, for null or empty input.
	 */
	public static Long[] getLongArray(ArrayList list) {
		if( list == null || list.size() == 0)
			return null;
		Long[] ret = new Long[list.size()];
		for (int i=0;i<list.size();i++) {
			ret[i] = (Long)list.get(i);
		}
		return ret;
	}

	public static Long[] getLongArrayFromString(ArrayList list) {
		Long[] ret = new Long[list.size()];
		for (int i=0;i<list.size();i++) {
			// Each element must be a numeric String, or a NumberFormatException is thrown; a null
			// list throws NullPointerException.
			ret[i] = new Long((String)list.get(i));
		}
		return ret;
	}
}
