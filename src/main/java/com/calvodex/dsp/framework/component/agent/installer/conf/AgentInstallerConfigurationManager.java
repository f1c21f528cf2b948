/*
 * Holds the agent install settings, read once from the first row of the
 * DspAgentInstallConfiguration table when the singleton is first built. The field defaults stand
 * if the table is empty or the read fails. saveConfiguration passes each of five values through
 * updateParamsInDb, which writes the value to that first row and then copies it into the matching
 * field. Setting the parallel install count also resizes the AgentInstallManager pool, so loading
 * a row touches that manager while this one is still being built.
 */
package com.calvodex.dsp.framework.component.agent.installer.conf;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.component.agent.installer.AgentInstallManager;
import com.calvodex.dsp.framework.utils.CommonDBUtils;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class AgentInstallerConfigurationManager {

    /**
     * Location stays null until a row supplies it; the other fields keep these defaults when no
     * row exists.
     */
    private String location = null;
    private Integer startUpRetryCount = 1;
    private Integer scheduleRetryCount = 2;
    private Long maximumInstallSize = 1024L;
    private Integer parallelInstallcount = 5;

    /**
     * Marked volatile so the double-checked locking in getInstance never gives another thread a
     * half-built object.
     */
    private static volatile AgentInstallerConfigurationManager instance = null;

    /**
     * The database read runs here, so whichever caller first reaches getInstance pays for it.
     */
    private AgentInstallerConfigurationManager() {
        loadAllInstallConfiguration();
    }

    public static AgentInstallerConfigurationManager getInstance() {
        if (instance == null) {
            synchronized (AgentInstallerConfigurationManager.class) {
                if (instance == null) {
                    instance = new AgentInstallerConfigurationManager();
                }
            }
        }
        return instance;
    }

    /**
     * Only the first row counts. The casts expect AGENT_SIZE as Long and the other counts as
     * Integer. A null column overwrites its default with null, and a DataAccessException leaves
     * every default in place.
     */
    private void loadAllInstallConfiguration() {
        try {
            ArrayList<HashMap<String, Object>> allData = CommonDBUtils.getTableValues("DspAgentInstallConfiguration", null);
            if (allData != null && allData.size() > 0) {
                HashMap<String, Object> configDetail = allData.get(0);
                setLocation((String) configDetail.get("INSTALL_LOCATION"));
                setMaximumInstallSize((Long) configDetail.get("AGENT_SIZE"));
                setParallelInstallcount((Integer) configDetail.get("PARALLEL_INSTALL_CONT"));
                setScheduleRetryCount((Integer) configDetail.get("SCHEDULE_RETRY"));
                setStartUpRetryCount((Integer) configDetail.get("STARTUP_RETRY"));
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns FALSE only when a DataAccessException escapes. It returns TRUE even when the table
     * has no row to write.
     */
    private Boolean updateParamsInDb(String columnName, Object value) {
        try {
            DataObject dObj = CommonUtil.getPersistence().get("DspAgentInstallConfiguration", (Criteria) null);
            if (!dObj.isEmpty()) {
                Row row = dObj.getFirstRow("DspAgentInstallConfiguration");
                if (row != null) {
                    row.set(columnName, value);
                    dObj.updateRow(row);
                    CommonUtil.getPersistence().update(dObj);
                }
            }
            // The in-memory field is updated whether or not a row was written, so with an empty
            // table the values live only in memory.
            if (columnName.equals("INSTALL_LOCATION")) {
                setLocation(value.toString());
            } else if (columnName.equals("AGENT_SIZE")) {
                setMaximumInstallSize((Long) value);
            } else if (columnName.equals("STARTUP_RETRY")) {
                setStartUpRetryCount((Integer) value);
            } else if (columnName.equals("SCHEDULE_RETRY")) {
                setScheduleRetryCount((Integer) value);
            } else if (columnName.equals("PARALLEL_INSTALL_CONT")) {
                setParallelInstallcount((Integer) value);
            }
            return Boolean.TRUE;
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        return Boolean.FALSE;
    }

    /**
     * @return the location
     */
    public String getLocation() {
        return location;
    }

    /**
     * @param location the location to set
     */
    private void setLocation(String location) {
        this.location = location;
    }

    /**
     * @return the startUpRetryCount
     */
    public Integer getStartUpRetryCount() {
        return startUpRetryCount;
    }

    /**
     * @param startUpRetryCount the startUpRetryCount to set
     */
    private void setStartUpRetryCount(Integer startUpRetryCount) {
        this.startUpRetryCount = startUpRetryCount;
    }

    /**
     * @return the scheduleRetryCount
     */
    public Integer getScheduleRetryCount() {
        return scheduleRetryCount;
    }

    /**
     * @param scheduleRetryCount the scheduleRetryCount to set
     */
    private void setScheduleRetryCount(Integer scheduleRetryCount) {
        this.scheduleRetryCount = scheduleRetryCount;
    }

    /**
     * @return the maximumInstallSize
     */
    public Long getMaximumInstallSize() {
        return maximumInstallSize;
    }

    /**
     * @param maximumInstallSize the maximumInstallSize to set
     */
    private void setMaximumInstallSize(Long maximumInstallSize) {
        this.maximumInstallSize = maximumInstallSize;
    }

    /**
     * @return the parallelInstallcount
     */
    public Integer getParallelInstallcount() {
        return parallelInstallcount;
    }

    /**
     * @param parallelInstallcount the parallelInstallcount to set
     */
    public void setParallelInstallcount(Integer parallelInstallcount) {
        this.parallelInstallcount = parallelInstallcount;
        // Core and maximum pool size get the same value, so a count of 5 gives the installer pool
        // exactly 5 threads.
        AgentInstallManager.getInstance().setMaximumCoreSize(parallelInstallcount);
        AgentInstallManager.getInstance().setMaximumPoolSize(parallelInstallcount);
    }

    /**
     * These keys are the ones saveConfiguration reads, including the lower-case "scheduleretry",
     * so this map can be sent back unchanged.
     */
    public HashMap<String, Object> getAgentInstallConfiguration() {
        HashMap<String, Object> installConfig = new HashMap<>();
        installConfig.put("location", getLocation());
        installConfig.put("startupRetry", getStartUpRetryCount());
        installConfig.put("scheduleretry", getScheduleRetryCount());
        installConfig.put("size", getMaximumInstallSize());
        installConfig.put("parallelInstallCount", getParallelInstallcount());
        return installConfig;
    }

    /**
     * The numbers are parsed from toString, so both "3" and 3 work. A missing key throws
     * NullPointerException and non-numeric text throws NumberFormatException. TRUE is returned
     * once all five calls finish, whatever each one reported.
     */
    public Boolean saveConfiguration(HashMap<String, Object> configData) {
        if (configData != null && !configData.isEmpty()) {
            // The cast needs a String or null, since updateParamsInDb then calls toString on it.
            updateParamsInDb("INSTALL_LOCATION", (String)configData.get("location"));
            updateParamsInDb("AGENT_SIZE", Long.parseLong(configData.get("size").toString()));
            // This goes through setParallelInstallcount, so saving also resizes the
            // AgentInstallManager pool at once.
            updateParamsInDb("PARALLEL_INSTALL_CONT", Integer.parseInt(configData.get("parallelInstallCount").toString()));
            updateParamsInDb("SCHEDULE_RETRY", Integer.parseInt(configData.get("scheduleretry").toString()));
            updateParamsInDb("STARTUP_RETRY", Integer.parseInt(configData.get("startupRetry").toString()));
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

}
