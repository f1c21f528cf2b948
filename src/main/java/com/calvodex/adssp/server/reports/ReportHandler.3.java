package com.calvodex.adssp.server.reports;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.admin.RestrictUsersHandler;
import com.calvodex.adssp.server.admin.SecondaryAttributesHandler;
import com.calvodex.adssp.server.configuration.SoonToExpireHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.reports.export.ReportExporter;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.UserUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportHandler 
{
    private static final Logger LOGGER = Logger.getLogger(ReportHandler.class.getName());
    
    private static int [] reportIds = {1,2,3};
    
   /**
    * Runs every report in SCHEDULED_REPORT_IDS against each scheduled domain, then notifies users,
    * managers and the admin as the flags request. props is changed in place. Returns a map from
    * domain name to properties holding GENERATION_ID.
    */
   public static Hashtable executeReport(JSONObject props)
    {
        Hashtable result = new Hashtable();
        try
        {
            Boolean isRepAvail = false;
            JSONObject mgrPrevProp = new JSONObject();
            JSONArray reportIds = props.getJSONArray("SCHEDULED_REPORT_IDS");
            Long scheduleId = (Long) props.get("SCHEDULE_ID");
            JSONObject inputs = props.getJSONObject("inputParams");
            String filePath = props.optString("STORAGE_PATH");
            // Only the string "true" enables dashboard mode; a boolean true stored under
            // UpdateDashBoard does not match.
            boolean isDashUpdater = (inputs ==null || (inputs.has("UpdateDashBoard")) && "true".equals(inputs.get("UpdateDashBoard")));
            String fileFormat = "";
            String attachType = "";
            // Listener classes used for each report id in the free tool edition
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("1", "com.calvodex.adssp.server.reports.listener.LockedOutUsersListener");
            jsonObj.put("2", "com.calvodex.adssp.server.reports.listener.SoonToPasswordExpireListener");
            jsonObj.put("3", "com.calvodex.adssp.server.reports.listener.PwdExpiredUsersListener");
            jsonObj.put("4", "com.calvodex.adssp.server.reports.listener.SoonToExpireListener");
            jsonObj.put("5", "com.calvodex.adssp.server.reports.listener.ExpiredUsersListener");
            // A value in inputParams wins over the schedule property. With neither present, the
            // flag is "false".
            String notifyAdmin = inputs.optString("NOTIFY_ADMIN", null);            
            if(notifyAdmin == null)
            {
                notifyAdmin = props.has("NOTIFY_ADMIN") ? props.optString("NOTIFY_ADMIN", null) : "false"; //NO I18N
            }
            String notifyManager = inputs.optString("NOTIFY_MANAGER", null);
            if(notifyManager == null)
            {
                notifyManager = props.has("NOTIFY_MANAGER") ? props.optString("NOTIFY_MANAGER", null) : "false"; //NO I18N
            }
            // One id for the whole run. It is stored in props and recorded with the last run time
            // for every notified domain.
            String uuid = UUID.randomUUID().toString();
            props.put("UNIQUE_GENERATION_ID", uuid);
            // dir is reused across reports and domains. The admin folder is made only while dir is
            // empty, and the manager branch below also reassigns it.
            String dir = props.has("DIRECTORY_PATH") ? props.optString("DIRECTORY_PATH", "") : ""; //NO I18N
            ArrayList repNames = new ArrayList();
            
            for(int i=0;i<reportIds.length();i++)
            {
                int reportId = (Integer)reportIds.get(i);
                JSONArray domainList = (JSONArray)props.optJSONArray("SCHEDULED_DOMAINS");
                JSONObject domainVsOus = (JSONObject)props.optJSONObject("DOMAIN_VS_OUS");
                JSONObject domainVsGroups = (JSONObject)props.optJSONObject("DOMAIN_VS_GROUPS");
                JSONObject domainVsComputers = props.optJSONObject("DOMAIN_VS_COMPDETAILS");
                JSONArray domainVsDontInheritOUs = props.optJSONArray("DOMAIN_VS_DONT_INHERIT_OUS");
                // Cleared per report so manager data gathered for the previous report is not used
                // for this one.
                if(props.has("notifyMgrProps")) //No I18N
                {
                    props.remove("notifyMgrProps");
                }
                ReportSchedulerHandler.setInputParams(String.valueOf(reportId), inputs, props);
                DataObject obj = ReportHandler.getReportDetails(reportId);
                Row r = obj.getFirstRow("ADSMReports");
                String className = (String)r.get("CLASS_NAME");                
                // In the free tool the listener class comes from the fixed map above, so only ids
                // 1 to 5 resolve. Any other id leaves className null, the trim below throws, and
                // the catch ends the run.
                Boolean isFreeTool = LicenseUtil.isFreeToolModule();
                if(isFreeTool)
                {
                    String repId = Integer.toString(reportId);
                    className = jsonObj.optString(repId, null);
                }
                String reportName = (String)r.get("REPORT_NAME");
                // The class needs a public no-argument constructor and must implement
                // ReportTaskInterface. One instance serves all domains of this report and is shut
                // down after them.
                Class classToInvoke = Class.forName(className.trim());
                ReportTaskInterface listener = (ReportTaskInterface)classToInvoke.newInstance();
                listener.init(r);
                repNames.add(reportName);
                // With no scheduled domains, every key of DOMAIN_VS_OUS is treated as a domain.
                if (domainList == null || domainList.length() == 0)
                {
                    domainList = new JSONArray();
                    Iterator it = domainVsOus.keys();
                    while (it.hasNext())
                    {
                        domainList.put((String) it.next());
                    }
                }
                for(int k=0,domainListSize=domainList.length();k<domainListSize;k++)
                {
                    String domainDN="";
                    String domainName = (String)domainList.getString(k);
                    if(isDashUpdater)
                    {
                        domainDN = DomainHandler.getDomainData("DOMAIN_NAME", domainName, "DEFAULT_NAMING_CONTEXT");
                    }
                    // Skips an entry named "dnDomainNameMap", which can appear when the domain
                    // list comes from the DOMAIN_VS_OUS keys.
                    if("dnDomainNameMap".equals(domainName))
                    {
                        continue;
                    }
                    JSONObject dnDomainNameMap = new JSONObject();
                    ArrayList conList = new ArrayList();
                    if(domainVsOus != null && domainVsOus.has(domainName)){
                        // opt returns the list stored in DOMAIN_VS_OUS itself, not a copy, so
                        // adding "memberOf" or clearing conList below changes the map entry that
                        // later reports read.
                        conList = (ArrayList)domainVsOus.opt(domainName);
                    }
                    if(domainVsGroups != null && domainVsGroups.has(domainName)){
                        ArrayList itemList = (ArrayList)domainVsGroups.get(domainName);
                        if("".equals(domainDN))
                        {
                            domainDN = DomainHandler.getDomainData("DOMAIN_NAME", domainName, "DEFAULT_NAMING_CONTEXT");
                        }
                        List<String> grpDNList = new ArrayList<String>();
                        String table = DomainUtil.getDomainGroupTableName(domainName);
                        Criteria crit = new Criteria(Column.getColumn(table,"OBJECT_GUID"),itemList.toArray(new String[itemList.size()]),8);
                        DataObject grpDO = DBUtil.getPersistence().get(table, crit);
                        if(!grpDO.isEmpty()){
                            grpDNList = new ArrayList<String>();
                            Iterator grpIterator = grpDO.getRows(table);
                            while(grpIterator.hasNext()){
                                Row grpRow = (Row)grpIterator.next();
                                grpDNList.add((String)grpRow.get("DN_STRING"));
                            }
                        }
                    	if(grpDNList.size()>0)
                        {
                            conList.add("memberOf");
                            dnDomainNameMap.put(domainDN, domainName);
                            Properties grpProps = new Properties();
                            grpProps.setProperty("containerDN", domainDN);
                            grpProps.put("filterValues",grpDNList);
                            Properties searchFilters = new Properties();
                            searchFilters.put("memberOf", grpProps);
                            // inputs is shared by all domains and reports, so this filter stays in
                            // place for later iterations until it is replaced.
                            inputs.put("searchFilters", searchFilters);
                        }
                    }
                    // On dashboard runs, or when the only container is the domain root, the search
                    // is narrowed to the OUs mapped to login 1 for this report.
                    if(isDashUpdater || (conList.size() == 1 && conList.contains(domainDN))){
                        HashMap<String,String> techOuListMap = getUserVsReportOUMapping(1L,reportId,domainName);
                        if(!techOuListMap.isEmpty())
                        {
                            ArrayList<String> techOuList = new ArrayList<String>(techOuListMap.values());
                            ArrayList cloneConList = new ArrayList();
                            cloneConList.addAll(conList);
                            conList.clear();
                            conList.addAll(techOuList);
                            // The original containers go back into DOMAIN_VS_OUS as a copy, so the
                            // next report starts from them and not from the per-user OUs. After
                            // this, conList no longer shares that entry.
                            domainVsOus.putOpt(domainName, cloneConList);
                        }
                    }
                    if(domainVsComputers != null && domainVsComputers.has(domainName))
                    {
                        ArrayList detailsList = (ArrayList)domainVsComputers.get(domainName);
                        if(detailsList != null){
                            List<String> compList = new ArrayList<String>();
                            for(int m=0;m<detailsList.size();m++){
                                JSONObject compDetail = (JSONObject) detailsList.get(m);
                                compList.add(compDetail.optString("OBJECT_NAME", null));
                            }
                            inputs.put("COMPUTER_LIST", compList);
                        }
                    }
                    else {
                        // Resets the list so a domain without computer details does not inherit
                        // the previous domain's list.
                        inputs.put("COMPUTER_LIST", new ArrayList());
                    }
                    for(int j=0;j<conList.size();j++) {
                        dnDomainNameMap.put((String)conList.get(j), domainName);
                    }
                    if (domainVsDontInheritOUs != null && domainVsDontInheritOUs.length() > 0) 
                    {
                        inputs.put("DOMAIN_VS_DONT_INHERIT_OUS", domainVsDontInheritOUs);
                    }
                    inputs.put("REPORT_NAME", reportName);
                    inputs.put("DOMAIN_NAME", domainName);
                    
                    listener.executeTask(conList, dnDomainNameMap, inputs);
                    Long generationId = listener.getGenerationId();
                    ArrayList guidList = listener.getGuidList();
                    Integer resultCount = listener.getResultCount();
                    if (isDashUpdater)
                    {
                        String statusMsg = (listener.getErrorMessage() != null) ? listener.getErrorMessage(): "adssp.admin.schedulelist.column.status_msg_success";
                        // A schedule id of -1 means there is no schedule row to update.
                        if(scheduleId.longValue() != -1L)
                        {
                            SchedulerHandler.updateScheduleStatus(domainName, scheduleId,  statusMsg);
                        }
                        // A count of -1 means the listener produced no count, so the count is not
                        // stored and no admin export is made.
                        if(resultCount.intValue() != -1)
                        {
                            ReportHandler.updateResultCount(domainName, reportName, resultCount, generationId);
                        }
                    }
                    Hashtable updateStatus = new Hashtable();
                    if (props.has("NOTIFY_USERS") && "true".equals(props.get("NOTIFY_USERS")))
                    {
                        // Any report name not matched here gets the account-expired action names.
                        props.put("ACTION_NAME",reportName.equals("adssp.xml.reports.soon_to_expire_pwd") ? "adssp.reports.audit_report.notification_delivery_report.password_expire_notificaiton" :
                            (reportName.equals("adssp.xml.reports.pwd_expired") ? "adssp.reports.audit_report.notification_delivery_report.password_expired_notificaiton" :
                                (reportName.equals("adssp.xml.reports.soon_to_expire_acc") ? "adssp.reports.audit_report.notification_delivery_report.account_expire_notificaiton" : "adssp.reports.audit_report.notification_delivery_report.account_expired_notification")));
                        props.put("MANAGER_ACTION_NAME",reportName.equals("adssp.xml.reports.soon_to_expire_pwd") ? "adssp.reports.audit_report.notification_delivery_report.password_expire_delivery_notificaiton" :
                        (reportName.equals("adssp.xml.reports.pwd_expired") ? "adssp.reports.audit_report.notification_delivery_report.password_expired_delivery_notificaiton" :
                                (reportName.equals("adssp.xml.reports.soon_to_expire_acc") ? "adssp.reports.audit_report.notification_delivery_report.account_expire_delivery_notificaiton" : "adssp.reports.audit_report.notification_delivery_report.account_expired_delivery_notificaiton")));
                        mailToUser(reportId, generationId, domainName, props,updateStatus);
                        Long mailSentTime = System.currentTimeMillis();
                        SoonToExpireHandler.updateLastRunTimeAndUUID(scheduleId, mailSentTime, uuid);
                        updateStatus.put("MINUS_ONE", "true");
                    }
                    else if(!isDashUpdater && "true".equals(notifyManager) && (reportId == 4 ||  reportId == 5))
                    {
                        JSONObject notifyMgrProps = listener.getUserManagerProps(reportId, generationId, domainName, props);
                        props.putOpt("notifyMgrProps",notifyMgrProps);
                    }
                    if ((props.has("RESTRICT_USERS") && "true".equals((String)props.get("RESTRICT_USERS"))) && guidList.size()>0)
                    {
                        RestrictUsersHandler.addUserToRestrict(guidList, domainName, reportId);
                    }
                    if(resultCount.intValue() != -1 && !isDashUpdater && "true".equals(notifyAdmin))
                    {
                        // The first admin export creates a folder under STORAGE_PATH and stores it
                        // as DIRECTORY_PATH for later exports and the admin mail.
                        if(dir.equals("")){
                            String dirName = props.has("DIRECTORY_NAME") ? props.optString("DIRECTORY_NAME", null) : ""; //NO I18N
                            if(dirName == null)
                            {
                                dirName = "";
                            }
                            dir =  SchedulerHandler.makeDirectory(dirName,filePath);
                            props.put("DIRECTORY_PATH",dir);
                        }
                        props.put("DOMAIN_NAME", domainName);
                        // isRepAvail stays true once any export succeeds. It later controls
                        // attachment protection and the admin mail's attachment flag.
                        Boolean isRepExported = listener.exportReport(reportId, generationId, scheduleId,new Long(1L), listener, props, updateStatus);
                        if(!isRepAvail){
                            isRepAvail = isRepExported;
                        }
                    }
                    if("true".equalsIgnoreCase(notifyManager) && props.has("notifyMgrProps"))
                    {
                        JSONObject notifyMgrProps = props.optJSONObject("notifyMgrProps");
                        ArrayList mgrDNList = new ArrayList<String>();
                        Iterator iterator = notifyMgrProps.keys();
                        while(iterator.hasNext())
                        {
                            mgrDNList.add(iterator.next());
                        }
                        if(mgrDNList != null && mgrDNList.size() >0 )
                        {
                            String resultTableName = "ADSMUserReportResult";
                            for(String dn : (ArrayList<String>)mgrDNList)
                            {
                                // Copied through its JSON text so per-manager changes do not reach
                                // props or the other managers.
                                JSONObject mgrMailProps = new JSONObject(props.toString());
                                JSONObject managerPropObject = notifyMgrProps.optJSONObject(dn);
                                ArrayList userguidList = (ArrayList)managerPropObject.opt("OBJECT_GUID");
                                ArrayList mailAttributes = SecondaryAttributesHandler.getAttributes(domainName, "MAIL");
                                mailAttributes.add("objectGUID"); // NO I18N
                                mailAttributes.add("sAMAccountName"); // NO I18N
                                Properties domainProperties = DomainHandler.getConfiguredValues(domainName, new Long(1L));
                                String rootDomainDN = (String) domainProperties.get("ROOT_DOMAIN_NAMING_CONTEXT");
                                ArrayList forestDomains = DomainHandler.getForestDomains(rootDomainDN, new Long(1L));
                                Properties mgrProps = new Properties();
                                // Searches the forest domains in order and stops at the first one
                                // where the manager's DN resolves. That domain name is kept for
                                // the folder name.
                                for (int f = 0; f < forestDomains.size() && mgrProps.size() <= 0; f++) {
                                    Properties dProps = (Properties) forestDomains.get(f);
                                    String domName = (String) dProps.get("DOMAIN_NAME");
                                    Properties domProperties = DomainHandler.getConfiguredValues(domName, new Long(1L));
                                    mgrProps = UserUtil.getObjValList(dn, domProperties, mailAttributes, "distinguishedName");
                                    if (mgrProps.size() > 0) {
                                        mgrProps.put("domainName", domName);
                                    }
                                }
                                ArrayList guid = (ArrayList) mgrProps.get("objectGUID"); // NO I18N
                                ArrayList samAccnt = (ArrayList) mgrProps.get("sAMAccountName");
                                // Dropping the GUID keeps it out of the address list.
                                // sAMAccountName values stay, but they only pass if they look like
                                // mail addresses.
                                mgrProps.remove("objectGUID");
                                JSONArray mailIds = new JSONArray();
                                for (int j = 0; j < mailAttributes.size(); j++) {
                                    String attributeKey = (String) mailAttributes.get(j);
                                    ArrayList attributeValue = (ArrayList) mgrProps.get(attributeKey);
                                    if (attributeValue != null) {
                                        for (int p = 0; p < attributeValue.size(); p++) {
                                            String value = (String) attributeValue.get(p);
                                            if(StringUtil.isValidEmailID(value))
                                            {
                                                mailIds.put(value);
                                            }
                                        }
                                    }
                                }
                                // mailIds can only be non-empty when the lookup found the manager,
                                // so guid and samAccnt are set whenever this block runs.
                                if(mailIds != null && mailIds.length() != 0 && userguidList.size() > 0)
                                {
                                    Hashtable reportProps = new Hashtable();
                                    reportProps.put("REPORT_ID",reportId);
                                    reportProps.put("LOGIN_ID",new Long(1L));
                                    reportProps.put("DOMAIN_NAME",domainName);
                                    reportProps.put("DESCRIPTION",(String)r.get("DESCRIPTION"));
                                    reportProps.put("STATUS",new Long(0L));
                                    // Each manager gets a separate generation record holding only
                                    // their users, so the exported file lists just those users.
                                    // Status starts at 0 and is set to 1 once the rows are added.
                                    Long genId = ReportHandler.addReportGenerationDetails(reportProps);
                                    ReportHandler.addSIDReportResult(genId,resultTableName,userguidList);
                                    ReportHandler.updateReportGenerationDetails(genId, 1,(String)r.get("DESCRIPTION"), new Long(1L));
                                    String dirName = (String) mgrMailProps.get("DIRECTORY_NAME"); //NO I18N
                                    if(dirName == null)
                                    {
                                        dirName = "";
                                    }
                                    String objGuid = (String) guid.get(0); //No I18N
                                    String samName = (String) samAccnt.get(0);
                                    String mgrDomName = (String) mgrProps.get("domainName");
                                    dir = "";
                                    mgrMailProps.put("DOMAIN_NAME", domainName);
                                    // For reports 2 to 5, a manager already seen in an earlier
                                    // report reuses that report's directory, so all exports for
                                    // one manager land in one folder and go out in one mail.
                                    if((reportId == 2 || reportId == 3 || reportId == 4 || reportId == 5 ) && mgrPrevProp.has(dn))
                                    {
                                        dir = mgrPrevProp.getJSONObject(dn).optString("DIRECTORY_PATH",null); // NO I18N
                                        mgrMailProps.put("DIRECTORY_PATH", dir);
                                    }
                                    if(dir.equals(""))
                                    {
                                        // The folder name joins the schedule directory name, the
                                        // manager's domain and account name. For example,
                                        // "Weekly", "corp.local" and "jdoe" give
                                        // "Weekly_corp.local_jdoe_".
                                        dir =  SchedulerHandler.makeDirectory(dirName+"_"+mgrDomName+"_"+samName+"_",filePath);
                                        mgrMailProps.put("DIRECTORY_PATH",dir);
                                    }
                                    // Manager-specific format and attachment type replace the
                                    // admin ones only when both are set.
                                    if(mgrMailProps.has("MANAGER_FILE_FORMAT") && mgrMailProps.has("MANAGER_ATTACHMENT_TYPE"))
                                    {
                                        mgrMailProps.put("FILE_FORMAT", (String)mgrMailProps.get("MANAGER_FILE_FORMAT"));
                                        mgrMailProps.put("ATTACHMENT_TYPE", (String)mgrMailProps.get("MANAGER_ATTACHMENT_TYPE"));
                                    }
                                    Boolean isRepExported = listener.exportReport(reportId, genId, scheduleId,new Long(1L), listener, mgrMailProps, updateStatus);
                                    
                                    fileFormat = mgrMailProps.optString("FILE_FORMAT");
                                    attachType = mgrMailProps.getString("ATTACHMENT_TYPE");
                                    if(isRepExported)
                                    {
                                        if(reportId == 2 || reportId == 3 || reportId == 4 || reportId == 5)
                                        {
                                            // Only the first report for a manager stores the mail
                                            // settings. Later reports just export into the same
                                            // folder, and the mail is sent after all reports
                                            // finish.
                                            if(!mgrPrevProp.has(dn))
                                            {
                                                mgrMailProps.put("EMAIL_ID_LIST", mailIds); // NO I18N
                                                mgrMailProps.put("MANAGER_ACTION_NAME", managerPropObject.opt("MANAGER_ACTION_NAME"));
                                                // Manager subject and content replace the admin ones
                                                // only when both are set.
                                                if( mgrMailProps.has("MANAGER_MAIL_SUBJECT") && mgrMailProps.has("MANAGER_MAIL_CONTENT")){ //No I18N
                                                    mgrMailProps.put("MAIL_SUBJECT", (String)mgrMailProps.get("MANAGER_MAIL_SUBJECT"));
                                                    mgrMailProps.put("MAIL_CONTENT", (String)mgrMailProps.get("MANAGER_MAIL_CONTENT"));
                                                }
                                                mgrPrevProp.put(dn, mgrMailProps); 
                                            }
                                        }
                                        else
                                        {
                                            // Other reports mail right away. Each address is a
                                            // fallback, so the loop stops after the first
                                            // successful send.
                                            for(int j=0;j<mailIds.length();j++){
                                                String mailId = (String)mailIds.get(j);
                                                mgrMailProps.put("EMAIL_ID", mailId).put("actionName", props.optString("MANAGER_ACTION_NAME")).put("schedulerName", props.get("scheduleName"));
                                                if(isRepAvail){
                                                    ReportExporter.checkAndProtectReportAttachment(props,dir,attachType,fileFormat);
                                                }
                                                mailToAdmin(mgrMailProps,isRepExported);
                                                if("adssp.common.text.mail_sent_success".equals(mgrMailProps.get("MAIL_STATUS"))){ //No I18N
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }

                            }
                        }
                    }
                    Properties resultProps = new Properties();
                    resultProps.put("GENERATION_ID", generationId);
                    result.put(domainName, resultProps);
                }
                // Called once per report, after all its domains, since the same listener is reused
                // across them.
                listener.shutDownQueue();
            }
            // Sends the deferred manager mails once per manager, listing every report name of this
            // run. Addresses are tried in order, and the loop stops at the first one that reports
            // success.
            Iterator keys = mgrPrevProp.keys();
            while (keys.hasNext())
            {
                String key = (String)keys.next();
                JSONObject mgrMailProps =  mgrPrevProp.getJSONObject(key);
                mgrMailProps.put("DN", key); // No I18N
                mgrMailProps.put("EXPORT_REPORT_NAMES", repNames); // No I18N
                JSONArray mailIds = (JSONArray)mgrMailProps.get("EMAIL_ID_LIST");
                for(int j=0;j<mailIds.length();j++){
                    String mailId = (String)mailIds.get(j);
                    mgrMailProps.put("EMAIL_ID", mailId);
                    String dirPath = mgrMailProps.getString("DIRECTORY_PATH");
                    if(isRepAvail){
                        ReportExporter.checkAndProtectReportAttachment(mgrMailProps,dirPath,attachType,fileFormat);
                    }
                    mgrMailProps.put("scheduleName", props.get("scheduleName")).put("actionName", mgrMailProps.optString("MANAGER_ACTION_NAME"));
                    mailToAdmin(mgrMailProps,true);
                    if(mgrMailProps.has("MAIL_STATUS")&&"adssp.common.text.mail_sent_success".equals(mgrMailProps.get("MAIL_STATUS"))){ //No I18N
                        break;
                    }
                }
            }

            // The admin mail goes out once, after all reports and domains. SEND_REPORT_MAIL
            // defaults to true when absent.
            if("true".equals(notifyAdmin) && props.optBoolean("SEND_REPORT_MAIL", true))
            {
                fileFormat = props.optString("FILE_FORMAT");
                attachType = props.getString("ATTACHMENT_TYPE");
                String dirPath = props.getString("DIRECTORY_PATH");
                if(isRepAvail){
                    ReportExporter.checkAndProtectReportAttachment(props,dirPath,attachType,fileFormat);
                }
                props.put("EXPORT_REPORT_NAMES", repNames).put("DOMAIN_NAME", "ADSelfService Plus Authentication").put("scheduleName", props.get("scheduleName")).put("actionName", "adssp.reports.audit_report.notification_delivery_report.mail_to_admin_"+props.get("moduleName")).put("DOMAIN_LIST",  ((JSONArray)props.get("SCHEDULED_DOMAINS")).toString());
                // mailToAdmin writes status keys into the object it receives, so a copy is passed
                // to keep them out of props.
                JSONObject adminMailProps = new JSONObject(props.toString());
                mailToAdmin(adminMailProps,isRepAvail);
            }
            // The return value carries only generation ids, so report availability is handed back
            // through props.
            if(isRepAvail)
            {
                props.put("IS_REPORT_AVAILABLE", isRepAvail);
            }
        }
        catch (Exception e)
        {
            // Any exception stops the whole run; result keeps the domains completed before it.
            LOGGER.log(Level.SEVERE, "Exception in executeReport method :: " + e.getMessage(), e);
        }
        // Keyed by domain name, so when several reports cover the same domain, only the last
        // report's generation id for that domain remains.
        return result;
    }
}
