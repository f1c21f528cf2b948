package com.calvodex.adssp.server.reports;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.security.PasswordGenerator;
import com.calvodex.adssp.server.audit.AuditAPI;
import com.calvodex.adssp.server.authentication.ADAuthHandler;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.policy.AdvancedPolicyHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.configuration.ppe.PPEHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseComponentUtil;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.nativeapi.SelfServiceActionExecutor;
import com.calvodex.adssp.server.notifications.PolicyNotifications;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.util.FormatUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.UserUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.NonADHandler;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportHandler
{
	private static final Logger LOGGER = Logger.getLogger(ReportHandler.class.getName());



	/**
	 * Resets the password of each user in the given report generation whose policy is the one on
	 * the given schedule, then sends notifications and writes audit entries. Every failure is
	 * logged and none is thrown to the caller.
	 */
	public static void resetPassword(Long generationId,Long scheduleId)
	{
		try
		{
			// Passed as the acting login id to the reset, the logon change and both audit calls.
			Long loginId = new Long(1);
			Long domainTypeId = IDMAPIFactory.getInstance().getIdmApplicationsImpl().getDefaultDirectoryTypeId();
			// Set only once per run. policyProps is the same for every user, so every user takes
			// the same password branch.
			Boolean isCustomPwd = true;
			Long policyId = null;
			String statusMessage= "";
			Integer statusId = 1;
			Boolean isProceedSS = true;
			Criteria c = new Criteria(Column.getColumn("SchedulerConfiguration", "SCHEDULE_ID"), scheduleId, 0);
			DataObject obj = DBUtil.getPersistence().get("SchedulerConfiguration", c);
			// With no schedule row, policyId stays null, and the per-user equals check below never
			// matches null, so no user is reset.
			if(!obj.isEmpty())
			{
				Row r = obj.getRow("SchedulerConfiguration");
				policyId = (Long) r.get("POLICY_ID");
			}
			JSONObject hash = PolicyHandler.getPolicyInfo(policyId, SchedulerHandler.RESET_TASK_ID);
			// Defaults to "0", so empty policy info means nothing is reset.
			String automatic = "0";
			JSONObject policyProps = new JSONObject();
			if(hash.length()>0)
			{
				Row policy = (Row) hash.get("policy");
				automatic = (String) policy.get("AUTOMATIC");
				if(hash.has("policyProps")){
					policyProps = hash.getJSONObject("policyProps");
				}
			}
			if(automatic.equalsIgnoreCase("1"))
			{
				JSONArray colNames = new JSONArray();
				colNames.put("CHANGE_PWD_AFTER_ARP");
				colNames.put("UPDATE_ALL_DC");
				JSONObject generalValues = MFAUtil.getRequiredPCValues(policyId, colNames, "SSPPolicyGeneral");
				String cPANLogon = generalValues.optString("CHANGE_PWD_AFTER_ARP");
				String allDC = generalValues.optString("UPDATE_ALL_DC");
				String logonName = "";
				String domainName = "";
				Connection connection = null;
				DataSet dataSet = null;
				try
				{
					Table resultTable = Table.getTable("ADSMUserReportResult");
					SelectQuery query = new SelectQueryImpl(resultTable);
					Join join = new Join(resultTable,Table.getTable("ADSMUserGeneralDetails"),new String[]{"OBJECT_GUID"},new String[]{"OBJECT_GUID"},1);
					Join join1 = new Join(resultTable,Table.getTable("ADSMUserAccountDetails"),new String[]{"OBJECT_GUID"},new String[]{"OBJECT_GUID"},1);
					query.addJoin(join);
					query.addJoin(join1);
					query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"));
					query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "SID_STRING"));
					query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME"));
					query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "DISTINGUISHED_NAME"));
					query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"));
					query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "EMAIL_ADDRESS"));
					query.setCriteria(new Criteria(Column.getColumn("ADSMUserReportResult", "REPORT_GENERATION_ID"), generationId, 0));
					RelationalAPI relationalAPI = RelationalAPI.getInstance();
					connection = relationalAPI.getConnection();
					dataSet = relationalAPI.executeQuery(query,connection);
					getMailFromAddress();
					// An exception outside the per-user try ends the loop and skips all remaining
					// users.
					while(dataSet.next())
					{
						// Cleared for each row, because a failed user creation below turns it off
						// only for that user.
						isProceedSS = true;
						domainName = (String) dataSet.getValue("DOMAIN_NAME");
						String sid = (String) dataSet.getValue("SID_STRING");
						logonName = (String) dataSet.getValue("SAM_ACCOUNT_NAME");
						JSONObject userProps = PolicyHandler.checkPermission(domainName, logonName);
						Long userPolicyId = (Long) userProps.get("policyId");
						JSONObject pwdCheckResult = new JSONObject();
						Boolean isValidPassword = true;
						// Only users governed by this schedule's policy are reset
						if(userPolicyId.equals(policyId))
						{
							String guid = (String) dataSet.getValue("OBJECT_GUID");
							String password = "";
							// Cleared for each user. The catch below treats an empty message as a
							// sign that the directory reset never succeeded.
							statusMessage = "";
							if(policyProps.optString("PWD_TYPE").equalsIgnoreCase("pwdValue"))
							{
								String pwdValue = policyProps.optString("PWD_VALUE",null);
								// The configured value is expanded per user with that user's GUID,
								// so custom passwords differ between users. They skip policy
								// validation, and isValidPassword stays true.
								password = FormatUtil.getNameFormats(domainName,pwdValue, guid, "objectGUID", new Hashtable());
							}
							else
							{
								password = PasswordGenerator.generatePassword(policyId,logonName,domainName);
								isCustomPwd = false;
								// The check result is acted on only later, after a license has
								// been consumed.
								pwdCheckResult = PPEHandler.validatePasswordPolicy(password, "", policyId, logonName);
								isValidPassword = pwdCheckResult.optBoolean("pwdCheckResult");
							}
							Hashtable userDetails = new Hashtable();
							userDetails.put("USER_DN", (String) dataSet.getValue("DISTINGUISHED_NAME"));
							userDetails.put("OBJECT_GUID", guid);
							userDetails.put("USER_NAME", logonName);
							userDetails.put("USER_SID", sid);
							userDetails.put("DOMAIN_NAME", domainName);
							userDetails.put("PASSWORD", password);
							userDetails.put("ENFORCE_PWD_HIS", "0");
							userDetails.put("POLICY_ID", policyId);
							JSONObject nonADStatus = new JSONObject();
							Hashtable keyPairValue = new Hashtable();
							StringBuffer resetSuccessHosts = new StringBuffer();
							StringBuffer resetFailureHosts = new StringBuffer();
							keyPairValue.put("password",password);
							ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
							JSONObject dateFormatMap = TimeZoneUtil.getCustomDateFormat(Long.valueOf(1));
							keyPairValue.put("dateTime",TimeZoneUtil.getTimeInCustomFormat(Long.valueOf(System.currentTimeMillis()), dateFormatMap, rb));
							keyPairValue.put("forceNotificationIds", new ArrayList<>(Arrays.asList(PolicyNotifications.RESET_PASSWORD_MAIL)));
							// Stays 0 if creating the user fails, but isProceedSS then blocks
							// every use of it.
							Long userloginId = 0l;
							DataObject accountDO = ADAuthHandler.getAccountDO(logonName, domainName, "SYSTEM");
							if (accountDO == null || accountDO.isEmpty())
							{
								LOGGER.log(Level.INFO, "Login id doesnt exists");
								try
								{
									userloginId = ADSSPUserHandler.addDomainUser(logonName, domainName,Integer.valueOf(LicenseComponentUtil.LICENSE_COMPONENT.SSPR.getComponentId()));
									accountDO = ADAuthHandler.getAccountDO(logonName, domainName, "SYSTEM");
								}catch (Exception e)
								{
									isProceedSS = false;
									LOGGER.log(Level.SEVERE, "Exception in ReportHandler  resetPassword: ", e);
								}
							}
							else
							{
								userloginId = ADSSPUserHandler.getLoginId(logonName, domainName);
							}
							if (userloginId == null)
							{
								userloginId = UserUtil.getUserId(logonName, domainName);
							}
							if(isProceedSS)
							{
								try
								{
									try
									{
										LicenseUtil.consumeSSPRLicenseIfNot(userloginId);
									}
									catch (Exception ex)
									{
										// The original license exception is replaced by a
										// localized message, which becomes the audit status
										// message.
										throw new Exception(rb.getString("adssp.exception.java.license.emfa_purchase_restrict_array"));
									}
									if(!isCustomPwd && !isValidPassword) {

										throw new Exception(pwdCheckResult.optString("statusMsg",null));

									}
									SelfServiceActionExecutor.resetPassword(loginId, userDetails, allDC, userloginId);
									statusMessage = "adssp.common.text.success";
									// The directory host is listed as a success only after the
									// directory reset returns.
									resetSuccessHosts.append(rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory"));
									statusId = 1;
									// optString gives "" for a missing column, so a missing
									// setting means no forced change.
									if(cPANLogon.equals("1")) 
									{
										SelfServiceActionExecutor.changePwdAtNextLogon(domainName, loginId, logonName, sid, allDC);
									}
									// Runs only when every earlier step succeeded. Any exception
									// after the success message is set still marks the user as
									// failed.
									nonADStatus = NonADHandler.resetPassword(logonName, policyId, (String)userDetails.get("PASSWORD"), userloginId, domainTypeId);
								}
								catch(Exception e)
								{
									try{
										String isPSOnSuccessEnabled = AdvancedPolicyHandler.getRequiredPCValue(policyId, "PWD_SYNC_ON_SUCCESS", "SSPPolicyGeneral");
										// Non-directory sync is tried on failure only when the
										// directory reset never succeeded, the policy does not
										// restrict sync to success, and the password passed
										// validation.
										if(statusMessage.equalsIgnoreCase("") && isPSOnSuccessEnabled.equals("0") && isValidPassword){
											nonADStatus = NonADHandler.resetPassword(logonName, policyId, (String)userDetails.get("PASSWORD"), userloginId, domainTypeId);
										}
									}catch(Exception ex){
										LOGGER.log(Level.SEVERE, "Exception in ReportHandler  resetPassword: ", ex);
									}
									statusId = 0;
									statusMessage = e.getMessage();
									LOGGER.log(Level.SEVERE, "Exception in ReportHandler  resetPassword: ", e);
								}
								SelfServiceUtil.appendNonADSuccessHosts(nonADStatus, resetSuccessHosts);
								// Any host success, directory or not, triggers user and admin
								// notification, even when the directory reset failed.
								if(resetSuccessHosts.length()>0){
									keyPairValue.put("accounts",resetSuccessHosts.toString());
									keyPairValue.put("hostName","-");
									keyPairValue.put("ipAddress","-");
									ArrayList<Long> nIds = new ArrayList<Long>();
									nIds.add(PolicyNotifications.RESET_PASSWORD_MAIL);
									nIds.add(PolicyNotifications.RESET_PASSWORD_SMS);
									nIds.add(10L);
									PolicyNotifications.sendNotification(domainName, logonName, policyId, nIds, keyPairValue);
									// Added after the user notification, so only the admin mail
									// carries the action keys.
									keyPairValue.put("action",rb.getString("adssp.notification.actio.reset_pwd_admin"));
									keyPairValue.put("actionPhrase",rb.getString("adssp.notification.actio.reset_pwd_admin"));
									PolicyNotifications.sendMailToAdmin(domainName,logonName,policyId,keyPairValue,"RESET_PASSWORD",true);
								}
								if(!statusMessage.equals("adssp.common.text.success")){
									resetFailureHosts.append(rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory"));
								}
								SelfServiceUtil.appendNonADFailureHosts(nonADStatus, resetFailureHosts);
								// The failure mail is sent when the directory reset failed or any
								// non-directory account failed, so it can go out together with the
								// success mail.
								if(!statusMessage.equals("adssp.common.text.success") || resetFailureHosts.length() > 0){
									Hashtable failureKeyPair = new Hashtable();
									failureKeyPair.put("dateTime",TimeZoneUtil.getTimeInCustomFormat(Long.valueOf(System.currentTimeMillis()),dateFormatMap, rb));
									failureKeyPair.put("hostName","-");
									failureKeyPair.put("ipAddress","-");
									failureKeyPair.put("action",rb.getString("adssp.notification.actio.reset_pwd_admin"));
									failureKeyPair.put("actionPhrase",rb.getString("adssp.notification.actio.reset_pwd_fail_admin"));
									failureKeyPair.put("accounts",resetFailureHosts.toString());
									PolicyNotifications.sendMailToAdmin(domainName,logonName, policyId, failureKeyPair, "RESET_PASSWORD", false);
								}
								try{
									// Audit errors are logged and do not stop the loop.
									AuditAPI.getInstance().addAuditLog(loginId, UserUtil.getUserId(logonName, domainName),"audit.action.automatic_reset_pwd",System.currentTimeMillis(),"localhost","127.0.0.1",new Hashtable(),statusId,statusMessage);
									SelfServiceUtil.addPwdSyncAudit(loginId, UserUtil.getUserId(logonName, domainName),"audit.action.automatic_reset_pwd","localhost","127.0.0.1",null,nonADStatus);
								}catch(Exception e){
									LOGGER.log(Level.SEVERE, "Exception in ReportHandler  resetPassword: ", e);
								}
							}
						}
					}
				}catch(Exception e){
					LOGGER.log(Level.SEVERE,"Exception in ReportHandler  resetPassword: ", e);
				}
				finally
				{
					// Runs on every path, including an early end of the loop.
					DBUtil.closeQuietly(connection, dataSet);
				}
			}
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,"Exception in resetPassword method :: "+e.getMessage(),e);
		}
	}

}
