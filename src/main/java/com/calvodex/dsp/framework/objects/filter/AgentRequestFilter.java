/*
 * Servlet filter that checks agent API calls in two stages before passing them on. It normalises
 * the request URI, then checks the AgentId and UID headers against AgentManager unless the path
 * begins with a header-exempt prefix. After that it runs AgentRequestDetails authentication unless
 * the path begins with an auth-exempt prefix. Every outcome is written to the DspErrorCode and
 * DspErrorMessage response headers. The chain continues only when both stages pass; otherwise the
 * filter returns without calling it.
 */
package com.calvodex.dsp.framework.objects.filter;

import com.calvodex.dsp.framework.component.agent.AgentManager;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class AgentRequestFilter implements Filter {

    protected static Logger logger = Logger.getLogger(AgentRequestFilter.class.getName());
    /**
     * Both sets are matched with startsWith, so "/api/agent/webgateway/" exempts every path below
     * it. getAgentServerInfo skips header checks but not authentication, which is where
     * AgentRequestDetails accepts an installation key and regenerates the UID.
     */
    private static final Set<String> AGENT_HEADER_VALIDATION_EXCLUDED_URLS = new HashSet<>();
    private static final Set<String> AGENT_AUTHENTICATION_EXCLUDED_URLS = new HashSet<>();
    private static final String DSP_ERROR_CODE = "DspErrorCode";
    private static final String DSP_ERROR_MESSAGE = "DspErrorMessage";

    /**
     * Codes 600 to 605 are sent to the agent in the DspErrorCode header, with the matching text in
     * DspErrorMessage.
     */
    private enum AgentResponse {
        VALID_REQUEST("600", "Request is Valid"),
        AGENT_ID_MISMATCH("601", "Invalid AgentID"),
        UID_MISMATCH("602", "UID is not matched"),
        ERROR_WHILE_FILTER("603", "request failed due to error in filtering-"),
        /**
         * %s is filled with the header name, giving for example "Empty/Blank UID Header".
         */
        EMPTY_REQUEST_HEADER("604", "Empty/Blank %s Header"),
        AGENT_AUTH_FAILED("605", "Agent Authentication Failed");
        private final String code;
        private final String message;

        AgentResponse(String code, String message) {
            this.code = code;
            this.message = message;
        }

        public String getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }

    static {
        // Initialize excluded URLs for both authentication and header validation
        AGENT_HEADER_VALIDATION_EXCLUDED_URLS.add("/api/agent/configuration/isCommunicationAlive");
        AGENT_HEADER_VALIDATION_EXCLUDED_URLS.add("/api/agent/configuration/getAgentServerInfo");
        AGENT_HEADER_VALIDATION_EXCLUDED_URLS.add("/api/agent/webgateway/");

        // For agent authentication, exclude these URLs
        AGENT_AUTHENTICATION_EXCLUDED_URLS.add("/api/agent/configuration/isCommunicationAlive");
        AGENT_AUTHENTICATION_EXCLUDED_URLS.add("/api/agent/webgateway/");
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        String reqURI = request.getRequestURI();
        final String contextPath = (request.getContextPath() != null) ? request.getContextPath() : "";
        // With context "/dsp", the URI "/dsp//api/agent/x" becomes "//api/agent/x" and then
        // "/api/agent/x". replace removes every occurrence, not only the leading one.
        reqURI = reqURI.replace(contextPath, "");
        reqURI = reqURI.replace("//", "/");
        try {
            logger.log(Level.FINE, "ReqURI : {0}", reqURI);
            // Validate headers
            // Perform agent authentication
            if (AgentRequestHeaderValidation(request, response, reqURI) && AgentAuthentication(request, response, reqURI)) {
                setResponseHeader(response, AgentResponse.VALID_REQUEST, AgentResponse.VALID_REQUEST.getMessage());
                filterChain.doFilter(servletRequest, servletResponse);
            }
        } catch (Exception ex) {
            // Messages containing the agent-not-found text map to 601 with the message appended.
            // Any other exception, such as a non-numeric AgentId or UID, maps to 603.
            if (ex.getMessage().contains("Agent object not found for the agent ID")) {
                logger.log(Level.INFO, "Exception : {0}", new String[]{ex.getMessage()});
                setResponseHeader(response, AgentResponse.AGENT_ID_MISMATCH, AgentResponse.AGENT_ID_MISMATCH.getMessage() + ex.getMessage());
            } else {
                logger.log(Level.SEVERE, "Exception :", ex);
                setResponseHeader(response, AgentResponse.ERROR_WHILE_FILTER, AgentResponse.ERROR_WHILE_FILTER.getMessage() + ex.getMessage());
            }
        }
    }

    /**
     * set response header in Agent response
     */
    private void setResponseHeader(HttpServletResponse response, AgentResponse errorCode, String message) {
        // addHeader appends rather than replaces, so each call adds a new header value.
        response.addHeader(DSP_ERROR_CODE, errorCode.getCode());
        response.addHeader(DSP_ERROR_MESSAGE, message);
    }

    /**
     * This validates that the AgentID and UID headers are not blank and match a known agent
     */
    private boolean AgentRequestHeaderValidation(HttpServletRequest request, HttpServletResponse response, String url) throws Exception {
        boolean flag = true;
        if (!AGENT_HEADER_VALIDATION_EXCLUDED_URLS.stream().anyMatch(url::startsWith)) {
            String agentIDHeader = request.getHeader("AgentId");
            String uidHeader = request.getHeader("UID");
            if (StringUtils.isBlank(agentIDHeader)) {
                setResponseHeader(response, AgentResponse.EMPTY_REQUEST_HEADER, String.format(AgentResponse.EMPTY_REQUEST_HEADER.getMessage(), "AgentId"));
                flag = false;
            }
            // The flag check reports only the first blank header, AgentId before UID.
            if (flag && StringUtils.isBlank(uidHeader)) {
                setResponseHeader(response, AgentResponse.EMPTY_REQUEST_HEADER, String.format(AgentResponse.EMPTY_REQUEST_HEADER.getMessage(), "UID"));
                flag = false;
            }
            if (flag) {
                // Non-numeric values throw NumberFormatException, which propagates to doFilter and
                // is reported as 603.
                Long agentID = Long.parseLong(agentIDHeader);
                Long UID = Long.parseLong(uidHeader);
                if (flag && !AgentManager.getInstance().hasAgentID(agentID)) {
                    setResponseHeader(response, AgentResponse.AGENT_ID_MISMATCH, AgentResponse.AGENT_ID_MISMATCH.getMessage());
                    flag = false;
                }
                // The UID is checked only after the agent ID is known, so an unknown ID always
                // reports 601, never 602.
                if (flag && !AgentManager.getInstance().validateAgentUID(agentID, UID)) {
                    setResponseHeader(response, AgentResponse.UID_MISMATCH, AgentResponse.UID_MISMATCH.getMessage());
                    flag = false;
                }
            }
        }
        return flag;
    }

    /**
     * This is to valid user by AgentInstallationKey and AgentBasedUID
     */
    private boolean AgentAuthentication(HttpServletRequest request, HttpServletResponse response, String url) throws Exception {
        boolean flag = false;
        // Exempt paths pass without building AgentRequestDetails.
        if (AGENT_AUTHENTICATION_EXCLUDED_URLS.stream().anyMatch(url::startsWith)) {
            flag = true;
        } else {
            // The constructor performs the whole lookup and credential check; no further call is
            // needed before reading the status.
            AgentRequestDetails agentRequestDetails = new AgentRequestDetails(request);
            flag = agentRequestDetails.getFinalStatus();
            if (!flag) {
                // Logs and marks the agent's URL status before the 605 header is added.
                agentRequestDetails.AgentDetailsLogger();
                setResponseHeader(response, AgentResponse.AGENT_AUTH_FAILED, AgentResponse.AGENT_AUTH_FAILED.getMessage());
            }
            agentRequestDetails = null;
        }
        return flag;
    }
}
