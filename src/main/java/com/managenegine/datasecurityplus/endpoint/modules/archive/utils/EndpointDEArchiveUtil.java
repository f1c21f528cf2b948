package com.managenegine.datasecurityplus.endpoint.modules.archive.utils;

import com.calvodex.dataengine.controller.DE;
import com.calvodex.dataengine.controller.datarepository.CtlrDataRepository;
import com.calvodex.dsp.framework.objects.dataengine.archive.auditlog.engine.ArchiveActions;
import com.calvodex.dsp.framework.objects.dataengine.archive.auditlog.util.ArchiveUtil;
import com.managenegine.datasecurityplus.endpoint.constants.EndpointConstants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Archiving of the endpoint data repositories (those named DspEndpoint...), through the product's
 * data engine archive: the archive location, each repository's days kept live
 * (block_main_retention_days), loaded archives (block_defrost_retention_days) and archives
 * (block_frozen_retention_days).
 */
public class EndpointDEArchiveUtil {

    static List<CtlrDataRepository> endpointRepositories() {
        List<CtlrDataRepository> repositories = new ArrayList<CtlrDataRepository>();
        for (CtlrDataRepository repository : DE.DR().getDataRepositories()) {
            if (repository.getRepositoryName().startsWith("DspEndpoint") || repository.getRepositoryName().startsWith(EndpointConstants.AUDIT_REPOSITORY_PREFIX)) {
                repositories.add(repository);
            }
        }
        return repositories;
    }

    /** The archive location and last run, with REPOSITORIES: [{REPO_NAME, RETENTION_DAYS, DEFROST_DAYS, PURGE_DAYS}]. */
    public static JSONObject getArchiveSettings() {
        JSONObject settings = ArchiveUtil.getArchiveConfig();
        JSONArray repositories = new JSONArray();
        for (CtlrDataRepository repository : endpointRepositories()) {
            JSONObject definition = repository.getDefinition();
            repositories.put(new JSONObject().put("REPO_NAME", repository.getRepositoryName())
                    .put("RETENTION_DAYS", definition.optLong("block_main_retention_days", 0L))
                    .put("DEFROST_DAYS", definition.optLong("block_defrost_retention_days", 0L))
                    .put("PURGE_DAYS", definition.optLong("block_frozen_retention_days", 0L))
                    .put("HOT_ROTATION_SIZE", definition.optLong("block_main_hot_rotation_size", 1L)));
        }
        settings.put("REPOSITORIES", repositories);
        settings.put("ERROR", false);
        return settings;
    }

    /** How much of the repository (REPO_NAME) is older than RETENTION_DAYS and would be archived. */
    public static JSONObject getArchiveAbleCount(JSONObject repo) {
        long rotation = repo.optLong("HOT_ROTATION_SIZE", 1L);
        return ArchiveUtil.getRepositoryDataCount(repo.getString("REPO_NAME"), repo.getLong("RETENTION_DAYS"), rotation <= 0 ? 1L : rotation);
    }

    /** Saves the location, each repository's RETENTION_DAYS and the days archives are kept. */
    public static JSONObject setArchiveSettings(String archiveLocation, JSONArray repositories, long purgeDays) throws Exception {
        JSONObject result = ArchiveUtil.saveArchiveConfig(archiveLocation, null, null);
        if (result.optBoolean("ERROR")) {
            return result;
        }
        for (int i = 0; i < repositories.length(); i++) {
            ArchiveUtil.saveDERetentionDays(repositories.getJSONObject(i));
        }
        saveDays(-1L, (int) purgeDays);
        return result.put("MESSAGE", "dsp.endpoint.archive.save_success");
    }

    public static JSONObject runArchiveNow(String action) {
        return ArchiveActions.getInstance().runDEArchiveNow(action);
    }

    /** Days loaded archives (defrostDays) and archives (purgeDays) are kept; a value below 1 is left as it is. */
    public static void saveDays(long defrostDays, int purgeDays) throws Exception {
        JSONArray configs = new JSONArray();
        for (CtlrDataRepository repository : endpointRepositories()) {
            configs.put(new JSONObject().put("REPO_NAME", repository.getRepositoryName()).put("DEFROST_DAYS", defrostDays).put("PURGE_DAYS", (long) purgeDays));
        }
        ArchiveUtil.saveOtherDEDays(configs);
    }
}
