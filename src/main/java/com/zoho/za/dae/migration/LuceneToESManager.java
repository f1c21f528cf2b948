/*
 * Static migration progress that the migration code sets and status readers poll.
 */
package com.zoho.za.dae.migration;

/**
 * Progress of moving the Lucene indices into the log indices.
 */
public class LuceneToESManager {

    /**
     * Volatile so readers need no lock; the setters are synchronized because completedIndices++ is
     * not atomic on its own.
     */
    private static volatile boolean running = false;
    private static volatile int totalIndices = 0;
    private static volatile int completedIndices = 0;

    public static boolean isMigrationRunning() {
        return running;
    }

    public static int getTotalIndices() {
        return totalIndices;
    }

    public static int getCompletedIndices() {
        return completedIndices;
    }

    public static synchronized void migrationStarted(int total, int completed) {
        running = true;
        totalIndices = total;
        completedIndices = completed;
    }

    public static synchronized void indexCompleted() {
        completedIndices++;
    }

    public static synchronized void migrationEnded() {
        running = false;
    }
}
