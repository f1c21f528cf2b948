/*
 * Finds and prunes heap dump files, and writes a thread dump of the running JVM to a text file.
 * heapFileCleaner points dumpFileHandler at a logs folder, which keeps the two newest java_pid*
 * files and deletes the rest. getThreadDump is independent of that. It formats each thread's name,
 * id, state, stack and lock details from the platform thread MXBean, writes them under a logs
 * folder, and reports the outcome in a map.
 */
package com.calvodex.dsp.framework.utils;

import java.io.File;
import java.io.FileWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class CreateThreadDump {
    
    public void heapFileCleaner() {
        String userDir = System.getProperty("user.dir");
        // Resolves to the logs folder one level above the working directory.
        dumpFileHandler(userDir + File.separator + File.separator + ".." + File.separator + "logs");
    }
    
    /**
     * Keeps only the two most recently modified heap dump files (java_pid*) in the given directory
     * and deletes the rest.
     */
    public void dumpFileHandler(String userDir) {
        // Only regular files whose names start with java_pid are collected; subdirectories are
        // ignored.
        ArrayList<File> dumpFiles = new ArrayList<>();
            File file = new File(userDir);
            // Creates the directory when it is missing, so that listFiles has a directory to list.
            if (!file.isDirectory()) {
                file.mkdirs();
            }
            File fileList[] = file.listFiles();
            for (int i = 0, fileList_size = fileList.length; i < fileList_size; i++) {
                File list = fileList[i];
                if (!list.isDirectory()) {
                    if (list.getName().startsWith("java_pid")) {
                        dumpFiles.add(fileList[i]);
                    }
                }
            }
            // With two or fewer dump files nothing is deleted; with more, the loop below always
            // sets both trackers before the deletion loop uses them.
            if (dumpFiles.size() > 2) {
                File filesLists[] = new File[dumpFiles.size()];
                filesLists = (File[]) dumpFiles.toArray(filesLists);
                File mostRecent = null;
                File secondMostRecent = null;
                // One pass keeps the newest and second-newest files by lastModified, and on a tie
                // the file seen first wins. For times 5, 9, 7, 3: after 5, most=5; after 9, most=9
                // and second=5; after 7, second=7; 3 is skipped, so the files at 5 and 3 are
                // deleted.
                for (File listFile : filesLists) {
                    if (mostRecent != null && mostRecent.lastModified() >= listFile.lastModified()) {
                        if (secondMostRecent != null && secondMostRecent.lastModified() >= listFile.lastModified()) {
                            continue;
                        } else {
                            secondMostRecent = listFile;
                        }
                    } else {
                        secondMostRecent = mostRecent;
                        mostRecent = listFile;
                    }
                }
                for (File listFile : filesLists) {
                    // The two kept files are matched by their path strings.
                    if ((!mostRecent.toString().equals(listFile.toString())) && (!secondMostRecent.toString().equals(listFile.toString()))) {
                        listFile.delete();
                    }
                }
            }
    }

    public HashMap<String, Object> getThreadDump() {
        HashMap<String, Object> fileCreationStatus = new HashMap<>();
        StringBuilder dump = new StringBuilder();
        try {
            Long time = System.currentTimeMillis();
            SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss  yyyy:MM:dd");
            String lastmod = format.format(new Date(time));
            dump.append("$ Log is generated at " + lastmod);
            ThreadMXBean threadmxbean = ManagementFactory.getThreadMXBean();
            // Integer.MAX_VALUE requests the full stack depth for each thread.
            ThreadInfo threadinfos[] = threadmxbean.getThreadInfo(threadmxbean.getAllThreadIds(), Integer.MAX_VALUE);
            for (ThreadInfo threadinfo : threadinfos) {
                dump.append("\n\nThread Name:");
                dump.append('"');
                dump.append(threadinfo.getThreadName());
                dump.append("\" ");
                dump.append("\nThread ID:");
                dump.append('"');
                dump.append(threadinfo.getThreadId());
                dump.append("\" ");
                dump.append("\n java.lang.Thread.State: ");
                Thread.State sta = threadinfo.getThreadState();
                dump.append(sta);
                StackTraceElement[] stacktraceElements = threadinfo.getStackTrace();
                for (StackTraceElement stacktraceElement : stacktraceElements) {
                    dump.append("\n       at ");
                    dump.append(stacktraceElement);
                }
                // Threads that are not waiting on a lock report null names, which are printed as a
                // dash.
                String LockOwnername = threadinfo.getLockOwnerName() != null ? threadinfo.getLockOwnerName() : "-";
                String LockName = threadinfo.getLockName() != null ? threadinfo.getLockName() : "-";
                dump.append("\n Lock Owner Name:" + LockOwnername);
                dump.append("\n Lock Name:" + LockName);
                dump.append("\n\n");
            }
            // Removes a \bin segment from the working directory and names the file by the capture
            // time in milliseconds; append=false overwrites any existing file.
            String fileName = System.getProperty("user.dir").replace("\\bin", "") + File.separator + "logs" + File.separator + "Thread_Dump_" + time + ".txt";
            FileWriter write = new FileWriter(fileName, false);
            write.write(dump.toString());
            write.close();
            // On success the map holds the written path and status TRUE; on failure it holds only
            // status FALSE.
            fileCreationStatus.put("fileName", fileName);
            fileCreationStatus.put("status", Boolean.TRUE);
            return fileCreationStatus;
        } catch (Exception ex) {
            ex.printStackTrace();
            fileCreationStatus.put("status", Boolean.FALSE);
            return fileCreationStatus;
        }
    }
}
