/*
 * Keeps the set of enabled file audit servers within the purchased license counts and reports
 * license usage to the framework. updateFileServerLicense first disables servers over the regular
 * or NAS seat count. It then fills any spare seats with servers that were disabled for licensing.
 * checkFileServerLicense does a stricter single pass, and getLicenseDetial reports purchased
 * against in-use counts.
 */
package com.calvodex.dsp.fileaudit.component.base;

import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.fileaudit.objects.server.AuditServerObject;
import com.calvodex.dsp.framework.component.base.LicenseDetails;
import com.calvodex.dsp.framework.component.base.LicenseNotifier;
import com.calvodex.dsp.framework.component.base.LicenseType;
import com.calvodex.dsp.framework.constants.ConfigurationStatus;
import com.calvodex.dsp.framework.utils.LicenseUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FileAuditLicenseNotifier implements LicenseNotifier {
	private static Logger logger = Logger.getLogger("com.adventnet");
	private static volatile FileAuditLicenseNotifier instance = null;

	public static FileAuditLicenseNotifier getInstance() {
		if (instance == null) {
			synchronized (FileAuditLicenseNotifier.class) {
				if (instance == null) {
					instance = new FileAuditLicenseNotifier();
				}
			}
		}
		return instance;
	}

	private FileAuditLicenseNotifier() {
	}

	@Override
	public Boolean updateLicense() throws Exception {
		return updateFileServerLicense();
	}

	@Override
	public LicenseDetails getLicenseDetial() {
		// A missing, empty or non-numeric property counts as zero purchased servers, so parseLong
		// below gets only digits.
		String noofpurchasedserver = LicenseUtil.getLicenseProperty("FileServer", "NumberOfFileServers");
		if (noofpurchasedserver == null || noofpurchasedserver.isEmpty() || !noofpurchasedserver.matches("[0-9]+")) {
			noofpurchasedserver = "0";
		}
		int licensedcount = FileServerManager.getInstance().noOfLicensedServers();
		LicenseDetails licenseDetails = new LicenseDetails(FileAuditGeneralNotifcation.getInstance().getModuleId(),
				LicenseType.COUNT);
		licenseDetails.setPurchasedValue(Long.parseLong(noofpurchasedserver));
		licenseDetails.setInUseValue((long) licensedcount);
		return licenseDetails;
	}

	/**
	 * Regular and NAS seats are counted separately, licensedServers against licenseCount and
	 * nasLicensedServers against nasLicenseCount, and servers are handled in the order
	 * getAuditServerIds returns them.
	 */
	public boolean updateFileServerLicense() throws Exception {
		int licenseCount = FileServerManager.getInstance().getLicenseCount();
		int nasLicenseCount = FileServerManager.getInstance().getNASLicenseCount();
		int licensedServers = 0;
		int nasLicensedServers = 0;
		Long[] serverIDLongArray = FileServerManager.getInstance().getAuditServerIds();
		// A null ID array skips all work and still returns true.
		if (serverIDLongArray != null) {
			// The free edition disables every enabled server, whatever its machine type.
			if (LicenseUtil.isFreeEdition()) {
				for (Long serverID : serverIDLongArray) {
					AuditServerObject auditServerObj = FileServerManager.getInstance().getAuditComputerObject(serverID);
					if (auditServerObj.isEnabled()) {
						auditServerObj.disableFileServerDueToLicensing();
					}
				}
				logger.log(Level.SEVERE, "All file servers are disabled in File Audit as product is in free edition.");
			} else {
				for (Long serverID : serverIDLongArray) {
					AuditServerObject auditServerObj = FileServerManager.getInstance().getAuditComputerObject(serverID);
					if (auditServerObj.isEnabled()) {
						/** Machine types 5, 13 and 17 are not counted as regular file servers; 13 uses the NAS license **/
						if (auditServerObj.checkMachineType(5) || auditServerObj.checkMachineType(13)
								|| auditServerObj.getMachineType() == 17) {
							if (auditServerObj.checkMachineType(13)) {
								// Example: with nasLicenseCount 2, the first two enabled type-13
								// servers raise nasLicensedServers to 2, and the third one is
								// disabled.
								if (nasLicenseCount <= nasLicensedServers) {
									auditServerObj.disableFileServerDueToLicensing();
									logger.log(Level.SEVERE,
											"Server - " + auditServerObj.getAuditServerName() + " (Id - " + serverID + ") is disabled as Licensed File Audit Netapp Servers is " + nasLicenseCount + " and currently enabled servers is "
													+ nasLicensedServers);
								} else {
									nasLicensedServers++;
								}
							} else {
								// Enabled type 5 and 17 servers take no seat and are left as they
								// are.
								continue;
							}
						} else {
							// Example: with licenseCount 3, the fourth enabled regular server
							// finds 3 <= 3 and is disabled.
							if (licenseCount <= licensedServers) {
								auditServerObj.disableFileServerDueToLicensing();
								logger.log(Level.SEVERE, "Server - " + auditServerObj.getAuditServerName() + " (Id - " + serverID + ") is disabled as Licensed File Audit Servers is " + licenseCount + " and currently enabled servers is "
										+ licensedServers);
							} else {
								licensedServers++;
							}
						}
					} else {
						// Disabled type 5 and 17 servers are re-enabled without using a seat,
						// whatever the reason they were disabled.
						if (auditServerObj.checkMachineType(5) || auditServerObj.getMachineType() == 17) {
							auditServerObj.enableFileServer();
							logger.log(Level.INFO, "Server - " + auditServerObj.getAuditServerName() + " (Id - " + serverID + ") is enabled as it is a Cluster cap or Netapp node.");
						}
					}
				}

				// The second pass runs only when the first pass left at least one regular or NAS
				// seat free.
				if (licenseCount > licensedServers || nasLicenseCount > nasLicensedServers) {
					for (Long serverID : serverIDLongArray) {
						AuditServerObject auditServerObj = FileServerManager.getInstance().getAuditComputerObject(serverID);
						// Only servers flagged as disabled for licensing are considered, and they
						// are re-enabled in array order until the counters reach the seat counts.
						if (auditServerObj.isDisabledDueToLicensing()) {
							if (licenseCount > licensedServers && !auditServerObj.checkMachineType(5) && !auditServerObj.checkMachineType(13) && auditServerObj.getMachineType() != 17) {
								{
									auditServerObj.enableFileServer();
									licensedServers++;
									logger.log(Level.INFO, "Server - " + auditServerObj.getAuditServerName() + " (ID - " + serverID + ") is enabled as licensed File Audit Servers is " + licenseCount + " and currently enabled servers is " + licensedServers);
								}
							} else if (nasLicenseCount > nasLicensedServers && auditServerObj.checkMachineType(13)) {
								auditServerObj.enableFileServer();
								nasLicensedServers++;
								logger.log(Level.INFO,
										"Server - " + auditServerObj.getAuditServerName() + " (ID - " + serverID + ") is enabled as licensed File Audit Netapp Servers is " + nasLicenseCount + " and currently enabled servers is "
												+ nasLicensedServers);
							} else {
								continue;
							}
						}
					}
				}
			}
		}
		// Always returns true; a problem shows up only as an exception from the calls above.
		return Boolean.TRUE;
	}

	/**
	 * Enabled regular servers are counted until licenseCount is reached. After that, or in the
	 * free edition, every enabled server reaching the else branch is disabled, including types 5,
	 * 13 and 17. Example: licenseCount 2 with three enabled regular servers counts two, disables
	 * the third and returns false.
	 */
	public boolean checkFileServerLicense() throws Exception {
		int licensedServers = 0;
		int licenseCount = FileServerManager.getInstance().getLicenseCount();
		Long[] serverIDLongArray = FileServerManager.getInstance().getAuditServerIds();
		if (serverIDLongArray != null) {
			for (Long serverID : serverIDLongArray) {
				AuditServerObject cObj = FileServerManager.getInstance().getAuditComputerObject(serverID);
				// Servers that are already disabled always take this branch, so they are never
				// disabled a second time.
				if (((licenseCount > licensedServers) && !LicenseUtil.isFreeEdition()) || !cObj.isEnabled()) {
					if (cObj.isEnabled() && !cObj.checkMachineType(5) && !cObj.checkMachineType(13) && !(cObj.getMachineType() == 17))
						licensedServers++;
				} else {
					logger.log(Level.SEVERE, "licenseCount<=licensedServers");
					cObj.disableFileServerDueToLicensing();
				}
			}
		}
		// Returns true only while at least one regular seat is still free.
		if (licensedServers < licenseCount)
			return Boolean.TRUE;
		else
			return Boolean.FALSE;
	}

	@Override
	public ConfigurationStatus getServerStatus(Long serverID) throws Exception {
		// A null ID, or an ID with no matching server, gives NOT_CONFIGURED.
		ConfigurationStatus status = ConfigurationStatus.NOT_CONFIGURED;
		if (serverID != null) {
			AuditServerObject serverObj = FileServerManager.getInstance().getAuditComputerObject(serverID);
			if (serverObj != null) {
				status = serverObj.getStatus();
			}
		}
		return status;
	}
}
