package com.calvodex.ela.server.common.discovery.windows.domain;

import com.calvodex.ela.server.common.schedule.config.ELASchedule;

import org.json.JSONObject;

/**
 * What a scheduled discovery of a domain runs: its schedule, the listener class that receives the
 * discovered objects with its input, the criteria of the objects, and whether it starts now.
 */
public class ScheduledDiscoveryParams {

    private final Long domainID;
    private ELASchedule scheduleInfo;
    private String discoveryListner;
    private JSONObject additionalInput = new JSONObject();
    private JSONObject inbuiltCriteria = new JSONObject();
    private boolean imdteCall = false;

    public ScheduledDiscoveryParams(Long domainID) {
        this.domainID = domainID;
    }

    public Long getDomainID() {
        return domainID;
    }

    public ELASchedule getScheduleInfo() {
        return scheduleInfo;
    }

    public void setScheduleInfo(ELASchedule scheduleInfo) {
        this.scheduleInfo = scheduleInfo;
    }

    /**
     * Class name of the discovery listener.
     */
    public String getDiscoveryListner() {
        return discoveryListner;
    }

    public void setDiscoveryListner(String discoveryListner) {
        this.discoveryListner = discoveryListner;
    }

    public JSONObject getAdditionalInput() {
        return additionalInput;
    }

    public void setAdditionalInput(JSONObject additionalInput) {
        this.additionalInput = additionalInput;
    }

    public JSONObject getInbuiltCriteria() {
        return inbuiltCriteria;
    }

    public void setInbuiltCriteria(JSONObject inbuiltCriteria) {
        this.inbuiltCriteria = inbuiltCriteria;
    }

    public void setImdteCall(boolean imdteCall) {
        this.imdteCall = imdteCall;
    }

    /**
     * True when the discovery runs as soon as it is scheduled.
     */
    public boolean startNow() {
        return imdteCall;
    }
}
