/*
 * Patch installer task that adds nothing, so all of its behaviour comes from PatchInstallerTask.
 */
package com.calvodex.fap.common.server.deltaagent;

import com.zoho.delta.agent.PatchInstallerTask;

public class DSPPatchInstallerTaskImpl extends PatchInstallerTask  {
	
	
	
	
}
