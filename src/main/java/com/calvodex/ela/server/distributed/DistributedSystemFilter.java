/*
 * Servlet filter that, on a distributed node, checks a handshake key before a request may reach
 * the servlet chain. init() must run first: it fills the exempt process set, records whether this
 * node is the admin server and looks up the authenticator URL that doFilter posts keys to. On the
 * admin server, the key is posted to the managed server that the request's startID maps to. On a
 * managed server, requests outside the distributed servlet paths have their key posted to the
 * admin server instead. A failed check or an error is reported through the STATUS_CODE and
 * EXCEPTION_MESSAGE response headers, and the request is not forwarded.
 */
package com.calvodex.ela.server.distributed;

import HTTPClient.HTTPResponse;

import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.logging.Level;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * {@link DistributedSystemFilter} before passing the request to servlet does pre-processing tasks like checking for authentication
 */
public class DistributedSystemFilter implements Filter
{

    /**
     * Holds isAdminServer() once init() has run; on the admin server, every request that is not
     * exempt goes through the key check.
     */
    private static boolean is_hs_required = true;
    /**
     * Authenticator endpoint taken from the HSKEY_AUTHENTICATOR API entry; stays null on a node
     * that is not distributed, or when the entry has no API_URL.
     */
    private static String servletURL = null;
    /**
     * Process codes that the admin server forwards without any handshake check; null until init()
     * runs.
     */
    private static HashSet<Short> handshakeNotRequiredProcessList = null;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException
    {
        handshakeNotRequiredProcessList = new HashSet<>();
        handshakeNotRequiredProcessList.add((short) 6);
        handshakeNotRequiredProcessList.add((short) 9);
        handshakeNotRequiredProcessList.add((short) 12);

        is_hs_required = DistributedSystemProperties.getInstance().isAdminServer();
        if (!DistributedSystemProperties.getInstance().isDistributedServer()) {
            return;
        }

        // Only distributed nodes resolve the URL, because doFilter exits at once on every other
        // node.
        servletURL = RestAPIUtil.getAPIDetails(CommonUtil.getProductId(), "HSKEY_AUTHENTICATOR").optString("API_URL", null); //No I18N
        DistributedSystemProperties.LOGGER.log(Level.INFO, "DistributedSystemFilter.init() : is_hs_required = {0}, servletURL = {1}", new Object[]{is_hs_required, servletURL}); //No I18N
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException
    {
        if (!DistributedSystemProperties.getInstance().isDistributedServer()) {
            return;
        }
        HttpServletRequest req = (HttpServletRequest) servletRequest;
        // URIs under the distributed servlet paths are calls between nodes; for example,
        // /servlet/distributed/x gives false, so a managed server does not check its key.
        boolean isHandshakeRequired = !req.getRequestURI().contains("/servlet/distributed") && !req.getRequestURI().contains("/servlet/excluded/distributed"); //No I18N
        Long collectorID;
        // A missing process parameter becomes 0, which matches no exempt code and neither
        // registration check.
        short process = servletRequest.getParameter("process") != null ? Short.parseShort(servletRequest.getParameter("process")) : 0;
        if (is_hs_required || isHandshakeRequired) {
            HttpServletResponse resp = (HttpServletResponse) servletResponse;
            collectorID = null;
            try {
                String handshakeKey = servletRequest.getParameter("HANDSHAKE_KEY");
                // Managed-server path: the incoming key is sent to the admin server, and only a
                // SUCCESS reply (in any letter case) lets the request through.
                if (!is_hs_required && isHandshakeRequired) {
                    JSONObject reqJson = new JSONObject();
                    ArrayList<DistributedSystemServletHandler.HttpParameter> reqParams = new ArrayList<>();

                    if (handshakeKey != null) {
                        reqJson.put("HANDSHAKE_KEY", handshakeKey);
                        reqParams.add(new DistributedSystemServletHandler.HttpParameter("HANDSHAKE_KEY", handshakeKey));
                    } else {
                        throw new DistributedSystemException.DistributedException("No handshakeKey from Admin Server, Authentication error");
                    }

                    HTTPResponse response = DistributedSystemServletHandler.adminServerPostRequest(servletURL, reqParams, false);
                    String result;
                    result = RestAPIUtil.getString(response.getInputStream());
                    if (!result.equalsIgnoreCase("SUCCESS")) {
                        throw new DistributedSystemException.HandshakeKeyMismatchException("HandshakeKey result : " + result);
                    } else {
                        // Even after a successful check, a managed server answers process 6 with a
                        // registration error and does not invoke the chain.
                        if (process == 6) {
                            addRegistrationErrorToResponse(servletResponse,"Registration failed as server contacted is not an Admin Server");
                            return;
                        }
                    }
                } else {
                    // Admin-server path: exempt process codes skip both the startID lookup and the
                    // key check.
                    if (handshakeNotRequiredProcessList.contains(process)) {
                        filterChain.doFilter(servletRequest, servletResponse);
                        return;
                    }
                    String startID = servletRequest.getParameter("startID");
                    // The startID is resolved to a collector ID so the key can be posted to that
                    // managed server; a null startID, key or URL ends in a DistributedException.
                    Long startIDL = DistributedSystemUtil.AdminServerUtil.validateStartID(startID);
                    if (startIDL != null && handshakeKey != null && servletURL != null) {
                        collectorID = DistributedSystemUtil.AdminServerUtil.getCollectorIDFromStartID(startIDL);

                        HTTPResponse httpResponse = DistributedSystemServletHandler.managedServerPostRequest(collectorID, servletURL, DistributedSystemUtil.createSingleHttpParameterArrayList("HANDSHAKE_KEY", handshakeKey), true, false);

                        String result;
                        result = RestAPIUtil.getString(httpResponse.getInputStream());
                        if (!result.equalsIgnoreCase("SUCCESS")) {
                            throw new DistributedSystemException.HandshakeKeyMismatchException("HandshakeKey result : " + result);
                        }
                    } else {
                        throw new DistributedSystemException.DistributedException("No handshakeKey from startIDL = " + startIDL);
                    }
                }
                // Reached only after a successful check on either path.
                filterChain.doFilter(servletRequest, servletResponse);
            } catch (DistributedSystemException.ManagedServerNotReachableException e) {
                // The collector is marked down only if it was resolved, which happens only on the
                // admin-server path after getCollectorIDFromStartID returns.
                if (collectorID != null) {
                    DistributedSystemUtil.AdminServerUtil.setManagedServerStatus(collectorID, false);
                }

                DistributedSystemUtil.log(e);
                resp.setHeader("STATUS_CODE", String.valueOf(10));
                resp.setHeader("EXCEPTION_MESSAGE", e.getMessage());
            } catch (DistributedSystemException.UnknownManagedServerException e) {
                if (collectorID != null) {
                    DistributedSystemUtil.AdminServerUtil.setManagedServerStatus(collectorID, false);
                }

                DistributedSystemUtil.log(e);
                resp.setHeader("STATUS_CODE", String.valueOf(11));
                resp.setHeader("EXCEPTION_MESSAGE", e.getMessage());
            } catch (Exception e) {
                DistributedSystemUtil.log(e);
                resp.setHeader("STATUS_CODE", String.valueOf(9));
                resp.setHeader("EXCEPTION_MESSAGE", e.getMessage());
            } finally {
                // Runs on success and on failure, so every response that went through a key check
                // carries the server type header.
                DistributedSystemUtil.setServerTypeHeader(resp);
            }
        } else {
            // Managed server receiving a call from another node: process 6 is refused, and
            // anything else passes without a key check.
            if (process == 6) {
                addRegistrationErrorToResponse(servletResponse,"Registration failed as server contacted is not an Admin Server");
                return;
            }
            filterChain.doFilter(servletRequest, servletResponse);
        }
    }

    @Override
    public void destroy()
    {
    }

    /**
     * Writes one body line of the form error=<message> and a REGISTER_RESPONSE header of 0 for the
     * caller to read.
     */
    private static void addRegistrationErrorToResponse(ServletResponse servletResponse, String error) throws IOException
    {
        HttpServletResponse httpServletResponse = (HttpServletResponse) servletResponse;
        PrintWriter writer = httpServletResponse.getWriter();
        writer.println("error=" + error);
        httpServletResponse.setHeader("REGISTER_RESPONSE", String.valueOf(0));
    }

}
