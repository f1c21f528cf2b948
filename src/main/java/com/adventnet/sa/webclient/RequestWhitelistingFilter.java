/*
 * Lets a request through only when its URI path matches a strict character pattern, and answers
 * every other request with 404 after logging the blocked path.
 */
package com.adventnet.sa.webclient;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RequestWhitelistingFilter implements Filter {

    private FilterConfig config = null;

    /**
     * One run from the first class (letters, digits, '/', '@' and the other listed symbols), then
     * optional dot-led suffixes of letters, digits and hyphens; "/js/app.min.js" passes, while
     * "/a/../b" fails because a dot must be followed by at least one suffix character and a suffix
     * cannot contain '/'.
     */
    private static final Pattern WHITELISTED_PATTERN = Pattern.compile("^[a-zA-Z\\d-_/@]+([.][a-zA-Z\\d-]+)*$");
    private static final Logger LOGGER = Logger.getLogger(RequestWhitelistingFilter.class.getName());

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
      config = filterConfig;
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
            FilterChain filterChain) throws IOException, ServletException {

      HttpServletRequest request = (HttpServletRequest) servletRequest;
      HttpServletResponse response = (HttpServletResponse) servletResponse;

      // The query string is not part of getRequestURI, so it is never checked here.
      String requestURI = request.getRequestURI();

      if (WHITELISTED_PATTERN.matcher(requestURI).matches()) {
        filterChain.doFilter(request, response);
      } else {
        LOGGER.log(Level.SEVERE, "Blocked restricted url {0}", requestURI);
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
      }
    }

    public void destroy() {
      config = null;
    }
}
