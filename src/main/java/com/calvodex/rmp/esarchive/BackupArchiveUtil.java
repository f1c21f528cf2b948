package com.calvodex.rmp.esarchive;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.respository.RepositoryManager;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.virtual.flowhandler.vm.RevertUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Moving archive zips between the snapshot folder and the archive repositories.
 */
public class BackupArchiveUtil {

    private static final List<RepositoryManager> CONNECTED = new ArrayList<RepositoryManager>();

    /**
     * Moves a zip to the archive repository's folder, or, with fromArchive, copies it from there
     * into the snapshot folder (the archive keeps it). Returns its size in bytes.
     */
    public static long moveFileToArchiveRepository(String fileName, String sourceFolder, String targetFolder, Hashtable repositoryDetails, boolean fromArchive) throws Exception {
        return transfer(fileName, sourceFolder, targetFolder, fromArchive);
    }

    /**
     * As moveFileToArchiveRepository, between a shared snapshot folder and an archive repository.
     */
    public static long moveFileToArchiveRepoForRemote(String fileName, String sourceFolder, String targetFolder, long sourceRepositoryId, long targetRepositoryId,
            boolean fromArchive) throws Exception {
        return transfer(fileName, sourceFolder, targetFolder, fromArchive);
    }

    private static long transfer(String fileName, String sourceFolder, String targetFolder, boolean copy) throws Exception {
        File source = new File(sourceFolder, fileName);
        File target = new File(targetFolder, fileName);
        if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs()) {
            throw new Exception("Folder " + targetFolder + " cannot be created");
        }
        if (copy) {
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return target.length();
    }

    /**
     * Deletes the named zips from a folder.
     */
    public static void deleteArchivedFiles(String folder, String[] fileNames) {
        for (String fileName : fileNames) {
            try {
                Files.deleteIfExists(new File(folder, fileName).toPath());
            } catch (Exception e) {
                LogWriter.backup.severe("Archive file " + fileName + " not deleted: " + e.getMessage());
            }
        }
    }

    /**
     * Deletes the named zips from the folder pathSuffix of the archive repository.
     */
    public static void deleteArchiveFiles(String[] fileNames, String pathSuffix, Long archiveRepositoryId) throws Exception {
        Hashtable details = RevertUtil.getRepositoryDetails(archiveRepositoryId);
        if (details.isEmpty()) {
            throw new Exception("No archive repository " + archiveRepositoryId);
        }
        RepositoryManager manager = new RepositoryManager(archiveRepositoryId, ((Number) details.get("REPOSITORY_TYPE")).intValue());
        if (!manager.connectToStorage().getBoolean("status")) {
            throw new Exception("Archive repository " + archiveRepositoryId + " not reachable");
        }
        synchronized (CONNECTED) {
            CONNECTED.add(manager);
        }
        deleteArchivedFiles(new File(RepositoryUtil.getRepositoryRoot(archiveRepositoryId), pathSuffix).getPath(), fileNames);
    }

    /**
     * Releases the repositories connected while deleting archives.
     */
    public static void disconnectAllRepositories() {
        synchronized (CONNECTED) {
            for (RepositoryManager manager : CONNECTED) {
                manager.disconnectStorage();
            }
            CONNECTED.clear();
        }
    }
}
