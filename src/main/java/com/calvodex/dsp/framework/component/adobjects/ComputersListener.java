/*
 * Listener that fetches all computers of a source for a login through ADHandler.getAllComputers,
 * handing on the NativeListener it was given rather than itself; the attribute check and
 * JSONObject overload are empty.
 */
package com.calvodex.dsp.framework.component.adobjects;

import com.calvodex.fap.common.server.ADHandler;
import com.calvodex.fap.common.server.model.NativeListener;

import java.util.ArrayList;

import org.json.JSONObject;

public class ComputersListener extends ObjectListener {


	@Override
	protected void checkAttributeList(ArrayList attributeList) {
	}

	@Override
	protected void doAction(Long sourceID, Long loginId, ArrayList attributeList, NativeListener listener) throws Exception {
		
		// get the list of computers
		ADHandler.getAllComputers(sourceID, loginId, attributeList, listener);  
	}

	@Override
	protected void doAction(JSONObject serverObject, NativeListener listener)
			throws Exception {
		
	}
}
