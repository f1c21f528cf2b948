/*
 * Lookup contract for localized strings and objects by key, with an overload that takes extra
 * arguments.
 */
package com.calvodex.dsp.framework.zcp.impl.base;

public interface AdapterI18NBase {
	String getString(String key);
	String getString(String key, String ...args);
	Object  getObject(String key);
}
