/*
 * Decides, in its constructor, whether one agent HTTP request passes authentication, working only
 * from the request's headers. It reads the agent name and domain, then finds the agent object
 * either by the AgentId header (when AgentId and UID are both present) or by a GUID looked up from
 * name and domain. Next it picks the credential header and decrypts it when the Ishttp header is
 * true. For an agent marked new, the credential must equal the server's installation key or that
 * agent's UID; any other agent passes. Callers read the verdict through getFinalStatus and call
 * AgentDetailsLogger on failure.
 */
package com.calvodex.dsp.framework.objects.filter;

import com.calvodex.dsp.framework.agent.authentication.AesBase64Wrapper;
import com.calvodex.dsp.framework.agent.authentication.AgentServerAuthentication;
import com.calvodex.dsp.framework.component.agent.AgentAndDriverStatus;
import com.calvodex.dsp.framework.component.agent.AgentManager;
import com.calvodex.dsp.framework.objects.agent.AgentObject;
import com.calvodex.dsp.framework.utils.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class AgentRequestDetails {

    private static final Logger CLIENT_LOGGER = Logger.getLogger("ClientLogger");

    private Long agentID = null;
    private boolean hasAgentId = false;
    /**
     * Defaults to true, so the credential check applies whenever no agentID resolves or the status
     * lookup fails.
     */
    private boolean isNewAgent = true;

    protected enum authenticationType {

        AGENTINSTALLATIONKEY, AGENTBASEDUID
    };

    /**
     * Stays AGENTINSTALLATIONKEY unless only the AgentBasedUID header is present; with neither
     * header it also stays, and auth_ID stays null.
     */
    private authenticationType authType = authenticationType.AGENTINSTALLATIONKEY;
    private AgentObject agentObject = null;
    private String serverName = null;
    private String domainName = null;

    private String objectGUID = null;
    private String auth_ID = null;
    private String urlPath = null;
    /**
     * Only authenticationConditionChecker sets this to true; every failed or skipped step leaves
     * it false.
     */
    private boolean finalStatus = false;

    private HttpServletRequest request;

    public AgentRequestDetails(HttpServletRequest req) {
        request = req;
        setUrlPath();

        // agentID must be resolved before setAuthType, because setAuth_ID and getNewAgentStatus
        // both use it. If either step returns false, the check is skipped and the request fails.
        if (getAgentObject() && setAuthType()) {
            getNewAgentStatus();
            authenticationConditionChecker();
        }

        // A passing request from an agent whose status is URL_BLOCKED clears that status, undoing
        // what AgentDetailsLogger sets.
        if (finalStatus && (agentObject != null) && (agentObject.getAgentStatus().equals(AgentAndDriverStatus.URL_BLOCKED.toValue().toString()))) {
            agentObject.resetURLStatusForAgent();
        }
    }

    public boolean getFinalStatus() {
        return this.finalStatus;
    }

    private void setUrlPath() {
        // The greedy pattern strips everything up to the last "/api/agent/", so
        // "/ctx/api/agent/configuration/getAgentServerInfo" becomes
        // "/configuration/getAgentServerInfo".
        this.urlPath = request.getRequestURI().replaceFirst(".*/api/(agent)/", "/");
    }

    private boolean getAgentObject() {
        // This result is kept only when neither lookup branch runs, that is, with no AgentId/UID
        // pair and a blank agent name.
        boolean methodStatus = setAgentAndDomainName();

        if (StringUtils.isNotBlank(request.getHeader("AgentId")) && StringUtils.isNotBlank(request.getHeader("UID"))) {
            methodStatus = getAgentObjectUsingAgentId();

        } else if (StringUtils.isNotBlank(serverName)) {
            methodStatus = getAgentObjectUsingGuid();
        }
        return methodStatus;
    }

    private boolean setAgentAndDomainName() {
        boolean methodStatus = false;
        try {
            this.serverName = request.getHeader("AgentName");
            this.domainName = request.getHeader("DomainName");

            // Only the value "true", in any case, triggers decoding; a missing or other value
            // keeps the raw header text.
            if (Boolean.parseBoolean(request.getHeader("isEncoded"))) {
                this.serverName = CommonUtil.bytesStringToValueString(this.serverName);
                this.domainName = CommonUtil.bytesStringToValueString(this.domainName);
            }
            CLIENT_LOGGER.log(Level.FINE, "AGENTName" + serverName + " DomainName" + domainName);
            methodStatus = true;
        } catch (Exception e) {
            CLIENT_LOGGER.log(Level.SEVERE, "Exception while getting agent name and domain from request ", e);
        }
        return methodStatus;
    }

    private boolean getAgentObjectUsingAgentId() {
        boolean methodStatus = false;
        try {
            // A non-numeric AgentId throws here, is logged, and makes the method return false
            // before hasAgentId is set.
            this.agentID = Long.parseLong(request.getHeader("AgentId"));
            this.hasAgentId = true;
            this.agentObject = AgentManager.getInstance().getAgentObject(this.agentID);
            CLIENT_LOGGER.log(Level.FINE, "AGENT_ID IS USED");
            methodStatus = true;

        } catch (Exception e) {
            CLIENT_LOGGER.log(Level.SEVERE, "Exception while getting agent object using agentID ", e);
        }

        return methodStatus;
    }

    private boolean getAgentObjectUsingGuid() {
        boolean methodStatus = false;
        try {
            this.objectGUID = AgentManager.getInstance().getObjectGUID(serverName, domainName);
            this.agentObject = AgentManager.getInstance().getAgentObject(objectGUID);
            CLIENT_LOGGER.log(Level.FINE, "objectGUID IS USED");
            // A GUID that matches no agent is not an error: the method still returns true with
            // agentID left null.
            if (agentObject != null) {
                this.agentID = this.agentObject.getAgentID();
            }
            methodStatus = true;
        } catch (Exception e) {
            CLIENT_LOGGER.log(Level.SEVERE, "Exception while getting agent object using guid ", e);
        }
        return methodStatus;
    }

    private boolean setAuthType() {
        boolean methodStatus = false;
        try {
            // The installation key header is checked first, so it wins when both credential
            // headers are sent.
            if (StringUtils.isNotBlank(request.getHeader("AgentInstallationKey"))) {
                setAuth_ID("AgentInstallationKey");
                CLIENT_LOGGER.log(Level.FINE, "auth_ID is AgentInstallationKey");
            } else if (StringUtils.isNotBlank(request.getHeader("AgentBasedUID"))) {
                this.authType = authenticationType.AGENTBASEDUID;
                setAuth_ID("AgentBasedUID");
                CLIENT_LOGGER.log(Level.FINE, "auth_ID is AgentBasedUID");
            }
            methodStatus = true;
        } catch (Exception e) {
            CLIENT_LOGGER.log(Level.SEVERE, "Exception while getting auth_id ", e);
        }
        return methodStatus;
    }

    private void setAuth_ID(String authTypeString) {
        this.auth_ID = request.getHeader(authTypeString);

        // Over plain HTTP the credential arrives encrypted and is decrypted with the shared
        // passkey before comparison.
        if (Boolean.parseBoolean(request.getHeader("Ishttp"))) {
            this.auth_ID = AesBase64Wrapper.getInstance().decodeAndDecrypt(this.auth_ID, AgentServerAuthentication.passkey);
        }

        // This runs only when a credential header was found and an agentID was resolved, and
        // always before getNewAgentStatus reads the status.
        if (this.agentID != null) {
            AgentServerAuthentication.getInstance().setNewAgentStatus(this.agentID);
        }
    }

    private void getNewAgentStatus() {

        try {
            if (this.agentID != null) {
                // On an exception the message is logged at FINE only, and isNewAgent keeps its
                // default of true.
                this.isNewAgent = AgentServerAuthentication.getInstance().getNewAgentStatus(this.agentID);
                CLIENT_LOGGER.log(Level.FINE, "isNewAgentStatus" + this.isNewAgent);
            }

        } catch (Exception e) {
            CLIENT_LOGGER.log(Level.FINE, "Exception while getting isNewAgent status" + e);
        }
    }

    private void authenticationConditionChecker() {

        if (this.isNewAgent) {
            try {
                // The expected value depends on authType: the server-wide installation key, or the
                // UID stored for this agentID. A null auth_ID never matches.
                if (this.auth_ID != null && this.auth_ID.equals(this.authType.equals(authenticationType.AGENTINSTALLATIONKEY) ? AgentServerAuthentication.getInstance().getAgentInstallationKey() : AgentServerAuthentication.getInstance().getAgentBasedUID(this.agentID))) {
                    // An installation key sent together with an AgentId header passes only on
                    // getAgentServerInfo with a known agent. There the agent's UID is cleared,
                    // regenerated and pushed through a full configuration sync; on any other path
                    // this combination fails.
                    if (this.authType.equals(authenticationType.AGENTINSTALLATIONKEY) && this.hasAgentId) {
                        if ((this.agentObject != null) && this.urlPath.equals("/configuration/getAgentServerInfo")) {
                            AgentServerAuthentication.getInstance().clearAgentBasedUID(this.agentID);
                            AgentServerAuthentication.getInstance().regenrateAgentBasedUID(this.agentID);
                            this.agentObject.syncAllModuleConfiguration();
                            CLIENT_LOGGER.log(Level.INFO, "agentBasedUID IS sent to agent through rpc sync all configuration");
                            this.finalStatus = true;
                        }

                    } else {
                        // Reached for a matching AgentBasedUID, or for a matching installation key
                        // when the agent was found by GUID.
                        CLIENT_LOGGER.log(Level.FINE, "success");
                        this.finalStatus = true;
                    }
                }
            } catch (Exception e) {
                CLIENT_LOGGER.log(Level.SEVERE, "Exception while authentication checking ", e);
            }
        } else {
            // An agent not marked new passes without any credential comparison.
            this.finalStatus = true;
        }
    }

    /**
     * Logs the agent-side and server-side view of a rejected request, and marks the agent's URL
     * status. The filter calls this only after getFinalStatus returns false.
     */
    public void AgentDetailsLogger() {
        try {
            String inAgentLogger[] = {this.serverName, this.domainName, this.authType.equals(authenticationType.AGENTINSTALLATIONKEY) ? "AgentInstallationKey" : "AgentBasedUID", this.hasAgentId ? "AgentID=" + this.agentID : "objectGUID=" + this.objectGUID, String.valueOf(this.isNewAgent)};

            // An agent UID of "0" on the server is reported as the agent still using the
            // installation key.
            String inServerLogger[] = {AgentServerAuthentication.getInstance().getAgentBasedUID(this.agentID).equals("0") ? "AgentInstallationKey" : "AgentBasedUID", String.valueOf(this.agentID)};

            // The {0} placeholders are filled by java.util.logging's MessageFormat from the
            // parameter array.
            CLIENT_LOGGER.log(Level.SEVERE, "Exception authentication key mismatch url blocked: {0} -> ACCESS DENIED", this.urlPath);
            CLIENT_LOGGER.log(Level.SEVERE, "Exception IN AGENT:AgentName={0},DomainName={1},{2},{3},newAgentStatus={4}", inAgentLogger);
            CLIENT_LOGGER.log(Level.SEVERE, "Exception IN SERVER:has {0} for agent ID {1}", inServerLogger);

            if (this.agentObject != null) {
                // URL status is set only when the stored agent name equals the AgentName header,
                // so a request naming another host does not flag this agent.
                if (this.agentObject.getAgentName().equals(this.serverName)) {
                    this.agentObject.setURLStatusForAgent();
                }
            }
        } catch (Exception e) {
            CLIENT_LOGGER.log(Level.SEVERE, "Exception in AgentDetailsLogger ", e);
        }
    }
}
