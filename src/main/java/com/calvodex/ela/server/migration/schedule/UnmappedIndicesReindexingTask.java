/*
 * Scheduled task that reindexes the indices reported as unmapped. A run does nothing if a reindex
 * is already flagged or if no unmapped index exists. Otherwise it sets the shared reindexing
 * status, updates the indices template, then reindexes each unmapped index in turn. The status is
 * cleared in finally only if this run set it, so a skipped run never releases a claim held by
 * another run.
 */
package com.calvodex.ela.server.migration.schedule;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.zoho.za.dae.migration.ReIndexingUtil;
import com.zoho.za.dae.utils.ElasticUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class UnmappedIndicesReindexingTask implements Task {
    private static Logger logger = Logger.getLogger(UnmappedIndicesReindexingTask.class.getName());
    public UnmappedIndicesReindexingTask() {
    }

    @Override
    public void executeTask(TaskContext taskContext) {
        // only the run that claimed the reindexing status may release it
        boolean statusClaimed = false;
        try {
            if(ReIndexingUtil.isReindexing()){
                logger.info("Reindexing already running.");
                return;
            }

            if (ReIndexingUtil.getUnMappedIndices().size() == 0) {
                logger.info("no unmapped indices");
                return;
            }

            ReIndexingUtil.setReindexingStatus(true);
            statusClaimed = true;
            ElasticUtils.updateIndicesTemplate();
            List<String> temp = new ArrayList<>();
            // The loop walks a copy, so it is unaffected if the collection from getUnMappedIndices
            // changes while reIndex runs.
            temp.addAll(ReIndexingUtil.getUnMappedIndices());
            for(String indexName: temp){
                ReIndexingUtil.reIndex(indexName);
            }
        } catch (Exception e) {
            // An exception on one index ends the run, so the indices after it are not reindexed
            // until a later run.
            logger.warning("Exception occurred while starting Reindexing for unMappedIndices : " + e.getMessage());
        } finally {
            if (statusClaimed) {
                ReIndexingUtil.setReindexingStatus(false);
            }
        }
    }

    /**
     * Empty, so stopping the task does not interrupt a reindex in progress.
     */
    @Override
    public void stopTask() throws TaskExecutionException {
    }
}
