/*
 * Contract for checking and downloading an agent, exposing its download URL and an integer status.
 */
package com.calvodex.dsp.casb.zcp.impl.base;

public interface AdapterCpAgentUtilBase {

	void checkAndDownloadAgent();

	String getDownloadUrl();

	int downloadStatus() ;
}
