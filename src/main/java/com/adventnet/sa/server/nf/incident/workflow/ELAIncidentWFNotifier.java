/*
 * Runs an incident-management workflow template for a matched log. The constructor stores the
 * template ID, the base input map and whether the profile is a correlation profile. notify() skips
 * disabled templates with STATUS_CODE 1. Otherwise it merges the log into a copy of the input,
 * starts the workflow and stores the execution ID on the log.
 */
package com.adventnet.sa.server.nf.incident.workflow;

import com.adventnet.sa.server.nf.NotificationProfile;
import com.adventnet.sa.server.nf.Notifier;
import com.calvodex.ads.fw.incident.imworkflow.IMUtil;
import com.calvodex.ela.server.correlation.notification.CorrelationNotificationHandler;

import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ELAIncidentWFNotifier implements Notifier {

    private static final Logger LOGGER = Logger.getLogger(ELAIncidentWFNotifier.class.getName());
    private Long templateId;
    private HashMap input;
    private boolean isCorrel = false;
    private Long notifId;

    public ELAIncidentWFNotifier(Long templateId, HashMap input, Long notifId) {
        this.templateId = templateId;
        this.input = input;
        this.notifId = notifId;
        // Decided once per instance from notifId, then passed into every input build.
        isCorrel = CorrelationNotificationHandler.getInstance().isCorrelationProfile(notifId);
    }

    @Override
    public JSONObject notify(NotificationProfile profile, JSONObject log) throws JSONException {
        JSONObject statusJSON = new JSONObject();
        // Never changed, so every run that reaches the end reports STATUS_CODE 0 whatever the
        // workflow outcome.
        boolean returnStatus = true;

        if (!IMUtil.getTemplateStatus(templateId, 1)) {
            LOGGER.info("The IM Workflow template is not enabled so skipping template execution...");
            statusJSON.put("STATUS_CODE", 1);
            return statusJSON;
        }

        ELAIncidentWFHandler incidentWFHandler = new ELAIncidentWFHandler();
        HashMap inputCopy = incidentWFHandler.getInputDetails(input, log, templateId, profile.getResolvedProfileName(), isCorrel, false, profile);
        Long executionId = IMUtil.executeWorkflow(templateId, profile.getResolvedProfileName(), inputCopy);

        // Writes the execution ID into the caller's log object so later steps can link the log to
        // the workflow run.
        log.put("IM_WF_EXEC_ID", executionId);
        statusJSON.put("STATUS_CODE", returnStatus ? 0 : 1);
        return statusJSON;
    }

    /**
     * Status is carried by IM_WF_EXEC_ID on the log instead.
     */
    @Override
    public void updateNotificationStatus(NotificationProfile profile, JSONObject log, JSONObject status) {

    }

}
