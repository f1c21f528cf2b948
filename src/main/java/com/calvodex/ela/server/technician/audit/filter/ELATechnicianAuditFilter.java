/*
 * Wraps each servlet request in the technician-audit pre and post handling. A
 * TechnicianAuditFilter is created per request only when auditing is enabled; otherwise null is
 * passed to both handler calls. The handlers run in a fixed order around the rest of the chain.
 */
package com.calvodex.ela.server.technician.audit.filter;

import com.calvodex.ads.fw.common.technicianaudit.TechnicianAuditHandler;
import com.calvodex.ads.fw.common.technicianaudit.filter.TechnicianAuditFilter;
import com.calvodex.ela.server.technician.audit.handler.ELATechnicianAuditRequestHandler;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class ELATechnicianAuditFilter implements Filter {

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
		
		//Audit filter only when technician audit is enabled
		TechnicianAuditFilter technicianAuditFilter = TechnicianAuditHandler.isTechnicianAuditEnabled() ?  new TechnicianAuditFilter() : null;
		// The handler may return a different response object; the chain and the post-filter both
		// get this returned one, so audit capture can see what downstream code writes.
		servletResponse = ELATechnicianAuditRequestHandler.handlePreFilter(servletRequest, servletResponse, technicianAuditFilter);

		// The finally block runs the post-filter even when a downstream filter or servlet throws.
		try {
			filterChain.doFilter(servletRequest, servletResponse);
		} finally {
			//Persist 
			ELATechnicianAuditRequestHandler.handlePostFilter(servletRequest, servletResponse, technicianAuditFilter);
		}
		
	}

	@Override
	public void destroy() {
		
	}
	
}
