/*
 * Builds and stores one DspInternalAuditing row for each audited technician action.
 * updateAuditInfoToDB resolves module, severity and action names through the InternalAuditing
 * singleton and expands the message text with getMessage. It takes the technician fields either
 * from its arguments or from the session and credential through getSessionDetail. It then adds the
 * client address, host name and user agent details from the request before handing the row to the
 * persistence layer. Resolved host names are cached per client address in a static map shared by
 * every call.
 */
package com.calvodex.fileauditplus.objects.internalauditing;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.fap.common.server.util.CommonUtil;
import com.calvodex.fileauditplus.constants.AuditingModuleConstants;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import sun.net.util.IPAddressUtil;

public class InternalAuditingUtil {    
    private static Logger logger = Logger.getLogger(InternalAuditingUtil.class.getName());
    /**
     * Keyed by the client address string as read from the request; entries are added on the first
     * lookup of an address and are never removed, so later calls reuse the first resolved name.
     */
    private static HashMap<String, String> clientIpToHostName = new HashMap<String, String>();

    /**
     * Any exception while building or adding the row is caught and only printed or logged, so
     * callers never see a failure. The request is read directly for the User-Agent header and the
     * client address, so it must not be null here even though getSessionDetail accepts null.
     */
    protected static void updateAuditInfoToDB(Long moduleId, Long severityId,
                                              Long actionId, String message, Long time, String subTargetName,
                                              String targetName, String serverName, String domainName, String source, HttpServletRequest request) {

        try {
            Row row = new Row("DspInternalAuditing");
            row.set("MODULE_ID", moduleId);
            row.set("MODULE_NAME", InternalAuditing.getInstance().getModuleName(moduleId));
            row.set("SEVERITY_LEVEL", severityId);
            row.set("SEVERITY", InternalAuditing.getInstance().getTechnicianSeverityName(severityId));
            row.set("TECHNICIAN_ACTION_ID", actionId);
            row.set("TECHNICIAN_ACTION_TYPE", InternalAuditing.getInstance().getTechnicianActionName(actionId));
            row.set("MESSAGE", getMessage(message, subTargetName, targetName, serverName, domainName, source));
            row.set("TIME_GENERATED", time);
            row.set("SUB_TARGET_NAME", subTargetName);
            row.set("TARGET_NAME", targetName);
            row.set("SERVER_NAME", serverName);
            row.set("DOMAIN_NAME", domainName);
            row.set("SOURCE", source);
            row.set("ADDITIONAL_INFO", null);
            row.set("USER_LOGIN_ID", getSessionDetail(request, "USER_LOGIN_ID"));
            // For the logon module the technician name and domain come from subTargetName and
            // targetName instead of the credential, and the user and session ids are left null.
            if (moduleId.equals(AuditingModuleConstants.LOGON_MODULE) || moduleId.equals(AuditingModuleConstants.LOGON_MODULE)) {
                row.set("TECHNICIAN_NAME", subTargetName);
                row.set("USER_ID", null);
                row.set("USER_SESSION_ID", null);
                row.set("TECHNICIAN_DOMAIN_NAME", targetName);
            } else {
                row.set("TECHNICIAN_NAME", getSessionDetail(request, "TECHNICIAN_NAME"));
                row.set("USER_ID", getSessionDetail(request, "USER_ID"));
                row.set("USER_SESSION_ID", getSessionDetail(request, "USER_SESSION_ID"));
                row.set("TECHNICIAN_DOMAIN_NAME", getSessionDetail(request, "TECHNICIAN_DOMAIN_NAME"));
            }
            UserAgent agent = new UserAgent(request.getHeader("User-Agent"));
            row.set("CLIENT_IP", getHostIp(request));
            row.set("CLIENT_HOST", getHostName(request));
            row.set("BROWSER_TYPE", agent.getBrowserName());            
            row.set("BROWSER_VERSION", agent.getBrowserVersion());
            row.set("OS_NAME", agent.getOsName());
            row.set("OS_VERSION", agent.getOsVersion());
            row.set("DEVICE_TYPE", agent.getDeviceType());

            DataObject dObj = new WritableDataObject();
            dObj.addRow(row);
            CommonUtil.getPersistence().add(dObj);
        } catch (DataAccessException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error occured while updation the techinician log", ex);
        }
    }

