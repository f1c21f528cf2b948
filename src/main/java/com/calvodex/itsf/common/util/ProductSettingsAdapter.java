/*
 * Contract for supplying a product's locale and its resource bundle.
 */
package com.calvodex.itsf.common.util;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;

import java.util.Locale;

public interface ProductSettingsAdapter {
	public Locale getProductLocale();
	public ADSResourceBundle getProductBundle();
}
