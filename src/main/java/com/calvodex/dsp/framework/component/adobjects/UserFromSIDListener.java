/*
 * Listener that, when run for a source, asks ADHandler for objects of class user whose SID equals
 * the string given at construction; attribute checking and the server-object variant do nothing.
 */
package com.calvodex.dsp.framework.component.adobjects;

import com.calvodex.fap.common.server.ADHandler;
import com.calvodex.fap.common.server.model.NativeListener;

import java.util.ArrayList;

import org.json.JSONObject;

public class UserFromSIDListener extends ObjectListener {
	private String sidString = null;
	private String objectClass = null;

	public UserFromSIDListener(String sidString) {
		super();
		this.sidString = sidString;
		this.objectClass = "user";
	}

	@Override
	protected void checkAttributeList(ArrayList attributeList) {

	}

	@Override
	protected void doAction(Long sourceID, Long loginId, ArrayList attributeList, NativeListener listener) throws Exception {
		// Passes this listener, not the supplied one, to receive the results.
		ADHandler.getObjectsWithSid(sourceID, sidString, this.objectClass, attributeList, this);
	}

	@Override
	protected void doAction(JSONObject serverObject, NativeListener listener) throws Exception {
	}
}
