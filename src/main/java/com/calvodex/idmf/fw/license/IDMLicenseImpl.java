/*
 * Reports the identity manager's licence figures and mails licence alerts.
 * getCurrentLicenseDetails combines the purchased user count, two counts of IDMFUsers rows from
 * countUsers and an expiry time derived from the days the licence manager reports. Each alert
 * method builds a subject and text from the given details and hands them to send, which takes the
 * recipients from ADMIN_EMAILS and passes one mail to IDMMailHandler.
 */
package com.calvodex.idmf.fw.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.idmf.fw.mail.IDMMailHandler;
import com.calvodex.idmf.fw.mail.IDMMailerInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The identity manager's licence in an installed product: the users the product's licence allows
 * (NO_OF_USERS), the users of IDMFUsers (TOTAL_USERS_COUNT, the ACTIVE ones being the active
 * count) and the expiry of the applied licence (EXPIRYTIME, -1 when it does not expire). The
 * alerts go by mail to the administrators' addresses.
 */
public class IDMLicenseImpl extends IDMAbstractLicenseImpl
{
	private static final Logger LOGGER = Logger.getLogger(IDMLicenseImpl.class.getName());

	@Override
	public JSONObject getCurrentLicenseDetails()
	{
		JSONObject details = new JSONObject();
		details.put("NO_OF_USERS", LicenseUtil.getPurchasedUserCountForSSPR());
		details.put("TOTAL_USERS_COUNT", getTotalUsersCount());
		details.put("ACTIVE_USERS_COUNT", getActiveUsersCount());
		// A missing DAYS_TO_EXPIRE reads as -1, and any negative count becomes an EXPIRYTIME of
		// -1. Otherwise the expiry is counted from now, so 10 days gives the current time plus
		// 864,000,000 ms, and the value moves with each call.
		int daysToExpire = LicenseManager.getLicenseDetails().optInt("DAYS_TO_EXPIRE", -1);
		details.put("EXPIRYTIME", daysToExpire < 0 ? -1 : System.currentTimeMillis() + TimeUnit.DAYS.toMillis(daysToExpire));
		return details;
	}

	@Override
	public int getTotalUsersCount()
	{
		return countUsers(null);
	}

	@Override
	public int getActiveUsersCount()
	{
		return countUsers(new Criteria(Column.getColumn("IDMFUsers", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
	}

	/**
	 * Counts the IDMFUsers rows the criteria select: getTotalUsersCount passes null and
	 * getActiveUsersCount passes STATUS = ACTIVE. A negative size is clamped to 0, and any failure
	 * of the read is logged and also gives 0, so a caller cannot tell an error from an empty
	 * table.
	 */
	private static int countUsers(Criteria criteria)
	{
		try
		{
			return Math.max(0, CommonUtil.getPersistence().get("IDMFUsers", criteria).size("IDMFUsers"));
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Users not counted", e);
			return 0;
		}
	}

	@Override
	public void sendLicenseAboutToExpireMail(JSONObject details)
	{
		send(details, "Licence expires in " + details.opt("REMAINING_DAYS") + " days", "The licence of the identity manager expires in " + details.opt("REMAINING_DAYS") + " days.");
	}

	@Override
	public void sendLicenseExpiringTodayMail(JSONObject details)
	{
		send(details, "Licence expires today", "The licence of the identity manager expires today.");
	}

	@Override
	public void sendLicenseExpiredMail(JSONObject details)
	{
		send(details, "Licence expired", "The licence of the identity manager has expired.");
	}

	@Override
	public void sendRemainingLicenseCountMail(JSONObject details)
	{
		// A key missing from the details shows as null in the subject and text, since opt gives
		// null and string joining prints it that way.
		send(details, details.opt("REMAINING_LICENSE_COUNT") + " licences left", "Of " + details.opt("PURCHASED_LICENSE_COUNT") + " licensed users, " + details.opt("CONSUMED_LICENSE_COUNT")
				+ " are in use and " + details.opt("REMAINING_LICENSE_COUNT") + " are left (alert at " + details.opt("THERSHOLD_VALUE") + ").");
	}

	private static void send(JSONObject details, String subject, String body)
	{
		List<String> toAddresses = new ArrayList<String>();
		for (String address : details.optString("ADMIN_EMAILS").split("[,;\\s]+"))
		{
			if (!address.isEmpty())
			{
				toAddresses.add(address);
			}
		}
		if (toAddresses.isEmpty())
		{
			LOGGER.log(Level.INFO, "No address for the licence alert: {0}", subject);
			return;
		}
		IDMMailerInfo mailInfo = new IDMMailerInfo();
		mailInfo.setToAddresses(toAddresses);
		mailInfo.setSubject(subject);
		mailInfo.setEmailBodyText(body);
		mailInfo.setEmailBodyHTML("<p>" + body + "</p>");
		boolean sent = IDMMailHandler.sendMail(mailInfo);
		LOGGER.log(Level.INFO, "Licence alert \"{0}\" to {1}: {2}", new Object[] {subject, toAddresses, sent ? "sent" : "not sent"});
	}
}
