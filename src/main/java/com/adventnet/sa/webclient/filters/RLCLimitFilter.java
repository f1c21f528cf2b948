/*
 * Caps concurrent log-collection requests with a shared counter that is raised on entry and
 * lowered in finally. While the counter stays within the limit, requests proceed down the chain in
 * async mode. Beyond it they get HTTP 429, and the executor's task count is logged.
 */
package com.adventnet.sa.webclient.filters;

import com.calvodex.ela.server.logcollection.logcollector.request.LCRequestManager;
import com.calvodex.ela.webclient.common.servlet.data.logcollector.LCDataUploadServlet;

import java.io.IOException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class RLCLimitFilter implements Filter {

    private FilterConfig config = null;

    private static final Logger LOGGER = Logger.getLogger(LCDataUploadServlet.class.getName());

    private int limit = 145;

    /**
     * The counter starts at 1, so with a limit of 145 at most 144 requests run at once. For
     * example, with 144 in flight the next request raises it to 146 and is rejected.
     */
    private static AtomicInteger count = new AtomicInteger(1);

    /**
     * hitRate counts every request and successRate only admitted ones, and both start at 1.
     */
    public static AtomicInteger hitRate = new AtomicInteger(1);

    public static AtomicInteger successRate = new AtomicInteger(1);

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        this.config = filterConfig;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        try {
            hitRate.incrementAndGet();
            ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) LCRequestManager.executor;
            // Rejected requests also increment here, so the finally decrement keeps the count
            // balanced for both branches.
            if (count.incrementAndGet() <= limit) {
                successRate.incrementAndGet();
                request.setAttribute("org.apache.catalina.ASYNC_SUPPORTED", true); //making connection asynchronous
                request.startAsync().setTimeout(Long.MAX_VALUE);  //effectively disables the async timeout
                chain.doFilter(request, response);
            } else {
                LOGGER.log(Level.INFO, "Agent Log Processing Queue Size: {0}", threadPoolExecutor.getTaskCount());
                HttpServletResponse servletResponse = (HttpServletResponse) response;
                servletResponse.sendError(429);
            }
        } catch (Exception e) {
            // Exceptions are only printed, and no error response is sent for them.
            e.printStackTrace();
        } finally {
            count.decrementAndGet();
        }
    }

    @Override
    public void destroy() {
        this.config = null;
    }
}