    /**
     * Returns null when the request, the property name or the session is missing, when AuthUtil
     * has no credential, and for any property name not matched below. USER_LOGIN_ID is read from
     * the FAP_SESSION_LOGIN_ID session attribute before the credential is consulted, so it does
     * not depend on a credential being present.
     */
    private static Object getSessionDetail(HttpServletRequest request, String propertyName) {
        if ((request == null) || (propertyName == null) || ((request != null) && (request.getSession() == null))) {
            return null;
        }
        if (propertyName.equals("USER_LOGIN_ID")) {
            return request.getSession().getAttribute("FAP_SESSION_LOGIN_ID");
        }

        Credential cred = AuthUtil.getUserCredential();
        if (cred == null) {
            return null;
        } else if (propertyName.equals("USER_ID")) {
            return cred.getUserId();
        } else if (propertyName.equals("USER_SESSION_ID")) {
            return cred.getSessionId();
        } else if (propertyName.equals("TECHNICIAN_NAME")) {
            return cred.getLoginName();
        } else if (propertyName.equals("TECHNICIAN_DOMAIN_NAME")) {
            return cred.getDomainName();
        } else {
            return null;
        }
    }

    private static String getHostName(HttpServletRequest request) {
        String host = request.getHeader("X-Forwarded-For");
        if ((host == null) || (host.isEmpty())) {
            host = request.getRemoteAddr();
        }
        String clientIp = host;
        if (!clientIpToHostName.containsKey(host)) {
            try {
                //Checking for IPv4 address
                if (IPAddressUtil.isIPv4LiteralAddress(host)) {
                    // getByAddress on numeric bytes does no lookup; the name lookup happens in
                    // getCanonicalHostName. A loopback address is swapped for the local machine so
                    // the stored name is the server's own.
                    InetAddress addrV4 = InetAddress.getByAddress(IPAddressUtil.textToNumericFormatV4(host));
                    if (addrV4.isLoopbackAddress()) {
                        addrV4 = InetAddress.getLocalHost();
                    }
                    host = addrV4.getCanonicalHostName();
                } else if (IPAddressUtil.isIPv6LiteralAddress(host)) {
                    InetAddress addrV4 = InetAddress.getByName(host);
                    if (addrV4.isLoopbackAddress()) {
                        addrV4 = InetAddress.getLocalHost();
                    }
                    host = addrV4.getCanonicalHostName();
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            // clientIp keeps the original key because host has been overwritten by the resolved
            // name.
            clientIpToHostName.put(clientIp, host);
        } else {
            host = clientIpToHostName.get(host);
        }
        return host;
    }

    /**
     * Uses the same source order as getHostName, so CLIENT_IP matches the key under which
     * CLIENT_HOST was cached.
     */
    private static String getHostIp(HttpServletRequest request) {
        String clientIP = request.getHeader("X-Forwarded-For");
        if ((clientIP == null) || (clientIP.isEmpty())) {
            clientIP = request.getRemoteAddr();
        }
        return clientIP;
    }

    /**
     * The message argument is a resource bundle key, not text. Each placeholder in the looked-up
     * text is replaced by its argument, with null arguments becoming empty. targetName fills
     * ${target}, ${policyName}, ${destPath} and ${target_name}; subTargetName fills ${subTarget},
     * ${srcPath} and ${sub_target_name}. For example, the text "Policy ${policyName} changed on
     * ${server}" with targetName P1 and a null serverName gives "Policy P1 changed on ".
     */
    private static Object getMessage(String message, String subTargetName,
                                     String targetName, String serverName, String domainName, String source) {

        AdventNetResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();

        if (message == null) {
            return null;
        }
        message = RB.getString(message);
        message = message.replace("${domain}", domainName == null ? "" : domainName);
        message = message.replace("${server}", serverName == null ? "" : serverName);
        message = message.replace("${target}", targetName == null ? "" : targetName);
        message = message.replace("${subTarget}", subTargetName == null ? "" : subTargetName);
        message = message.replace("${source}", source == null ? "" : source);

        message = message.replace("${policyName}", targetName == null ? "" : targetName);
        message = message.replace("${srcPath}", subTargetName == null ? "" : subTargetName);
        message = message.replace("${destPath}", targetName == null ? "" : targetName);
        message = message.replace("${domainName}", domainName == null ? "" : domainName);
        message = message.replace("${target_name}", targetName == null ? "" : targetName);
        message = message.replace("${sub_target_name}", subTargetName == null ? "" : subTargetName);
        return message;
    }
}
