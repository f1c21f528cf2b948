/*
 * Resolves a repository's folder through RepositoryUtil.getRepositoryRoot, creates it when
 * missing, and keeps it as root only once it proves writable. getRoot returns null before a
 * successful connectToStorage and again after disconnectStorage. The root field is not
 * synchronized.
 */
package com.calvodex.rmp.respository;

import com.calvodex.rmp.common.LogWriter;

import java.io.File;

import org.json.JSONObject;

/**
 * A connection to a repository's storage for one piece of work.
 */
public class RepositoryManager {

    private final Long repositoryId;
    private final int repositoryType;
    /**
     * Stays null until a connect succeeds; a failed connect leaves whatever value was there
     * before.
     */
    private File root;

    public RepositoryManager(Long repositoryId, int repositoryType) {
        this.repositoryId = repositoryId;
        this.repositoryType = repositoryType;
    }

    /**
     * {"status": true} when the repository's folder can be reached and written to, else false
     * with "message".
     */
    public JSONObject connectToStorage() {
        JSONObject status = new JSONObject();
        try {
            File folder = RepositoryUtil.getRepositoryRoot(this.repositoryId);
            // mkdirs is tried only when the path is not already a directory, so a path that exists
            // as a regular file fails here.
            if (!folder.isDirectory() && !folder.mkdirs()) {
                return status.put("status", false).put("message", "Folder " + folder + " cannot be created");
            }
            if (!folder.canWrite()) {
                return status.put("status", false).put("message", "Folder " + folder + " is not writable");
            }
            this.root = folder;
            status.put("status", true);
        } catch (Exception e) {
            // repositoryType is used only in this log message.
            LogWriter.office365.severe("Repository " + this.repositoryId + " (type " + this.repositoryType + ") not reachable: " + e.getMessage());
            // String.valueOf keeps "message" present even when the exception has no message, which
            // then reads "null".
            status.put("status", false).put("message", String.valueOf(e.getMessage()));
        }
        return status;
    }

    public File getRoot() {
        return this.root;
    }

    public void disconnectStorage() {
        this.root = null;
    }
}
