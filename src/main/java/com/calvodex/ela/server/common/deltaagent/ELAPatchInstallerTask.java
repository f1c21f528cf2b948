/*
 * Uses the delta agent's patch installer task as is, adding no behaviour.
 */
package com.calvodex.ela.server.common.deltaagent;

import com.zoho.delta.agent.PatchInstallerTask;

public class ELAPatchInstallerTask extends PatchInstallerTask{

}
