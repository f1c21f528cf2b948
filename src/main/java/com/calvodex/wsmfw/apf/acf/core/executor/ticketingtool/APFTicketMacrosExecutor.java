/*
 * Fills macros in ticket properties. The REQUEST_DATA map is taken out of the action input's
 * properties and turned into a JSONObject. Every remaining property value is then replaced, as a
 * string, by IncidentManagementUtil.replaceMacros against that object, and the resulting map
 * becomes the action response as a JSONObject.
 */
package com.calvodex.wsmfw.apf.acf.core.executor.ticketingtool;

import com.calvodex.ads.fw.common.incident.IncidentManagementUtil;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.core.executor.APFActionExecutorBean;
import com.calvodex.wsmfw.apf.acf.core.executor.APFActionExecutorInterface;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

public class APFTicketMacrosExecutor implements APFActionExecutorInterface{

	@Override
	public void doExecute(APFActionExecutorBean apfActionExecutorBean) throws Exception {
		APFActionInput actionInput = apfActionExecutorBean.getActionBuilderBean().getActionInput();
		HashMap<Object, Object> ticketProperties = actionInput.getProperties();
		JSONObject ticketAlertLog = new JSONObject((HashMap) ticketProperties.get("REQUEST_DATA"));
		// Removed before the loop so the source data is not itself run through macro replacement
		// and does not appear in the response.
		ticketProperties.remove("REQUEST_DATA");
		Set<Object> macrosFields = ticketProperties.keySet();
		for(Object macrosField:macrosFields) {
			
			// Only values are replaced and keys stay the same, so the map gains no entries while
			// its key set is being iterated.
			ticketProperties.put(macrosField, IncidentManagementUtil.replaceMacros(ticketProperties.get(macrosField).toString(), ticketAlertLog));
		}
		apfActionExecutorBean.setActionResponse(new JSONObject(ticketProperties));
	}

}
