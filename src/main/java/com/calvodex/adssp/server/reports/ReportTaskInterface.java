/*
 * Contract for a report task: it is initialised from a persistence Row, runs over a list of GUIDs,
 * then exposes its result count, generation ID, GUID list and any error message, and can export
 * the result.
 */
package com.calvodex.adssp.server.reports;

import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONObject;

public interface ReportTaskInterface {

    public void init(Row row);

    public void executeTask(ArrayList guidList, Hashtable optionalParams, JSONObject user);
    
    /**
     * Overload taking the optional parameters as JSON in place of a Hashtable, plus request
     * parameters in place of the user object.
     */
    public void executeTask(ArrayList guidList, JSONObject optionalParams, JSONObject requestParams);

    public Integer getResultCount();

    public Long getGenerationId();
    
    public ArrayList getGuidList();

    public void shutDownQueue();
    
    public Boolean exportReport( int reportAs, Long reportId , Long adCloudAccountConfId , Long actualDomainId, ReportTaskInterface reportTask, JSONObject record, Hashtable optionalParams);
    public Boolean exportSSPReports( JSONObject requestObj);
    
    public String getErrorMessage();
    
    public JSONObject getUserManagerProps(Integer domainId , Long actualDomainId , String reportId , JSONObject requestParams);
}
