/*
 * Sends GET and POST alike to one method that turns the request URI into a path relative to the
 * web application. That path is handed to ServletRequestForwardHandler, which looks up the target
 * path and performs the forward.
 */
package com.calvodex.ela.webclient.ember.servlet.common;

import com.calvodex.ela.server.common.util.ServletRequestForwardHandler;

import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JSPForwardHandler extends HttpServlet{
	
	public static final Logger LOGGER = Logger.getLogger(JSPForwardHandler.class.getName());

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) {
		this.processRequest(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) {
		this.processRequest(request, response);
	}
	
	protected void processRequest(HttpServletRequest request, HttpServletResponse response) {

		String urlPath = request.getRequestURI();
		String contextPath = request.getContextPath() != null ? request.getContextPath() : "";
		// replaceFirst treats the context path as a regular expression and removes its first
		// match: with context "/app" and URI "/app//x.jsp" this leaves "//x.jsp", and the next
		// step makes it "/x.jsp".
		urlPath = urlPath.replaceFirst(contextPath, "");
		urlPath = urlPath.replaceAll("//", "/");
		
		String forwardURLPath = ServletRequestForwardHandler.getForwardURLPath(urlPath);
		ServletRequestForwardHandler.forwardToURLPath(request, response, urlPath, forwardURLPath);
	}

}
