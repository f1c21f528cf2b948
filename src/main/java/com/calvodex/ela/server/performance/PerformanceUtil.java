/*
 * Starts the server's performance monitoring and prunes old files from a directory. init runs its
 * setup steps in a fixed order and then starts the memory and CPU listeners;
 * deleteFilesBasedOnModifiedTime keeps only the newest matching files.
 */
package com.calvodex.ela.server.performance;

import com.adventnet.sa.server.ELAExceptionHandler;
import com.calvodex.ela.server.performance.cpu.CPUUtil;
import com.calvodex.ela.server.performance.jvm.JVMUtil;
import com.calvodex.ela.server.performance.jvm.gc.logging.ELAGCLogger;
import com.calvodex.ela.server.performance.memory.MemoryUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Objects;

public class PerformanceUtil {

    public static void init(){
        JVMUtil.checkAndTryMemoryLock();
        ELAGCLogger.initializeGCLogger();
        MemoryUtil.cleanUpOldHeapDumps();
        Thread.setDefaultUncaughtExceptionHandler(new ELAExceptionHandler());
        MemoryUtil.startMemoryListener();
        CPUUtil.startCPUListener();
    }


    public static void deleteFilesBasedOnModifiedTime(String fileNameRegex, String location,Integer maxFileCount) {
        try {

        ArrayList<File> dumpFiles = new ArrayList<>();
        File directory = new File(location);
        // listFiles returns null when the location is not a readable directory, so requireNonNull
        // throws; the catch below then prints the trace and nothing is deleted.
        for (File file : Objects.requireNonNull(directory.listFiles())) {
            // Names are lower-cased before matching, so the pattern must be written in lower case.
            if (file.getName().toLowerCase().matches(fileNameRegex)) {
                dumpFiles.add(file);
            }
        }
        if (dumpFiles.size() > maxFileCount) {
            // newest first; everything past maxFileCount is deleted
            dumpFiles.sort(Comparator.comparingLong(File::lastModified).reversed());
            // For example, with maxFileCount 3 and five matches, indices 3 and 4 (the two oldest)
            // are deleted.
            for (int i = maxFileCount; i < dumpFiles.size(); i++) {
                dumpFiles.get(i).delete();
            }
        }
    }catch (Exception e){
            e.printStackTrace();
        }

    }

}
