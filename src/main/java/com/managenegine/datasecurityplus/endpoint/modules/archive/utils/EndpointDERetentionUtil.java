package com.managenegine.datasecurityplus.endpoint.modules.archive.utils;

import com.calvodex.dataengine.controller.datarepository.CtlrDataRepository;
import com.calvodex.dsp.framework.objects.dataengine.retention.util.GenericClearScheduleUtil;

import org.json.JSONObject;

/**
 * Retention of the endpoint data repositories that hold generic (non audit) data: the days they
 * keep and whether old data is deleted, through the data engine's retention schedule.
 */
public class EndpointDERetentionUtil {

    /** Each endpoint repository with a retention setting: {IS_ENABLED, RETENTION_POLICY_DAYS}. */
    public static JSONObject getGenericDetails() throws Exception {
        JSONObject all = GenericClearScheduleUtil.getGenericRepos();
        JSONObject details = new JSONObject();
        for (CtlrDataRepository repository : EndpointDEArchiveUtil.endpointRepositories()) {
            if (all.has(repository.getRepositoryName())) {
                details.put(repository.getRepositoryName(), all.getJSONObject(repository.getRepositoryName()));
            }
        }
        return details.put("ERROR", false);
    }

    public static void setGenericDetails(long retentionDays, boolean isEnabled) throws Exception {
        JSONObject details = new JSONObject();
        for (CtlrDataRepository repository : EndpointDEArchiveUtil.endpointRepositories()) {
            details.put(repository.getRepositoryName(), new JSONObject().put("RETENTION_POLICY_DAYS", retentionDays).put("IS_ENABLED", isEnabled));
        }
        GenericClearScheduleUtil.setGenericRepos(details);
    }
}
