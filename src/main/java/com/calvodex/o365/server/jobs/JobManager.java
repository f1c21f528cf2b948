package com.calvodex.o365.server.jobs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The jobs shown in the jobs list, and when that list last changed.
 */
public class JobManager {

    private static final JobManager INSTANCE = new JobManager();
    private static final Set<String> SUPPORTED_MODULES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("MANAGEMENT", "REPORTS", "EXPORT")));

    private final List<Job> jobs = new CopyOnWriteArrayList<Job>();
    private volatile long lastModifiedTime = System.currentTimeMillis();

    public static JobManager getInstance() {
        return INSTANCE;
    }

    /**
     * Whether jobs of the module are shown.
     */
    public static boolean isModuleSupported(String module) {
        return module != null && SUPPORTED_MODULES.contains(module);
    }

    public void addJob(Job job) {
        this.jobs.add(job);
        updateLastModifiedTime();
    }

    /**
     * The jobs that are not hidden, of the user (all users when null).
     */
    public List<Job> getJobs(Long userId) {
        List<Job> visible = new ArrayList<Job>();
        for (Job job : this.jobs) {
            if (!job.isHidden() && (userId == null || userId.equals(job.userId))) {
                visible.add(job);
            }
        }
        return visible;
    }

    public void updateLastModifiedTime() {
        this.lastModifiedTime = System.currentTimeMillis();
    }

    public long getLastModifiedTime() {
        return this.lastModifiedTime;
    }
}
