/*
 * Hands the HTTP response to Policy2FileSync.sendPolicyAsZipFile, which writes the zip to it; this
 * adapter adds no headers or checks of its own.
 */
package com.calvodex.dsp.framework.zcp.impl.op;

import com.calvodex.dsp.framework.zcp.impl.base.AdapterPolicy2FileSyncBase;
import com.me.dsp.casb.op.component.policy2filesync.Policy2FileSync;

import javax.servlet.http.HttpServletResponse;

public class AdapterPolicy2FileSyncOp extends AdapterPolicy2FileSyncBase {

	@Override
	public void sendPolicy2AsZipFile(HttpServletResponse response) throws Exception {
		
		Policy2FileSync.sendPolicyAsZipFile(response);
	}
	
}
