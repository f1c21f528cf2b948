/*
 * Contract for processing a servlet request and response pair, returning nothing to the caller.
 */
package com.calvodex.dsp.casb.zcp.impl.base;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface AdapterCasbTempProcessBase {

	void processProxyData(HttpServletRequest request, HttpServletResponse response);

}
