/*
 * An exception that carries a target URL for the code that catches it. By default doRedirect
 * forwards the request inside the server after stripping the context path; when isRedirect is true
 * it sends a client redirect to the context path plus the URL.
 */
package com.calvodex.adssp.server.mfa;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Carries a target URL; doRedirect() either forwards within the context
 * or sends a client redirect to it.
 */

public class RedirectException extends Exception {
	private String redirectUrl;
	private Boolean isRedirect = false;

	public RedirectException(String url) {
		this.redirectUrl = url;
	}

	public RedirectException(String url, Boolean isRedirect) {
		this.redirectUrl = url;
		this.isRedirect = isRedirect;
	}

	public void doRedirect(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String contextPath = request.getContextPath();
		if (!isRedirect) {
			if (redirectUrl.startsWith(contextPath)) {
				// A dispatcher path is resolved against the context, so a URL that already starts
				// with the context path must lose it before forwarding.
				redirectUrl = redirectUrl.replace(contextPath, "");
			}
			request.getRequestDispatcher(redirectUrl).forward(request, response);
		} else {
			if (!redirectUrl.startsWith("/")) {
				redirectUrl = "/" + redirectUrl;
			}
			response.sendRedirect(contextPath + redirectUrl);
		}
	}
}
