/*
 * Scores the risk of one shared file. The constructor takes the file type from the policy broker.
 * getEntityProperties fetches the file's permission list once through ADHandler and builds an
 * owner object from the list's first entry. getPermissionRiskScore reads the remaining entries of
 * that cached list, and getOwnershipRiskScore delegates to the owner. alertResponse puts file,
 * policy and owner details into JSON and runs incident responses with a source ID found by server
 * name. getEntityProperties must run before the other methods, since they use fileProperties and
 * ownerObject without loading them.
 */
package com.calvodex.dsp.riskanalysis.analyzer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.incidents.response.DspIncidentResponseManager;
import com.calvodex.dsp.riskanalysis.analyzer.ownership.ADOwnershipObject;
import com.calvodex.dsp.riskanalysis.analyzer.ownership.UnknownOwnershipObject;
import com.calvodex.fap.common.server.ADHandler;
import com.calvodex.fap.common.server.dlp.Policy;
import com.calvodex.fap.common.server.dlp.PolicyBroker;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.json.JSONObject;

public class RAShareFileAnalyzer extends RAEntityAnalyzer {

  Boolean firstCheck = true;
  /**
   * Cached permission list: index 0 holds the owner Properties and later indexes hold ACE
   * Properties; it is null until getEntityProperties loads it.
   */
  ArrayList fileProperties = null;

  public RAShareFileAnalyzer(PolicyBroker policyBrokerObject, HashMap<Long, HashMap<String, Long>> policyViolationStats) {
    super(policyBrokerObject, policyViolationStats);
    this.entityType = policyBrokerObject.getFileType();

    // A type string of exactly 15 characters is kept, while a 20-character one becomes "Unknown
    // Filetype".
    if (entityType.length() > 15) {
      entityType = "Unknown Filetype";
    }

  }

  @Override
  public void alertResponse(Long incidentId, Policy policy) throws Exception {
    JSONObject dataToIncident = new JSONObject();
    dataToIncident.put("FILE_NAME", policyBrokerObject.getFilename());
    dataToIncident.put("LOCATION", policyBrokerObject.getFullEntityName());
    dataToIncident.put("FILE_TYPE", this.entityType);
    dataToIncident.put("POLICY_ID", policy.getName());
    dataToIncident.put("FILE_OWNER", ownerObject.getAccountName());
    dataToIncident.put("DATA_SOURCE", policyBrokerObject.getDataSource());
    String serverName = policyBrokerObject.getServerName();
    // Looks up the RAServerConfig row for this server name to get the source ID passed to the
    // response manager.
    DataObject dataObj = CommonUtil.getPersistence().get("RAServerConfig", new Criteria(Column.getColumn("RAServerConfig", "SERVER_NAME"), serverName, QueryConstants.EQUAL));
    Row mainRow = null;
    // When no row matches, sourceId stays 0 and the responses still run with that value.
    long sourceId = 0;
    if(!dataObj.isEmpty()){
      mainRow = dataObj.getFirstRow("RAServerConfig");
      sourceId = (Long) mainRow.get("SOURCE_ID"); 
      
    }
    else{
      int i =1;
    }
    DspIncidentResponseManager.getInstance().runResponsesForIncident(incidentId, dataToIncident, Long.valueOf(3L), Long.valueOf(sourceId));
  }

  @Override
  public void getEntityProperties() throws Exception {

    ResourceBundleMgr.getInstance().getBundle();


    // Loads only on the first call; later calls reuse the cached list and owner.
    if (fileProperties == null) {
      String filename = policyBrokerObject.getFullEntityName();

      // Only the remote permission fetch is timed, between the start and the suspend of the
      // network watch.
      startWatch(networkIOAndParsingWatch);
      fileProperties = ADHandler.getFolderPermissions(policyBrokerObject.getDomainId(), policyBrokerObject.getServerName(), filename, false);
      suspendWatch(networkIOAndParsingWatch);

      // The first entry holds the owner; the remaining entries are the ACEs
      if (fileProperties.size() != 0) {
        // An empty result gives an UnknownOwnershipObject instead, so ownerObject is set either
        // way after the first load.
        ownerObject = new ADOwnershipObject(policyBrokerObject.getDomainId(), policyBrokerObject.getServerName(), (Properties) fileProperties.get(0));
      } else {
        ownerObject = new UnknownOwnershipObject();
      }


    }

  }

  @Override
  protected JSONObject getPermissionRiskScore() {

    policyBrokerObject.getFullEntityName();

    int interimPermissionScore = 0;
    JSONObject resultObj = new JSONObject();
    try {
      int fullControlCount = 0;

      resultObj.put("EVERYONE_ACCESS", false);
      resultObj.put("INTERIM_PERMISSION_RISKSCORE", interimPermissionScore);
      startWatch(entityAnalysisWatch);
      // Starts at 1 to skip the owner entry at index 0.
      for (int i = 1; i < fileProperties.size(); i++) {
        Properties eachRecord = (Properties) fileProperties.get(i);
        String aceType = (String) eachRecord.get("aceType");
        String permission = (String) eachRecord.get("permission");
        String trustee = (String) eachRecord.get("trustee");


        // Only Allow entries count; Deny entries and entries without an aceType add nothing.
        if (aceType != null && aceType.equals("Allow")) {
          // FullControl is counted for every trustee, not only for Everyone.
          if (permission.contains("FullControl")) {
            fullControlCount++;
          }
          // An Everyone entry adds points for its strongest right: 65 for FullControl, 45 for
          // Write, 25 for Read data, otherwise 10. For example, an entry with both Write and Read
          // data adds 45.
          if (trustee.equals("Everyone")) {
            resultObj.put("EVERYONE_ACCESS", true);
            if (permission.contains("FullControl")) {
              interimPermissionScore += 65;
            } else if (permission.contains("Write")) {
              interimPermissionScore += 45;
            } else if (permission.contains("Read data")) {
              interimPermissionScore += 25;
            } else {
              interimPermissionScore += 10;
            }
          }

        }
      }

      // More than two FullControl entries add 20. For example, Everyone FullControl plus two other
      // FullControl entries gives 65 + 20 = 85.
      if (fullControlCount > 2) {
        interimPermissionScore += 20;
      }

      // Two Everyone FullControl entries give 130, which is clamped to 100.
      if (interimPermissionScore > 100) {
        interimPermissionScore = 100;
      }

      suspendWatch(entityAnalysisWatch);

      resultObj.put("INTERIM_PERMISSION_RISKSCORE", interimPermissionScore);
    } catch (Exception e) {
      // If anything above throws, the earlier puts stand, so the result carries an
      // INTERIM_PERMISSION_RISKSCORE of 0 even when EVERYONE_ACCESS was already set to true.
      e.printStackTrace();
    }
    return resultObj;
  }

  @Override
  protected Integer getOwnershipRiskScore() {

    // Relies on the ownerObject set by getEntityProperties.
    return ownerObject.getEntityRiskScore();
  }
}
