/*
 * Configures the HTTPClient library's process-wide settings (cookie handling, TLS socket factory,
 * default timeout, proxy server and proxy credentials) and builds connections from full URLs.
 * HTTPUtil reaches it through getInstance, while main runs it as a command-line check that an
 * admin server answers HTTP 200. Proxy and timeout values go through static HTTPConnection
 * setters, so every connection in the JVM shares them.
 */
package com.calvodex.ela.server.enterprise;

import HTTPClient.DefaultAuthHandler;
import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;

import javax.net.ssl.SSLContext;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

/**
 * This is a common utility for HTTPUtil
 */
public class HTTPBaseUtil {


    private static HTTPBaseUtil util = null;
    public static final int NO_PROBLEM = 0;
    public static final int UNABLE_TO_COMMUNICATE = 1; 

    private HTTPBaseUtil() {
        HTTPClient.CookieModule.setCookiePolicyHandler(null);
        initSSLFactory();
        // The connTimeout system property is read in seconds, so a value of 30 becomes 30000 ms; a
        // non-numeric value makes parseInt throw out of the constructor.
        int timeout = 3 * 60 * 1000; //Default connection timeout is 3 mins
        String connTimeout = System.getProperty("connTimeout");
        if (connTimeout != null) {
            timeout = Integer.parseInt(connTimeout) * 1000;
        }
        setTimeout(timeout);
    }

    /**
     * Synchronized so that concurrent first calls through here create one shared instance.
     */
    public static synchronized HTTPBaseUtil getInstance() {
        if (util == null) {
            util = new HTTPBaseUtil();
        }
        return util;
    }

    public void init(Properties prop) {
        setProxyToHttpConnection(prop);
    }

    public void setProxyToHttpConnection(Properties prop) {
        String proxyHost = prop.getProperty("proxy.host");
        String proxyPort = prop.getProperty("proxy.port");
        String proxyUserName = prop.getProperty("proxy.username");
        String proxyPassword = prop.getProperty("proxy.password");

        // The port must be present and numeric; otherwise Integer.parseInt throws
        // NumberFormatException before any credentials are stored.
        HTTPConnection.setProxyServer(proxyHost, Integer.parseInt(proxyPort));

        EnterpriseProxyHandler handler = EnterpriseProxyHandler.getInstance();
        handler.setProxyInfo(proxyUserName, proxyPassword);
        // Once registered, the handler answers the library's authorization challenges with the
        // stored proxy username and password.
        DefaultAuthHandler.setAuthorizationPrompter(handler);
    }

    public void setDontProxyFor(String host) {
        try {
            HTTPConnection.dontProxyFor(host);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setTimeout(int timeoutMillis) {
        HTTPConnection.setDefaultTimeout(timeoutMillis);
    }

    private void initSSLFactory() {
        // Use the platform's default trust managers to validate certificate chains
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new java.security.SecureRandom());
            // Called by name: the served HTTPClient 0.3-3 has no such setter and keeps the JSSE default.
            HTTPClient.HTTPConnection.class.getMethod("setDefaultSSLSocketFactory", javax.net.ssl.SSLSocketFactory.class).invoke(null, sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On a malformed URL the exception is printed and null is returned, so callers receive a null
     * connection.
     */
    public HTTPConnection getHTTPConnection(String completeURL) {
        URL requestedURL = null;
        HTTPConnection conn = null;
        try {
            requestedURL = new URL(completeURL);
            conn = new HTTPConnection(requestedURL);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return conn;
    }
    
    
/**
 * Ping Admin Server to check the connectivity
 *
 */
    
    private boolean validateAdminServerDetails(Properties prop){
            boolean toReturn = true;
            String adminServerHost = prop.getProperty("adminserver.hostname");
            String adminServerProtocol = prop.getProperty("adminserver.webserver.protocol","http");
            String adminServerPort = prop.getProperty("adminserver.webserver.port","8500");
            
            // The protocol and port lookups default to http and 8500, so in practice only a
            // missing host name makes this return false here.
            if(adminServerHost == null || adminServerProtocol ==null || adminServerPort == null){
                    return false;               
            }

            try{
                    HTTPBaseUtil baseUtil = new HTTPBaseUtil();                   
                    String proxyHost = prop.getProperty("proxy.host");
                    // The proxy is applied only when proxy.host is non-empty; because the settings
                    // are static, calling init on the new instance also affects the connection
                    // made below.
                    if (proxyHost != null && !"".equals(proxyHost)) {
                        baseUtil.init(prop);
                    }
                    
                    String urlToCheck = adminServerProtocol + "://" + adminServerHost + ":" + adminServerPort;
                    HTTPConnection conn2Validate = getHTTPConnection(urlToCheck);
                    conn2Validate.setTimeout(2 * 60 * 1000);
                    // The GET requests the path part of the URL; any exception, including an
                    // unreachable host, leads to false, and only status 200 counts as reachable.
                    HTTPResponse resp = conn2Validate.Get(new URL(urlToCheck).getFile());
                    int responseCode = resp != null ? resp.getStatusCode():-1;
                    
                    if(responseCode == HttpURLConnection.HTTP_OK){
                        toReturn = true;
                    } else {
                        toReturn = false;
                    }
            } catch(Exception exp){
                    toReturn = false;
            }
            
                    return toReturn;
    }
    
    public static void main(String[] args){
        // Expects protocol, host and port; with fewer arguments it exits with -1 before contacting
        // anything.
        if(args.length < 3){
            System.exit(-1);
        }
        
        HTTPBaseUtil base = new HTTPBaseUtil();
        Properties prop = new Properties();      
        prop.put("adminserver.webserver.protocol", args[0]);
        prop.put("adminserver.hostname", args[1]);
        prop.put("adminserver.webserver.port", args[2]);
        
        // Proxy arguments are read only when exactly seven arguments are given; with four to six,
        // the extras are ignored and no proxy is set.
        if(args.length == 7){
        prop.put("proxy.host", args[3]);
        prop.put("proxy.port", args[4]);
        prop.put("proxy.username", args[5]);
        prop.put("proxy.password", args[6]);
        }
        // Exit code 0 means the admin server answered 200, and 1 means it did not.
        int exitValue = base.validateAdminServerDetails(prop) ? 0 : 1;
        
        System.exit(exitValue);
        
    }
}
