/*
 * A Runnable scan job that also exposes the name, policies, id, file-server flag and execution
 * handler of the entity it scans.
 */
package com.calvodex.fap.common.server.datasearch;

import com.calvodex.dsp.riskanalysis.schedule.RAExecutionHandler;
import com.calvodex.fap.common.server.dlp.Policy;

import java.util.ArrayList;

public interface SearchTask extends Runnable {

    @Override
    public void run();

    public String getFileName();

    public ArrayList<Policy> getPolicies();

    public Long getId();

    public boolean isFileServer();

    public RAExecutionHandler getTaskExecutionHandler();
}
