/*
 * Connects the email notification adapter to on-premise mail. sendMail hands the call to
 * OnpremMailUtil, and formatMailTemplate returns the template unchanged.
 */
package com.calvodex.itsf.onpremise.mail;

import com.calvodex.itsf.common.email.EmailNotificationAdapter;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnpremEmailNotificationImpl implements EmailNotificationAdapter{

	@Override
	public JSONArray getMailIdsBasedOnRoles(List<String> roles, boolean includeCurrentUser) throws Exception {
		return null;
	}

	@Override
	public JSONArray getUserMailIds(List<Long> users) throws Exception {
		return null;
	}

	@Override
	public JSONObject sendMail(String subject, String mailBody, JSONArray toAddress, JSONArray ccList) throws Exception {
		// The result holds the isMailSent flag exactly as OnpremMailUtil.sendMail builds it.
		return OnpremMailUtil.sendMail(subject, mailBody, toAddress, ccList);
	}

	@Override
	public String formatMailTemplate(String mailTemplate) throws Exception {
		return mailTemplate;
	}

}
