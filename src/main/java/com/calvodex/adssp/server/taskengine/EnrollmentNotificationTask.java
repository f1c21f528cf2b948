/*
 * Scheduled task that sends enrollment reminders for the schedule in its context. It reads the
 * mail server settings, finds the login id stored for the schedule, loads that schedule's
 * properties through EnrollmentNotifyHandler, and builds the mail configuration from the schedule
 * name and the ServerUtil.MAIL_PARAMS values. The NOTIFY_VIA number chooses mail, push and SMS;
 * mail is only sent when a mail server is set. With a POLICY filter it notifies each distinct
 * domain of the enabled policies; otherwise it notifies each domain with its own OU list from
 * DOMAIN_VS_OUS. Any exception ends the run with a SEVERE log.
 */
package com.calvodex.adssp.server.taskengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.sym.adsm.common.server.admin.SoonToExpireHandler;
import com.adventnet.sym.adsm.common.server.util.ServerUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.adssp.server.configuration.EnrollmentNotifyHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.policy.AdvancedPolicyHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.util.JSONUtil;
import com.calvodex.adssp.server.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class EnrollmentNotificationTask implements Task
{

	private static Logger logger=null;
	static{
		logger = Logger.getLogger((EnrollmentNotificationTask.class.getName()));
	}

	public void executeTask(TaskContext taskContext) throws TaskExecutionException
	{
		try
		{
			logger.log(Level.INFO, "Scheduling the Enrollment Notification Starting............");

			Properties mailProp = ADSMPersUtil.getMailServerSettings();
			String mail_server =(String) mailProp.get("MAIL_SERVER");
	        Long scheduleId = taskContext.getScheduleID();
	        Criteria schCrit = new Criteria(Column.getColumn("SSPEnrollmentScheduler", "SCHEDULE_ID"), scheduleId, 0);
	        Long loginId = (Long) DBUtil.getColumnValue("SSPEnrollmentScheduler", "LOGIN_ID", schCrit);
			JSONObject props = EnrollmentNotifyHandler.getSchedulerProps(scheduleId, loginId);
			Properties mailConfig = new Properties();
			mailConfig.put("SCHEDULE_NAME", props.get("SCHEDULE_NAME"));
			for(String str: ServerUtil.MAIL_PARAMS)
			{
				// Properties is a Hashtable and rejects null values, so a mail parameter missing
				// from the settings throws here and the run ends in the catch below.
				mailConfig.put(str, mailProp.get(str));
			}
			mailConfig.put("IMG_ATTACHMENT", "true");

			String subject = (String)props.get("MAIL_SUBJECT");
			String mailText = (String)props.get("MAIL_CONTENT");
			String smsText = (String)props.get("SMS_CONTENT");
            // Push notifications reuse the mail subject and content when the schedule has no
            // push-specific text.
            String pushSubject = props.has("PUSH_SUBJECT")?(String)props.get("PUSH_SUBJECT"):subject;
            String pushContent = props.has("PUSH_CONTENT")?(String)props.get("PUSH_CONTENT"):mailText;
            JSONObject inputParams = (JSONObject)props.get("inputParams");
            // Only the exact value "POLICY" selects policy mode; any other filter value takes the
            // domain branch.
            String toAddress = "POLICY".equals((String)inputParams.get("NOTIFICATION_FILTER")) ? "policy" : "domains";
			int notifyVia = Integer.parseInt(props.get("NOTIFY_VIA").toString());
			ArrayList notifyModes = SoonToExpireHandler.getInstance().getselectedNotifyModes(notifyVia);
            Boolean dontInheritChildOus=false;
            if(toAddress.equals("policy"))
			{
	            ArrayList policyIds = (ArrayList) props.getJSONArray("SCHEDULED_POLICY_IDS").toList();
                ArrayList<String> domainNames=new ArrayList<>();
				for(int i=0;i<policyIds.size();i++){
                    Long policyId=(Long) policyIds.get(i);
                    // Set from each policy before the enroll check, so the sends below use the
                    // value of the policy that added the domain.
                    dontInheritChildOus="1".equals(MFAUtil.getRequiredPCValue(policyId,"DONT_INHERIT_OUS", "SSPPolicyGeneral"));
                    if(!PolicyHandler.isEnrollAllowed(policyId)) {
                        continue;
                    }
                    String domainName=AdvancedPolicyHandler.getRequiredPCValue(policyId,"DOMAIN_NAME","PolicyConfiguration");
                    // Each domain is notified once: if policies 1 and 2 both belong to domain A,
                    // only policy 1 triggers sends for A. Every call still receives the full
                    // policyIds list, not just the current policy.
                    if(StringUtil.isEmpty(domainName) || domainNames.contains(domainName)){
                        continue;
                    }
					domainNames.add(domainName);
					// This branch checks the mail server with StringUtil.isEmpty, while the domain
					// branch compares it with null and "" directly.
					if(notifyModes.contains("MAIL") && !StringUtil.isEmpty(mail_server)) {
                        EnrollmentNotifyHandler.sendEnrollmentMailReq(domainName, mailConfig, subject, mailText, toAddress, "", null, policyIds,true,dontInheritChildOus);
                    }
                    if(notifyModes.contains("PushNotification"))
                    {
                        EnrollmentNotifyHandler.sendEnrollmentPNReqPerDevice(domainName,pushSubject,pushContent,toAddress,null,policyIds,1,dontInheritChildOus,(String) props.get("SCHEDULE_NAME"));
                    }
                    if(notifyModes.contains("SMS"))
                    {
                        EnrollmentNotifyHandler.sendEnrollmentMobileReq(domainName, smsText, toAddress, null, null, policyIds,true,dontInheritChildOus, (String) props.get("SCHEDULE_NAME"));
                    }
				}
			}
			else
			{
				// Keys are domain names and each value is cast to an ArrayList of OUs, which is
				// passed to every send in place of the policy list.
				JSONObject domains = (JSONObject)props.get("DOMAIN_VS_OUS");
				for(Iterator iterator = domains.keys(); iterator.hasNext();){
					String domainName = (String)iterator.next();
					// Child OUs are included by default and excluded only when the domain name
					// appears in the DOMAIN_VS_DONT_INHERIT_OUS array; the negated value is what
					// the handlers receive.
					boolean inheritChildOus = true;
					if (props.has("DOMAIN_VS_DONT_INHERIT_OUS")) {
						inheritChildOus = !JSONUtil.hasObject((JSONArray) props.get("DOMAIN_VS_DONT_INHERIT_OUS"), domainName);
					}
					ArrayList ouList = (ArrayList) domains.get(domainName);
					if(notifyModes.contains("MAIL") && mail_server != null && !mail_server.equals(""))
					{
                        EnrollmentNotifyHandler.sendEnrollmentMailReq(domainName, mailConfig, subject, mailText, toAddress, "", ouList, null,true,!inheritChildOus);
					}
					if(notifyModes.contains("PushNotification"))
					{
						EnrollmentNotifyHandler.sendEnrollmentPNReqPerDevice(domainName,pushSubject,pushContent,toAddress,ouList,null,1,!inheritChildOus,(String) props.get("SCHEDULE_NAME"));
					}
					if(notifyModes.contains("SMS"))
					{
                        EnrollmentNotifyHandler.sendEnrollmentMobileReq(domainName, smsText, toAddress, null, ouList, null, true, !inheritChildOus, (String) props.get("SCHEDULE_NAME"));
					}

				}
			}


			logger.log(Level.INFO, "Scheduling the Enrollment Notification Ending............");
		}
		catch(Exception e)
		{
			// Because one try covers both loops, a failure for one domain skips every domain after
			// it in this run.
			logger.log(Level.SEVERE, "EnrollmentNotification exception............",e);
		}
	}



	public void stopTask() throws TaskExecutionException
	{

	}

	public String toString()
	{
		return "EnrollmentNotification";
	}
}
