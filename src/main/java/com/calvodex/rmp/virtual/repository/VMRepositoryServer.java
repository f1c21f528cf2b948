/*
 * Checks backup repositories and records them. validateBackupRepository resolves the path through
 * RepositoryUtil, creates the folder if needed and reports its space. createBackupRepository
 * stores a new RMPStorageRepository row unless a repository that is not deleted already has the
 * name. The space figures of the first match what the second takes, but nothing here links the two
 * calls.
 */
package com.calvodex.rmp.virtual.repository;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.respository.RepositoryConstants;
import com.calvodex.rmp.respository.RepositoryUtil;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Backup repositories: checking a folder and recording it as a repository.
 */
public class VMRepositoryServer {

    /**
     * One binary gigabyte, 1073741824 bytes.
     */
    private static final long GB = 1024L * 1024L * 1024L;

    /**
     * {"status": true, "freespace": GB, "capacity": GB, "backupSize": bytes already in the
     * folder}, or false with "message" when the folder cannot be used.
     */
    public static JSONObject validateBackupRepository(String path, String username, String password, boolean isLocal) throws Exception {
        JSONObject status = new JSONObject();
        File folder = RepositoryUtil.resolvePath(path);
        // A folder that is missing and cannot be created fails at once with the resource key of
        // the error.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return status.put("status", false).put("message", "rmp.common.error.unable_to_create_directory");
        }
        // The status reflects only whether the folder is writable, and the space figures are
        // filled in either way; username, password and isLocal are not used here.
        status.put("status", folder.canWrite());
        // Space is reported in whole gigabytes, truncated, so 1.5 GB free reports 1.
        status.put("freespace", (int) (folder.getUsableSpace() / GB));
        status.put("capacity", (int) (folder.getTotalSpace() / GB));
        // The size in bytes of everything already in the folder, counted recursively.
        status.put("backupSize", FileUtils.sizeOfDirectory(folder));
        return status;
    }

    /**
     * Records the folder as a repository. {"status": true, "repositoryid": id}; a repository of
     * that name that exists already is left as it is, and no id is returned.
     */
    public static JSONObject createBackupRepository(String name, String path, String username, String password, String freeSpace, String capacity,
            Long backupSize, boolean isEsStorage, boolean isLocal) {
        JSONObject status = new JSONObject();
        try {
            // The false argument turns off case sensitivity for the name match, and deleted
            // repositories are excluded so that a deleted name can be reused.
            DataObject existing = CommonUtil.getPersistence().get("RMPStorageRepository",
                    new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_NAME"), name, QueryConstants.EQUAL, false)
                            .and(new Criteria(Column.getColumn("RMPStorageRepository", "IS_DELETED"), true, QueryConstants.NOT_EQUAL)));
            if (!existing.isEmpty()) {
                // An existing name still reports success, but with a message instead of an id, so
                // callers must check for repositoryid.
                return status.put("status", true).put("message", "rmp.admin.repo.repository_exists");
            }
            DataObject dataObject = new WritableDataObject();
            Row row = new Row("RMPStorageRepository");
            row.set("REPOSITORY_NAME", name);
            // The type column gets the repositoryType code of LOCAL or SHARED, chosen by isLocal.
            row.set("REPOSITORY_TYPE", (isLocal ? RepositoryConstants.RepositoryTypes.LOCAL : RepositoryConstants.RepositoryTypes.SHARED).repositoryType);
            row.set("REPOSITORY_PATH", path);
            row.set("USERNAME", username);
            row.set("PASSWORD", password);
            row.set("IS_ES_STORAGE", isEsStorage);
            row.set("IS_DELETED", false);
            row.set("FREE_SPACE", freeSpace);
            row.set("CAPACITY", capacity);
            row.set("BACKUP_SIZE", backupSize);
            dataObject.addRow(row);
            CommonUtil.getPersistence().add(dataObject);
            // The id is read from the row after it has been added.
            status.put("status", true).put("repositoryid", row.get("REPOSITORY_ID"));
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception in createBackupRepository: " + LogWriter.getStackTrace(e));
            // valueOf turns a null exception message into the text "null".
            status.put("status", false).put("message", String.valueOf(e.getMessage()));
        }
        return status;
    }
}
