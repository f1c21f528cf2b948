/*
 * Exposes the data engine's archive restore actions for the endpoint repositories only. Each call
 * takes its repository names from EndpointDEArchiveUtil.endpointRepositories and hands them to
 * DEArchiveImpl, ArchiveUtil or ArchiveActions. The days a loaded archive stays are taken as the
 * largest block_defrost_retention_days among those repositories, and getRestoreArchiveSettings and
 * getLoadedTimeInfo both use that single value.
 */
package com.managenegine.datasecurityplus.endpoint.modules.archive.utils;

import com.calvodex.dataengine.controller.datarepository.CtlrDataRepository;
import com.calvodex.dsp.framework.objects.dataengine.archive.auditlog.engine.ArchiveActions;
import com.calvodex.dsp.framework.objects.dataengine.archive.auditlog.impl.DEArchiveImpl;
import com.calvodex.dsp.framework.objects.dataengine.archive.auditlog.util.ArchiveUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loading archived endpoint data back (and unloading it again), through the product's data engine
 * archive.
 */
public class EndpointDERestoreArchiveUtil {

    /** The days loaded archives stay, the archive locations and the repositories. */
    public static JSONObject getRestoreArchiveSettings() throws Exception {
        JSONObject settings = new JSONObject().put("ERROR", false);
        settings.put("DEFROST_DAYS", defrostDays());
        JSONArray names = new JSONArray();
        for (CtlrDataRepository repository : EndpointDEArchiveUtil.endpointRepositories()) {
            names.put(repository.getRepositoryName());
        }
        settings.put("REPOSITORIES", names);
        settings.put("locationDetails", getLocations());
        return settings;
    }

    /**
     * The loaded time is judged against the largest defrost days of the endpoint repositories.
     */
    public static JSONObject getLoadedTimeInfo(String fileName) {
        return ArchiveUtil.getLoadedTimeInfo(fileName, defrostDays());
    }

    /**
     * The archive blocks of the repository (or of every endpoint repository for "all") of the
     * TYPE, within the time map, paged and sorted as the table asks.
     */
    public static JSONObject getTableBlocks(int type, String repo, JSONObject timeMap, JSONObject tableFields) throws Exception {
        JSONArray repositories = new JSONArray();
        // A null repo, or all in any case, selects every endpoint repository; any other value is
        // passed on as a single name without being checked against that list.
        if (repo == null || repo.equalsIgnoreCase("all")) {
            for (CtlrDataRepository repository : EndpointDEArchiveUtil.endpointRepositories()) {
                repositories.put(repository.getRepositoryName());
            }
        } else {
            repositories.put(repo);
        }
        // A copy built from the text form, so the keys added below leave the caller's tableFields
        // unchanged.
        JSONObject clientInput = new JSONObject(tableFields.toString());
        clientInput.put("TYPE", type);
        clientInput.put("TIME_MAP", timeMap);
        // An empty SEARCH_OBJ is supplied when the table sent none.
        if (!clientInput.has("SEARCH_OBJ")) {
            clientInput.put("SEARCH_OBJ", new JSONObject());
        }
        // The archive component's answer is wrapped in a new JSONObject so that ERROR can be added
        // to it.
        JSONObject result = new JSONObject(new DEArchiveImpl(repositories).getTableBlocks(clientInput));
        return result.put("ERROR", false);
    }

    public static JSONObject loadUnloadData(String fileNames, String action) throws Exception {
        return ArchiveActions.getInstance().loadUnloadDEBlocks(fileNames, action);
    }

    /** Size of the archives in each archive location. */
    public static JSONObject getLocations() throws Exception {
        JSONArray names = new JSONArray();
        for (CtlrDataRepository repository : EndpointDEArchiveUtil.endpointRepositories()) {
            names.put(repository.getRepositoryName());
        }
        // Only the endpoint repository names are handed to DEArchiveImpl, so the sizes cover only
        // those repositories.
        return new DEArchiveImpl(names).getArchiveLocationsWiseSize();
    }

    private static long defrostDays() {
        // Starts at 0, so with no endpoint repositories, or none that set the days, the answer is
        // 0; with values of 3, 7 and unset it is 7.
        long days = 0L;
        List<CtlrDataRepository> repositories = EndpointDEArchiveUtil.endpointRepositories();
        for (CtlrDataRepository repository : repositories) {
            days = Math.max(days, repository.getDefinition().optLong("block_defrost_retention_days", 0L));
        }
        return days;
    }
}
