/*
 * Contract for turning a message key and its text into a localized string through a resource
 * bundle.
 */
package com.calvodex.dsp.fileanalysis.objects.datacollection.message;

import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;

public interface MessageFormatter {
	
	public String format(String key, String text, AdventNetResourceBundle rb);
}
