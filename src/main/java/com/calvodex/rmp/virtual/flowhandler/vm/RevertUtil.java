/*
 * Copies a repository's JSON details into a Hashtable for callers such as DBBackupManager, which
 * reads REPOSITORY_PATH from it. Any failure is logged and yields an empty or partly filled table.
 */
package com.calvodex.rmp.virtual.flowhandler.vm;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.respository.RepositoryUtil;

import java.util.Hashtable;

import org.json.JSONObject;

public class RevertUtil {

    /**
     * The repository's columns (REPOSITORY_PATH, IS_ES_STORAGE, ...); empty when unknown.
     */
    public static Hashtable getRepositoryDetails(Long repositoryId) {
        Hashtable details = new Hashtable();
        try {
            JSONObject repository = RepositoryUtil.getRepositoryDetails(repositoryId);
            if (repository != null) {
                // Values are copied as they are, so a JSON null stays JSONObject.NULL.
                for (String key : repository.keySet()) {
                    details.put(key, repository.get(key));
                }
            }
        } catch (Exception e) {
            LogWriter.virtual.severe(LogWriter.getStackTrace(e));
        }
        return details;
    }
}
