/*
 * Maps a threat event's type and action strings to audit module and action enums, builds a
 * description key from their enum names, and commits one technician audit entry. addAuditEntry
 * calls getModule, getActionType and getAuditAdsAction in that order, and the key passes the two
 * names to getAuditAdsAction as module then action.
 */
package com.calvodex.ela.server.threat.util;

import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry.AuditActions;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry.AuditModules;
import com.calvodex.itsf.common.threat.adapter.ThreatAuditAdapter;

public class ThreatAuditImpl implements ThreatAuditAdapter {
	
	public void addAuditEntry(String type, String action, String resourceName) {
		AuditModules auditModule = getModule(type);
		AuditActions auditAction = getActionType(action);
		String descriptionKey = getAuditAdsAction(auditModule.name(), auditAction.name());
		String defaultEntry = "ads.technician_audit.success.message";
		new ELATechnicianAuditEntry(auditModule,auditAction,descriptionKey,resourceName,defaultEntry).commitEntry();
	}

	private AuditActions getActionType(String action) {
		AuditActions auditAction = null;
		// Only the four past-tense strings map to an action; any other string leaves the result
		// null, and addAuditEntry then calls name() on that result.
		switch(action){
			case "UPDATED":
				auditAction = AuditActions.UPDATE;
				break;
			case "ENABLED":
				auditAction = AuditActions.ENABLE;
				break;
			case "DISABLED":
				auditAction = AuditActions.DISABLE;
				break;
			case "CONFIGURED":
				auditAction = AuditActions.CONFIGURE;
				break;
		}
		return auditAction;
	}

	public AuditModules getModule(String type) {
		// Any type other than ADVANCED_THREAT_ANALYTICS falls back to the APPLICATION module.
		AuditModules module =AuditModules.APPLICATION;
		switch (type) {
			case "ADVANCED_THREAT_ANALYTICS":
					module = AuditModules.ADVANCED_THREAT_ANALYTICS;
				break;
		}
		return module;
	}

	public String getAuditAdsAction(String module, String action) {
		// The action comes before the module in the key: module ADVANCED_THREAT_ANALYTICS with
		// action ENABLE gives "AUDIT_ENABLE_ADVANCED_THREAT_ANALYTICS".
		return String.format("AUDIT_%s_%s", action.toUpperCase(), module.toUpperCase());
	}
}
