/*
 * Implements the Active Directory security-question authenticator: questions live in
 * SSPADQuestions, each tied to a user attribute whose directory value is the expected answer.
 * Per-policy selection and mandatory flags live in SSPMFAADQuestionsMap, and workflow selection
 * lives in SSPWorkFlowADQuestionsMap. At login, doAuthenticate first calls setQueList to read the
 * policy's questions and the user's attribute values into the session object MFA_PROPS. Later
 * requests carrying answers go through validateADSQA, validateAnswer and verifyADAnswers, which
 * compare the answers against those cached values. The session keys QUESTION_LIST, AD_QUE_ANS,
 * AD_QUE_SHOW_LIST, AD_SEC_QUE_ANSWERED and IS_AD_ANSWERS_VERIFIED carry state between requests,
 * and handleBack clears most of them so the lists are rebuilt.
 */
package com.calvodex.adssp.server.mfa.authenticators;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.adssp.server.authentication.ADAuthHandler;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.policy.AdvancedPolicyHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.directorysearch.DirectorySearchHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mfa.audit.MFAAudit;
import com.calvodex.adssp.server.security.ClientEncryptionHandler;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.workflow.WorkflowConfigHandler;

import java.security.SecureRandom;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state; every method works from the database, the directory or the HTTP session
 * passed in the request object.
 */
public class ADQuestionsAuthenticator implements MultiFactAuthenticatorInterface
{

