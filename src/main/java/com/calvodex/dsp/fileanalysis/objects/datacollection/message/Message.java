/*
 * Wraps a single-key JSON message, whose first key becomes the message key and its value the text.
 * The key decides the error flag, and formatting goes to the formatter chosen for that key.
 */
package com.calvodex.dsp.fileanalysis.objects.datacollection.message;

import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;

import org.json.JSONException;
import org.json.JSONObject;

public class Message {
	
	private String key;
	private String text;
	public boolean isErrorMessage;

	public Message(JSONObject message) {
		key = (String)(message.keys().next());
		try {
			isErrorMessage = MessageTypeHandler.getInstance().isErrorMessage(key);
			text = (String)message.get(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getMessage(AdventNetResourceBundle rb) {
		return MessageFormatterFactory.getInstance().getFormatter(key).format(key,text,rb);
	}
}
