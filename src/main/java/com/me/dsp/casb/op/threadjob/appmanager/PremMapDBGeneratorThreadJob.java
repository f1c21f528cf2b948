package com.me.dsp.casb.op.threadjob.appmanager;

import com.calvodex.dsp.casb.component.mapdb.MapDBGenerator;
import com.calvodex.dsp.casb.deploy.common.threadjob.appmanager.MapDBGeneratorThreadJob;
import com.me.dsp.casb.op.threadjob.PremThreadJob;

import java.util.Map;

/**
 * Builds the MapDB file of a services table (CASBAuthorizedServices or CASBBannedServices) for the
 * version the caller stamped, records it for every gateway and syncs them (MapDBGenerator).
 * Inputs: table_name, version.
 */
public class PremMapDBGeneratorThreadJob extends PremThreadJob {

    static {
        setupPool(MapDBGeneratorThreadJob.getInstance());
    }

    public PremMapDBGeneratorThreadJob(Long jobId) {
        super(jobId);
    }

    @Override
    protected void doJob(Map<String, String> inputs) {
        String tableName = inputs.get("table_name");
        String version = inputs.get("version");
        if (tableName == null || version == null) {
            LOGGER.info("Casb - PremMapDBGeneratorThreadJob - no table or version for job " + jobId);
            return;
        }
        new MapDBGenerator(tableName, version).doTask();
    }
}
