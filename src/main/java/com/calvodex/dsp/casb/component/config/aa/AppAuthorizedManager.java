/*
 * Gives one shared AppManager over the CASBAuthorizedServices table, built on the first
 * getInstance call through a holder class. Its environment-domain criterion keeps rows not finally
 * authorized, not banned, and with minimum reputation above BASE_REPUTATION.
 */
package com.calvodex.dsp.casb.component.config.aa;

public class AppAuthorizedManager extends AppManager {

	private static final String AUTHORIZED_SERVICE_CRIT = "FINAL_IS_AUTHORIZED = 0 and FINAL_IS_BANNED = 0  and MIN_REPUTATION > "
			+ BASE_REPUTATION;

	AppAuthorizedManager() {
		this("CASBAuthorizedServices");
	}

	AppAuthorizedManager(String sourceTableName) {
		super(sourceTableName);
	}

	public static AppAuthorizedManager getInstance() {
		return InstanceHolder.INSTANCE;
	}

	private static class InstanceHolder {

		public static final AppAuthorizedManager INSTANCE = new AppAuthorizedManager();
	}

	public String suggestDefaultDomains() {
		return "";
	}

	@Override
	public String envDomainsCrit() {
		return AUTHORIZED_SERVICE_CRIT;
	}

}
