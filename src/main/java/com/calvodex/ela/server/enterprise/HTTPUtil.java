/*
 * Sends HTTP requests to other servers in the deployment and turns transport failures into the
 * distributed-system exception types, marking a collector as down in DCManager when a collector ID
 * is given. It is a lazily created singleton that delegates connection creation and the proxy and
 * timeout settings to HTTPBaseUtil, so every caller shares those settings. On top of the raw Post
 * and Get calls it offers a form login, a logout of all sessions on a collector, and a check that
 * reads an error status header and records a failed data collection.
 */
package com.calvodex.ela.server.enterprise;

import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.HttpOutputStream;
import HTTPClient.ModuleException;
import HTTPClient.NVPair;

import com.calvodex.ela.server.distributed.DistributedSystemConstants.DataCollectionStatus;
import com.calvodex.ela.server.distributed.DistributedSystemException.ManagedServerNotFoundException;
import com.calvodex.ela.server.distributed.DistributedSystemException.ManagedServerNotReachableException;
import com.calvodex.ela.server.distributed.DistributedSystemException.UnknownManagedServerException;
import com.calvodex.ela.server.distributed.DistributedSystemProperties;
import com.calvodex.ela.server.distributed.ManagedServerProperties;
import com.calvodex.ela.server.enterprise.dc.DCManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;

public class HTTPUtil {

    private static HTTPUtil util = null;
    private HTTPBaseUtil baseUtil = null;

    private HTTPUtil() {
        baseUtil = HTTPBaseUtil.getInstance();
    }

    public static HTTPUtil getInstance(){
        if(util == null){
            util = new HTTPUtil();
        }
        return util;
    }

    public void init(Properties prop) {
        baseUtil.setProxyToHttpConnection(prop);
    }

    public void setDontProxyFor(String host) {
        baseUtil.setDontProxyFor(host);
    }

    public void setTimeout(int timeoutMillis) {
        baseUtil.setTimeout(timeoutMillis);
    }

    /**
     * Sends a body taken from outStream; any SocketException, including a refused connection,
     * marks the collector down when cid is non-null, and every failure surfaces as
     * EnterpriseException.
     */
    public HTTPResponse Post(Long cid, String completeURL, HttpOutputStream outStream, NVPair[] headers) throws EnterpriseException {
        HTTPConnection conn = getHTTPConnection(completeURL);
        HTTPResponse rsp = null;
        try {
            // If getHTTPConnection returned null for a malformed URL, this call throws
            // NullPointerException, which the last catch wraps.
            rsp = conn.Post(new URL(completeURL).getFile(), outStream, headers);
            return rsp;
        } catch(SocketException s){
            if (cid != null) {
                DCManager.getInstance().updateCollectorStatus(cid, false);
            }
            throw new EnterpriseException(s.getMessage(), s);
        } catch (Exception io) {
            io.printStackTrace();
            throw new EnterpriseException(io.getMessage(), io);
        }
    }

    /**
     * Passes a null collector ID, so failures through this overload never change any collector
     * status.
     */
    public HTTPResponse Post(String completeURL, NVPair[] forms, NVPair[] headers) throws EnterpriseException, UnknownManagedServerException, ManagedServerNotReachableException {
        return Post(null, completeURL, forms, headers);
    }

    /**
     * ConnectException is a SocketException subtype, so it must be caught first. A refused
     * connection becomes ManagedServerNotReachableException and other socket errors become
     * EnterpriseException, both marking the collector down when cid is non-null. An unknown host
     * becomes UnknownManagedServerException without touching collector status.
     */
    public HTTPResponse Post(Long cid, String completeURL, NVPair[] forms, NVPair[] headers) throws EnterpriseException, UnknownManagedServerException, ManagedServerNotReachableException {
        HTTPConnection conn = getHTTPConnection(completeURL);
        HTTPResponse rsp = null;
        try {
            rsp = conn.Post(new URL(completeURL).getFile(), forms, headers);
            // Forms pass through formNames, while headers are logged in full through
            // Arrays.toString.
            DistributedSystemProperties.LOGGER.log(Level.FINER, "Request content for HTTPUtil.Post(): URL - {0}, forms - {1}, headers - {2}", new Object[]{completeURL, formNames(forms), Arrays.toString(headers)});
            // The argument array is built even when FINER is off, so the status code is always
            // read here; its IOException or ModuleException then goes through the catches below.
            DistributedSystemProperties.LOGGER.log(Level.FINER, "HTTPResponse code for for HTTPUtil.Post(): URL - {0} is {1}", new Object[]{completeURL, rsp.getStatusCode()});
            return rsp;
        } catch(ConnectException ce){
            if (cid != null) {
                DCManager.getInstance().updateCollectorStatus(cid, false);
            }
            throw new ManagedServerNotReachableException(ce.getMessage());
        } catch (SocketException s) {
            if (cid != null) {
                DCManager.getInstance().updateCollectorStatus(cid, false);
            }
            throw new EnterpriseException(s.getMessage(), s);
        } catch(UnknownHostException uhe) {
            uhe.printStackTrace();
            throw new UnknownManagedServerException("Host name '" + uhe.getMessage() + "' is unknown");
        } catch (Exception io) {
            io.printStackTrace();
            throw new EnterpriseException(io.getMessage(), io);
        }
    }

