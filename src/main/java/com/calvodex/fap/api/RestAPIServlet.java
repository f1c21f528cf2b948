package com.calvodex.fap.api;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Hands the REST requests to {@link RestAPIHandler}: /api/agent/* to the agents' map,
 * /api/proxy/* to the secure gateway's, /api/json/* and /api/xml/* to the web client's. A status
 * other than OK is sent when the handler has not answered already.
 */
public class RestAPIServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String servletPath = request.getServletPath();
		int status;
		if (servletPath.startsWith("/api/agent")) {
			status = RestAPIHandler.getInstance().executeAgentRequest(request, response);
		} else if (servletPath.startsWith("/api/proxy")) {
			status = RestAPIHandler.getInstance().executeRevProxyRequest(request, response);
		} else {
			status = RestAPIHandler.getInstance().execute(request, response);
		}
		if (status != HttpServletResponse.SC_OK && !response.isCommitted()) {
			response.sendError(status);
		}
	}
}
