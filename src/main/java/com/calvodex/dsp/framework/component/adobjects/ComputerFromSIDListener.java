/*
 * Listener that looks up computer objects matching one SID through ADHandler.getObjectsWithSid;
 * the object class is fixed to "computer" in the constructor. The attribute check and the
 * JSONObject overload do nothing.
 */
package com.calvodex.dsp.framework.component.adobjects;

import com.calvodex.fap.common.server.ADHandler;
import com.calvodex.fap.common.server.model.NativeListener;

import java.util.ArrayList;

import org.json.JSONObject;

public class ComputerFromSIDListener extends ObjectListener {

	private String sidString = null;
	private String objectClass = null;

	public ComputerFromSIDListener(String sidString)
	{
		super();
		this.sidString =  sidString;
		this.objectClass = "computer";
	}
	
	@Override
	protected void checkAttributeList(ArrayList attributeList) {
		
	}

	@Override
	protected void doAction(Long sourceID, Long loginId ,
			ArrayList attributeList, NativeListener listener) throws Exception {
  
  		// This listener itself is passed as the callback, not the listener argument.
  		ADHandler.getObjectsWithSid(sourceID, sidString, objectClass, attributeList, this);
	}

	@Override
	protected void doAction(JSONObject serverObject, NativeListener listener)
			throws Exception {
		
	}
}
