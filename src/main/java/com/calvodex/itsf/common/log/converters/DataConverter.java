/*
 * Contract for turning a raw log field value into its indexed form.
 */
package com.calvodex.itsf.common.log.converters;

import org.json.JSONException;

public interface DataConverter {

	public Object convert(Object data) throws JSONException;
	
	/**
	 * Returns null for any input; static interface methods are not inherited, so classes' own
	 * convert(Integer) methods stand apart from this one.
	 */
	public static String convert(Integer integer) {
		return null;
	}
}
