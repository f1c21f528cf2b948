/*
 * Contract for requesting a sync for a WebGateway server and deleting that server's sync; both may
 * throw.
 */
package com.calvodex.dsp.casb.zcp.impl.base;

import com.calvodex.dsp.casb.component.config.src.WebGateway;

public interface AdapterCpWgSyncUtilBase {

	void requestSync(WebGateway managedServer) throws Exception;

	void deleteServerSync(WebGateway managedServer) throws Exception;

}
