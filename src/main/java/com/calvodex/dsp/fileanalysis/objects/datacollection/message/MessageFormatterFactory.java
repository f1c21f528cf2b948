/*
 * Lazily creates one shared factory. getFormatter ignores the key and returns a new
 * DefaultMessageFormatter on every call, so all messages format the same way.
 */
package com.calvodex.dsp.fileanalysis.objects.datacollection.message;

public class MessageFormatterFactory {

	private static volatile MessageFormatterFactory instance = null;
	
	public static MessageFormatterFactory getInstance() {

		if (instance == null) {
			synchronized (MessageFormatterFactory.class) {			
					instance = new MessageFormatterFactory();		
			}
		}
		return instance;
	}

	public MessageFormatter getFormatter(String key) {		
		return new DefaultMessageFormatter();
	}

	
	
		
}
