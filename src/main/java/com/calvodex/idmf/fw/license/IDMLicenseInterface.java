/*
 * Defines the contract for license implementations: license figures and user counts, user-limit
 * checks, reading and saving expiration-alert settings, and four alert mail hooks.
 */
package com.calvodex.idmf.fw.license;

import org.json.JSONObject;

public interface IDMLicenseInterface
{
	public JSONObject getCurrentLicenseDetails();

	public int getTotalUsersCount();

	public int getActiveUsersCount();

	public boolean allowAddUsers(int count);

	public boolean allowAddUsers(int count, boolean throwEx);

	public JSONObject getLicenseExpirationAlertDetails();

	public JSONObject updateLicenseExpirationAlertDetails(JSONObject data);
	
	public void sendLicenseAboutToExpireMail(JSONObject details);
	
	public void sendLicenseExpiringTodayMail(JSONObject details);
	
	public void sendLicenseExpiredMail(JSONObject details);
	
	public void sendRemainingLicenseCountMail(JSONObject details);
}