    /**
     * Maps failures like the form Post, except that an unknown host becomes a plain
     * EnterpriseException and also marks the collector down when cid is non-null.
     */
    public HTTPResponse Get(Long cid, String completeURL, NVPair[] forms, NVPair[] headers) throws EnterpriseException, ManagedServerNotReachableException, UnknownManagedServerException {
        HTTPConnection conn = getHTTPConnection(completeURL);
        HTTPResponse rsp = null;
        try {
            rsp = conn.Get(new URL(completeURL).getFile(), forms, headers);
            DistributedSystemProperties.LOGGER.log(Level.FINER, "Request content for HTTPUtil.Get(): URL - {0}, forms - {1}, headers - {2}", new Object[]{completeURL, formNames(forms), Arrays.toString(headers)});
            DistributedSystemProperties.LOGGER.log(Level.FINER, "HTTPResponse code for for HTTPUtil.Get(): URL - {0} is {1}", new Object[]{completeURL, rsp.getStatusCode()});
            return rsp;
        } catch(ConnectException ce){
            if (cid != null) {
                DCManager.getInstance().updateCollectorStatus(cid, false);
            }
            throw new ManagedServerNotReachableException(ce.getMessage());
        } catch (SocketException s) {
            if (cid != null) {
                DCManager.getInstance().updateCollectorStatus(cid, false);
            }
            throw new EnterpriseException(s.getMessage(), s);
        } catch(UnknownHostException uhe) {
            if (cid != null) {
                DCManager.getInstance().updateCollectorStatus(cid, false);
            }
            uhe.printStackTrace(); 
            throw new EnterpriseException(uhe.getMessage(), uhe);
        } catch (Exception io) {
            io.printStackTrace();
            throw new EnterpriseException(io.getMessage(), io);
        }
    }

    /**
     * Lists only the form field names so that values such as passwords are not logged.
     */
    private static String formNames(NVPair[] forms) {
        // A null array logs as "null", and null entries stay null in the name list, so one missing
        // element does not throw.
        if (forms == null) {
            return "null";
        }
        String[] names = new String[forms.length];
        for (int i = 0; i < forms.length; i++) {
            names[i] = forms[i] == null ? null : forms[i].getName();
        }
        return Arrays.toString(names);
    }

    /**
     * Submits the container login form to baseURL/j_security_check, with the access key as the
     * password and fixed domain and rule fields; the Referer header points at the login URL
     * itself. It uses the cid-less Post, so a failed login never marks a collector down.
     */
    public HTTPResponse login(String baseURL, String username, String accessKey) throws EnterpriseException, UnknownManagedServerException, ManagedServerNotReachableException {
        String baseLoginURL = baseURL + "/j_security_check";
         NVPair nvpair2 = new NVPair("j_username", username);
        NVPair nvpair3 = new NVPair("j_password", accessKey);
        NVPair nvpair4 = new NVPair("domainName", "EventLog Authentication");
        NVPair nvpair5 = new NVPair("domains", "EventLog Authentication");
        NVPair nvpair6 = new NVPair("AUTHRULE_NAME", "Authenticator");
        NVPair formelements[] = new NVPair[5];
        formelements[0] = nvpair2;
        formelements[1] = nvpair3;
        formelements[2] = nvpair4;
        formelements[3] = nvpair5;
        formelements[4] = nvpair6;
        NVPair nvpair1 = new NVPair("Pragma", "no-cache");
            NVPair nvpair7 = new NVPair("reqFrm", "fwaas");
            NVPair header2 = new NVPair("Referer", baseLoginURL);

                NVPair headers[] = {nvpair1, nvpair7, header2};
                return Post(baseLoginURL,formelements,headers);
    }

