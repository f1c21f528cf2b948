/*
 * Writes the name of an action into an event row, looking it up by the numeric action id found in
 * the event JSON. The list of actions is static, so all instances share it. Each constructor call
 * reloads it, and the newest load serves every instance.
 */
package com.calvodex.dsp.framework.objects.eventvariables;

import com.adventnet.persistence.Row;
import com.calvodex.fap.common.server.ActionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionMessageProcessor extends DefaultEventVariableProcessor {
	private static ArrayList<HashMap<String, Object>> actionMAPList = null;
	public ActionMessageProcessor(Row row) {
		super(row);
		ActionManager.getInstance();
		actionMAPList = ActionManager.getAllActions(null);
	}

	/**
	 * Linear scan of the shared list; returns null for id 0 or when no entry matches.
	 */
	private static String getActionMessageValue(int actionID) {
		String actionname = null;
		if (actionID != 0) {
			Iterator iterator = actionMAPList.iterator();
			while (iterator.hasNext()) {
				HashMap<String, Object> action = (HashMap) iterator.next();
				// Parsed from toString, so ACTION_ID may be stored as a number or a string.
				Integer action_id = Integer.parseInt(action.get("ACTION_ID").toString());
				if (action_id.equals(actionID)) {
					actionname = (String) action.get("ACTION_NAME");
					break;
				}
			}
		}
		return actionname;
	}

	@Override
	public boolean processEventVariables(Row eventRow, JSONObject eventObject) {
		try {
			// getInt throws JSONException when the key is missing or not numeric, giving false; an
			// unmatched id stores null.
			eventRow.set(columnName, getActionMessageValue(eventObject.getInt(eventKey)));
			return Boolean.TRUE;
		} catch (JSONException e) {
			e.printStackTrace();
			return Boolean.FALSE;
		}
	}
}