	/**
	 * Copies every column of every question row into a JSON object, ordered by QUESTION_ID; a
	 * failure is only printed, so the caller gets whatever was collected, possibly an empty array.
	 */
	public static JSONArray getADQuestions()
	{
		JSONArray questions = new JSONArray();
		try
		{
			SelectQuery query = QueryConstructor.get("SSPADQuestions", null);
			query.addSortColumn(new SortColumn(Column.getColumn("SSPADQuestions", "QUESTION_ID"), true));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if ( ! dataObject.isEmpty() )
			{
				Iterator it = dataObject.getRows("SSPADQuestions");
				while(it.hasNext())
				{
					Row r = (Row) it.next();
					JSONObject question = new JSONObject();
					for(String column : r.getColumns())
					{
						question.put(column, r.get(column));
					}
					questions.put(question);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return questions;
	}

	/**
	 * A null qId inserts a new row, otherwise the existing row with that id is loaded and changed.
	 * Only non-null text or attribute values are written, so passing one of them leaves the other
	 * column as stored. Every failure, including a non-numeric qId, a missing row or a rejected
	 * write, surfaces as the single message key thrown below.
	 */
	public static JSONObject updateADQuestion(String qId, String qText, String ldapName) throws Exception
	{
		JSONObject status = new JSONObject();
		try
		{
			DataObject dataObject = null;
			Boolean update = true;
			Row r = null;

			// If qId is null: Add New Question
			if( qId == null)
			{
				update = false;
				dataObject = CommonUtil.getPersistence().constructDataObject();
				r = new Row("SSPADQuestions");
			}
			else				// qId exists: Update the question details
			{
				Criteria c = new Criteria(Column.getColumn("SSPADQuestions", "QUESTION_ID"), Long.parseLong(qId), 0);
				dataObject = CommonUtil.getPersistence().get("SSPADQuestions", c);
				r = dataObject.getFirstRow("SSPADQuestions");
			}
			if(qText != null)
			{
				r.set("QUESTION_TEXT",qText);
			}
			if(ldapName != null)
			{
				r.set("ATTRIB_LDAP_NAME",ldapName);
			}

			// Update Or Add new Row
			if( update == true)
			{
				dataObject.updateRow(r);
				CommonUtil.getPersistence().update(dataObject);
			}
			else
			{
				dataObject.addRow(r);
				CommonUtil.getPersistence().add(dataObject);
			}
			// Values are read back from the row after it is persisted, so a newly inserted
			// question reports the id it holds after the add; saveADSQASettings uses this id to
			// map the new question to the policy.
			status.put("QUESTION_ID", r.get("QUESTION_ID"));
			// Question text is stored URI-encoded by saveADSQASettings, so it is decoded here
			// before being returned.
			status.put("QUESTION_TEXT", StringUtil.decodeURIComponent((String)r.get("QUESTION_TEXT")));
			status.put("ATTRIB_LDAP_NAME", StringUtil.decodeURIComponent((String)r.get("ATTRIB_LDAP_NAME")));
			return status;
		}
		catch (Exception e)
		{
			throw new Exception("adssp.config.admin_tools.helpdesk.duplicate_attribute");
		}

	}

	/**
	 * Answers true only while the password reset and unlock workflow is configured and a mapping
	 * row for this question has IS_SELECTED true; with the workflow unconfigured the map is not
	 * consulted and the result is false.
	 */
	public static boolean isADQuestionMappedInWF(String qId) throws Exception
	{
		if( WorkflowConfigHandler.isWorkflowConfigured(null, "adssp.config.admin_tools.helpdesk.action_reset_pwd_unlock_account") )
		{
			Criteria crit = new Criteria(Column.getColumn("SSPWorkFlowADQuestionsMap", "QUESTION_ID"), Long.parseLong(qId), 0);
			crit = crit.and(new Criteria(Column.getColumn("SSPWorkFlowADQuestionsMap", "IS_SELECTED"), true, 0));

			DataObject dObj = CommonUtil.getPersistence().get("SSPWorkFlowADQuestionsMap", crit);
			if( !(dObj.isEmpty()) )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true as soon as any mapping row matches the combined question and policy criteria;
	 * getConfiguration reports the result as OTHER_POLICY_MAPPED.
	 */
	public static boolean isADQuestionMappedInOtherPolicyMFA(String qId, Long policyId) throws Exception
	{
		Criteria crit = new Criteria(Column.getColumn("SSPMFAADQuestionsMap", "QUESTION_ID"), Long.parseLong(qId), 0);
		crit = crit.and(new Criteria(Column.getColumn("SSPMFAADQuestionsMap", "POLICY_ID"), policyId, 1));

		DataObject dObj = CommonUtil.getPersistence().get("SSPMFAADQuestionsMap", crit);
		if( !(dObj.isEmpty()) )
		{
			Iterator it = dObj.getRows("SSPMFAADQuestionsMap");
			Set<Long> policyIdList = new HashSet<Long>();
			while (it.hasNext())
			{
				Row r = (Row) it.next();
				policyIdList.add((Long) r.get("POLICY_ID"));
			}
			return true;
		}
		return false;
	}

	/**
	 * A mapping row alone is not enough: the distinct policy ids holding this question are passed
	 * to MFAConfigurationHandler, and the result is true only if the AD question authenticator is
	 * in use for them. For example, rows for policies 3 and 5 give the list [3, 5].
	 */
	public static boolean isADQuestionMappedInMFA(String qId) throws Exception
	{
		Criteria crit = new Criteria(Column.getColumn("SSPMFAADQuestionsMap", "QUESTION_ID"), Long.parseLong(qId), 0);

		DataObject dObj = CommonUtil.getPersistence().get("SSPMFAADQuestionsMap", crit);
		if( !(dObj.isEmpty()) )
		{
			Iterator it = dObj.getRows("SSPMFAADQuestionsMap");
			List<Long> policyIdList = new ArrayList<Long>();
			while (it.hasNext())
			{
				Row r = (Row) it.next();
				Long policyId = (Long) r.get("POLICY_ID");
				if (!policyIdList.contains(policyId))
				{
					policyIdList.add(policyId);
				}
			}

			if (MFAConfigurationHandler.isAuthenticatorInUse(policyIdList, MFAConfigurationHandler.AD_SQA_VERIFICATION_ID))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * True when any question already uses this attribute name; a database error is printed and
	 * reported as not mapped.
	 */
	public static boolean isLDAPMapped(String ldapName)
	{
		try
		{
			Criteria crit = new Criteria(Column.getColumn("SSPADQuestions", "ATTRIB_LDAP_NAME"), ldapName, 0);

			DataObject dObj = CommonUtil.getPersistence().get("SSPADQuestions", crit);
			if( dObj.isEmpty() )
			{
				return false;
			}
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The question row is deleted and persisted first, because the two reconcile calls that follow
	 * read the tables and must see it gone.
	 */
	public static void deleteADQuestion(String qId) throws Exception
	{

		Criteria criteria = new Criteria(Column.getColumn("SSPADQuestions", "QUESTION_ID"), Long.parseLong(qId), 0);
		DataObject dataObject = CommonUtil.getPersistence().get("SSPADQuestions", criteria);
		dataObject.deleteRows("SSPADQuestions", criteria);
		CommonUtil.getPersistence().update(dataObject);
		checkAndSelectWorkFlowQuestion();
		checkAndDisableMFAConfiguration();
	}

	/**
	 * When no question at all is selected for the workflow, the first stored question is selected
	 * so the workflow keeps one; with no questions stored, nothing happens.
	 */
	public static void checkAndSelectWorkFlowQuestion()
	{
		try
		{
			DataObject dObj = CommonUtil.getPersistence().get("SSPWorkFlowADQuestionsMap", null);
			if( dObj.isEmpty() )
			{
				DataObject dobj1 = CommonUtil.getPersistence().get("SSPADQuestions", null);
				if( !(dobj1.isEmpty()) )
				{
					Row r = dobj1.getFirstRow("SSPADQuestions");
					selectWorkFlowADQuestion(String.valueOf(r.get("QUESTION_ID")),"true");
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Each policy whose question query yields nothing has the AD question authenticator switched
	 * off. Because getMFAADSecurityQuestions returns an empty list on a query error, such an error
	 * also switches the authenticator off. optLong gives 0 when a policy lacks POLICY_ID.
	 */
	public static void checkAndDisableMFAConfiguration()
	{
		try
		{
			JSONArray policies = PolicyHandler.getAllPolicies();
			for (int i = 0; i < policies.length(); i++)
			{
				JSONObject policyDetail = policies.getJSONObject(i);
				Long policyId = policyDetail.optLong("POLICY_ID");
				if(getMFAADSecurityQuestions(policyId,null).size() == 0)
				{
					MFAConfigurationHandler.setAuthDetails(policyId, MFAConfigurationHandler.AD_SQA_VERIFICATION_ID, false,false);
				}
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Boolean.valueOf is true only for the text "true" in any letter case; anything else,
	 * including null, deletes this question's workflow rows. Selecting adds a new row without
	 * checking for an existing one.
	 */
	public static void selectWorkFlowADQuestion(String qId, String status) throws Exception
	{
		Criteria c = new Criteria(Column.getColumn("SSPWorkFlowADQuestionsMap", "QUESTION_ID"), Long.parseLong(qId), 0);
		if(Boolean.valueOf(status)) {
			Row r = new Row("SSPWorkFlowADQuestionsMap");
			r.set("QUESTION_ID", Long.parseLong(qId));
			r.set("IS_SELECTED", true);
			DataObject dObj =CommonUtil.getPersistence().constructDataObject();
			dObj.addRow(r);
			CommonUtil.getPersistence().add(dObj);
		}
		else {
			CommonUtil.getPersistence().delete(c);
		}
	}

	/**
	 * Changes only the attribute name; any failure is reported with the same duplicate-attribute
	 * key as updateADQuestion.
	 */
	public static void changeAttribute(String qId, String ldapName) throws Exception
	{
		try
		{
			Criteria c = new Criteria(Column.getColumn("SSPADQuestions", "QUESTION_ID"), Long.parseLong(qId), 0);
			DataObject dataObject = CommonUtil.getPersistence().get("SSPADQuestions", c);
			Row r = dataObject.getFirstRow("SSPADQuestions");
			r.set("ATTRIB_LDAP_NAME",ldapName);
			dataObject.updateRow(r);
			CommonUtil.getPersistence().update(dataObject);
		}
		catch(Exception e)
		{
			throw new Exception("adssp.config.admin_tools.helpdesk.duplicate_attribute");
		}
	}

	/**
	 * Builds a map from attribute name to [ATTRIB_ID, display name], deduplicated
	 * case-insensitively so the first spelling wins: "mail" followed by "Mail" keeps only "mail".
	 * ALL_QUESTIONS comes from getMFAADQuestions. An error leaves whatever was added so far.
	 */
	public static JSONObject getADSecurityQuestionsConfigurationDetails(Long policyId)
	{
		JSONObject details = new JSONObject();
		try
		{
			Hashtable allAttributes = DirectorySearchHandler.getInstance().getAllAttributes(new String[]{"user"});
			ArrayList<JSONObject> userAttributes = (ArrayList<JSONObject>) allAttributes.get("user");
			JSONObject attributes = new JSONObject();
			ArrayList<String> attrList = new ArrayList<String>();
			for (JSONObject attribute : userAttributes)
			{
				Integer aId = (Integer) attribute.get("ATTRIB_ID");
				String disName = (String) attribute.get("ATTRIB_DISP_NAME");
				String ldapName = (String) attribute.get("ATTRIB_LDAP_NAME");
				if (!attrList.contains(ldapName.toLowerCase()))
				{
					attrList.add(ldapName.toLowerCase());
					attributes.put(ldapName, new Object[]{aId, disName});
				}
			}
			details.put("ALL_USER_LDAP_ATTRIBUTES",attributes);
			details.put("ALL_QUESTIONS",getMFAADQuestions(policyId));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return details;
	}

	/**
	 * Lists every stored question with this policy's settings attached: the policy's IS_MANDATORY
	 * column comes from a derived table of its mapping rows joined on QUESTION_ID. When that
	 * column is null the question is reported as not selected and not mandatory. A question mapped
	 * with IS_MANDATORY false is reported as selected but not mandatory.
	 */
	public static JSONArray getMFAADQuestions(Long policyId)
	{
		JSONArray questions = new JSONArray();
		final RelationalAPI relationalAPI = RelationalAPI.getInstance();
		try
		{
			// try-with-resources returns the connection even when the query throws; the data set
			// is closed at the end of the normal path.
			try (final Connection connection = relationalAPI.getConnection()) {
				SelectQuery query = QueryConstructor.get("SSPADQuestions", null);

				// Derived table holding only the questions mapped to this policy and their mandatory flag
				SelectQuery subQuery = QueryConstructor.get("SSPMFAADQuestionsMap", null);
				Criteria crit = new Criteria(Column.getColumn("SSPMFAADQuestionsMap", "POLICY_ID"), policyId, 0);
				subQuery.setCriteria(crit);
				// The alias set on the subquery column is the name the outer query selects again
				// below and the name the loop reads.
				subQuery.addSelectColumn(Column.getColumn("SSPMFAADQuestionsMap", "IS_MANDATORY", "POLICY_QUESTION_IS_MANDATORY"));
				DerivedTable policyBasedADQuestionTable = new DerivedTable("SSPMFAADQuestionsMap", subQuery);

				query.addSortColumn(new SortColumn(Column.getColumn("SSPADQuestions", "QUESTION_ID"), true));
				query.addJoin(new Join(new Table("SSPADQuestions"), policyBasedADQuestionTable,  new String[]{"QUESTION_ID"},  new String[]{"QUESTION_ID"}, 1));
				query.addSelectColumn(Column.getColumn("SSPMFAADQuestionsMap", "IS_MANDATORY", "POLICY_QUESTION_IS_MANDATORY"));

				query.addSelectColumn(new Column("SSPADQuestions","QUESTION_ID"));
				query.addSelectColumn(new Column("SSPADQuestions","QUESTION_TEXT"));
				query.addSelectColumn(new Column("SSPADQuestions","ATTRIB_LDAP_NAME"));

				DataSet dataSet = relationalAPI.executeQuery(query, connection);
				while(dataSet.next())
				{
					JSONObject question = new JSONObject();
					question.put("QUESTION_ID",dataSet.getValue("QUESTION_ID"));
					question.put("QUESTION_TEXT",StrUtil.decodeURIComponent(dataSet.getAsString("QUESTION_TEXT")));
					question.put("ATTRIB_LDAP_NAME",dataSet.getValue("ATTRIB_LDAP_NAME"));
					question.put("IS_SELECTED",(dataSet.getValue("POLICY_QUESTION_IS_MANDATORY") != null));
					question.put("IS_MANDATORY",(dataSet.getValue("POLICY_QUESTION_IS_MANDATORY") != null) ? dataSet.getValue("POLICY_QUESTION_IS_MANDATORY") : false);
					questions.put(question);
				}
				dataSet.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return questions;
	}

	/**
	 * Three cases keyed by the selection flag and whether a mapping row exists for this question
	 * and policy. A deselected question has its rows deleted, whether or not any exist. A newly
	 * selected question gets a row inserted with the mandatory flag. A question already mapped has
	 * only IS_MANDATORY rewritten on its first row.
	 */
	public static void updateMFAADQuestion(Long policyId, String qId, boolean selectedStatus, boolean mandateStatus) throws Exception
	{
		Criteria c = new Criteria(Column.getColumn("SSPMFAADQuestionsMap", "QUESTION_ID"), Long.parseLong(qId), 0);
		c = c.and(new Criteria(Column.getColumn("SSPMFAADQuestionsMap", "POLICY_ID"), policyId, 0));

		DataObject dataObject = CommonUtil.getPersistence().get("SSPMFAADQuestionsMap", c);
		// Question is deselected for the particular policy. Remove it from the mapping table
		if (!selectedStatus)
		{
			CommonUtil.getPersistence().delete(c);
		}
		else if ( dataObject.isEmpty() )	//  Question is not present in the mapping table for the particular policy, but changed to be selected
		{
			Row r = new Row("SSPMFAADQuestionsMap");
			r.set("QUESTION_ID",Long.parseLong(qId));
			r.set("IS_MANDATORY", mandateStatus);
			r.set("POLICY_ID", policyId);
			DataObject dObj =CommonUtil.getPersistence().constructDataObject();
			dObj.addRow(r);
			CommonUtil.getPersistence().add(dObj);
		}
		else // Select the question and mandatory or not
        {
        	Row r = dataObject.getFirstRow("SSPMFAADQuestionsMap");
    		r.set("IS_MANDATORY", mandateStatus);
        	dataObject.updateRow(r);
        	CommonUtil.getPersistence().update(dataObject);
        }
	}

	/**
	 * Distinct attribute names of the directory's user class; the comparison is case-sensitive,
	 * unlike the lowercased dedup in getADSecurityQuestionsConfigurationDetails.
	 */
	public static List getAllUserAttributes()
	{
		List<String> attributes = new ArrayList<String>();
		List<JSONObject> userAttributelist = (List<JSONObject>) DirectorySearchHandler.getInstance().getAllAttributes(new String[]{"user"}).get("user");
		for (JSONObject item : userAttributelist)
		{
			String ldapName = (String) item.get("ATTRIB_LDAP_NAME");
			if (!attributes.contains(ldapName))
			{
				attributes.add(ldapName);
			}
		}
		return attributes;
	}

	/**
	 * The submitted list must name only known user attributes, with an exact, case-sensitive
	 * match. It must also enable at least as many questions as the policy's AD_SECQA_RANDOM_QUES
	 * value. A null policy, a non-numeric value or -1 counts as 1. For example, with the setting
	 * at 3 and two entries marked IS_ENABLED, the result is false. An entry without
	 * ATTRIB_LDAP_NAME makes obj.get throw, which saveADSQASettings turns into false.
	 */
	public static boolean validateADSecurityQuestions(JSONArray modifiedQList,Long policyId)
	{
		boolean isValid = true;
		String randQueStr = "";
		if(policyId != null)
		{
			randQueStr = MFAUtil.getRequiredPCValue(policyId, "AD_SECQA_RANDOM_QUES", "SSPQASettings");
		}
		int ranQue = NumberUtils.isNumber(randQueStr)?Integer.parseInt(randQueStr):-1;
		if (ranQue == -1)
		{
			ranQue = 1;
		}
		int quesCount = 0;
		List<String> userAttributes = getAllUserAttributes();
		for (int i = 0; i < modifiedQList.length(); i++)
		{
			JSONObject obj = modifiedQList.getJSONObject(i);
			String ldapName = (String) obj.get("ATTRIB_LDAP_NAME");
			if (!userAttributes.contains(ldapName))
			{
				isValid = false;
			}

			if (obj.optBoolean("IS_ENABLED"))
			{
				quesCount++;
			}
		}
		if (quesCount < ranQue)
		{
			isValid = false;
		}
		return isValid;
	}

	/**
	 * Expects DELETED_QID and MODIFIED_QLIST as URI-encoded JSON array strings, and validates
	 * before any write, so an invalid list changes nothing. Items are then written one at a time
	 * with no rollback here: an exception part-way leaves earlier items stored and returns false.
	 * Deletions run only after all modifications.
	 */
	public static boolean saveADSQASettings(Long policyId, JSONObject request)
	{
		try
		{
			String delQId = request.optString("DELETED_QID",null);
			String modQList = request.optString("MODIFIED_QLIST",null);
			JSONArray deletedQIds = new JSONArray(StringUtil.decodeURIComponent(delQId));
			JSONArray modifiedQList = new JSONArray(StringUtil.decodeURIComponent(modQList));
			if(!validateADSecurityQuestions(modifiedQList,policyId))
			{
				return false;
			}
			// Only users that ADSSPRoleHandler reports for the current login id may create,
			// rename, re-attribute or delete questions; others can change only selection and
			// mandatory flags.
			boolean isADSSPAdmin = ADSSPRoleHandler.isADSSPUser(AuthUtil.getUserCredential().getLoginId());
			for( int i = 0 ; i < modifiedQList.length(); i++)
			{
				JSONObject obj = modifiedQList.getJSONObject(i);
				String qId = obj.optString("QID", null);
				// Text is URI-encoded before storage; the read paths decode it again.
				String qText = obj.has("QTEXT") ? StrUtil.encodeURIComponent(obj.optString("QTEXT",null)) : null;
				String ldapName = obj.optString("ATTRIB_LDAP_NAME",null);
				boolean isEnabled = obj.optBoolean("IS_ENABLED");
				boolean isMandatoryEnabled = obj.optBoolean("IS_MANDATORY_ENABLED");

				if(isADSSPAdmin && ((qText != null) || (ldapName != null))) // Admin can update Question and Attribute names
				{
					JSONObject qDetails = updateADQuestion(qId, qText, ldapName);
					// For a new question the QID is absent, so the id returned from the insert
					// becomes the one mapped to the policy.
					qId = qDetails.optString("QUESTION_ID",null);
				}

				if(isEnabled == false && isMandatoryEnabled == true) // Mandatory can be selected only if the question is selected
				{
					isMandatoryEnabled = false;
				}
				updateMFAADQuestion (policyId, qId, isEnabled, isMandatoryEnabled);
			}
			if(isADSSPAdmin)  // Admin can delete Questions
			{
				for( int i=0;i<deletedQIds.length();i++)
				{
					deleteADQuestion(String.valueOf(deletedQIds.get(i)));
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Decides enrollment by reading the user's directory values for every attribute the policy's
	 * questions use. Questions are walked in query order. An unanswered mandatory question returns
	 * false at once. The answered mandatory count returns true as soon as it equals the
	 * random-question setting. After the walk, a setting of zero or below accepts any answered
	 * mandatory question, or else requires every question answered. Otherwise the total answered
	 * count must reach the setting.
	 */
	public static boolean isADMFAAnswersExist(String domainName, String samAccountName, Long policyId)
	{
		try
		{

			//get all the ad security questions
			ArrayList questionList = getMFAADSecurityQuestions(policyId, null);
			// No questions mapped to the policy means nothing can be enrolled.
			if (questionList.size() < 1)
			{
				return false;
			}
			int noOfEnrolledQues;

			String randQueStr = MFAUtil.getRequiredPCValue(policyId, "AD_SECQA_RANDOM_QUES", "SSPQASettings");
			// A non-numeric setting becomes -1 and takes the zero-or-below branch after the loop.
			int ranQue = NumberUtils.isNumber(randQueStr)?Integer.parseInt(randQueStr):-1;
			//get the domain details to communicate with AD.
			Properties domainDetails = DomainHandler.getConfiguredValues(domainName, Long.valueOf(1L));

			//get the attribute lst from AD
			ArrayList<String> attrList = new ArrayList<String>();
			attrList.add("objectSID");
			attrList.add("samAccountName");
			for (int i = 0; i < questionList.size(); i++)
			{
				JSONObject jObj = (JSONObject)questionList.get(i);
				String attrLDAPName = (String) jObj.get("ATTRIB_LDAP_NAME");
				if (!attrList.contains(attrLDAPName))
				{
					attrList.add(attrLDAPName);
				}
			}

			//get the answer map from AD based on the attribute from AD
			Hashtable answersMap = new Hashtable();
			// Directory failures, including a search that finds no user so that get(0) throws, are
			// caught here and leave the map empty. An empty map makes the method return false in
			// every branch below.
			try
			{
				// The account name is escaped with ldapEscape before it is placed in the search
				// filter.
				String searchString = "(&(objectClass=user)(objectCategory=person)(samAccountName="+StringUtil.ldapEscape(samAccountName)+"))";
				ArrayList list = ADHandler.getObjectsWithOutListener(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attrList, searchString);
				Properties p = (Properties) list.get(0);
				for (String ldapName : attrList)
				{
					if (p.get(ldapName) != null)
					{
						// Only the first value of a multi-valued attribute decides whether the
						// user counts as having an answer.
						ArrayList values = (ArrayList)p.get(ldapName);
						String answer = (String) values.get(0);
						if (answer != null && answer != "")
						{
							answersMap.put(ldapName.toLowerCase(), answer);
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			int noOfEnrolledMandQues = 0;
			int noOfEnrolledNonMandQues = 0;
			for (int i = 0; i < questionList.size(); i++)
			{
				JSONObject jObj = (JSONObject)questionList.get(i);
				String attrLDAPName = (String) jObj.get("ATTRIB_LDAP_NAME");
				if ((Boolean) jObj.get("IS_MANDATORY")){
					if (answersMap.containsKey(attrLDAPName.toLowerCase()))
					{
						noOfEnrolledMandQues++;
						// Example: with the setting at 1 and questions [M1 answered, M2
						// unanswered], the method returns true at M1 before M2 is examined.
						if (ranQue == noOfEnrolledMandQues)
						{
							return true;
						}
					}
					else{
						return false;
					}

				}
				else{
					if (answersMap.containsKey(attrLDAPName.toLowerCase()))
					{
						noOfEnrolledNonMandQues++;
					}
				}

			}
			noOfEnrolledQues = noOfEnrolledMandQues + noOfEnrolledNonMandQues;
			// Example: with the setting at -1 and no mandatory questions, two of three questions
			// answered gives 2 != 3, so false.
			if (ranQue <= 0)
			{
				if(noOfEnrolledMandQues>0)
				{
					return true;
				}
				return noOfEnrolledQues==questionList.size() && noOfEnrolledQues > 0;
			}
			// Example: with the setting at 2 and questions [M1 answered, N1 answered, N2
			// unanswered], the mandatory count 1 never hits 2, but the total of 2 reaches 2, so
			// true.
			if (noOfEnrolledQues>=ranQue)
			{
                return true;
            }

		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return false;
	}



	/**
	 * Reads the questions mapped to a policy through a join on QUESTION_ID and pairs rows
	 * positionally: the n-th question row is read with the n-th mapping row for IS_MANDATORY. With
	 * a resource bundle, the stored text is used as a lookup key before decoding. Errors yield an
	 * empty or partial list, which callers treat as no questions configured.
	 */
	public static ArrayList getMFAADSecurityQuestions(Long policyId,ADSSPResourceBundle rb)
	{
		ArrayList list = new ArrayList();
		try
		{
			SelectQueryImpl query = new SelectQueryImpl(new Table("SSPADQuestions"));
			Criteria crit = new Criteria(Column.getColumn("SSPMFAADQuestionsMap", "POLICY_ID"), policyId,
										0);
			query.addJoin(new Join(new Table("SSPADQuestions"), new Table("SSPMFAADQuestionsMap"),
					new String[] { "QUESTION_ID" }, new String[] { "QUESTION_ID" }, 2));
			query.setCriteria(crit);

			query.addSelectColumn(Column.getColumn("SSPMFAADQuestionsMap", "*"));
			query.addSelectColumn(new Column("SSPADQuestions", "*"));

			DataObject obj = CommonUtil.getPersistence().get(query);
			if (!obj.isEmpty())
			{
				Iterator it1 = obj.getRows("SSPADQuestions");
				Iterator it2 = obj.getRows("SSPMFAADQuestionsMap");
				while (it1.hasNext())
				{
					JSONObject prop = new JSONObject();
					Row r1 = (Row)it1.next();
					Row r2 = (Row)it2.next();
					Long qId = (Long)r1.get("QUESTION_ID");
					String qText = (String)r1.get("QUESTION_TEXT");
					if(rb!=null)
					{
						qText = rb.getString(qText);
					}

					String attrName = (String)r1.get("ATTRIB_LDAP_NAME");
					Boolean isMandatory = (Boolean) r2.get("IS_MANDATORY");
					prop.put("QUESTION_ID", qId);
					prop.put("QUESTION_TEXT", StrUtil.decodeURIComponent(qText));
					prop.put("IS_MANDATORY", isMandatory);
					prop.put("ATTRIB_LDAP_NAME", attrName);
					prop.put("QUESTION_TYPE", "ADAttributeDefined");
					list.add(prop);
				}
			}

		}
		catch (Exception e)
		{
			 e.printStackTrace();
		}
		return list;
	}

	/**
	 * getBoolean throws if a question's IS_MANDATORY is null, and the exception propagates to the
	 * caller.
	 */
	public static int getTotalMandatoryQuestions(Long policyId) throws Exception
	{
		List questions = getMFAADSecurityQuestions(policyId, null);
		JSONObject prop;
		int totalManCount = 0;
		for (Object question : questions)
		{
			prop = (JSONObject)question;
			if (prop.getBoolean("IS_MANDATORY"))
				totalManCount++;
		}
		return totalManCount;
	}


	/**
	 * The login name is used as the sAMAccountName in the directory search; any failure reports
	 * not enrolled.
	 */
	@Override
	public String isEnrolled(Long authId, Long loginId, Long policyId, String loginName,
			String domainName, JSONObject requestObject)
	{
		try
		{
			return isADMFAAnswersExist(domainName, loginName, policyId) ? "TRUE": "FALSE";
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return "FALSE";
		}
	}

	@Override
	public void doEnrollmentAction(JSONObject requestObject, JSONObject responseObject) throws Exception
	{

	}

	@Override
	public void disEnroll(String domainName, String[] users, boolean isIN, Long loginId, Long enrollmentTypeID,
			JSONObject disEnrollData) throws Exception
	{
	}

	/**
	 * Loads the question by id from tableName to learn its attribute, then compares ansText with
	 * every non-empty cached value of that attribute, stopping at the first match. With
	 * SQA_CASE_SENSITIVE set to "1" a stored "Blue" accepts only "Blue"; with any other setting it
	 * also accepts "blue". A missing attribute key makes getJSONArray throw, and the method
	 * returns false.
	 */
	public static boolean verifyADSecurityQuestAnswers(Long loginId, Long qId, String ansText, String tableName,
			Long policyId,JSONObject answersMap)
	{
		boolean status = false;

		try
		{
		    Criteria crit = new Criteria(Column.getColumn(tableName, "QUESTION_ID"), qId, 0);
			DataObject o = CommonUtil.getPersistence().get(tableName, crit);
			if (!o.isEmpty())
			{
				Row r = o.getFirstRow(tableName);
				String ldapName = (String)r.get("ATTRIB_LDAP_NAME");
				//get the case sensitive property
				String caseSensitive = MFAUtil.getRequiredPCValue(policyId, "SQA_CASE_SENSITIVE", "SSPQASettings");

				JSONArray answerList = answersMap.getJSONArray(ldapName.toLowerCase());
				for (int i=0; i<answerList.length(); i++)
				{
					String answer = answerList.getString(i);
					if(!answer.equals(""))
					{
						if (!caseSensitive.equals("1") && answer.equalsIgnoreCase(ansText)) {
							status = true;
							break;
						}
						else if (caseSensitive.equals("1") && answer.equals(ansText)) {
							status = true;
							break;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return status;
	}

	/**
	 * Keeps the part after the first "-", or the whole string when there is none: "AD-5" and "5"
	 * both give "5". A non-numeric rest fails to parse and yields false.
	 */
	private static Boolean verifyADAnswers(String qIdStr,String ans,Long loginId,Long policyId, JSONObject adAnswerMap )
	{
		Boolean isValidAns =  false;
		try
		{
			String tableName = "SSPADQuestions";
			String qId = qIdStr.substring(qIdStr.indexOf("-") + 1, qIdStr.length());
			isValidAns = verifyADSecurityQuestAnswers(loginId, Long.parseLong(qId), ans,tableName,policyId,adAnswerMap);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return isValidAns;
	}

	/**
	 * Resolves the login's domain and account name, reads from the directory the attributes used
	 * by the policy's questions, and maps each lowercased name to its full value list. A name is
	 * added only when the first value is non-empty. There is no inner catch, so a failed search
	 * returns the map built so far, usually empty.
	 */
	private static JSONObject getADAnswerMap(Long loginId,Long policyId, JSONObject request)
	{
		JSONObject answersMap = new JSONObject();
		try
		{
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			ArrayList questionList = getMFAADSecurityQuestions(policyId, rb);
			Properties hash = ADAuthHandler.getLoginUserDetails(loginId);
			String domainName = (String)hash.get("LOGIN_DOMAIN_NAME");
			String samAccountName = (String)hash.get("LOGIN_NAME");
			//get the domain details to communicate with AD.
			Properties domainDetails = DomainHandler.getConfiguredValues(domainName, Long.valueOf(1L));

			//get the attribute lst from AD
			ArrayList<String> attrList = new ArrayList<String>();
			attrList.add("objectSID");
			attrList.add("samAccountName");
			for (int i = 0; i < questionList.size(); i++)
			{
				JSONObject jObj = (JSONObject)questionList.get(i);
				String attrLDAPName = (String) jObj.get("ATTRIB_LDAP_NAME");
				if (!attrList.contains(attrLDAPName))
				{
					attrList.add(attrLDAPName);
				}
			}

			//get the answer map from AD based on the attribute from AD

			{
				String searchString = "(&(objectClass=user)(objectCategory=person)(samAccountName="+StringUtil.ldapEscape(samAccountName)+"))";
				ArrayList list = ADHandler.getObjectsWithOutListener(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attrList, searchString);
				Properties p = (Properties) list.get(0);
				for (String ldapName : attrList)
				{
					if (p.get(ldapName) != null)
					{
						ArrayList values = (ArrayList)p.get(ldapName);
						String answer = (String) values.get(0);
						if (answer != null && answer != "")
						{
							answersMap.put(ldapName.toLowerCase(), values);
						}
					}
				}
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return answersMap;
	}

	/**
	 * Prepares the challenge in mfaProps. A non-numeric random-question setting makes parseInt
	 * throw before anything is stored. The cached directory values are kept under AD_QUE_ANS, so
	 * later checks do not query the directory again.
	 */
	public static void setQueList(Long loginId,Long policyId,JSONObject mfaProps,JSONObject requestObject)
	{
		try
		{
			ArrayList questionList = getMFAADSecurityQuestions(policyId, ResourceBundleMgr.getInstance().getBundle(requestObject));
			int ranQue = Integer.parseInt(MFAUtil.getRequiredPCValue(policyId, "AD_SECQA_RANDOM_QUES", "SSPQASettings"));
			//get the ad answer questons
			JSONObject answersMap = getADAnswerMap(loginId,policyId,requestObject);
			//store enrolled questions based on mandatory and non mandatory questions
			ArrayList MandatoryQList = new ArrayList();
			ArrayList nonMandatoryQList = new ArrayList();

			// Split the questions into mandatory enrolled and non-mandatory enrolled lists
			for (int i = 0; i < questionList.size(); i++)
			{
				JSONObject jObj = (JSONObject)questionList.get(i);
				String attrLDAPName = (String) jObj.get("ATTRIB_LDAP_NAME");
				if ((Boolean) jObj.get("IS_MANDATORY"))
				{
					if (answersMap.has(attrLDAPName.toLowerCase()))
					{
						MandatoryQList.add(jObj);
					}

				}
				else
				{
					if (answersMap.has(attrLDAPName.toLowerCase()))
					{
						nonMandatoryQList.add(jObj);
					}
				}
			}
			// From the enrolled question2 list, get the questions randomly based on their total number
			// and the random questions set by the admin
			if (ranQue > 0 && ranQue < questionList.size())
			{
				int enrolledQues = MandatoryQList.size() + nonMandatoryQList.size();
				// Example: five questions, setting 2, with one mandatory and three non-mandatory
				// answered. Then enrolled is 4 and remove is 2, so two random non-mandatory
				// questions go and two questions remain. With three mandatory and one
				// non-mandatory answered, remove is 2, at least the single non-mandatory, so the
				// list becomes the three mandatory ones.
				int remove = enrolledQues > ranQue ? enrolledQues - ranQue : 0;
				if(remove >= nonMandatoryQList.size())
				{
					nonMandatoryQList.clear();
				}
			    for (int i = 0; i<remove && nonMandatoryQList.size() > 0; i++)
                {
					SecureRandom r = new SecureRandom();
                    nonMandatoryQList.remove(r.nextInt(nonMandatoryQList.size()));
                }

				questionList.clear();
				questionList.addAll(MandatoryQList);
				questionList.addAll(nonMandatoryQList);
			}
			else
			if (ranQue <=0)
            {
				questionList.clear();
				questionList.addAll(MandatoryQList);
				questionList.addAll(nonMandatoryQList);
			}

			mfaProps.put("AD_QUE_ANS",answersMap);
			mfaProps.put("QUESTION_LIST",questionList);

			ArrayList showList = new ArrayList();
			// DIS_ALL_QUES "1" shows the whole list at once. Any other value shows one question: a
			// random one when the setting is positive, else the first. An empty list shows
			// nothing.
			String disAllQ = MFAUtil.getRequiredPCValue(policyId, "DIS_ALL_QUES", "SSPQASettings");
			if (disAllQ.equals("1"))
			{
				showList = questionList;
			}
			else if (questionList.size() > 0)
			{
				int index = 0;
				if(ranQue > 0)
				{
					SecureRandom r = new SecureRandom();
					index = r.nextInt(questionList.size());
				}
				showList.add(questionList.get(index));
			}
			mfaProps.put("AD_QUE_SHOW_LIST", showList);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Answers arrive encrypted in Ans and decrypt to a JSON array matched by position to
	 * AD_QUE_SHOW_LIST. The first wrong answer is audited and stops the loop. Any exception,
	 * including fewer answers than shown questions, yields authenticated false with the
	 * invalid-answer message.
	 */
	public static Hashtable validateAnswer(Long loginId,Long policyId, JSONObject requestObject, String disAllQ) throws Exception
	{
		Hashtable ret = new Hashtable();
		Boolean authenticated = false;
		String statusMessage = "adssp.security.que.rp.ua.page.invalid.answer";
		try
		{
			HttpSession session = (HttpSession) requestObject.get("SESSION");
			JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
			JSONArray qSize = mfaProps.getJSONArray("QUESTION_LIST");
			JSONArray showList = mfaProps.getJSONArray("AD_QUE_SHOW_LIST");
			JSONArray ansAr = new JSONArray(ClientEncryptionHandler.getPlainText(requestObject.optString("Ans",null)));
			String qId;
			ArrayList checkQueId = new ArrayList();
			Boolean isValidAns = true;
			// An absent session flag counts as blocking enabled, which also picks the audit status
			// passed below.
			Boolean isModuleEnabled = session.getAttribute("IS_MODULE_BLOCKING_ENABLED") != null ? (Boolean) session.getAttribute("IS_MODULE_BLOCKING_ENABLED") : true;

			for (int i = 0; i < showList.length() && isValidAns; i++)
			{
				// Validation 1: To validate repetitive question answering
				JSONArray secQueAnswered = mfaProps.optJSONArray("AD_SEC_QUE_ANSWERED");

                if (secQueAnswered == null)
                {
                    secQueAnswered = new JSONArray();
                }
                ArrayList answered = CommonUtil.jsonArrayToArrayList(secQueAnswered);

				JSONObject queDetails = showList.getJSONObject(i);
				qId = queDetails.optString("QUESTION_ID",null);
				// A question repeated within this request, or already recorded as answered in an
				// earlier step, fails the whole attempt.
				if (checkQueId.contains(qId) || answered.contains(qId))
				{
					isValidAns = false;
					break;
				}
				checkQueId.add(qId);
				isValidAns = verifyADAnswers(qId,ansAr.getString(i),loginId,policyId,mfaProps.getJSONObject("AD_QUE_ANS"));
				if (!isValidAns)
				{
					MFAAudit.addMFAAccessAuthenticatorAudit(MFAConfigurationHandler.AD_SQA_VERIFICATION_ID,"adssp.enrollment.AD_questions", (isModuleEnabled ? 2 : 6), "adssp.login.tfa.audit_invalid_security_answer");
					break;
				}
			}

			if(isModuleEnabled)
			{
				// With blocking enabled, enrollBlocking receives the verification outcome and
				// decides the final status, and may report the account as blocked.
				JSONObject prop = MFAUtil.enrollBlocking(loginId, policyId, isValidAns, requestObject);
                authenticated = prop.optBoolean("STATUS");
                if (prop.optString("statusMsg").equals("adssp.security.que.rp.ua.page.account.blocked")) {
					statusMessage = "adssp.security.que.rp.ua.page.account.blocked";
				}
            }
			else
			{
				authenticated = isValidAns;
			}

			// In show-all mode the number of answers must equal the full QUESTION_LIST length,
			// even after a successful check.
			if(disAllQ.equals("1") && (ansAr.length() != qSize.length()))
			{
				authenticated = false;
			}
		}
		catch (Exception e)
		{
			authenticated = false;
			e.printStackTrace();
		}
		ret.put("authenticated", authenticated);
		ret.put("statusMessage", statusMessage);
		return ret;
	}

	/**
	 * Runs one answer step and records progress in mfaProps. Success is signalled only by setting
	 * IS_AD_ANSWERS_VERIFIED; failures are written to result. A blocked account also gets the
	 * invalid-answer message, and the exception thrown for it is caught at the end of this method,
	 * so it only skips the remaining steps.
	 */
	public static void validateADSQA(Long loginId, Long policyId, JSONObject requestObject, JSONObject result)
	{
		try
		{
			Boolean authenticated = false;
			HttpSession session = (HttpSession) requestObject.get("SESSION");
			JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
			String operation = mfaProps.optString("OPERATION",null);
			String isGINA = mfaProps.optString("IS_GINA",null);
			JSONArray qList = mfaProps.getJSONArray("QUESTION_LIST");
			JSONObject prop;
			String isIdentityForced = "";

			String disAllQ = MFAUtil.getRequiredPCValue(policyId, "DIS_ALL_QUES", "SSPQASettings");
			Hashtable status = validateAnswer(loginId, policyId, requestObject,disAllQ);
			authenticated = (Boolean)status.get("authenticated");
			String statusMsg = (String)status.get("statusMessage");

			if (statusMsg.equals("adssp.security.que.rp.ua.page.account.blocked"))
			{
				result.put("STATUS", "FAILURE").put("MESSAGE", "adssp.security.que.rp.ua.page.invalid.answer");
				throw new Exception(statusMsg);
			}
			if (!authenticated)
			{
				result.put("STATUS", "FAILURE");
				result.put("MESSAGE", "adssp.security.que.rp.ua.page.invalid.answer");
			}

			// In one-at-a-time mode a correct answer records the shown question and moves the show
			// list to the next unanswered question, returning without the verified flag. Example:
			// with QUESTION_LIST [7, 9], answering 7 shows 9; answering 9 leaves none unanswered,
			// so the code falls through and sets the flag.
			if (disAllQ.equals("0") && authenticated)
			{
				JSONArray secQueAnswered = mfaProps.optJSONArray("AD_SEC_QUE_ANSWERED");
				JSONArray queShowList = mfaProps.getJSONArray("AD_QUE_SHOW_LIST");
				// In this mode the show list holds exactly one question, the one just answered.
				Long qId = queShowList.getJSONObject(0).getLong("QUESTION_ID");

				if (secQueAnswered == null)
                {
                    secQueAnswered = new JSONArray();
                }
                ArrayList answered = CommonUtil.jsonArrayToArrayList(secQueAnswered);

                if (answered.isEmpty() || !answered.contains(qId))
                {
                    answered.add(qId);
                }
                mfaProps.put("AD_SEC_QUE_ANSWERED", answered);
                // Show the next question that has not been answered yet
                for (int i = 0; i < qList.length(); i++)
				{
					String json = qList.get(i).toString();
					prop = new JSONObject(json);
					// The entry is re-parsed from its text form, so a small id comes back as
					// Integer and is widened to Long to compare with the recorded ids.
					Long queId = new Long((Integer)prop.get("QUESTION_ID"));
					if (!answered.contains(queId))
					{
						ArrayList showList = new ArrayList();
						showList.add(prop);
						mfaProps.put("AD_QUE_SHOW_LIST", showList);
						return;
					}
				}
			}
			if (authenticated)
			{
				mfaProps.put("IS_AD_ANSWERS_VERIFIED",true);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Runs in two phases. A request without Ans builds the challenge once and names the UI
	 * component to load. A request with Ans checks captcha and the answers. Full success is
	 * signalled by throwing ADSSPException("VERIFICATION_SUCCESS"), so the trailing response
	 * fields are written only for the first phase and for failed attempts.
	 */
	@Override
	public void doAuthenticate(JSONObject requestObject, JSONObject responseObject) throws Exception
	{
		HttpSession session = (HttpSession)requestObject.opt("SESSION");
        EnrollmentToken enrollmentToken = (EnrollmentToken)session.getAttribute("ENROLLMENT_TOKEN");
		JSONObject mfaProps = (JSONObject)session.getAttribute("MFA_PROPS");
		Long captchaBitValueForADSQA = MFAUtil.getDefaultCaptchaBitValues().getLong("ADSQA_AUTHENTICATOR");
		if(requestObject.has("Ans"))
		{
			// The captcha is skipped when HIDE_CAPTCHA has the authenticator's bit set. For
			// example, with a bit value of 4 and HIDE_CAPTCHA 6, 6 & 4 = 4, so the captcha is
			// neither checked nor requested.
			if( (mfaProps.optLong("HIDE_CAPTCHA") & captchaBitValueForADSQA) != 0 || SelfServiceUtil.validateCaptcha(requestObject, responseObject))
			{
				JSONObject result = new JSONObject();
     			validateADSQA(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), requestObject, result);
				if (mfaProps.optBoolean("IS_AD_ANSWERS_VERIFIED"))
		    	{
					mfaProps.put("CURRENT_STATE", "");
					responseObject.put("sSTATUS","SUCCESS");
					MFAAudit.addMFAAccessAuthenticatorAudit(MFAConfigurationHandler.AD_SQA_VERIFICATION_ID,"adssp.enrollment.AD_questions", 1, "adssp.common.text.success");
					throw new ADSSPException("VERIFICATION_SUCCESS");
		     	}
                else if (result.optString("STATUS").equals("FAILURE"))
                {
                    responseObject.put("eSTATUS",result.optString("MESSAGE"));
                }
			}
		}
		else
		{
			// The lists are built only when absent, so reloading the page keeps the same questions
			// until handleBack clears them.
			if (!mfaProps.has("AD_QUE_SHOW_LIST"))
			{
				setQueList(enrollmentToken.getLoginId(),enrollmentToken.getPolicyId(),mfaProps,requestObject);
			}

			// The component name is taken from the details registered under SQA_VERIFICATION_ID,
			// not the AD question authenticator's own id.
			responseObject.put("LOAD", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.SQA_VERIFICATION_ID)).optString("VERIFICATION_AUTH_COMPONENT", null));
		}

		responseObject.put("HIDE_ANSWER", SQAAuthenticator.getQASettings(mfaProps.getLong("POLICY_ID")).get("HIDE_ANSWER"));
		responseObject.put("QUE_SHOW_LIST",mfaProps.optJSONArray("AD_QUE_SHOW_LIST"));
		responseObject.put("CAPTCHA", (mfaProps.optLong("HIDE_CAPTCHA") & captchaBitValueForADSQA)==0);
	}

	@Override
	public void getConfiguration(Long authId, Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception
	{
 		// parseInt throws on a non-numeric setting, and the exception reaches the caller.
 		Integer ADSQArandomQuesVal = Integer.parseInt(MFAUtil.getRequiredPCValue(policyId,"AD_SECQA_RANDOM_QUES", "SSPQASettings"));

		responseObject.put("AD_SECQA_RANDOM_QUES", ADSQArandomQuesVal);
		JSONObject adSQAConfigurationDetails = getADSecurityQuestionsConfigurationDetails(policyId);
		JSONArray allQuestions = adSQAConfigurationDetails.getJSONArray("ALL_QUESTIONS");
		// Each question costs two more queries, for the workflow mapping and the mapping under
		// other policies.
		for (int i = 0; i < allQuestions.length(); i++)
		{
			JSONObject questionDetail = allQuestions.getJSONObject(i);
			String questionId = questionDetail.optString("QUESTION_ID",null);
			questionDetail.put("IS_WORKFLOW_CONFIGURED", isADQuestionMappedInWF(questionId));
			questionDetail.put("OTHER_POLICY_MAPPED", isADQuestionMappedInOtherPolicyMFA(questionId, policyId));
		}
		responseObject.put("AD_QUESTION_CONFIG", adSQAConfigurationDetails);
	}

	@Override
	public void loadListViewData(JSONObject requestObject, JSONObject responseObject) throws Exception
	{
		HttpSession session = (HttpSession)requestObject.opt("SESSION");
        EnrollmentToken enrollmentToken = (EnrollmentToken)session.getAttribute("ENROLLMENT_TOKEN");
		ArrayList configuredQuestions = getMFAADSecurityQuestions(enrollmentToken.getPolicyId(),ResourceBundleMgr.getInstance().getBundle(requestObject));
		responseObject.put("CONFIGURED_QUESTIONS", configuredQuestions);
		responseObject.put("TOTAL_QUESTIONS", configuredQuestions.size());
	}

	@Override
	public boolean setConfiguration(Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception
	{
		// A failed save is turned into an exception whose localized message includes the policy's
		// random-question count, so this method returns only true.
		if(!saveADSQASettings(policyId,requestObject))
        {
            ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
            int ranQue = Integer.parseInt(AdvancedPolicyHandler.getRequiredPCValue(policyId,"AD_SECQA_RANDOM_QUES", "SSPQASettings"));
            String format = rb.getString("adssp.mfa.adsqa_failed_to_save") + " " + MessageFormat.format(rb.getString("adssp.mfa.adsqa_failed_to_save_randques"  ), ranQue);
            throw new Exception(format);
        }
		return true;
	}

	@Override
	public void removeConfiguration(Long policyId,Long authId) throws Exception
	{
		DBUtil.delete("SSPMFAADQuestionsMap", "POLICY_ID", policyId, 0);
		// Resetting the setting to -1 makes validation treat it as 1 and enrollment checks take
		// their zero-or-below branch.
		MFAUtil.setRequestedPCValues(policyId,"SSPQASettings",(new JSONObject()).put("AD_SECQA_RANDOM_QUES",   -1));
		MultiFactAuthenticatorInterface.super.removeConfiguration(policyId, authId);
	}

	/**
	 * Only the MFA operation is handled. Removing these keys makes the next doAuthenticate call
	 * without answers rebuild the lists and start the answered-question progress again.
	 */
	@Override
	public void handleBack(JSONObject requestObject,String operation) throws Exception
	{
		HttpSession session;
        JSONObject mfaProps;
		if(operation.equals("MFA"))
		{
			session = (HttpSession) requestObject.opt("SESSION");
            mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
			mfaProps.remove("AD_QUE_SHOW_LIST");
			mfaProps.remove("QUESTION_LIST");
			mfaProps.remove("AD_QUE_ANS");
			mfaProps.remove("AD_SEC_QUE_ANSWERED");
		}
	}

}
