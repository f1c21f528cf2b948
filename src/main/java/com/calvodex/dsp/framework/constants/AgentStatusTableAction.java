/*
 * Lists the links a row of the agent status table can offer. Each link pairs a resource-bundle key
 * for its label, an action identifier and whether a loading state is shown. setValuesInMap copies
 * one such entry into a row map, translating the label when it is called.
 */
package com.calvodex.dsp.framework.constants;

import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;

import java.util.HashMap;

public enum AgentStatusTableAction {
	INSTALL("dsp.agent.status.table_action.install", "installAgent", true),
	START("dsp.agent.status.table_action.start", "startAgent", true),
	UPDATE_CREDENTIAL("dsp.agent.status.table_action.update_credentials", "updateCredentials", false), TEST_RPC_HTTP("dsp.agent.status.table_action.test", "testRpcAndHttp", true), REINSTALL("dsp.agent.status.table_action.reinstall", "reinstallAgent", true), SYNC("dsp.agent.status.table_action.sync", "syncNow", true), REGISTRY_HELP_DOCUMENT("dsp.agent.status.table_action.troubleshoot_help", "regHelpDocument",
			false), TROUBLESHOOT_AGENT("dsp.agent.status.table_action.check_status", "troubleshoot_agent", true),ENABLE("dsp.agent.status.table_action.enable_now", "enable", false), LICENSE_UPGRADE("dsp.agent.status.table_action.upgrade_license", "license_upgrade", false);

	/**
	 * A resource-bundle key, not display text; it is looked up only in setValuesInMap.
	 */
	private String linkText;
	private String linkType;
	private Boolean isLoadingNeeded;

	private AgentStatusTableAction(String linkText, String linkType, Boolean isLoadingNeeded) {
		this.linkText = linkText;
		this.linkType = linkType;
		this.isLoadingNeeded = isLoadingNeeded;
	}

	public String getLinkText() {
		return this.linkText;
	}

	public String getLinkType() {
		return this.linkType;
	}

	/**
	 * Writes nothing when the map is null or empty, so the caller must add at least one entry
	 * first. Existing link_text, link_type and isLoadingNeeded values are overwritten. These key
	 * strings equal DSPConstants.LINK_TEXT, LINK_TYPE and IS_LOADING_NEEDED.
	 */
	public void setValuesInMap(HashMap<String, Object> details) {
		if (details != null && !details.isEmpty()) {
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			details.put("link_text", rb.getString(this.linkText));//$NON-NLS-1$
			details.put("link_type", this.linkType);//$NON-NLS-1$
			details.put("isLoadingNeeded", this.isLoadingNeeded);//$NON-NLS-1$
		}
	}
}
