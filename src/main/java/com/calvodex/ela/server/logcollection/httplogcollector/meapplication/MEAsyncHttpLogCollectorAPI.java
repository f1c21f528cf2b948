/*
 * Plugs the ME-application request handler into the shared asynchronous HTTP log collector, which
 * calls getLogRequestHandler for each request.
 */
package com.calvodex.ela.server.logcollection.httplogcollector.meapplication;

import com.calvodex.ela.server.logcollection.httplogcollector.AsyncHttpLogCollectorAPI;
import com.calvodex.itsf.common.logcollection.httplogcollector.AsyncRequestHandler;
import com.calvodex.itsf.common.logcollection.httplogcollector.meapplication.MEAsyncRequestHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MEAsyncHttpLogCollectorAPI extends AsyncHttpLogCollectorAPI {

	@Override
	protected AsyncRequestHandler getLogRequestHandler(HttpServletRequest request, HttpServletResponse response) {
		// A new handler is built for each request-response pair rather than shared.
		return new MEAsyncRequestHandler(request, response);
	}
}
