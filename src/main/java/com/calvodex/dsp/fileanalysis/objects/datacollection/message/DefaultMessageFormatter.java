/*
 * Formats a message by splitting its text on ", " into arguments for the bundle entry named by the
 * key.
 */
package com.calvodex.dsp.fileanalysis.objects.datacollection.message;

import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;

public class DefaultMessageFormatter implements MessageFormatter{

	@Override
	public String format(String key, String text, AdventNetResourceBundle rb) {
		return rb.handleGetObject(key,text.split(", "));
	}


}
