/*
 * Scores one scanned entity against every policy held by its PolicyBroker and turns each violated
 * policy into a findings entry and an incident record. processEntity drives the flow: it sums the
 * in-range rule hit counts per policy and, on the first violation, calls performPreAnalysisTasks
 * so the subclass loads entity properties, permission and ownership scores. RiskScore then weighs
 * these against the policy and violation scores. The broker, the shared per-policy stats map and
 * the interim scores are instance fields reused for every policy. Optional StopWatches time the
 * scoring and record-building steps.
 */
package com.calvodex.dsp.riskanalysis.analyzer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.riskanalysis.RAConstants;
import com.calvodex.dsp.riskanalysis.analyzer.ownership.OwnershipObject;
import com.calvodex.dsp.riskanalysis.analyzer.policy.RAPolicyAnalyzer;
import com.calvodex.dsp.riskanalysis.component.eventprocess.RAEventProcessing;
import com.calvodex.dsp.riskanalysis.incidentprofile.RAIncidentProfileValidator;
import com.calvodex.dsp.riskanalysis.server.dlp.Rule;
import com.calvodex.fap.common.server.dlp.Policy;
import com.calvodex.fap.common.server.dlp.PolicyBroker;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.lang3.time.StopWatch;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class RAEntityAnalyzer {

    /**
     * Source of the entity's policies, per-rule violation counts, file location and incident id.
     * Every other method reads from it.
     */
    PolicyBroker policyBrokerObject;
    /**
     * Running total of occurrences over all violated policies. processEntity adds to it and never
     * resets it.
     */
    Integer noOfViolations = 0;
    String entityType;
    OwnershipObject ownerObject = null;
    Object lock = new Object();
    /**
     * Keyed by policy id. Each inner map holds TOTAL_VIOLATIONS and TOTAL_FILES, which
     * getViolationRiskScore uses to find the average violations per file.
     */
    public HashMap<Long, HashMap<String, Long>> policyViolationStats = null;
    /**
     * Set by performPreAnalysisTasks and stay 0 if it fails before reaching them. Every policy of
     * the entity reuses them.
     */
    Integer interimPermissionRiskScore = 0;
    Integer interimOwnershipRiskScore = 0;
    boolean isEveryoneAccess = false;

    protected abstract JSONObject getPermissionRiskScore() throws JSONException;

    protected abstract Integer getOwnershipRiskScore();

    public abstract void alertResponse(Long alertId, Policy policy) throws Exception;

    public abstract void getEntityProperties() throws Exception;

    protected RAEntityAnalyzer(PolicyBroker policyBrokerObject, HashMap<Long, HashMap<String, Long>> policyViolationStats) {
        this.policyBrokerObject = policyBrokerObject;
        this.policyViolationStats = policyViolationStats;
    }

    /**
     * Runs the subclass hooks in order: properties first, so the permission and ownership scores
     * can use them. ownerObject starts null, so unless getEntityProperties assigns it the last
     * line throws. Any exception is printed and stops the steps that follow, leaving those fields
     * at their earlier values.
     */
    public void performPreAnalysisTasks() {
        try {
            getEntityProperties();
            JSONObject getPermissionScore = getPermissionRiskScore();
            this.interimPermissionRiskScore = getPermissionScore.getInt("INTERIM_PERMISSION_RISKSCORE");
            this.isEveryoneAccess = getPermissionScore.getBoolean("EVERYONE_ACCESS");
            this.interimOwnershipRiskScore = ownerObject.getEntityRiskScore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the file-server-share data source gets an analyzer. Every other source yields null,
     * which callers must check.
     */
    public static RAEntityAnalyzer getEntityAnalyzer(PolicyBroker policyBrokerObject, HashMap<Long, HashMap<String, Long>> policyViolationStats) {
        if (RAConstants.DataSource.FILE_SERVER_SHARE.equals(policyBrokerObject.getDataSource())) {
            return new RAShareFileAnalyzer(policyBrokerObject, policyViolationStats);
        } 
        else {
            return null;
        }
    }

    /**
     * Returns whatever findings were gathered. An exception ends the policy loop, but policies
     * already handled stay in the response.
     */
    public RAEntityFindings processEntity() {
        RAEntityFindings response = new RAEntityFindings();
        try {
            Integer permissionBasedRiskScore = null;
            boolean isViolated = false;
            boolean isIncidentRaisedForFile = false;
            boolean isRiskyFile = false;
            for (Policy policy : policyBrokerObject.getPolicies()) {
                // Each policy is made current on the broker before its counts and scores are read.
                policyBrokerObject.setCurrentPolicyId(policy.getId());
                Integer noOfOccurrences = 0;
                JSONObject ruleDetails = new JSONObject();
                for (Rule rule : policy.getRules()) {
                    Integer size = policyBrokerObject.getViolatonCount(policy.getId(), rule.getId());
                    // A rule counts only when its hit count lies within [from, to], where to == -1
                    // means no upper bound. Example: from 2, to 5 skips a count of 7 and keeps a
                    // count of 3. A null count is skipped.
                    if (size == null || size < rule.getOccurencesFrom() || (rule.getOccurencesTo() != -1 && rule.getOccurencesTo() < size)) {
                        continue;
                    }
                    noOfOccurrences += size;
                    ruleDetails.put(rule.getId().toString(), size);
                }
                if (noOfOccurrences > 0) {
                    // The entity's properties and scores are loaded once, on the first violated
                    // policy. Policies with no hits never trigger them.
                    if (!isViolated) {
                        performPreAnalysisTasks();
                        policyBrokerObject.setFileOwner(ownerObject.getAccountName());
                        isViolated = true;
                    }
                    this.noOfViolations += noOfOccurrences;
                    // The entity-analysis watch covers only policy and violation scoring.
                    startWatch(entityAnalysisWatch);
                    Integer policyScore = RAPolicyAnalyzer.getInstance(policy).getRiskScore(policy, this.policyBrokerObject);
                    Integer violationScore = this.getViolationRiskScore(noOfOccurrences, policy);
                    suspendWatch(entityAnalysisWatch);
                    RiskScore riskScoreObj = new RiskScore(policyScore, violationScore, this.interimPermissionRiskScore, 0, this.interimOwnershipRiskScore);
                    // The file is flagged as risky once any single policy's combined score exceeds
                    // 70.
                    if(!isRiskyFile && riskScoreObj.getRiskScore() > 70){
                        isRiskyFile = true;
                    }
                    try {
                        Long incidentId = this.policyBrokerObject.getIncidentId();
                        Long currentTime = this.policyBrokerObject.getCurrentTime();
                        ArrayList policyRestrictions = new ArrayList();
                        startWatch(entityAnalysisWatch);
                        boolean incidentsFlag = true;
                        suspendWatch(entityAnalysisWatch);
                        boolean isIncidentRaised = false;
                        if(incidentsFlag){
                            // An alert is saved only when the incident profile validator accepts
                            // this policy for the file. An incident record is still built for
                            // every violated policy, with the raised flag showing the outcome.
                            if(RAIncidentProfileValidator.isForwardShareFileIncident(policyBrokerObject, policy, this)){
                                this.saveAlertRecord(incidentId.toString(), policy, riskScoreObj, noOfOccurrences, currentTime);
                                isIncidentRaised = true;
                                isIncidentRaisedForFile = true;
                            }
                        }
                        startWatch(dataStoreExecWatch);
                        response.addDEIncidentArray(this.constructIncidentRecord(incidentId.toString(), policy, riskScoreObj, noOfOccurrences, currentTime, isIncidentRaised, ruleDetails, this.policyBrokerObject.getConfidenceDetails()));
                        suspendWatch(dataStoreExecWatch);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    response.addPolicyStats(policy, policyBrokerObject.getFileType(), policyBrokerObject.getServerName(), policyBrokerObject.getSharePath(), riskScoreObj.getRiskScore(), noOfOccurrences, ruleDetails);
                    continue;
                }
                int i = 0;
            }
            startWatch(dataStoreExecWatch);
            suspendWatch(dataStoreExecWatch);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    // Scales the count against a fixed cap until the policy's average violations per file are known
    protected Integer getViolationRiskScore(Integer noOfViolations, Policy policy) {
        // Both default to 1, but firstCheck stays true unless the stats map has nonzero totals for
        // this policy.
        Long totalViolations = 1l;
        Long filesCount = 1l;
        boolean firstCheck = true;
        HashMap<String, Long> policyDetails = policyViolationStats.get(policy.getId());
        if (policyDetails != null) {
            totalViolations = policyDetails.get("TOTAL_VIOLATIONS");
            filesCount = policyDetails.get("TOTAL_FILES");
            if (totalViolations != 0 && filesCount != 0) {
                firstCheck = false;
            }
        }
        Integer violationRiskScore = new Integer(0);
        if (firstCheck) {
            // Fixed-cap path: 650 or more hits score 100. For example, 130 hits give 130*100/650 =
            // 20.
            if (noOfViolations > 650) {
                noOfViolations = 650;
            }
            violationRiskScore = noOfViolations * 100 / 650;
        } else {
            if (filesCount == 0) {
                filesCount = 1l;
            }
            // Averaged path, in integer division. Example: 600 total violations over 20 files
            // gives an average of 30 and a cap of 90, so 45 hits score 45*100/90 = 50.
            Integer avgViolatedCount = ((Long) (totalViolations / filesCount)).intValue();
            Integer middleLimit = avgViolatedCount * 2 / 45;
            Integer violationMax = avgViolatedCount * 3;
            if (noOfViolations > violationMax) {
                noOfViolations = violationMax;
            }
            violationRiskScore = noOfViolations * 100 / violationMax;
        }
        return violationRiskScore;
    }

    /**
     * Builds a positional record whose slot indexes come from RAConstants.RaIncidents. org.json's
     * put(index, value) pads any gap with JSONObject.NULL.
     */
    protected JSONArray constructIncidentRecord(String incidentId, Policy policy, RiskScore riskScoreObj, Integer noOfOccurrences, Long currentTime, 
            boolean raisedIncident, JSONObject ruleDetails, int[] confidenceDetails) throws Exception {
        JSONArray incidentData = new JSONArray();
        long lastAcessMili,lastModifiedMilli;
        incidentData.put(RAConstants.RaIncidents.INCIDENT_ID.intValue(), Long.parseLong(incidentId));
        incidentData.put(RAConstants.RaIncidents.FILE_NAME.intValue(), this.policyBrokerObject.getFilename());
        incidentData.put(RAConstants.RaIncidents.FILE_TYPE.intValue(), this.entityType);
        incidentData.put(RAConstants.RaIncidents.LOCATION.intValue(), this.policyBrokerObject.getSharePath());
        incidentData.put(RAConstants.RaIncidents.SERVER_NAME.intValue(), this.policyBrokerObject.getServerName());
        incidentData.put(RAConstants.RaIncidents.POLICY_ID.intValue(), policy.getId());
        incidentData.put(RAConstants.RaIncidents.POLICY_NAME.intValue(), policy.getName());
        incidentData.put(RAConstants.RaIncidents.TIME_GENERATED.intValue(), currentTime);
        incidentData.put(RAConstants.RaIncidents.NO_OF_OCCURRENCES.intValue(), noOfOccurrences);
        incidentData.put(RAConstants.RaIncidents.DATA_SOURCE.intValue(), this.policyBrokerObject.getDataSource());
        if (raisedIncident) {
            incidentData.put(RAConstants.RaIncidents.RAISED_INCIDENT.intValue(), "true");
        } else {
            incidentData.put(RAConstants.RaIncidents.RAISED_INCIDENT.intValue(), "false");
        }
        if (this.policyBrokerObject.getDomainId() != null) {
            incidentData.put(RAConstants.RaIncidents.SOURCE_ID.intValue(), this.policyBrokerObject.getDomainId());
        } else {
            incidentData.put(RAConstants.RaIncidents.SOURCE_ID.intValue(), 1l);
        }
        incidentData.put(RAConstants.RaIncidents.RISK_SCORE.intValue(), riskScoreObj.getRiskScore());
        incidentData.put(RAConstants.RaIncidents.VIOLATION_SCORE.intValue(), riskScoreObj.violationRiskScore);
        incidentData.put(RAConstants.RaIncidents.POLICY_SCORE.intValue(), riskScoreObj.policyRiskScore);
        incidentData.put(RAConstants.RaIncidents.PERMISSION_SCORE.intValue(), riskScoreObj.permissionRiskScore);
        incidentData.put(RAConstants.RaIncidents.AUDIT_SCORE.intValue(), riskScoreObj.auditRiskScore);
        incidentData.put(RAConstants.RaIncidents.USER_SCORE.intValue(), riskScoreObj.userRiskScore);
        incidentData.put(RAConstants.RaIncidents.SCORE_DESCRIPTION.intValue(), "-");
        // When the data source code equals 1, the entity id slot gets "-".
        if (this.policyBrokerObject.getDataSource() == 1) {
            incidentData.put(RAConstants.RaIncidents.ENTITY_ID.intValue(), "-");
        } else {
            incidentData.put(RAConstants.RaIncidents.ENTITY_ID.intValue(), this.policyBrokerObject.getEntityId());
        }
        if (!RAConstants.DataSource.MS_SQL_SERVER.equals(this.policyBrokerObject.getDataSource())) {
            // The path is the plain concatenation of share path and file name, so the share path
            // must already end with a separator.
            File file = new File(this.policyBrokerObject.getSharePath() + this.policyBrokerObject.getFilename());
            Path filePathObj = file.toPath();
            try {
                BasicFileAttributes fileAttr = Files.readAttributes(filePathObj, BasicFileAttributes.class);

                FileTime lastModifiedTime = fileAttr.lastModifiedTime();
                lastModifiedMilli = lastModifiedTime.toMillis();
                FileTime lastAccess = fileAttr.lastAccessTime();
                lastAcessMili = lastAccess.toMillis();

                incidentData.put(RAConstants.RaIncidents.LAST_ACCESS_TIME.intValue(), lastAcessMili);
                incidentData.put(RAConstants.RaIncidents.LAST_MODIFIED_TIME.intValue(), lastModifiedMilli);
                incidentData.put(RAConstants.RaIncidents.HAS_EVERYONE_ACCESS.intValue(), this.isEveryoneAccess ? "t" : "f");
            } catch (Exception e) {
                e.printStackTrace();
            }
            incidentData.put(RAConstants.RaIncidents.FILE_OWNER.intValue(), ownerObject.getAccountName());
        } else {
            // MS SQL sources have no file on disk, so fixed placeholders fill the file-only slots.
            incidentData.put(RAConstants.RaIncidents.LAST_ACCESS_TIME.intValue(), 0l);
            incidentData.put(RAConstants.RaIncidents.LAST_MODIFIED_TIME.intValue(), 0l);
            incidentData.put(RAConstants.RaIncidents.HAS_EVERYONE_ACCESS.intValue(), "dummyAccessForMssql");
            incidentData.put(RAConstants.RaIncidents.FILE_OWNER.intValue(), "-");
        }
        incidentData.put(RAConstants.RaIncidents.RULE_DETAILS_JSON.intValue(), ruleDetails.toString());
        incidentData.put(RAConstants.RaIncidents.CLASSIFICATION_LABEL.intValue(), "-");
        JSONObject confidenceJson = new JSONObject();
        // confidenceDetails must hold at least three entries. Only positive counts are kept, each
        // keyed by its index as a string.
        if (confidenceDetails[0] > 0) {
            confidenceJson.put("0", confidenceDetails[0]);
        }
        if (confidenceDetails[1] > 0) {
            confidenceJson.put("1", confidenceDetails[1]);
        }
        if (confidenceDetails[2] > 0) {
            confidenceJson.put("2", confidenceDetails[2]);
        }
        incidentData.put(RAConstants.RaIncidents.CONFIDENCE_DETAILS_JSON.intValue(), confidenceJson.toString());
        incidentData.put(RAConstants.RaIncidents.RESPONSE_STATUS.intValue(), "-");
        return incidentData;
    }

    /**
     * Wraps one record in an outer array before passing it to the incident cacher.
     */
    protected void saveIncidentRecord(JSONArray incidentData) throws Exception {
        //add incidentData to incidentArray
        JSONArray incidentArray = new JSONArray();
        incidentArray.put(incidentData);
        RAEventProcessing.getInstance().getIncidentCacher().addEvent(incidentArray);
    }

    /**
     * Unlike the incident record, this alert record is built by append order with no slot indexes,
     * so the order of these puts is the layout the alert cacher receives. ownerObject must be set
     * by then.
     */
    protected void saveAlertRecord(String incidentId, Policy policy, RiskScore riskScoreObj, Integer noOfOccurrences, Long currentTime) throws Exception {
        JSONArray incidentArray = new JSONArray();
        JSONArray incidentData = new JSONArray();
        incidentData.put(Long.parseLong(incidentId));
        incidentData.put(this.policyBrokerObject.getFilename());
        incidentData.put(this.entityType);
        incidentData.put(this.policyBrokerObject.getSharePath());
        incidentData.put(this.policyBrokerObject.getServerName());
        incidentData.put(policy.getId());
        incidentData.put(policy.getName());
        incidentData.put(currentTime);
        incidentData.put(noOfOccurrences);
        incidentData.put(ownerObject.getAccountName());
        incidentData.put(this.policyBrokerObject.getDataSource());
        incidentData.put(riskScoreObj.getRiskScore());
        if (this.policyBrokerObject.getDataSource() == 1) {
            incidentData.put("-");
        } else {
            incidentData.put(this.policyBrokerObject.getEntityId());
        }
        incidentArray.put(incidentData);
        RAEventProcessing.getInstance().getAlertCacher().addEvent(incidentArray);
    }

    /**
     * Weighs the component scores by fixed percentages and caps the total at 99. Example: policy
     * 80, violation 50, permission 60 and ownership 40 give 24 + 20 + 9 + 6 = 59.
     */
    protected class RiskScore {

        /**
         * Partitions are percentages. Integer arithmetic truncates fractional results, e.g. 30% of 83 = 24.9 is taken as 24.
         */
        private int violationRiskScorePartition = 40; //in percentage
        private int policyRiskScorePartition = 30;
        private int permissionRiskScorePartition = 15;
        private int auditRiskScorePartition = 15;
        private int ownerRiskScorePartition = 15;

        protected Integer policyRiskScore = 0;
        protected Integer violationRiskScore = 0;
        protected Integer permissionRiskScore = 0;
        protected Integer auditRiskScore = 0;
        protected Integer userRiskScore = 0;
        private int totalRiskScore = 0;

        /**
         * The auditScore argument is not read, so auditRiskScore keeps its initial value of 0.
         */
        RiskScore(Integer policyScore, Integer violationScore, Integer permissionScore, Integer auditScore, Integer ownershipScore) {
            this.policyRiskScore = (policyScore * this.policyRiskScorePartition) / 100;
            this.violationRiskScore = (violationScore * this.violationRiskScorePartition) / 100;
            this.permissionRiskScore = (permissionScore * this.permissionRiskScorePartition) / 100;
            this.userRiskScore = (ownershipScore * this.ownerRiskScorePartition) / 100;
            this.totalRiskScore = this.policyRiskScore + this.violationRiskScore + this.permissionRiskScore + this.auditRiskScore + this.userRiskScore;
            // Full scores on every weighted part add up to 100, so the cap turns that case into
            // 99.
            if (this.totalRiskScore > 99) {
                this.totalRiskScore = 99;
            }
        }

        protected Integer getRiskScore() {
            return this.totalRiskScore;
        }
    }

    /**
     * Calendar.MONTH is zero-based, so 0 maps to JAN. Any value past 10 falls through to DEC.
     */
    private static String getCurrentMonthColumnName() {
        int currentMonth = Calendar.getInstance().get(Calendar.MONTH);
        if (currentMonth == 0) {
            return "JAN";
        }
        if (currentMonth == 1) {
            return "FEB";
        }
        if (currentMonth == 2) {
            return "MAR";
        }
        if (currentMonth == 3) {
            return "APR";
        }
        if (currentMonth == 4) {
            return "MAY";
        }
        if (currentMonth == 5) {
            return "JUN";
        }
        if (currentMonth == 6) {
            return "JUL";
        }
        if (currentMonth == 7) {
            return "AUG";
        }
        if (currentMonth == 8) {
            return "SEP";
        }
        if (currentMonth == 9) {
            return "OCT";
        }
        if (currentMonth == 10) {
            return "NOV";
        }
        return "DEC";
    }

    //Watches for timer monitoring
    protected StopWatch patternMatchWatch;
    protected StopWatch networkIOAndParsingWatch;
    protected StopWatch dataStoreExecWatch;
    protected StopWatch entityAnalysisWatch;

    
    public void setPatternMatchWatch(StopWatch patternMatchWatch) {
        this.patternMatchWatch = patternMatchWatch;
    }

    public void setNetworkIOWatch(StopWatch watch) {
        this.networkIOAndParsingWatch = watch;
    }

    public void setEntityAnalysisWatch(StopWatch watch) {
        this.entityAnalysisWatch = watch;
    }

    public void setDataStoreExecWatch(StopWatch watch) {
        this.dataStoreExecWatch = watch;
    }

    /**
     * Commons StopWatch.resume throws unless the watch is suspended, so a watch passed in must
     * already be started and then suspended.
     */
    protected void startWatch(StopWatch watch) {
        if (watch != null) {
            watch.resume();
        }
    }

    protected void suspendWatch(StopWatch watch) {
        if (watch != null) {
            watch.suspend();
        }
    }

    /**
     * Maps each matching RAOnedrives row to its id (as a string) and name. On a persistence error
     * the rows read so far are returned.
     */
    private static ArrayList<HashMap> getOnedrivesList() {
        ArrayList<HashMap> onedrivesList = new ArrayList();
        try {
            // comparator 1: not equal to the empty name
            Criteria criteria = new Criteria(Column.getColumn("RAOnedrives", "ONEDRIVE_NAME"), "", 1);
            DataObject dataObj = CommonUtil.getPersistence().get("RAOnedrives", criteria);
            Iterator it = dataObj.getRows("RAOnedrives");
            while (it.hasNext()) {
                Row r = (Row) it.next();
                HashMap<String, String> onedriveDetails = new HashMap();
                String onedriveId = ((Long) r.get("ONEDRIVE_ID")).toString();
                String onedriveName = (String) r.get("ONEDRIVE_NAME");
                onedriveDetails.put("ONEDRIVE_ID", onedriveId);
                onedriveDetails.put("ONEDRIVE_NAME", onedriveName);
                onedrivesList.add(onedriveDetails);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return onedrivesList;
    }

    private static ArrayList<HashMap> getFileServersList() {
        ArrayList<HashMap> serversList = new ArrayList();
        try {
            // A null criteria reads every row of RASERVERCONFIG. Each row becomes a map of server
            // id string and server name.
            DataObject dataObj = CommonUtil.getPersistence().get("RASERVERCONFIG", (Criteria) null);
            Iterator it = dataObj.getRows("RASERVERCONFIG");
            while (it.hasNext()) {
                Row r = (Row) it.next();
                HashMap<String, String> serverDetails = new HashMap();
                String serverId = ((Long) r.get("FILE_SERVER_ID")).toString();
                String serverName = (String) r.get("SERVER_NAME");
                serverDetails.put("SERVER_ID", serverId);
                serverDetails.put("SERVER_NAME", serverName);
                serversList.add(serverDetails);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serversList;
    }
    
}
