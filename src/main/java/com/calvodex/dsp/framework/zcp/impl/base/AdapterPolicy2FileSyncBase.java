/*
 * Contract for writing policy data as a zip file into an HTTP servlet response.
 */
package com.calvodex.dsp.framework.zcp.impl.base;

import javax.servlet.http.HttpServletResponse;

public abstract class AdapterPolicy2FileSyncBase {
	public abstract void sendPolicy2AsZipFile(HttpServletResponse response) throws Exception;
}
