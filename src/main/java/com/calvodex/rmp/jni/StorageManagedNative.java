package com.calvodex.rmp.jni;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.respository.onpremises.OnPremStorageUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * File operations on the data paths of a repository.
 */
public class StorageManagedNative {

    /**
     * Deletes files of the repository. The map lists, under each data path id, the file names to
     * delete (relative to that data path, or absolute); the key "PATH_IDS" lists those ids.
     * Returns the number of files deleted.
     */
    public static int deleteData(Long repositoryId, Map<String, ? extends List<String>> filesToDelete) {
        int deleted = 0;
        List<String> pathIds = filesToDelete.get("PATH_IDS");
        if (pathIds == null) {
            return 0;
        }
        for (String pathId : pathIds) {
            try {
                JSONObject path = OnPremStorageUtil.getPathDetails(Long.parseLong(pathId));
                File root = path != null ? RepositoryUtil.resolvePath(path.getString("DATA_PATH")) : RepositoryUtil.getRepositoryRoot(repositoryId);
                List<String> files = filesToDelete.get(pathId);
                for (int i = 0; files != null && i < files.size(); i++) {
                    File file = new File(files.get(i));
                    if (!file.isAbsolute()) {
                        file = new File(root, files.get(i));
                    }
                    if (Files.deleteIfExists(file.toPath())) {
                        deleted++;
                    }
                }
            } catch (Exception e) {
                LogWriter.office365.severe("Deleting data of repository " + repositoryId + " at path " + pathId + " failed: " + LogWriter.getStackTrace(e));
            }
        }
        return deleted;
    }
}
