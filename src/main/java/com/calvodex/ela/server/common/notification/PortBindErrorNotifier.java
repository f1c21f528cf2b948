/*
 * Outside demo mode and the admin server, builds a critical alert that lists the ports reported
 * for the default native collector's SYSLOG and SNMP listeners. populateErrorMsg gathers the
 * entries of one protocol into a shared StringBuilder. If the builder is non-empty at the end, it
 * becomes the alert stored under key "0". Otherwise, and in demo or admin mode, the entry seeded
 * by the constructor is marked disabled.
 */
package com.calvodex.ela.server.common.notification;

import com.adventnet.la.util.ProductBundle;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ela.server.common.notification.util.ELANotifier;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.agentadministration.util.AgentUtil;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PortBindErrorNotifier extends ELANotifier {
	private static final String PORT_BINDING_STATUS = "0";
	private static final Logger LOGGER = Logger.getLogger(PortBindErrorNotifier.class.getName());
	private static final String ERROR_NOTIFIER = "PORT_BINDING_ERROR_NOTIFIER";

	public PortBindErrorNotifier() {
		try {
			notifications.put(PORT_BINDING_STATUS, new JSONObject());
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception in instantiating class: PortBindErrorNotifier " + e.getMessage());
		}
	}

	@Override
	public Boolean isNotificationAvailable(Long userId) throws Exception {
		Boolean isNotificationAvailable = false;
		if (!"true".equals(System.getProperty("demo")) && !"true".equals(System.getProperty("isAdminServer"))) {
			// Each application name maps to an object keyed by protocol; optJSONObject gives null
			// when one is absent, and the isNullOrEmpty checks below then skip it.
			JSONObject nativePorts = AgentUtil.getAgentPorts(LCCommonDataProvider.getDefaultnativeCollectorID(), true, new String[] { "SYSLOG", "SNMP"});
			JSONObject syslogPorts = nativePorts.optJSONObject("SYSLOG");
			JSONObject snmpPorts = nativePorts.optJSONObject("SNMP");

			StringBuilder portErrorMessage = new StringBuilder();

			if (!(JSONUtil.isNullOrEmpty(syslogPorts))) {
				populateErrorMsg(syslogPorts, "TCP", "TCP", portErrorMessage);
				populateErrorMsg(syslogPorts, "UDP", "UDP", portErrorMessage);
				populateErrorMsg(syslogPorts, "TLS", "TLS", portErrorMessage);
			}
			if (!(JSONUtil.isNullOrEmpty(snmpPorts))) {
				// SNMP ports are read from the UDP entry but labelled SNMP in the message.
				populateErrorMsg(snmpPorts, "UDP", "SNMP", portErrorMessage);
			}
			if (portErrorMessage.length() > 0){
				JSONObject obj = new JSONObject();
				obj.put("ICON", NotificationConstants.Icon.CRITICAL);
				// Example: with TCP ports 514 and 1514, the text is the resolved bundle message, a
				// space, then " TCP : 514,1514".
				obj.put("MESSAGE",  ProductBundle.getInstance().getBundle().getString("ela.notification_center.port_binding_error") +" "+ portErrorMessage);
				obj.put("ACTION_TEXT", "ela.notification_center.check_now");
				obj.put("ACTION", "portBindingError");
				obj.put("NOTIFICATION_NAME", ERROR_NOTIFIER);
				obj.put("NOTIFICATION_ID", Integer.parseInt(PORT_BINDING_STATUS));
				obj.put("IS_DISMISSABLE", true);
				obj.put("IS_ENABLED", true);

				isNotificationAvailable = true;
				notifications.put(PORT_BINDING_STATUS, obj);
			}
			else {
				notifications.getJSONObject(PORT_BINDING_STATUS).put("IS_ENABLED", false);
			}
		}
		else {
			notifications.getJSONObject(PORT_BINDING_STATUS).put("IS_ENABLED", false);
		}
		return isNotificationAvailable;
	}

	private void populateErrorMsg(JSONObject appPorts, String protocol, String displayProtocol,
			StringBuilder portErrorMessage) {
		JSONArray resultArray = new JSONArray();
		JSONObject protoPort = appPorts.optJSONObject(protocol);
		// Keys "0" and "7958" are skipped, so their arrays never reach the message.
		String[] ignoreList = {"0", String.valueOf(7958)}; // Port value "0" ignored
		if(!(JSONUtil.isNullOrEmpty(protoPort))) {
			protoPort.keys().forEachRemaining(keyString -> {
				if (!Arrays.stream(ignoreList).anyMatch(keyString::equals)) {
					// Every element of each remaining key's array is copied, so ports spread over
					// several keys end up in one list.
					protoPort.getJSONArray(keyString).forEach(resultArray::put);	
				}
			});
			// Nothing is appended for a protocol with no collected elements. Otherwise the array's
			// text loses its brackets, so [514,1514] becomes 514,1514; string elements keep their
			// quotes.
			if(!resultArray.isEmpty())
				portErrorMessage.append(" ").append(displayProtocol).append(" : ")
				.append(resultArray.toString().replaceAll("\\[|\\]", ""));
		}
	}
}
