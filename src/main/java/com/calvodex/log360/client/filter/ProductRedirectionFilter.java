/*
 * Servlet filter that saves a decoded "redirectionURL" request parameter in the session and
 * redirects to /Home.do. On a later request through this filter, it appends that saved value as a
 * "#" fragment to the request's "redirect_url" attribute, then continues the chain.
 */
package com.calvodex.log360.client.filter;

import com.calvodex.ads.fw.util.StrUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ProductRedirectionFilter implements Filter
{

	private final static Logger LOGGER=Logger.getLogger(ProductRedirectionFilter.class.getName());	

	@Override
	public void doFilter(ServletRequest request,ServletResponse response,FilterChain filterchain) {
		try {
			HttpServletRequest httpReq=(HttpServletRequest)request;
			HttpServletResponse httpRes=(HttpServletResponse)response;
			HttpSession session=httpReq.getSession();
			
			// When the parameter is present, the chain is not continued and the response is only a
			// redirect.
			if(httpReq.getParameter("redirectionURL")!=null) {
				session.setAttribute("redirectionURL", StrUtil.decodeURIComponent(httpReq.getParameter("redirectionURL")));
				httpRes.sendRedirect("/Home.do");
			}
			else {
				
				if(session.getAttribute("redirectionURL")!=null) {
					String redirectionURL=(String)session.getAttribute("redirectionURL");
					// Example: "reports/1" becomes "#reports/1".
					redirectionURL = (redirectionURL.startsWith("#")) ? redirectionURL : "#"+redirectionURL;
					String redirectURL = (String)httpReq.getAttribute("redirect_url");
					// A prior "redirect_url" of "/Home.do" yields "/Home.do#reports/1"; otherwise
					// just the fragment.
					redirectURL = (redirectURL != null) ? redirectURL+redirectionURL : redirectionURL;
					httpReq.setAttribute("redirect_url", redirectURL);
					// Removing it means the fragment is applied only once.
					session.removeAttribute("redirectionURL");
				}
				filterchain.doFilter(request,response);
			}
			
		}
		catch(Exception e) {
			// Exceptions are logged and swallowed, so the chain is skipped.
			LOGGER.log(Level.SEVERE, "Exception at ProductRedirectionFilter : ", e);
		}
	}
  
	@Override
	public void destroy() {
	}
}
