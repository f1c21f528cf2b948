/*
 * Keeps messages in arrival order, counts those flagged as errors as they are added, and returns
 * pages of formatted text.
 */
package com.calvodex.dsp.fileanalysis.objects.datacollection.message;

import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MessageQueue {

	private ArrayList<Message> messageList;
	private volatile int errorCount = 0;

	public MessageQueue() {
		messageList = new ArrayList<Message>();
	}

	public void addMessage(JSONObject messageObj) {
		Message message = new Message(messageObj);
		if(message.isErrorMessage){
			errorCount ++;
		}
		messageList.add(message);
	}

	/**
	 * startValue is a zero-based index and pageSize caps the page. For example, 12 messages with
	 * start 10 and size 5 return 2. Because count is incremented before the check, a pageSize of 0
	 * returns everything from startValue onward.
	 */
	public List<String> getFormattedMessage(AdventNetResourceBundle rb, int startValue, int pageSize) {
		List<String> returnMessage = new ArrayList<String>();
		Message message;
		int count = 0;
		for(int i = startValue; i< messageList.size();i++){		
			message = messageList.get(i);
			returnMessage.add(message.getMessage(rb));
			count++;
			if(count == pageSize){
				break;
			}
		}
		return returnMessage;
	}


	public int getCount(){
		return messageList.size();
	}
	
	public int errorCount() {
		return errorCount;
	}
}