    /**
     * The server signals failure with a response header named status whose value is error; a
     * missing header gives null, so the result is false. On a match, processError consumes the
     * body in br and marks the collection for cid as failed.
     */
    public boolean isErrorCondition(HTTPResponse rsp, BufferedReader br,Long cid) throws Exception{
        boolean toReturn = false;
                
                String status = rsp.getHeader("status");
                if ("error".equals(status)) {
                    processError(cid,br);
                    toReturn = true;
                }
        return toReturn;
    }

    private HTTPConnection getHTTPConnection(String completeURL){
        return baseUtil.getHTTPConnection(completeURL);
    }

    /**
     * Reads through the reader and then always marks the data collection for cid as FAILED with
     * the given message key; any exception, including one from the status update, is printed and
     * swallowed.
     */
    public void processError(Long cid,BufferedReader reader) {
        try {
            String line =null;
            String start = "stackTrace=Start";
            String end = "stackTrace=Completed";
           
            boolean startRecoding = false;
            StringBuffer sb = new StringBuffer();

            while((line = reader.readLine())!=null) {
                if(startRecoding) {
                    sb.append(line);
                    continue;
                }
                if(start.equals(line)) {
                    startRecoding = true;
                    continue;
                }
                if(end.equals(line)) {
                    break;
                }
            }
            DCManager.getInstance().updateDataCollectionStatus(cid, DataCollectionStatus.FAILED, "Collector.Setting.Sync.Failed");
        }catch(Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Sends a raw byte array as the body; unlike the Post overloads, it does not tell failure
     * types apart and changes no collector status.
     */
    public HTTPResponse PostFile(String completeURL, byte[] forms, NVPair[] headers) throws EnterpriseException {
            HTTPConnection conn = getHTTPConnection(completeURL);
            HTTPResponse rsp = null;
            try {
                rsp = conn.Post(new URL(completeURL).getFile(), forms, headers);
                return rsp;
            } catch (Exception io) {
                io.printStackTrace();
                throw new EnterpriseException(io.getMessage(), io);
            }
        }

    /**
     * Logout collector session using URL
     * @param baseURL
     */
    public void logoutSessionForCollector(String baseURL) throws EnterpriseException, UnknownManagedServerException, ManagedServerNotReachableException {
        // The request goes to baseURL plus /SSOutAction.do?operation=logoutAll, posted with an
        // empty form.
        String url = "SSOutAction.do?operation=logoutAll";
        String completeURL = baseURL + "/" + url;
        NVPair nvpair1 = new NVPair("Pragma", "no-cache");
        NVPair nvpair2 = new NVPair("reqFrm", "fwaas");
        NVPair headers[] = {nvpair1, nvpair2};
        // The timeout is a library-wide default, so while logout runs, connections created
        // elsewhere also get 10 seconds; if Post throws, the reset below is skipped and the
        // 10-second default remains.
        setTimeout(10 * 1000);
        HTTPResponse httpResponse = Post(completeURL, new NVPair[]{}, headers);
        try {
            // A failure reading the status code is only logged as a warning, so logout does not
            // fail once the request has been sent.
            DistributedSystemProperties.LOGGER.log(Level.INFO,"HTTPResponse code for logout is {0}",httpResponse.getStatusCode());
        } catch (IOException | ModuleException e) {
            DistributedSystemProperties.LOGGER.log(Level.WARNING,"Exception occurred while getting HTTP response code for logout");
        }
        // Sets 120 seconds whatever the default was before, which may differ from the value
        // HTTPBaseUtil set from connTimeout.
        setTimeout(120 * 1000);
    }

    /**
     * Logout collector session using Collector ID
     * @param collectorID
     * @throws ManagedServerNotFoundException
     * @throws EnterpriseException
     * @throws UnknownManagedServerException
     * @throws ManagedServerNotReachableException
     */
    public void logoutSessionForCollector(Long collectorID) throws ManagedServerNotFoundException, EnterpriseException, UnknownManagedServerException, ManagedServerNotReachableException {
        // Resolves the base URL for collectorID through ManagedServerProperties and logs out
        // there.
        logoutSessionForCollector(ManagedServerProperties.getManagedServerProperties(collectorID).getBaseURL());
    }
}
