/*
 * Listener that fetches users through ADHandler: by source and login id, or from a server JSON
 * object, in both cases handing results to the supplied native listener; attribute lists are not
 * checked.
 */
package com.calvodex.dsp.framework.component.adobjects;

import com.calvodex.fap.common.server.ADHandler;
import com.calvodex.fap.common.server.model.NativeListener;

import java.util.ArrayList;

import org.json.JSONObject;

public class UsersListener extends ObjectListener {

	@Override
	protected void checkAttributeList(ArrayList attributeList) {

	}

	@Override
	protected void doAction(Long sourceID, Long loginId, ArrayList attributeList, NativeListener listener) throws Exception {
		ADHandler.getUsers(sourceID, loginId, attributeList, listener);
	}

	@Override
	protected void doAction(JSONObject serverObject, NativeListener listener) throws Exception {
		ADHandler.getUsersForServer(serverObject, listener);
	}
}
