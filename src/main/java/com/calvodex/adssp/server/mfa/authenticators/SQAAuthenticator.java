/*
 * Implements the security question and answer factor for multi-factor authentication on top of
 * persistence tables keyed by policy id and login id. Admins set counts and length limits per
 * policy through queAnsPolicy and edit the policy's question table through updateQuestionDetails.
 * Users enroll when doEnrollmentAction runs validate and then register, which stores each answer
 * hashed or as plain text through addAnswer. At sign-in doAuthenticate calls setQueList once to
 * put QUESTION_LIST and QUE_SHOW_LIST into the session's MFA_PROPS, and validateSQA checks posted
 * answers against them before setting IS_ANSWERS_VERIFIED. handleBack drops that session state so
 * the next request rebuilds it.
 */
package com.calvodex.adssp.server.mfa.authenticators;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mfa.audit.MFAAudit;
import com.calvodex.adssp.server.security.ClientEncryptionHandler;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.util.CommonUtil;

import java.security.SecureRandom;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class SQAAuthenticator implements MultiFactAuthenticatorInterface
{
    /**
     * Shared logger; only disEnroll and getQuestionsCount write to it, while the other methods
     * print stack traces instead.
     */
    private static Logger logger = Logger.getLogger(SQAAuthenticator.class.getName());
    
    /**
     * Sets server settings for Questions and answers.
     * @param requestObject - JSON containing all the details of the setting to be stored in the database.
     * @param policyId - the Long value of the unique row identification of the policy.
     * @param operation - specifies whether we are adding or editing.
     * @return - the error message to be displayed
     */
    public static String queAnsPolicy(JSONObject requestObject, Long policyId, String operation){
        // Returns an empty string on success, otherwise the message of the exception that ended
        // the work. Most messages are resource keys, and setConfiguration turns any non-empty
        // result into an exception.
        String message="";
        ResourceBundleMgr.getInstance().getBundle(requestObject);
        try{
            Hashtable hash=new Hashtable();
            Integer totalQuestions=0;
            // Names of the six integer settings copied from the request into hash once they pass
            // validation.
            String qNo[]={"PRE_DEFINED_QUESTIONS","USER_DEFINED_QUESTIONS","QUES_MIN_LENGTH","QUES_MAX_LENGTH","ANS_MIN_LENGTH","ANS_MAX_LENGTH"};
            // When the request carries no counts, the defaults from the no-argument getQASettings
            // are used instead and none of the checks below run.
            if(requestObject.has("PRE_DEFINED_QUESTIONS")){
                int PRE_DEFINED_QUESTIONS=requestObject.getInt("PRE_DEFINED_QUESTIONS");
                int USER_DEFINED_QUESTIONS=requestObject.getInt("USER_DEFINED_QUESTIONS");
                int QUES_MIN_LENGTH=requestObject.getInt("QUES_MIN_LENGTH");
                int QUES_MAX_LENGTH=requestObject.getInt("QUES_MAX_LENGTH");
                int ANS_MIN_LENGTH=requestObject.getInt("ANS_MIN_LENGTH");
                int ANS_MAX_LENGTH=requestObject.getInt("ANS_MAX_LENGTH");
                // Predefined questions already stored for this policy; asking users for more than
                // exist is rejected. Because getQuestionsCount returns 0 when its query fails, any
                // positive PRE_DEFINED_QUESTIONS then fails here as well.
                int questionCount=(int)getQuestionsCount(policyId);
                if(questionCount<PRE_DEFINED_QUESTIONS) {
                	throw new Exception("INVALID PARAMS");
                }
                // The checks run in this order and the first failing one decides the message; for
                // example question lengths of min 10 and max 10 pass the positive check but fail
                // the min-below-max check, because equal bounds are rejected.
                if(QUES_MIN_LENGTH<=0 || QUES_MAX_LENGTH<=0 || ANS_MIN_LENGTH<=0 || ANS_MAX_LENGTH<=0 || PRE_DEFINED_QUESTIONS<0 || USER_DEFINED_QUESTIONS<0)
                {
                    throw new Exception("adssp.common.alert.enter_positive_no");
                }
                else if(PRE_DEFINED_QUESTIONS==0&&USER_DEFINED_QUESTIONS==0)
                {
                    throw new Exception("adssp_admin_policies_policy_config_alert_atleast_one_que_ans");
                }
                else if(QUES_MIN_LENGTH>=QUES_MAX_LENGTH)
                {
                    throw new Exception("adssp.admin.policies.policy_config.alert_min_que_less_max_que");
                }
                else if(ANS_MIN_LENGTH>=ANS_MAX_LENGTH)
                {
                    throw new Exception("adssp.admin.policies.policy_config.alert_min_ans_less_max_ans");
                }
                
                // Copies each setting into hash and sums only the two count fields into
                // totalQuestions; for example 3 predefined plus 1 user-defined gives 4.
                for(String str:qNo){
                    Integer value=requestObject.getInt(str);
                    if(str.equals("PRE_DEFINED_QUESTIONS")||str.equals("USER_DEFINED_QUESTIONS"))
                        totalQuestions+=value;
                    hash.put(str, value);
                }
            }
            else{
                hash=getQASettings();
            }
            // Adding creates the settings row and seeds the policy's question list; any other
            // operation value is handled as an edit.
            if(operation.equals("add")){
                addQASettings(policyId, hash);
            }
            else{

                // Counts the stored questions marked mandatory, comparing case-insensitively with
                // yes.
                ArrayList preDefinedList=getQuestionDetails(policyId);
                long mandatoryCount=0;
                for(int i=1;i<preDefinedList.size();i++){
                    JSONObject prop=(JSONObject)preDefinedList.get(i);
                    String mandatory=(String)prop.get("MANDATORY");
                    if(mandatory.equalsIgnoreCase("yes"))
                        mandatoryCount++;
                }
                // RANDOM_QUES is read back as text and parsed, so a non-numeric value ends in a
                // NumberFormatException whose message is returned. The edit is refused when more
                // questions would be shown than users answer: RANDOM_QUES 5 against 3 predefined
                // plus 1 user-defined fails, while -1 always passes. On the defaults path
                // totalQuestions stays 0.
                Integer randomQuesVal=Integer.parseInt(MFAUtil.getRequiredPCValue(policyId, "RANDOM_QUES", "SSPQASettings"));
                if(randomQuesVal>totalQuestions) {
                    throw new Exception("adssp.admin.server_settings.failed_to_save_stgs");
                }
                else if(((Integer)hash.get("PRE_DEFINED_QUESTIONS"))>=mandatoryCount)
                    setQASettings(policyId, hash);
                
            }
        }catch(Exception e){
            e.printStackTrace();
            message= e.getMessage();
        }
        return message;
    }
    /**
     * Populates the default server settings for Questions and answers.
     * @return - Hashtable containing all details.
     */
    private static Hashtable getQASettings(){
        // Fixed defaults used when a request omits the counts: 2 predefined, 0 user-defined, and
        // lengths from 5 to 255 for both questions and answers. These values meet the same rules
        // queAnsPolicy enforces, such as min below max and at least one question.
        Hashtable hash=new Hashtable();
        try{
            hash.put("PRE_DEFINED_QUESTIONS", 2);
            hash.put("USER_DEFINED_QUESTIONS",0);
            hash.put("QUES_MIN_LENGTH",5);
            hash.put("QUES_MAX_LENGTH",255);
            hash.put("ANS_MIN_LENGTH",5);
            hash.put("ANS_MAX_LENGTH",255);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return hash;
    }
    /** This method is used to get the QA Settings stored in the database.
     * @return-This method returns the QA settings in the database as JSONObject.
     */
    public static JSONObject getQASettings(Long policyId){
        // When the policy has no settings row only HIDE_ANSWER is present, so callers that call
        // getInt on the count keys get a JSONException; validate turns that into an error result
        // and isEnrolled into FALSE.
        JSONObject qaProps=new JSONObject();
        try {
            Row r;
            Criteria crit=new Criteria(Column.getColumn("SSPQASettings", "POLICY_ID"), policyId,0);
            DataObject obj=CommonUtil.getPersistence().get("SSPQASettings", crit);
            if(!obj.isEmpty()){
                r=obj.getRow("SSPQASettings");
                qaProps.put("PRE_DEFINED_QUESTIONS",(Object)r.get("PRE_DEFINED_QUESTIONS"));
                qaProps.put("USER_DEFINED_QUESTIONS",(Object)r.get("USER_DEFINED_QUESTIONS"));
                qaProps.put("QUES_MIN_LENGTH",(Object)r.get("QUES_MIN_LENGTH"));
                qaProps.put("QUES_MAX_LENGTH",(Object)r.get("QUES_MAX_LENGTH"));
                qaProps.put("ANS_MIN_LENGTH",(Object)r.get("ANS_MIN_LENGTH"));
                qaProps.put("ANS_MAX_LENGTH",(Object)r.get("ANS_MAX_LENGTH"));
                qaProps.put("DENY_DUP_ANS",(Object)r.get("DENY_DUP_ANS"));
                qaProps.put("DENY_WORD_FRM_QUE",(Object)r.get("DENY_WORD_FRM_QUE"));
                qaProps.put("DENY_USER_NAME_AS_ANS",(Object)r.get("DENY_USER_NAME_AS_ANS"));
                qaProps.put("PREVENT_MUL_BYTE_CHAR",(Object)r.get("PREVENT_MUL_BYTE_CHAR"));
                qaProps.put("RANDOM_QUES",(Object)r.get("RANDOM_QUES"));
            }
            // HIDE_ANSWER lives in the SSPSecurity table rather than SSPQASettings and is added
            // even when no QA row exists.
            qaProps.put("HIDE_ANSWER", MFAUtil.getRequiredPCValue(policyId,"HIDE_ANSWER","SSPSecurity"));
        } catch(Exception e) {
            e.printStackTrace();
        }
        return qaProps;
    }
    /** This method is used to get the QA Settings stored in the database.
     * @return-This method returns the QA settings in the database as JSONObject.
     */
    public static JSONObject getAdvancedQASettings(Long policyId){
        // Unlike getQASettings, every column of the settings row is copied under its own name,
        // since row.getColumns lists them all.
        JSONObject qaSettings = new JSONObject();
        try{
            Criteria crit=new Criteria(Column.getColumn("SSPQASettings", "POLICY_ID"), policyId,0);
            DataObject dataObject = CommonUtil.getPersistence().get("SSPQASettings",crit);
            Row row = dataObject.getFirstRow("SSPQASettings");
            if(row != null) {
                List columnList = row.getColumns();
                Long totalQe = 0L;
                for(int j=0; j<columnList.size(); j++) {
                    String column = (String)columnList.get(j);
                    qaSettings.put(column, (Object)row.get(column));
                }
                // NO_OF_QUES is the sum of the two count columns, e.g. 2 predefined and 1
                // user-defined give 3; the casts expect both columns to hold Integer values.
                totalQe = new Long((int)row.get("PRE_DEFINED_QUESTIONS") + (int)row.get("USER_DEFINED_QUESTIONS"));
                qaSettings.put("NO_OF_QUES", totalQe);
            }
            // The criteria variable is reused for the security table, from which only the answer
            // display and two-way storage flags are added.
            crit=new Criteria(Column.getColumn("SSPSecurity", "POLICY_ID"), policyId,0);
            dataObject = CommonUtil.getPersistence().get("SSPSecurity", crit);
            row = dataObject.getFirstRow("SSPSecurity");
            if(row != null) {
                qaSettings.put("HIDE_ANSWER", (Object)row.get("HIDE_ANSWER"));
                qaSettings.put("ENCRYPT_TWO_WAY", (Object)row.get("ENCRYPT_TWO_WAY"));
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return qaSettings;
    }
    /**
     * Stores the QA Settings in the database.
     * @param hash - Hashtable containing all the setting details.
     */
    public static void addQASettings(Long policyId,Hashtable hash){
        // Writes one SSPQASettings row whose columns are exactly the keys in hash plus POLICY_ID,
        // so every key must be a column name of that table.
        try{
            DataObject obj=CommonUtil.getPersistence().constructDataObject();
            Enumeration e;
            Row r=new Row("SSPQASettings");
            r.set("POLICY_ID", policyId);
            for(e=hash.keys();e.hasMoreElements();){
                String key=(String)e.nextElement();
                r.set(key, hash.get(key));
            }
            obj.addRow(r);
            CommonUtil.getPersistence().add(obj);
            // Seeding runs only after the settings insert; if the insert throws, the catch below
            // also skips seeding.
            addQuestionDetails(policyId);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    public static void addQuestionDetails(Long pId){
        try
        {
            // Seeding happens only for a policy with no questions yet, so calling this again
            // leaves an existing question list unchanged.
            Criteria c=new Criteria(Column.getColumn("SSPSecretQues","POLICY_ID"),pId,0);
            DataObject o=CommonUtil.getPersistence().get("SSPSecretQues",c);
            if(o.isEmpty()){
                DataObject obj=CommonUtil.getPersistence().constructDataObject();
                // A null criteria reads every built-in question; only its text is copied, so the
                // new rows get no QUESTION_ID or MANDATORY value from this code.
                o=CommonUtil.getPersistence().get("SSPBuildInQ",(Criteria)null);
                for(Iterator it=o.getRows("SSPBuildInQ");it.hasNext();){
                    Row buildInQRow=(Row)it.next();
                    Row newRow=new Row("SSPSecretQues");
                    newRow.set("POLICY_ID",pId);
                    newRow.set("QUESTION_TEXT",(String)buildInQRow.get("QUESTION_TEXT"));
                    obj.addRow(newRow);
                }
                // The insert goes through the lite persistence handle, unlike the other writes in
                // this class, which use getPersistence.
                CommonUtil.getPersistenceLite().add(obj);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Updates the existing QA Settings details in the database.
     * @param hash - Hashtable containing all the setting details.
     */
    public static void setQASettings(Long policyId,Hashtable hash){
        try{
            // Keys not present in hash keep their stored values, since only the given columns are
            // set on the existing row.
            Criteria crit=new Criteria(Column.getColumn("SSPQASettings", "POLICY_ID"), policyId,0);
            DataObject obj=CommonUtil.getPersistence().get("SSPQASettings", crit);
            // If a settings row exists it is updated in place; otherwise the else branch inserts
            // one through addQASettings, which also seeds the policy's questions.
            if(!obj.isEmpty()){
                Row r=obj.getRow("SSPQASettings");
                Enumeration e;
                for(e=hash.keys();e.hasMoreElements();){
                    String key=(String)e.nextElement();
                    r.set(key, hash.get(key));
                }
                obj.updateRow(r);
                CommonUtil.getPersistence().update(obj);
            }
            else
                addQASettings(policyId, hash);
                
        }
        catch(Exception e){
        	e.printStackTrace();
        }
    }
    /**
     * Retrieves the pre-defined question details of a policy, or the built-in questions when the policy id is 0.
     * @param pId - the policy id.
     * @return - ArrayList of JSONObject containing details about a particular question.
     */
    public static ArrayList getQuestionDetails(Long pId){
        // Each entry is a JSONObject with QUESTION_ID, QUESTION_TEXT, QUESTION_TYPE always
        // PreDefined, and MANDATORY; on a failure the entries read so far are returned.
        ArrayList list=new ArrayList();
        Connection connection=null;
        DataSet dataSet=null;
        try{
            String tN="SSPSecretQues";
            Criteria crit=new Criteria(Column.getColumn(tN, "POLICY_ID"), pId, 0);
            // Policy id 0 switches to the built-in table with no filter, so the list then holds
            // the stock questions rather than a policy's copy of them.
            if(pId.longValue()==0)
            {
                crit=null;
                tN="SSPBuildInQ";
            }
            // Uses a raw query through RelationalAPI on its own connection instead of the
            // persistence layer, which is why the data set and connection are closed in the
            // finally block; rows are ordered by QUESTION_ID.
            SelectQueryImpl sq=new SelectQueryImpl(Table.getTable(tN));
            sq.addSelectColumn(Column.getColumn(tN, "*"));
            sq.setCriteria(crit);
            sq.addSortColumn(new SortColumn(Column.getColumn(tN,"QUESTION_ID"),true));
            RelationalAPI relApi=RelationalAPI.getInstance();
            connection=relApi.getConnection();
            dataSet=relApi.executeQuery(sq,connection);
            JSONObject prop;
            while(dataSet.next()){
                prop=new JSONObject();
                prop.put("QUESTION_ID",dataSet.getLong("QUESTION_ID"));
                prop.put("QUESTION_TEXT",dataSet.getString("QUESTION_TEXT"));
                prop.put("QUESTION_TYPE","PreDefined");
                // The built-in table is not read for MANDATORY; built-in entries are always
                // reported as No.
                if(pId.longValue()!=0){
                    prop.put("MANDATORY",dataSet.getString("MANDATORY"));
                }
                else{
                    prop.put("MANDATORY","No");
                }
                list.add(prop);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        } finally {
            // Each close has its own try so that a failure closing the data set still lets the
            // connection close.
            if(dataSet != null) {
                try {
                    dataSet.close();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
            if(connection != null) {
                try {
                    connection.close();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }
    public static ArrayList getUsedQuestions(Long policyId){
        // Returns the distinct ids of this policy's questions that at least one user has an answer
        // row for.
        ArrayList list = new ArrayList();
        try{
            // All answer mappings are loaded with one read and then filtered in memory for each
            // question of the policy.
            DataObject o = CommonUtil.getPersistence().get("SSPBuildInQAMap",(Criteria)null);
            Criteria crit=new Criteria(Column.getColumn("SSPSecretQues", "POLICY_ID"), policyId, 0);
            DataObject obj = CommonUtil.getPersistence().get("SSPSecretQues",crit);
            if(!obj.isEmpty()){
                for(Iterator it=obj.getRows("SSPSecretQues");it.hasNext();){
                    Row r=(Row)it.next();
                    Long qId=(Long)r.get("QUESTION_ID");
                    crit=new Criteria(Column.getColumn("SSPBuildInQAMap", "QUESTION_ID"), qId, 0);
                    Row r1=o.getRow("SSPBuildInQAMap",crit);
                    // An id is kept only when a mapping row exists, and at most once.
                    if(r1!=null&&!list.contains(qId))
                    {
                        list.add(qId);
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return list;
    }
    public static void updateQuestionDetails(JSONObject questionDetails, Long policyId) throws Exception{
        // Expects OLD_QUESTION_DETAILS as an object keyed by question id strings, each holding
        // QUESTION_TEXT and IS_MANDATORY, and NEW_QUESTIONS_ARRAY as an array of objects of the
        // same shape; a null or empty object does nothing.
        if(questionDetails != null && questionDetails.length() > 0) {
            JSONObject existingQuestionDetails = questionDetails.getJSONObject("OLD_QUESTION_DETAILS");
            JSONArray newQuestionDetails = questionDetails.getJSONArray("NEW_QUESTIONS_ARRAY");
            int mandatoryCount=0;
            // Nothing changes unless kept plus new questions reach the policy's
            // PRE_DEFINED_QUESTIONS; with 3 required, 2 kept and 0 new, the method returns
            // silently. getQASettings makes getInt throw out of this method when the policy has no
            // settings row.
            int totalCount= existingQuestionDetails.length() + newQuestionDetails.length(); 
            int predef = getQASettings(policyId).getInt("PRE_DEFINED_QUESTIONS");
            if(totalCount>= predef) {	
            if(existingQuestionDetails.length() > 0) {
                Iterator iterator = existingQuestionDetails.keys();
                // qIds collects the kept question ids, plus TEMP_QUES_ID when given, and drives
                // both the delete and the reload below.
                ArrayList qIds = new ArrayList();
                while(iterator.hasNext()) {
                    String key = (String)iterator.next();
                    qIds.add(Long.valueOf(key))  ; 
                }
                if(questionDetails.has("TEMP_QUES_ID")) {
                    qIds.add(Long.valueOf(questionDetails.getLong("TEMP_QUES_ID")));
                }
                Criteria crit = new Criteria(Column.getColumn("SSPSecretQues", "QUESTION_ID"), qIds.toArray(), 9);
                Criteria policyCriteria = new Criteria(Column.getColumn("SSPSecretQues", "POLICY_ID"), policyId, 0);
                // The delete runs first, using the first criteria on the id list joined with the
                // policy; the reload then fetches the policy's rows matched by the second criteria
                // so their text and flag can be rewritten.
                CommonUtil.getPersistence().delete(crit.and(policyCriteria));
                crit = new Criteria(Column.getColumn("SSPSecretQues", "QUESTION_ID"), qIds.toArray(), 8);
                DataObject obj = CommonUtil.getPersistence().get("SSPSecretQues", crit.and(policyCriteria));
                if(!obj.isEmpty()){
                    Iterator rowIterator =obj.getRows("SSPSecretQues");
                    while(rowIterator.hasNext()){
                        Row row = (Row)rowIterator.next(); 
                        String questionId = Long.toString((long)row.get("QUESTION_ID"));
                        // Rows whose id is absent from OLD_QUESTION_DETAILS, such as TEMP_QUES_ID,
                        // are passed to updateRow unchanged and add nothing to mandatoryCount.
                        if(existingQuestionDetails.has(questionId)){
                            JSONObject questionDetail = existingQuestionDetails.getJSONObject(questionId);
                            if(questionDetail.optBoolean("IS_MANDATORY", false)){
                                mandatoryCount++; 
                            }
                            row.set("QUESTION_TEXT", questionDetail.optString("QUESTION_TEXT", null));
                            // MANDATORY is stored as the string Yes or No, which getMandatoryCount
                            // and getQuestionList compare against.
                            row.set("MANDATORY", questionDetail.optBoolean("IS_MANDATORY") ? "Yes" : "No"); 
                        }
                        obj.updateRow(row);
                    }
                }
                CommonUtil.getPersistence().update(obj);
            } 
            if(newQuestionDetails.length() > 0) {
                Row questionRow = null;
                DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
                // New questions get POLICY_ID, text and the mandatory flag only; no QUESTION_ID is
                // set here.
                for(int i=0 ; i<newQuestionDetails.length(); i++) {
                    JSONObject questionDetail = newQuestionDetails.getJSONObject(i);
                    if(questionDetail.optBoolean("IS_MANDATORY", false)) {
                        mandatoryCount++;
                    }
                    questionRow = new Row("SSPSecretQues");
                    questionRow.set("POLICY_ID", policyId);
                    questionRow.set("QUESTION_TEXT", questionDetail.optString("QUESTION_TEXT", null));
                    questionRow.set("MANDATORY", questionDetail.optBoolean("IS_MANDATORY") ? "Yes" : "No");
                    dataObject.addRow(questionRow);
                }
                CommonUtil.getPersistence().add(dataObject);
            }  
            // RANDOM_QUES is raised to the number of mandatory questions when it is lower; for
            // example RANDOM_QUES 2 with 3 mandatory questions becomes 3, while -1 is left alone.
            int randomQue = Integer.parseInt(MFAUtil.getRequiredPCValue(policyId,"RANDOM_QUES","SSPQASETTINGS"));
            if(randomQue!=-1 && randomQue < mandatoryCount)
                MFAUtil.setRequestedPCValues(policyId,"SSPQASettings",new JSONObject().put("RANDOM_QUES", mandatoryCount));
            }
        }
    }
    public static ArrayList getMandatoryCount(Long policyId){
        // Returns the ids of the policy's questions whose MANDATORY is Yes; callers use the list's
        // size and membership.
        ArrayList manIds=new ArrayList();
        try{            
            Criteria c=new Criteria(Column.getColumn("SSPSecretQues", "MANDATORY"),"Yes", 0,false);
            c=c.and(new Criteria(Column.getColumn("SSPSecretQues", "POLICY_ID"), policyId, 0));
            DataObject stQuesDataObject = CommonUtil.getPersistence().get("SSPSecretQues",c);
            if(!stQuesDataObject.isEmpty()){
                Iterator iterator = stQuesDataObject.getRows("SSPSecretQues");
                while(iterator.hasNext()){
                    Row row = (Row)iterator.next();
                    manIds.add((Long)row.get("QUESTION_ID"));
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return manIds;
    }
    public static boolean deleteUserQuestions(Long loginId)
    {
        try{
                    	
            // Removes every predefined and custom answer of the user and then the user's
            // enrollment record for this authenticator; returns true only when all three calls
            // finish without an exception.
            Criteria preCrit = new Criteria(Column.getColumn("SSPBuildInQAMap","USER_LOGIN_ID"), loginId, 0,false);
            CommonUtil.getPersistence().delete(preCrit);
            Criteria userCrit = new Criteria(Column.getColumn("SSPCustomQAMap","USER_LOGIN_ID"), loginId, 0,false);
            CommonUtil.getPersistence().delete(userCrit);
            EnrollmentHandler.removeRegistered(loginId, MFAConfigurationHandler.SQA_VERIFICATION_ID);
            return true;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Records the answer in the database.
     * @param answer - the answer to be stored.
     * @param row - the Row object to be modified with the answer
     */
    public static void addAnswer(Long policyId, String answer, Row row)
    {
        try{
            // ENCRYPT_TWO_WAY 1 keeps the answer in ANSWER_TWO_WAY with an empty SALT;
            // verifyAnswers relies on that empty salt to choose the plain comparison.
            String twoWay = MFAUtil.getRequiredPCValue(policyId, "ENCRYPT_TWO_WAY","SSPSecurity");
            if(twoWay.equals("1")){
                row.set("ANSWER_TWO_WAY",answer);
                row.set("SALT","");
                row.set("ANSWER_TEXT","");
            }
            else{
                // Otherwise the current time in milliseconds is the salt, and the answer is hashed
                // twice with the policy's algorithm, once as typed and once lower-cased, so
                // verifyAnswers can check either case mode against the same row. ALGORITHM is
                // stored so later checks use the algorithm that was in force at enrollment.
                String salt=String.valueOf(System.currentTimeMillis());
                String algorithm=MFAUtil.getAlgorithm(policyId);                
                row.set("ALGORITHM",algorithm);
                row.set("ANSWER_TEXT",AuthUtil.getEncryptedPassword(answer,salt,algorithm));
                row.set("ANSWER_TEXT_CASE_INSENSITIVE",AuthUtil.getEncryptedPassword(answer.toLowerCase(),salt,algorithm));
                //this column is used to verify the answer case-insensitively

                row.set("SALT",salt);
                row.set("ANSWER_TWO_WAY","");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Stores the questions and answers selected by user to the database.
     * @param ansProp - map of question id to the answer given by the user.
     * @param loginId - Long value specifying the unique login identification of the user.
     */
    public static void addBuildInQA(Long loginId,Long policyId,HashMap ansProp){
        try{
            // One data object collects a row per entry of ansProp, whose keys must be Long
            // question ids and values String answers, as register builds them, and all rows are
            // written with a single update call.
            DataObject obj=CommonUtil.getPersistence().constructDataObject();
            if(obj.isEmpty()){
                Set st = ansProp.keySet();
                for(Iterator itr = st.iterator();itr.hasNext();)
                {
                    Long qId = (Long)itr.next();
                    Row r = new Row("SSPBuildInQAMap");
                    r.set("USER_LOGIN_ID", loginId);
                    r.set("QUESTION_ID", qId);
                    addAnswer(policyId,(String)ansProp.get(qId),r);
                    obj.addRow(r);
                }
                CommonUtil.getPersistence().update(obj);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Stores the questions and answers defined by user to the database.
     * @param qaList - list of Properties holding the question and answer defined by the user.
     * @param loginId - Long value specifying the unique login identification of the user.
     */
    public static void addCustomQA(Long loginId, Long policyId, ArrayList qaList){
        try{
            // Each Properties entry supplies Q_TEXT and A_TEXT; custom rows hold the question text
            // itself instead of a question id.
            DataObject obj=CommonUtil.getPersistence().constructDataObject();
            if(obj.isEmpty()){
                for(int i=0;i<qaList.size();i++){
                    Properties p = (Properties)qaList.get(i);
                    Row r = new Row("SSPCustomQAMap");
                    r.set("USER_LOGIN_ID",loginId);
                    r.set("QUESTION_TEXT",p.get("Q_TEXT"));
                    addAnswer(policyId,(String)p.get("A_TEXT"),r);
                    obj.addRow(r);
                }
                CommonUtil.getPersistence().update(obj);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Adds the question and answer chosen by the user into the database.
     * @param loginId - The unique login identification of the user.
     * @param policyId - Id of the policy to which the user belongs.
     * @param requestObject - JSON object containing the question and answer chosen by the user.
     */
    public static void register(Long loginId,Long policyId,JSONObject requestObject) throws Exception{
        
    	// QA_REG_DATA is client-encrypted JSON which, after decryption, holds parallel arrays
    	// matched by position: manQuest with manAns, preQuest with preAns, and userQues with
    	// userAns.
    	JSONObject qaRegData = new JSONObject(ClientEncryptionHandler.getPlainText(requestObject.optString("QA_REG_DATA","")));
        JSONArray mQIds = qaRegData.optJSONArray("manQuest");
        JSONArray pqIds = qaRegData.optJSONArray("preQuest");
        // The LinkedHashMap keeps question order, and a preQuest id that also appears in manQuest
        // overwrites the earlier answer; for example id 7 in both arrays ends with the preAns
        // text.
        LinkedHashMap<Long,String> buildInQA = new LinkedHashMap<Long, String>();
        if(mQIds != null){
            JSONArray manAnsArray = qaRegData.optJSONArray("manAns");
            for(int i=0;i<mQIds.length();i++)
            {
                // manAnsArray needs at least as many entries as mQIds, since a missing element
                // makes getString throw and end registration before anything is deleted.
                buildInQA.put(mQIds.getLong(i),manAnsArray.getString(i));
            }
        }
        if(pqIds != null){
            JSONArray preAnsArray = qaRegData.optJSONArray("preAns");
            for(int i=0;i<pqIds.length();i++)
            {
                buildInQA.put(pqIds.getLong(i),preAnsArray.getString(i));
            }
        }
        
        JSONArray userQuesArray = qaRegData.optJSONArray("userQues");
        // Returns an arraylist of property objects
        ArrayList qaList = new ArrayList();
        if(userQuesArray!=null){
            JSONArray userAnsArray = qaRegData.optJSONArray("userAns");
            for(int i=0;i<userQuesArray.length();i++)
            {
               Properties p = new Properties();
               p.put("Q_TEXT",userQuesArray.getString(i));
               p.put("A_TEXT",userAnsArray.getString(i));
               qaList.add(p);
            }
        }

        // Old answers are deleted only when there is something new to store, so an empty
        // submission keeps the previous answers; deleteUserQuestions also removes the enrollment
        // record, which the last line records again.
        if( !(buildInQA.isEmpty() && qaList.isEmpty()) ) {
        	deleteUserQuestions(loginId);
        }
        if(!buildInQA.isEmpty()) {
        	addBuildInQA(loginId,policyId,buildInQA);
        }
        if(!qaList.isEmpty())
        {
        	addCustomQA(loginId,policyId,qaList);
        }
        // The enrollment time is recorded whether or not any answers were submitted.
        EnrollmentHandler.register(loginId,MFAConfigurationHandler.SQA_VERIFICATION_ID,System.currentTimeMillis()) ;
    }
    /**
     * Gets the question corresponding to a particular question id.
     * @param quesList - the arraylist containing all pre-defined questions from database.
     * @param qId - the Long value specifying the question id.
     * @return - the String value question.
     */
    public static String getQuestion(ArrayList quesList,Long qId){
        JSONObject prop;
        Long quesId;
        // Linear scan by id; returns an empty string when no entry matches and null when the
        // matching entry has no text.
        String que="";
        try{
            for(int i=0;i<quesList.size();i++){
                prop=(JSONObject)quesList.get(i);
                quesId=prop.getLong("QUESTION_ID");
                if(quesId.equals(qId)){
                    que= prop.optString("QUESTION_TEXT", null);
                    break;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return que;
    }
    /**
     * Checks whether the answer contains double byte character.
     * @param str - the String value answer
     * @return - false if the answer contains multibyte character else true.
     */
    public static boolean isValidMultiByteChar(String str){
        // Rejects any character above 127, that is anything outside ASCII; for example café fails
        // on é, while plain letters, digits and punctuation pass.
        for (int i=0;i<str.length();i++){
            if(str.charAt(i)>127)
                return false;
        }
        return true;
    }
    /**
     * Validates all the user choices and returns any error status.
     * @param ansArray - JSONArrray listing all the answer added by the user.
     * @param quesArray - JSONArray listing all the question chosen by the user.
     * @param prop - Property object containing all the properties of the QA server settings.
     * @param preDefQues - the arraylist containing the pre-defined questions.
     * @param result - JSON object containing the success or failure status code and message to be displayed.
     * @param rb
     * @param uniqueQuesList
     * @return - flag set true if all the conditions are satisfied else false.
     * @throws Exception
     */
    private static Boolean validateQA(JSONArray ansArray,JSONArray quesArray,Properties prop,ArrayList preDefQues,JSONObject result, ADSSPResourceBundle rb, List uniqueQuesList) throws Exception{
        // Each answer is checked by index against, in order: username as answer, non-ASCII
        // characters, custom question length, answer length, answer equal to a question word, and
        // a question already used. Most failures end the loop at once; result gets STATUS error
        // with a message key or formatted text, or an empty STATUS when everything passes.
        String errorStatus="";
        String errorMessage="";
        Boolean isValid=true;
        String preventMulByteChar = (String)prop.get("preventMulByteChar");
        String denyUsernameAsAns = (String)prop.get("denyUsernameAsAns");
        String userName = (String)prop.get("userName");
        for(int i=0;i<quesArray.length();i++)       {
            // Answers are paired with questions by index, so ansArray needs at least as many
            // entries as quesArray or getString throws.
            int preAnsLen = ansArray.getString(i).length();
            int minAnsLen = (int)prop.get("minAnsLen");
            int maxAnsLen = (int)prop.get("maxAnsLen");
            // The username comparison ignores case; for example user jdoe answering JDoe is
            // rejected.
            if("1".equals(denyUsernameAsAns) && ansArray.getString(i).equalsIgnoreCase(userName))
            {
                errorStatus="error";
                errorMessage="adssp_domain_user_reset_qa_dont_use_username_ans";
                isValid=false;
                break;
            }
            if("1".equals(preventMulByteChar)){    

               if (!isValidMultiByteChar(ansArray.getString(i))){
                  errorStatus="error";
                  errorMessage="adssp_domain_user_reset_qa_sel_ques_alert_double_byte";
                  isValid=false;
                  break;
                }
            }
            // A null preDefQues marks custom questions, whose own text is length-checked and then
            // compared as typed.
            if(preDefQues==null){
                int quesLen = quesArray.getString(i).length();
                int minQuesLen = (int)prop.get("minQuesLength");
                int maxQuesLen = (int)prop.get("maxQuesLength");
                if(quesLen<minQuesLen||quesLen>maxQuesLen){
                    errorStatus= "error";
                    errorMessage=MessageFormat.format(rb.getString("adssp.enrollment.sec_qa.alert_the_ques_should_between_to_chars_long"), minQuesLen, maxQuesLen);
                    isValid=false;
                    break;
                }
            }

            // Length bounds are inclusive; with min 5 and max 255 an answer of 5 characters passes
            // and one of 4 fails with the message formatted with 5 and 255.
            if(preAnsLen<minAnsLen||preAnsLen>maxAnsLen){
                errorStatus="error";
                errorMessage=MessageFormat.format(rb.getString("adssp.enrollment.sec_qa.alert_the_ans_should_between_to_chars_long"), minAnsLen, maxAnsLen);
                isValid=false;
                break;
            }
            String que;
            if(preDefQues==null){
                que=quesArray.getString(i);
            }
            else{
                // For predefined questions the id is looked up in preDefQues and the stored text
                // is a resource key, translated with rb before the word and duplicate checks.
                que = getQuestion(preDefQues,Long.valueOf(quesArray.getLong(i)));
                que=rb.getString(que);
            }
            // The question is split on single spaces and each word compared case-insensitively
            // with the whole answer; for example the question What is your pet name rejects the
            // answer Pet but not my pet.
            if("1".equalsIgnoreCase(prop.getProperty("denyWords"))){
                for(String word : que.split(" ")){
                    if(word.equalsIgnoreCase(ansArray.getString(i))){
                        errorStatus= "error";
                        errorMessage= "adssp.enrollment.sec_qa.alert_dont_use_qwords";
                        isValid=false;
                        break;
                    }
                }
            }
            // uniqueQuesList is shared across the calls from validate, so the same question text
            // picked in two groups is also caught; text is trimmed before it is compared and
            // stored.
            if(uniqueQuesList.contains(que.trim())){
                errorStatus= "error";
                errorMessage= "adssp_domain_user_reset_qa_sel_ques_alert_same_ques";
                isValid=false;
                break;
            }
            else{
                uniqueQuesList.add(que.trim());
            }
        }
        result.put("STATUS",errorStatus);
        result.put("MESSAGE",errorMessage);
        return isValid;
    }   
    /**
     * Checks unique answers and returns any error status.
     * @param answers - array list of all the answers
     * @param result - JSON object containing the success or failure status code and message to be displayed.
     * @return - flag set true if any answer is repeated else false.
     * @throws Exception
     */
    private static Boolean isDuplicateAnsExist(String[] answers,JSONObject result)throws Exception{
        // Compares every pair once, case-sensitively; answers Blue, red, blue pass, while Blue,
        // red, Blue fail on the first and third.
        for(int i=0; i<answers.length-1; i++){
            for(int j=i+1; j<answers.length; j++){
                if(answers[i].equals(answers[j])){
                    result.put("STATUS","error");
                    result.put("MESSAGE","adssp.enrollment.sec_qa.use_different_ans");
                    return true;
                }
            }
        }
        return false;   
    }
    /**
     * Validates all the questions and answers added by the user and puts any status
     * error into the result.
     * @param requestObject - JSON object containing all the question and answers to be validated.
     * @param result - JSON object that receives the status and message to be displayed.
     */
    public static void validate(Long policyId,JSONObject requestObject, JSONObject result) throws Exception{
        // Starts as success; a failing validateQA or duplicate check returns early with its own
        // result, and any exception, including the count checks below, turns the result into error
        // with a localized failure text.
        String errorStatus="success";
        String errorMessage="adssp.common.text.success";
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
        try{
    		ArrayList preDefinedList = getQuestionDetails(policyId);
            ArrayList uniqueQuesList = new ArrayList();
            JSONObject qaProps = getQASettings(policyId);
            int preQues = qaProps.getInt("PRE_DEFINED_QUESTIONS");
            int userQues = qaProps.getInt("USER_DEFINED_QUESTIONS");
            int minQuesLength = qaProps.getInt("QUES_MIN_LENGTH");
            int maxQuesLength = qaProps.getInt("QUES_MAX_LENGTH");
            int minAnsLength = qaProps.getInt("ANS_MIN_LENGTH");
            int maxAnsLength = qaProps.getInt("ANS_MAX_LENGTH");
            String dupAns = qaProps.optString("DENY_DUP_ANS", null);
            String denyWords = qaProps.optString("DENY_WORD_FRM_QUE", null);
            String preventMulByteChar = qaProps.optString("PREVENT_MUL_BYTE_CHAR", null);
            String denyUsernameAsAns = qaProps.optString("DENY_USER_NAME_AS_ANS", null);
			// The enrollment token in the session supplies the login name for the
			// username-as-answer rule; without the session or token this throws and validation
			// ends in error.
			String userName = ((EnrollmentToken)((HttpSession)requestObject.get("SESSION")).getAttribute("ENROLLMENT_TOKEN")).getLoginName();
			JSONObject qaRegData = new JSONObject(ClientEncryptionHandler.getPlainText(requestObject.optString("QA_REG_DATA","")));
	        JSONArray mQIds = qaRegData.optJSONArray("manQuest");
	        JSONArray pqIds = qaRegData.optJSONArray("preQuest");
            JSONArray userQuesArray = qaRegData.optJSONArray("userQues");
            int manQues = mQIds!=null ? mQIds.length():0;
            // The expected answer total is the larger of the predefined count and the number of
            // mandatory ids sent, plus the user-defined count; with 3 predefined, 1 mandatory id
            // and 2 user-defined, 5 answers are expected.
            int totalNoOfQuestions = (preQues>manQues?preQues:manQues) + userQues;
            List allAns = new ArrayList();
            Properties prop=new Properties();
            prop.put("minAnsLen",minAnsLength);
            prop.put("maxAnsLen",maxAnsLength);
            prop.put("denyWords",denyWords);
            prop.put("preventMulByteChar", preventMulByteChar);
            prop.put("denyUsernameAsAns", denyUsernameAsAns);
            prop.put("userName", userName);
            // With nothing submitted the status becomes failure but checking continues, and the
            // total-count check below then throws unless the expected total is zero.
            if(mQIds == null && pqIds == null && userQuesArray==null) {
                errorStatus="failure";
                errorMessage="adssp.common.text.failure";
           }
           // Choosing more predefined questions than the policy allows is reported through the
           // error path by throwing.
           if(pqIds!=null && pqIds.length()>preQues) {
        	   throw new Exception("number of admin defined questions constraints violated");
           }
            if(pqIds!=null && pqIds.length()>0) {
                // Every answer is gathered into allAns before its group is validated, so the total
                // and duplicate checks see all groups together.
                JSONArray preAnsArray = qaRegData.optJSONArray("preAns");
                for(int i=0; i < preAnsArray.length(); i++)
                    allAns.add(preAnsArray.getString(i));
                if(!validateQA(preAnsArray,pqIds,prop,preDefinedList,result,rb, uniqueQuesList))
                    return;
            }

            if(mQIds!=null)
            {
               JSONArray manAnsArray = qaRegData.optJSONArray("manAns");
               for(int i=0; i< manAnsArray.length(); i++)
                   allAns.add(manAnsArray.getString(i));
               // Mandatory questions use the same predefined list and the shared uniqueQuesList,
               // so choosing a mandatory question again among the optional ones is flagged as a
               // repeated question.
               if(!validateQA(manAnsArray,mQIds,prop,preDefinedList,result,rb, uniqueQuesList))
                   return;
            }

            if(userQuesArray!=null && userQuesArray.length()>userQues) {
                throw new Exception("number of user defined questions constraints violated");
            }
            
            if(userQuesArray!=null&&userQuesArray.length()>0){
                JSONArray userAnsArray = qaRegData.optJSONArray("userAns");
                for(int i=0; i< userAnsArray.length(); i++)
                allAns.add(userAnsArray.getString(i));
                // Question length limits are added to prop only here, since validateQA reads them
                // only for custom questions.
                prop.put("minQuesLength",minQuesLength);
                prop.put("maxQuesLength",maxQuesLength);
                if(!validateQA(userAnsArray,userQuesArray,prop,null,result,rb, uniqueQuesList))
                    return;
            }
            
            // Fewer answers than required, such as 4 when 5 are expected, fail here even if each
            // answer passed its own checks.
            if(allAns.size() != totalNoOfQuestions) {
            	throw new Exception("number of total questions constraints violated");
        	}
            String[] allAnsArr = (String[])allAns.toArray(new String[0]);
            // DENY_DUP_ANS 1 turns on the pairwise duplicate check across all groups at once.
            if(dupAns.equals("1")){
                if(isDuplicateAnsExist(allAnsArr,result))
                    return;
            }
        }catch(Exception e){
            errorStatus= "error";
            errorMessage= rb.getString("adssp.domain_user.enrollment.status_msg.failure");
            e.printStackTrace();
        }
        result.put("STATUS",errorStatus);
        result.put("MESSAGE",errorMessage);
    }
    /**
     * Populates a list of all the prefdefined questions.
     * @param loginId - the Long value specifying the unique login identification of the user.
     * @return - arraylist containing all the questions chosen by user.
     */
    public static ArrayList getQuestionList(Long loginId,JSONObject requestObject){
        ArrayList list=new ArrayList();
        try{
            // Question texts of predefined answers are resource keys, translated with the
            // application bundle for the request's LOCALE.
            ADSResourceBundle rb = I18N.getInstance().getBundle("adssp/ApplicationResources", (Locale)requestObject.get("LOCALE"));
            Criteria crit=new Criteria(Column.getColumn("SSPBuildInQAMap", "USER_LOGIN_ID"), loginId, 0);
            DataObject o=CommonUtil.getPersistence().get("SSPBuildInQAMap", crit);
            JSONObject prop;
            if(!o.isEmpty()){
                Row r,row;
                Long qId;
                for(Iterator it=o.getRows("SSPBuildInQAMap");it.hasNext();){
                    prop=new JSONObject();
                    r=(Row)it.next();
                    qId=(Long)r.get("QUESTION_ID");
                    // The question row is found by QUESTION_ID alone, one query per answered
                    // question; if the row is gone getFirstRow gives null, the exception ends the
                    // loop, and the entries built so far are returned.
                    crit=new Criteria(Column.getColumn("SSPSecretQues", "QUESTION_ID"), qId, 0);
                    DataObject dObj=CommonUtil.getPersistence().get("SSPSecretQues",crit);
                    row=dObj.getFirstRow("SSPSecretQues");
                    String qT=(String)row.get("QUESTION_TEXT");
                    String qText=rb.getString(qT);
                    prop.put("QUESTION_ID",qId);
                    prop.put("QUESTION_TEXT",qText);
                    prop.put("QUESTION_TYPE","PreDefined");
                    // IS_MANDATORY comes from the question's Yes or No flag, compared ignoring
                    // case.
                    prop.put("IS_MANDATORY", ((String)row.get("MANDATORY")).equalsIgnoreCase("Yes"));
                    list.add(prop);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return list;
    }
    /** This method is used to get the questions specific to a particular user.
     * @param loginId-The login id is used to uniquely identify a particular user.
     * @return-Returns the list of user specific questions in JSONObject.
     */
    public static ArrayList getLoginQuestions(Long loginId,JSONObject requestObject)
    {
        // Predefined questions come first, from getQuestionList, followed by the user's own
        // questions typed CustomDefined and never mandatory; QUESTION_TYPE later picks the answer
        // table in verifyAnswers.
        ArrayList questionList=new ArrayList();
        try{
            questionList = getQuestionList(loginId,requestObject);
            Criteria crit=new Criteria(Column.getColumn("SSPCustomQAMap", "USER_LOGIN_ID"),loginId,0);
            DataObject obj=CommonUtil.getPersistence().get("SSPCustomQAMap",crit);
            if(!obj.isEmpty()){
                Row r1;
                JSONObject prop;
                for(Iterator it=obj.getRows("SSPCustomQAMap",crit);it.hasNext();){
                    r1=(Row)it.next();
                    prop = new JSONObject();
                    prop.put("QUESTION_ID",(Object)r1.get("QUESTION_ID"));
                    prop.put("QUESTION_TEXT",(Object)r1.get("QUESTION_TEXT"));
                    prop.put("QUESTION_TYPE","CustomDefined");
                    prop.put("IS_MANDATORY", false);
                    questionList.add(prop);
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return questionList;
    }
    /** This method is used to get whether the user has defined any questions
     *  or not.
     * @param loginId-The login id is used to uniquely identify a particular user.
     * @return-Returns the boolean value specifying whether the user has defined any
     *  question or not.
     */
    public static Boolean isUserQuestionExist(Long loginId)
    {
        // A single query joins the login row to both answer tables, and the user counts as having
        // questions when either table returns a row.
        try{
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
            Join j = new Join(Table.getTable("AaaLogin"),Table.getTable("SSPBuildInQAMap"),new String[]{"LOGIN_ID"},new String[]{"USER_LOGIN_ID"},1);
            Join join = new Join(Table.getTable("AaaLogin"),Table.getTable("SSPCustomQAMap"),new String[]{"LOGIN_ID"},new String[]{"USER_LOGIN_ID"},1);
            sq.addSelectColumn(new Column(null,"*"));
            sq.addJoin(j);
            sq.addJoin(join);
            Criteria c = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"),(Object)loginId,0);
            sq.setCriteria(c);
            DataObject o=CommonUtil.getPersistence().get(sq);
            if(o.size("SSPBuildInQAMap")>0)
                return true;
            if(o.size("SSPCustomQAMap")>0)
                return true;
        } catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }
    /** This method is used to get if the given answer for a question is correct.
     * @param loginId-The login id is used to uniquely identify a particular user.
     * @param qId - The question id is used to get the particular question.
     * @param ansText - This contains the string of the given answer for that question.
     * @param tableName - It specifies if the question is user defined question
     * or it is pre defined question.
     * @return-Returns True if the given answer is correct else False.
     */
    public static boolean verifyAnswers(Long loginId, Long qId, String ansText, String tableName, Long policyId){
        // tableName is SSPBuildInQAMap or SSPCustomQAMap in the callers, both having USER_LOGIN_ID
        // and QUESTION_ID; only the first matching row is checked, and no row gives false.
        boolean status=false;
        try{
            String passwordColumn = "ANSWER_TEXT";
            Criteria crit=new Criteria(Column.getColumn(tableName, "USER_LOGIN_ID"), loginId,0);
            crit=crit.and(new Criteria(Column.getColumn(tableName, "QUESTION_ID"), qId,0));
            DataObject o=CommonUtil.getPersistence().get(tableName,crit);
            if(!o.isEmpty()){
                Row r=o.getFirstRow(tableName);
                String salt=(String)r.get("SALT");
                String algorithm=(String)r.get("ALGORITHM");
                String ansDBText ="";
                // When SQA_CASE_SENSITIVE is not 1, the input is lower-cased and compared with the
                // lower-cased hash if that column is filled; rows without it fall back to
                // ANSWER_TEXT, which holds the hash of the answer as typed.
                String caseSensitive = MFAUtil.getRequiredPCValue(policyId, "SQA_CASE_SENSITIVE","SSPQASettings");
                if(!caseSensitive.equals("1")) {
                    ansText = ansText.toLowerCase(); 
                    passwordColumn = r.get("ANSWER_TEXT_CASE_INSENSITIVE") != null && !"".equals((String)r.get("ANSWER_TEXT_CASE_INSENSITIVE")) ? passwordColumn+"_CASE_INSENSITIVE" : passwordColumn;
                }
                // An empty SALT marks a two-way row from addAnswer; otherwise the input is hashed
                // with the stored salt and algorithm and compared to the stored hash.
                if(!salt.equals("")){
                    ansDBText = (String)r.get(passwordColumn);
                    String encAnswer=AuthUtil.getEncryptedPassword(ansText,salt,algorithm);
                    if(encAnswer.equals(ansDBText))
                        status=true;
                }
                else {
                    // Two-way rows compare plain text, lower-casing both sides when matching
                    // ignores case; for example stored Paris matches input PARIS in that mode.
                    ansDBText=(String)r.get("ANSWER_TWO_WAY");
                    if(!caseSensitive.equals("1")) {
                        ansDBText = ansDBText.toLowerCase(); 
                    }
                    if(ansText.equals(ansDBText))
                        status=true;
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return status;
    }
    /** This method is used for verifying the right answer for a question.
     * @param questionId-The question id is used to get the particular question.
     * @param quesType - It specifies if the question is user defined question
     * or it is pre defined question.
     * @param ans - This contains the string of the given answer for that question.
     * @param loginId-The login id is used to uniquely identify a particular user.
     * @return-Returns True if the given answer is correct else False.
     */
    private static Boolean verifyAnswers(Long questionId, String quesType, String ans, Long loginId,Long policyId)
    {
        // CustomDefined, in any case, routes to SSPCustomQAMap and every other type to
        // SSPBuildInQAMap; a null type throws, is caught, and the answer counts as wrong.
        Boolean isValidAns=false;
        try{
            String tableName = "SSPBuildInQAMap";
            if(quesType.equalsIgnoreCase("CustomDefined"))
                tableName = "SSPCustomQAMap";
            isValidAns = verifyAnswers(loginId,questionId,ans,tableName,policyId);
        }catch(Exception e){
            e.printStackTrace();
        }
        return isValidAns;
    }

    public static Hashtable validateAnswer(Long loginId, Long policyId, JSONObject requestObject ,String disAllQ) throws Exception
    { Hashtable ret = new Hashtable();
      // Returns a table holding authenticated and statusMessage; statusMessage stays the
      // invalid-answer key unless blocking reports the account as blocked.
      Boolean authenticated = false;
      String statusMessage = "adssp.security.que.rp.ua.page.invalid.answer";
      try
      {   HttpSession session =(HttpSession) requestObject.get("SESSION");
          JSONObject mfaProps = (JSONObject)session.getAttribute("MFA_PROPS");
          JSONArray qSize = mfaProps.getJSONArray("QUESTION_LIST");
          JSONArray showList = mfaProps.getJSONArray("QUE_SHOW_LIST");
          // Ans is client-encrypted JSON, an array of answers matched by position to
          // QUE_SHOW_LIST.
          JSONArray ansAr = new JSONArray(ClientEncryptionHandler.getPlainText(requestObject.optString("Ans",null)));
          ArrayList checkQueId = new ArrayList();
          Boolean isValidAns = true;
          // Module blocking counts as enabled when the session has no flag for it.
          Boolean isModuleEnabled = session.getAttribute("IS_MODULE_BLOCKING_ENABLED")!=null?(Boolean)session.getAttribute("IS_MODULE_BLOCKING_ENABLED"):true; 
          // Stops at the first wrong answer; a question id repeated in the show list or already
          // recorded in SEC_QUE_ANSWERED also fails the whole attempt.
          for(int i = 0; i<showList.length() && isValidAns; i++ )
          {   JSONArray secQueAnswered = mfaProps.optJSONArray("SEC_QUE_ANSWERED");
              secQueAnswered = secQueAnswered == null ? new JSONArray() : secQueAnswered;
              ArrayList answered = CommonUtil.jsonArrayToArrayList(secQueAnswered);
              JSONObject queDetails = showList.getJSONObject(i);
              Long qId = queDetails.getLong("QUESTION_ID");
              String queType = (String)queDetails.optString("QUESTION_TYPE",null);
              if(checkQueId.contains(qId) || answered.contains(qId)){
                  isValidAns=false;
                  break;
              }
              checkQueId.add(qId);
              // optString gives an empty string when fewer answers than shown questions were sent,
              // which then fails the check.
              isValidAns = verifyAnswers(qId,queType,ansAr.optString(i),loginId,policyId);
              if(!isValidAns)
              {
                // Each wrong answer is audited with a status value that depends on whether module
                // blocking is on.
                MFAAudit.addMFAAccessAuthenticatorAudit(MFAConfigurationHandler.SQA_VERIFICATION_ID,"adssp.domain_user.enrollment.sec_q.heading",(isModuleEnabled?2:6),"adssp.login.tfa.audit_invalid_security_answer");
                break;
              }
          }
          if(isModuleEnabled)
          { JSONObject prop = MFAUtil.enrollBlocking(loginId,policyId,isValidAns,requestObject);
            authenticated = prop.optBoolean("STATUS");
            if(prop.optString("statusMsg").equals("adssp.security.que.rp.ua.page.account.blocked"))
            statusMessage = "adssp.security.que.rp.ua.page.account.blocked";   
          }
          else
          authenticated = isValidAns;
          // When all questions must be answered, an answer count that differs from QUESTION_LIST
          // fails the attempt even if every given answer was right; 3 questions with 2 answers
          // fails.
          if(disAllQ.equals("1") && ansAr.length()!=qSize.length())
          authenticated = false;
       }
      catch(Exception e)
      { authenticated = false;
        e.printStackTrace();
      }
      ret.put("authenticated",authenticated);
      ret.put("statusMessage",statusMessage);
      return ret;
    }
    /** This method is used for validating the answers given by the user.
     * @param loginId-The login id is used to uniquely identify a particular user.
     * @param policyId-Id of the policy to which the user belongs.
     * @param requestObject-It contains the information about the question answer given by the user.
     * @result-Returns the validation status and message in JSONObject.
     */
    public static void validateSQA(Long loginId, Long policyId, JSONObject requestObject, JSONObject result)
    {
        try{    
            Boolean authenticated=false;
            HttpSession session =(HttpSession) requestObject.get("SESSION");
            JSONObject mfaProps = (JSONObject)session.getAttribute("MFA_PROPS");
            String operation = mfaProps.optString("OPERATION",null);
            String isGina = mfaProps.optString("IS_GINA",null);
            JSONArray qList = mfaProps.getJSONArray("QUESTION_LIST");
            String isIdentityForced = "";
            // DIS_ALL_QUES 1 shows every question at once; 0 shows one question per request and
            // walks QUESTION_LIST until each has been answered.
            String disAllQ = MFAUtil.getRequiredPCValue(policyId, "DIS_ALL_QUES", "SSPQASettings");
            // validateAnswer runs the answer check and any blocking; this method then updates the
            // session state from its result.
            Hashtable status = validateAnswer(loginId,policyId,requestObject,disAllQ);
            authenticated = (Boolean)status.get("authenticated");
            String statusMsg = (String)status.get("statusMessage");
            // A blocked account is reported with the generic invalid-answer message, and the
            // thrown exception is caught below, so IS_ANSWERS_VERIFIED is not set.
            if(statusMsg.equals("adssp.security.que.rp.ua.page.account.blocked")){
                result.put("STATUS","FAILURE").put("MESSAGE","adssp.security.que.rp.ua.page.invalid.answer");
                throw new Exception(statusMsg);
            }
            if(!authenticated){
                result.put("STATUS","FAILURE");
                result.put("MESSAGE","adssp.security.que.rp.ua.page.invalid.answer");
            }
            // In one-at-a-time mode the question just answered is added to SEC_QUE_ANSWERED and
            // the first QUESTION_LIST entry not yet answered becomes the new single-entry show
            // list; returning there leaves IS_ANSWERS_VERIFIED unset. With questions 4, 9 and 12
            // and 4 answered, 9 is shown next; after 12 no entry remains and the flag is set.
            if(disAllQ.equals("0") && authenticated)
            {   JSONArray secQueAnswered = mfaProps.optJSONArray("SEC_QUE_ANSWERED");
                JSONArray queShowList = mfaProps.getJSONArray("QUE_SHOW_LIST");
                Long qId = queShowList.getJSONObject(0).getLong("QUESTION_ID");
                secQueAnswered = secQueAnswered == null ? new JSONArray() : secQueAnswered;
                ArrayList answered = CommonUtil.jsonArrayToArrayList(secQueAnswered);
                if(answered.isEmpty() || !answered.contains(qId))
                answered.add(qId);
                mfaProps.put("SEC_QUE_ANSWERED",answered);
                for(int i=0;i<qList.length();i++)
                {   String json = qList.get(i).toString();
                    JSONObject prop = new JSONObject(json);
                    // Entries are re-parsed from their string form, and the cast expects the id to
                    // come back as an Integer.
                    Long queId = new Long((int)prop.get("QUESTION_ID"));
                    if(!answered.contains(queId))
                    {  ArrayList showList = new ArrayList();     
                       showList.add(prop);
                       mfaProps.put("QUE_SHOW_LIST",showList);
                       return;
                    }
                }
            }
            // Set only when no further question remains; doAuthenticate reads this flag to finish
            // the factor.
            if(authenticated)
                mfaProps.put("IS_ANSWERS_VERIFIED",true);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    /** This method is used to get the id of the default "select a question"
     *  entry of the policy.
     * @param policyId-Id of the policy to which the user belongs.
     * @return-It returns the question id of the default question.
     */
    public static Long getDefaultQuestionId(Long policyId)
    {   Long resQId = new Long(0);
        // Returns 0 when the policy has no row whose text is the select-a-question key; with
        // several such rows the last one read wins.
        try{ 
            Criteria crit = new Criteria(Column.getColumn("SSPSecretQues","POLICY_ID"),policyId,0,false);
            crit = crit.and(Column.getColumn("SSPSecretQues","QUESTION_TEXT"),"adssp.xml.qadesign.alert_select_qn",0,false);
            DataObject obj=CommonUtil.getPersistence().get("SSPSecretQues",crit);
            for(Iterator it = obj.getRows("SSPSecretQues"); it.hasNext();)
            { Row r = (Row)it.next();
              resQId= (Long)r.get("QUESTION_ID");
            }    
        } catch(Exception e){
            e.printStackTrace();
        }   
        return resQId;
    }    
    /** This method is used for setting the question list to the HttpSession, so that
     * it can be persisted and  used in future.This method is invoked during the time of
     * verification for pre defined questions.
     * @param requestObject - JSON object holding the session of the user.
     */
    public static void setQueList(JSONObject requestObject)
    {
        try
        {   HttpSession session =(HttpSession) requestObject.get("SESSION");
            JSONObject mfaProps = (JSONObject)session.getAttribute("MFA_PROPS");
            Long policyId = mfaProps.getLong("POLICY_ID");
            Long loginId = mfaProps.getLong("LOGIN_ID");
            // Starts from all of the user's questions and may trim them to RANDOM_QUES entries.
            ArrayList questionList = getLoginQuestions(loginId,requestObject);
            int ranQue = Integer.parseInt(MFAUtil.getRequiredPCValue(policyId,"RANDOM_QUES", "SSPQASettings"));
            // Trimming happens only when RANDOM_QUES is positive and below the number of enrolled
            // questions; mandatory questions are always kept and optional ones removed at random.
            // RANDOM_QUES 3 with 2 mandatory and 3 optional removes 2 optional, leaving 3; with 4
            // mandatory and 1 optional the optional one goes and 4 remain.
            if(ranQue > 0 && ranQue < questionList.size()) {
                ArrayList MandatoryQList = new ArrayList();
                ArrayList nonMandatoryQList = new ArrayList();
                for(int i = 0; i < questionList.size();i++){
                    JSONObject jObj = (JSONObject)questionList.get(i);
                    if(jObj.optBoolean("IS_MANDATORY")) {
                        MandatoryQList.add(jObj);
                    }
                    else {
                        nonMandatoryQList.add(jObj);
                    }
                }
                // enrolledQues equals questionList.size, so remove is at least 1 inside this
                // branch.
                int enrolledQues = MandatoryQList.size() + nonMandatoryQList.size();
                int remove = enrolledQues > ranQue ? enrolledQues - ranQue : 0;
                if(remove >= nonMandatoryQList.size()) {
                    nonMandatoryQList.clear();
                }
                for(int i = 0; i< remove && nonMandatoryQList.size()>0; i++) {
                    SecureRandom r = new SecureRandom();
                    nonMandatoryQList.remove(r.nextInt(nonMandatoryQList.size()));
                }
                questionList.clear();
                questionList.addAll(MandatoryQList);
                questionList.addAll(nonMandatoryQList);
            }
            // QUESTION_LIST is the full set for this sign-in and QUE_SHOW_LIST the part shown now;
            // validateAnswer and validateSQA read both.
            mfaProps.put("QUESTION_LIST",questionList);
            ArrayList showList = new ArrayList();
            String disAllQ = MFAUtil.getRequiredPCValue(policyId, "DIS_ALL_QUES", "SSPQASettings");
            // Showing all questions reuses the same list; otherwise one entry is shown, picked at
            // random only when RANDOM_QUES is positive and else the first.
            if(disAllQ.equals("1"))
                showList = questionList;
            else if(questionList.size()>0)
            {   
                int index = 0; 
                if(ranQue > 0) {
                    SecureRandom r = new SecureRandom();
                    index = r.nextInt(questionList.size());
                }
                showList.add(questionList.get(index));
            }
            mfaProps.put("QUE_SHOW_LIST",showList);
        }
        catch(Exception e){
           e.printStackTrace();
        }
    }
    /**
     * Populates all the pre-defined questions, login questions and question-answers-settings.
     * @param responseObject - JSON object containing the details to be loaded into the webpage.
     */
    public static void load(Long loginId, Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception{

        // isMulByteDisabled repeats PREVENT_MUL_BYTE_CHAR as a number, defaulting to 0 when unset.
        JSONObject colValues = MFAUtil.getRequiredPCValues(policyId, new JSONArray().put("PREVENT_MUL_BYTE_CHAR"), "SSPQASettings");
        JSONObject qaProps = getQASettings(policyId);
        qaProps.put("isMulByteDisabled",colValues.optLong("PREVENT_MUL_BYTE_CHAR", 0));
        ArrayList preDefinedList = getQuestionDetails(policyId);
        qaProps.put("PREDEFINED_QUESTION_LIST",preDefinedList);
        // QUESTIONS_LIST holds the questions the user has already enrolled, from
        // getLoginQuestions.
        responseObject.put("QUESTIONS_LIST", getLoginQuestions(loginId,requestObject));
        responseObject.put("QA_PROPS",qaProps);	

    }
    	@Override
    	public String isEnrolled(Long authId, Long loginId, Long policyId, String loginName, String domainName, JSONObject requestObject) {
    		// Returns TRUE when every mandatory question is answered and the predefined and custom
    		// answer counts reach the policy's numbers, PARTIAL when that fails but some answer
    		// exists, and FALSE otherwise or on any failure.
    		String isRegistered = "FALSE";
    		try {
	    		JSONObject qaProps  = getQASettings(policyId);
	    		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
	    		Join j = new Join(Table.getTable("AaaLogin"),Table.getTable("SSPBuildInQAMap"),new String[]{"LOGIN_ID"},new String[]{"USER_LOGIN_ID"},1);
	    		Join join = new Join(Table.getTable("AaaLogin"),Table.getTable("SSPCustomQAMap"),new String[]{"LOGIN_ID"},new String[]{"USER_LOGIN_ID"},1);
	    		sq.addSelectColumn(new Column(null,"*"));
	    		sq.addJoin(j);
	    		sq.addJoin(join);
	    		Criteria c = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"),(Object)loginId,0);
	    		sq.setCriteria(c);
	    		DataObject o=CommonUtil.getPersistence().get(sq);
	    		ArrayList registeredPreDefinedQuestionsId = new ArrayList();
	    		ArrayList noOfMandatory =  getMandatoryCount(policyId);
    			int preQues = qaProps.getInt("PRE_DEFINED_QUESTIONS");
    			int userQues = qaProps.getInt("USER_DEFINED_QUESTIONS");
    			int registeredCustomQuestions = 0;
    			if(o.size("SSPBuildInQAMap")>0) {
    				Iterator iterator = o.getRows("SSPBuildInQAMap");
    				while (iterator.hasNext()) {
						Row row = (Row) iterator.next();
						registeredPreDefinedQuestionsId.add(row.get("QUESTION_ID"));
					}
    				
    			}
    			if(o.size("SSPCustomQAMap")>0) {
    				registeredCustomQuestions = o.size("SSPCustomQAMap");
    			}
    			int mandatoryCount = 0;
    			for (Object id : noOfMandatory) {
					if(registeredPreDefinedQuestionsId.contains(id)) {
						mandatoryCount++;
					}
				}
    			// Example: a policy needing 2 predefined and 1 custom with mandatory ids 5 and 8;
    			// answers for 5, 8 and one custom question give TRUE, while answers for 5 and 6
    			// only give PARTIAL.
    			if(noOfMandatory.size() <= mandatoryCount && preQues <= registeredPreDefinedQuestionsId.size() && userQues <= registeredCustomQuestions) {
    				isRegistered = "TRUE";
    			}else if(mandatoryCount>0 || registeredPreDefinedQuestionsId.size()>0 || registeredCustomQuestions>0) {
    				isRegistered = "PARTIAL";
    			}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return isRegistered;
		}


	@Override
	public void disEnroll(String domainName,String[] users, boolean  isIN, Long loginId, Long enrollmentTypeId, JSONObject disEnrollData) throws Exception {
        // Maps each user name to an enrollment type value; only users whose value has bit 2 set
        // get an audit entry, on success and on failure alike.
        JSONObject usersEnrollmentType=disEnrollData.optJSONObject("USERS_VS_ENROLLMENT_TYPE");
		try {
			// The derived column stands for the login ids of the named users, and isIN chooses
			// which of two comparison constants applies it, for the answer rows and the enrollment
			// record alike.
			DerivedColumn userIDColumn=MFAUtil.getDerivedColumnForDisenrollment(domainName,users,loginId);
			int queryConstant=isIN?8:9;
			Criteria criteria = new Criteria(Column.getColumn("SSPBuildInQAMap", "USER_LOGIN_ID"),userIDColumn,queryConstant);
			// Both answer tables are cleared through DataAccess before the enrollment record is
			// removed.
			DataAccess.delete(criteria);
			Criteria cri = new Criteria(Column.getColumn("SSPCustomQAMap", "USER_LOGIN_ID"),userIDColumn,queryConstant);
			DataAccess.delete(cri);
	        EnrollmentHandler.removeRegistered(userIDColumn,MFAConfigurationHandler.SQA_VERIFICATION_ID,isIN);
	        for(int i = 0; i < users.length; i++)
            {
                if((usersEnrollmentType.optLong(users[i]) & 2) == 2 )
                    MFAAudit.addMFAEnrollmentAudit(users[i], domainName, disEnrollData.optString("INITIATED_BY"), disEnrollData.optString("INITIATER_DOMAIN_NAME"), disEnrollData.optInt("MFA_ENROLLMENT_AUDIT_TYPE_ID"), disEnrollData.optInt("MFA_ENROLLMENT_MODULE_ID"), disEnrollData.optInt("MFA_ENROLLMENT_ACCESS_MODE_ID"), MFAConfigurationHandler.SQA_VERIFICATION_ID, MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.SQA_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME"), System.currentTimeMillis(), disEnrollData.optString("IP_ADDRESS"), disEnrollData.optString("HOST"), disEnrollData.optString("USER_AGENT"), 1, "adssp.common.text.success");
            }
			logger.log(Level.INFO,"SQAAuthenticator DisEnrolled Users ::: "  +  Arrays.toString(users));
		} catch (Exception e) {
			// On failure each such user gets a failure audit carrying the exception message before
			// the exception is rethrown.
			for(int i = 0; i < users.length; i++)
			    if((usersEnrollmentType.optLong(users[i]) & 2) == 2)
			    MFAAudit.addMFAEnrollmentAudit(users[i], domainName, disEnrollData.optString("INITIATED_BY"), disEnrollData.optString("INITIATER_DOMAIN_NAME"), disEnrollData.optInt("MFA_ENROLLMENT_AUDIT_TYPE_ID"), disEnrollData.optInt("MFA_ENROLLMENT_MODULE_ID"), disEnrollData.optInt("MFA_ENROLLMENT_ACCESS_MODE_ID"), MFAConfigurationHandler.SQA_VERIFICATION_ID, MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.SQA_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME"), System.currentTimeMillis(), disEnrollData.optString("IP_ADDRESS"), disEnrollData.optString("HOST"), disEnrollData.optString("USER_AGENT"), 3, e.getMessage());
            throw e;
		}
	}

	@Override
	public void doEnrollmentAction(JSONObject requestObject, JSONObject responseObject) throws Exception {
        // The session must hold ENROLLMENT_TOKEN; its login and policy ids drive every step below.
        HttpSession session =(HttpSession) requestObject.opt("SESSION");
        EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
        String attributeAction=requestObject.optString("ACTION");
        boolean isEdit=requestObject.optBoolean("IS_EDIT");
        // The removal branch runs only when the request is an edit with action REMOVE and the user
        // is enrolled or has no enrollable authenticators; every other request saves answers or
        // loads the form.
        if((!enrollmentToken.isEnrolled() && enrollmentToken.containsEnrollableAuths()) || !isEdit || !attributeAction.equalsIgnoreCase("REMOVE")){
            // With QA_REG_DATA present the answers are validated and stored; without it the
            // enrollment form data is loaded.
            if(requestObject.has("QA_REG_DATA")) {
                JSONObject result = new JSONObject();
                validate(enrollmentToken.getPolicyId(),requestObject,result);
                // validate sets STATUS success on a pass, matched here ignoring case, and register
                // runs only after that.
                if(result.optString("STATUS",null).equalsIgnoreCase("SUCCESS")){
                    register(enrollmentToken.getLoginId(),enrollmentToken.getPolicyId(),requestObject);
                    responseObject.put("sSTATUS","SUCCESS");
                    MFAAudit.addMFAEnrollmentLog(requestObject,enrollmentToken,"SELF_ENROLLMENT","Enroll",MFAConfigurationHandler.SQA_VERIFICATION_ID,1,"adssp.common.text.success");
                    // Success is signalled by throwing ADSSPException with REGISTRATION_SUCCESS
                    // after sSTATUS is set, so nothing after this line runs.
                    throw new ADSSPException("REGISTRATION_SUCCESS");
                }
                else {
                    MFAAudit.addMFAEnrollmentLog(requestObject,enrollmentToken,"SELF_ENROLLMENT","Enroll",MFAConfigurationHandler.SQA_VERIFICATION_ID,6,result.optString("MESSAGE", "adssp.common.text.failure"));
                    responseObject.put("eSTATUS",result.optString("MESSAGE",null));
                }
            }
            else
            {
                // Component, icon and display name all come from this authenticator's entry in the
                // authenticator details.
                responseObject.put("LOAD",MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.SQA_VERIFICATION_ID)).optString("VERIFICATION_ENROLL_COMPONENT", null));
                responseObject.put("ICON_CLASS",MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.SQA_VERIFICATION_ID)).optString("AUTHENTICATOR_ICON_CLASS", null));
                responseObject.put("AUTH_DISPLAY_NAME",MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.SQA_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME", null));
                load(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), requestObject, responseObject);
                responseObject.put("USER_NAME",enrollmentToken.getLoginName());
            }
        }
        else{
            // A false result from deleteUserQuestions is audited as a failure and reported through
            // eSTATUS instead of throwing.
            if(deleteUserQuestions(enrollmentToken.getLoginId())){
                responseObject.put("sSTATUS","Success");
                MFAAudit.addMFAEnrollmentLog(requestObject,enrollmentToken,"SELF_DISENROLLMENT","DisEnroll",MFAConfigurationHandler.SQA_VERIFICATION_ID,1,"adssp.common.text.success");
                throw new ADSSPException("SUCCESS");
            }
            else{
                MFAAudit.addMFAEnrollmentLog(requestObject,enrollmentToken,"SELF_DISENROLLMENT","DisEnroll",MFAConfigurationHandler.SQA_VERIFICATION_ID,3,"adssp.common.text.failure");
                responseObject.put("eSTATUS","Failure");
            }
        }
	}

	@Override
	public void doAuthenticate(JSONObject requestObject, JSONObject responseObject) throws Exception {
        HttpSession session =(HttpSession) requestObject.opt("SESSION");
        EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
        JSONObject mfaProps = (JSONObject)session.getAttribute("MFA_PROPS");
        // The SQA captcha bit is tested against the session's HIDE_CAPTCHA mask; when that bit is
        // set, the captcha check is skipped.
        Long captchaBitValueForSQA=MFAUtil.getDefaultCaptchaBitValues().getLong("SQA_AUTHENTICATOR");
        // A request with Ans submits answers; otherwise the question list is built once per
        // session and the verification form is loaded.
        if(requestObject.has("Ans")){
            if((mfaProps.optLong("HIDE_CAPTCHA") & captchaBitValueForSQA )!= 0 || SelfServiceUtil.validateCaptcha(requestObject,responseObject)){
               JSONObject result = new JSONObject();
               validateSQA(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), requestObject, result);
               // validateSQA sets IS_ANSWERS_VERIFIED only after the last required question is
               // answered; then CURRENT_STATE is cleared and success is signalled by throwing
               // VERIFICATION_SUCCESS.
               if(mfaProps.optBoolean("IS_ANSWERS_VERIFIED")){
            	   mfaProps.put("CURRENT_STATE", "");
                   responseObject.put("sSTATUS","SUCCESS");
                   MFAAudit.addMFAAccessAuthenticatorAudit(MFAConfigurationHandler.SQA_VERIFICATION_ID,"adssp.domain_user.enrollment.sec_q.heading",1,"adssp.common.text.success");
                   throw new ADSSPException("VERIFICATION_SUCCESS");
               }
               if(result.optString("STATUS").equals("FAILURE"))
                    responseObject.put("eSTATUS",result.optString("MESSAGE"));
            }
        }
        else{
        	// QUE_SHOW_LIST is built only when absent, so a reload keeps the same questions until
        	// handleBack removes them.
        	if(!mfaProps.has("QUE_SHOW_LIST")) {
        		setQueList(requestObject);
        	}
        	responseObject.put("LOAD",MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.SQA_VERIFICATION_ID)).optString("VERIFICATION_AUTH_COMPONENT",null));
        }
        // These three keys are added for every request that did not end in the success exception,
        // including a failed captcha.
        responseObject.put("HIDE_ANSWER",(Object)getQASettings(Long.valueOf(mfaProps.getLong("POLICY_ID"))).get("HIDE_ANSWER"));
        responseObject.put("QUE_SHOW_LIST", mfaProps.optJSONArray("QUE_SHOW_LIST"));
        responseObject.put("CAPTCHA", (mfaProps.optLong("HIDE_CAPTCHA") & captchaBitValueForSQA) == 0);
	}

	@Override
	public void getConfiguration(Long authId,Long policyId, JSONObject requestObject, JSONObject responseObject)
			throws Exception {
		// Returns the settings, the policy's questions ordered by id, the ids already answered by
		// some user, and how many questions are mandatory.
		JSONObject qaProps = getQASettings(policyId);
		ArrayList queList = getQuestionDetails(policyId);
		ArrayList usedQues = getUsedQuestions(policyId);
		Long mandatoryQuestions=0L;
		for(int i=0;i<queList.size();i++){
            JSONObject question = (JSONObject)queList.get(i);
            if(question.optString("MANDATORY",null).equalsIgnoreCase("yes"))
                mandatoryQuestions++;
        }
		qaProps.put("MANDATORY_QUESTIONS_COUNT", mandatoryQuestions);
        responseObject.put("QA_PROPS",qaProps);	
        responseObject.put("QUESTIONS", queList);
        responseObject.put("USED_QUESTIONS", usedQues);
	}

	@Override
	public void loadListViewData(JSONObject requestObject, JSONObject responseObject) throws Exception {
        HttpSession session =(HttpSession) requestObject.opt("SESSION");
        EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
        responseObject.put("ENROLLED_TIME",EnrollmentHandler.getFormattedEnrolledTime(enrollmentToken.getLoginId(),(Locale)requestObject.get("LOCALE"),EnrollmentHandler.getEnrolledTime(enrollmentToken.getLoginId(),MFAConfigurationHandler.SQA_VERIFICATION_ID)));
        ArrayList questionsList = getLoginQuestions(enrollmentToken.getLoginId(),requestObject);
        // INDEX is the 1-based position of each question in the combined list, predefined first
        // and custom after.
        for(JSONObject questions:(ArrayList<JSONObject>)questionsList)
            questions.put("INDEX",questionsList.indexOf(questions)+1);
        responseObject.put("QUESTIONS_LIST",questionsList);
        responseObject.put("ENROLLED_COUNT",questionsList.size());
	}

	@Override
	public boolean setConfiguration(Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception {
        // The update operation sends queAnsPolicy down its edit path, and any message it returns
        // becomes the thrown exception's text.
        String message = queAnsPolicy(requestObject,policyId,"update");
        if(!message.isEmpty()){
        	throw new Exception(message);
        }
        return true;
	}

    /**
     * Removing the configuration is not supported for this authenticator.
     * @param authId
     */
	@Override
	public void removeConfiguration(Long policyId, Long authId) throws Exception {
		// Always throws, for every policy and authenticator id.
		throw new Exception("INVALID_AUTH_ID");
	}
    /**
     * Table name used only by getQuestionsCount.
     */
    private static final String SSP_SECRET_QUESTION_TABLE = "SSPSecretQues";
    /**
     * Counts the policy's rows in the question table by selecting QUESTION_ID; any failure is
     * logged and reported as 0, which queAnsPolicy then treats as no stored questions.
     */
    public static long getQuestionsCount(Long policyId) {
        try 
        {
            SelectQuery countSq = new SelectQueryImpl(Table.getTable(SSP_SECRET_QUESTION_TABLE));
            Criteria criteria = new Criteria(Column.getColumn(SSP_SECRET_QUESTION_TABLE,"POLICY_ID"),policyId,0);
            countSq.setCriteria(criteria);
            countSq.addSelectColumn(Column.getColumn(SSP_SECRET_QUESTION_TABLE,"QUESTION_ID"));
            return DBUtilHandler.getTotalCount(countSq);
        } 
        catch (Exception exception)
        {
            logger.log(Level.SEVERE, exception.getMessage());
            return 0;
        }
    }
    @Override
    public void handleBack(JSONObject requestObject, String operation) throws Exception {
    	// Only the MFA operation clears state; removing these three keys makes the next
    	// doAuthenticate call setQueList again, with a fresh question selection and no questions
    	// marked answered.
    	if(operation.equals("MFA")) {
    		HttpSession session =(HttpSession) requestObject.opt("SESSION");
            JSONObject mfaProps = (JSONObject)session.getAttribute("MFA_PROPS");
            mfaProps.remove("QUE_SHOW_LIST");
            mfaProps.remove("QUESTION_LIST");
            mfaProps.remove("SEC_QUE_ANSWERED");
    	}
	}
}
