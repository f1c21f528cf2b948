/*
 * Takes a snapshot, at construction, of what policies check about an HTTP request: the peer
 * address, a fixed set of headers, and the creation time. After construction nothing reads the
 * servlet request again. A single ua_parser Parser, loaded once from conf/regexes.yaml, turns the
 * stored User-Agent header into client details. getRemoteAddress with trusted proxies walks a
 * custom forwarding header to find the first address that is not a listed proxy.
 */
package com.calvodex.idmf.fw.conditionalaccess.policies;

import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.idmf.fw.util.IPAddressMatcher;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import ua_parser.Client;
import ua_parser.Parser;

public class ConditionalAccessRequestWrapper implements Serializable {

    private static Logger logger = Logger.getLogger(ConditionalAccessRequestWrapper.class.getName());
    /**
     * Shared by every instance and stays null if loading the regexes file fails, in which case
     * getClientDetails returns null.
     */
    protected static Parser userAgentParser;

    static {
        String filePath = "conf/regexes.yaml";
        try {
            // create a parser instance from the regexes.yaml in the conf folder
            userAgentParser = new Parser(ObjectFactory.getInstance().getFileAdapter().readCommonFile(filePath));
            logger.log(Level.INFO, "ua_parser initialized successfully using regexes.yaml under {0}", filePath);
        } catch (Exception e) {
            logger.log(Level.INFO, "Cannot load regexes.yaml under " + filePath, e);
        }
    }

    public enum CONTEXT_HEADERS {
        /**
         * The custom header name is read from the product parameter only once, when the enum is
         * initialised, so a later change to the parameter is not seen until the class is reloaded.
         */
        CUSTOM_IP_HEADER(CommonUtil.getProductParamValue("CAP_CUSTOM_IP_HEADER")), USER_AGENT("User-Agent");

        private String headerName;

        CONTEXT_HEADERS(String name) {
            this.headerName = name;
        }

        @Override
        public String toString() {
            return headerName;
        }
    }

    protected InetAddress remoteAddress;
    protected String remoteAddressString;
    protected HashMap<String, String> contextHeaders;
    /**
     * Set at construction, in milliseconds since the epoch.
     */
    protected Long requestedTime = System.currentTimeMillis();

    /**
     * If the address string cannot be resolved, remoteAddress stays null while remoteAddressString
     * keeps the raw value.
     */
    public ConditionalAccessRequestWrapper(HttpServletRequest request) {
        this.contextHeaders = getContextHeaders(request);
        this.remoteAddressString = getRemoteAddress(request);
        try {
            this.remoteAddress = InetAddress.getByName(this.remoteAddressString);
        } catch (UnknownHostException e) {
            logger.log(Level.SEVERE, "Unknown Host", e);
        }
    }

    public InetAddress getRemoteAddress() {
        return remoteAddress;
    }

    /**
     * The constructor calls this protected hook, so an override runs before the subclass's own
     * fields are initialised.
     */
    protected String getRemoteAddress(HttpServletRequest request) {
        return request.getRemoteAddr();
    }

    public String getRemoteAddressString() {
        return remoteAddressString;
    }

    public Long getRequestedTime() {
        return requestedTime;
    }

    /**
     * InetAddress may perform a reverse DNS lookup here, which can block.
     */
    public String getHostName() {
        return remoteAddress.getHostName();
    }

    /**
     * Keys are the header names from CONTEXT_HEADERS; a header missing from the request is stored
     * with a null value.
     */
    protected HashMap<String, String> getContextHeaders(HttpServletRequest request) {
        HashMap<String, String> headersMap = new HashMap();
        for (CONTEXT_HEADERS header : CONTEXT_HEADERS.values()) {
            headersMap.put(header.toString(), request.getHeader(header.toString()));
        }
        return headersMap;
    }

    public String getHeader(String headerName) {
        return contextHeaders.get(headerName);
    }

    public Client getClientDetails(){
        if(userAgentParser != null) {
            return userAgentParser.parse(getHeader(CONTEXT_HEADERS.USER_AGENT.toString()));
        } else {
            logger.log(Level.SEVERE,"UserAgent Parser not initialized.");
            return null;
        }
    }

    /**
     * The header is consulted only when a custom header name is set, a proxy list is given, and
     * the direct peer is itself a listed proxy; otherwise the peer address is returned.
     */
    public InetAddress getRemoteAddress(String[] trustedProxies) {
        InetAddress remoteAddress = getRemoteAddress();
        try {
            if (isCustomIPHeaderConfigured() && trustedProxies != null && IPAddressMatcher.getMatcherByAddress(remoteAddress).matches(trustedProxies)) {
                String remoteIPChain = getHeader(CONTEXT_HEADERS.CUSTOM_IP_HEADER.toString());
                if (remoteIPChain != null) {
                    String[] chainedAddresses = remoteIPChain.split(",");
                    for (int i = chainedAddresses.length - 1; i >= 0; i--) {
                        URI host = new URI("my://" + chainedAddresses[i].trim());
                        IPAddressMatcher matcher = IPAddressMatcher.getMatcherByName(host.getHost());
                        if (!matcher.matches(trustedProxies)) {
                            return InetAddress.getByName(host.getHost());
                        }
                    }
                    // Every entry in the chain is a listed proxy, so the peer address is used.
                    return remoteAddress;
                }
            }
        } catch (Exception e) {
            // A malformed entry or an unresolvable host ends the scan, and the peer address is
            // returned.
            logger.log(Level.INFO, "", e);
        }

        return remoteAddress;
    }

    /**
     * A null header name makes isEmpty throw, which is caught here and reported as not configured.
     */
    public boolean isCustomIPHeaderConfigured() {
        try {
            return !CONTEXT_HEADERS.CUSTOM_IP_HEADER.toString().isEmpty();
        } catch (Exception exp) {
            logger.log(Level.INFO, "Exception", exp);
            return false;
        }
    }
    @Override
    public String toString() {
        return "ConditionalAccessRequestWrapper {" +
                ", remoteAddressString='" + remoteAddressString + '\'' +
                ", contextHeaders=" + contextHeaders +
                ", requestedTime=" + requestedTime +
                '}';
    }
}
