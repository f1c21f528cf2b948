/*
 * Policy broker for one MSSQL table. It maps the connection details from a map onto the inherited
 * fields: the table becomes the file name, "instance/db" becomes the share path and the host
 * becomes the server name. Text is not buffered. Each line passed to checkContent is checked
 * against the policies right away, and processLastSet only forwards the collected violations to
 * the cacher. Most of the owner, domain and entity accessors return fixed values and their setters
 * ignore what they are given.
 */
package com.calvodex.fap.common.server.dlp;

import com.calvodex.dsp.riskanalysis.RaParams;
import com.calvodex.dsp.riskanalysis.component.eventprocess.RAViolationsEventProcessing;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONArray;

public class MSSQLPolicyBroker extends PolicyBroker {
    private static Logger logger = Logger.getLogger(MSSQLPolicyBroker.class.getName());

    private String tablename;
    private String hostname;
    private String instancename;
    private String dbname;
    private String portnumber;
    private String username;
    private String password;
    private Long mssqlId;
    private String authtype;
    private Long execschid;

    /**
     * The keys tableName, serverName, instanceName, dbName, userName, password, authType,
     * execschId and portNumber are read as they are. A missing key leaves its field null, and a
     * value of the wrong type makes the cast throw ClassCastException.
     */
    private MSSQLPolicyBroker(HashMap<String, Object> mssqlInfo, ArrayList<Policy> policies, int source ) {
        this.tablename = (String)mssqlInfo.get("tableName");
        this.hostname = (String)mssqlInfo.get("serverName");
        this.instancename = (String)mssqlInfo.get("instanceName");
        this.dbname = (String)mssqlInfo.get("dbName");
        this.username = (String)mssqlInfo.get("userName");
        this.password = (String)mssqlInfo.get("password");
        this.authtype = (String)mssqlInfo.get("authType");
        this.execschid = (Long)mssqlInfo.get("execschId");
        this.portnumber = (String)mssqlInfo.get("portNumber");
        this.policies = policies;
        this.dataSource = source;
        this.violationCount= new HashMap();
        this.violationMap = new HashMap();
        this.maxCharCount = RaParams.getMaxCharToProcessRules();
        this.fileName = this.tablename;
        // Example: instance "SQLEXPRESS" and database "Sales" give the share path
        // "SQLEXPRESS/Sales".
        this.sharePath = this.instancename + "/" + this.dbname;
        this.serverName = this.hostname;
    }

    public static MSSQLPolicyBroker getInstance(HashMap<String, Object> mssqlInfo, ArrayList<Policy> policies, int source) throws Exception {
        MSSQLPolicyBroker broker = new MSSQLPolicyBroker(mssqlInfo, policies, source);
        return broker;
    }

    @Override
    public String getFileOwner() {
        String owner = "-";
        return owner;
    }

    @Override
    public void setFileOwner(String name) {
    }

    @Override
    public String getFileType() {
        return "table";
    }

    @Override
    public String getFullEntityName() {
        // Example: host "db1", share path "SQLEXPRESS/Sales" and table "Orders" give
        // "db1/SQLEXPRESS/Sales/Orders".
        String s = serverName + "/" + sharePath + "/" + fileName;
        return s;
    }

    @Override
    public Long getDomainId() {
        return 0L;
    }

    @Override
    public void setDomainId(Long domainId) {
    }

    /**
     * The only setter here that stores its value; it goes into mssqlId.
     */
    @Override
    public void setInstanceId(Long instanceId) {
        this.mssqlId = instanceId;
    }

    @Override
    public Long getOnedriveId() { return 0L; }

    @Override
    public void setOnedriveId(Long onedriveId) { }

    @Override
    public String getEntityId() { return "MSSQL SERVER"; }

    @Override
    public void setEntityId(String entityId) {  }

    @Override
    public void updateContents(char[] buf, int offset, int length) throws ExclusionSatisfiedException {
        //Not implemented
    }

    public void updateContents(String sampleContent) throws ExclusionSatisfiedException {
        //Not implemented
    }

    @Override
    public void processLastSet() throws ExclusionSatisfiedException {

        try{
            // Sends every violation collected by checkContent in one batch, then resets the array
            // so that later calls do not send it again.
            if(violationArray.length() >0) {
                RAViolationsEventProcessing.getInstance().getViolationCacher().addEvent(violationArray);
                violationArray = new JSONArray();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public Timestamp getFirstTikaParseTime() {
        return null;
    }

    public Integer getDataSetCount() {
        return 0;
    }

    @Override
    public void checkContent(String line, int count, int colNum) throws ExclusionSatisfiedException {
        // Each line is checked on its own, so a match cannot span two lines; count and colNum are
        // not used.
        Policy.checkPolicy(this.policies, this, line);
    }
}
