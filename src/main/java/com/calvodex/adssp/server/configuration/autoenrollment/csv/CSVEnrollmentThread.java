/*
 * Runs one CSV enrollment batch on its own thread. The constructor unpacks a prepared hashtable
 * and hands the pending users, the failure map and the policy to a ProfileBuilder, and run()
 * builds the profiles while recording start and end times. The getters give counts and details for
 * progress reporting. The failure map is the same object passed to the builder, so the failed
 * count reflects whatever the builder records in it.
 */
package com.calvodex.adssp.server.configuration.autoenrollment.csv;

import com.calvodex.adssp.server.usermanagement.profile.ProfileBuilder;
import com.calvodex.idmf.fw.util.IDMThreadLocal;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CSVEnrollmentThread extends Thread
{
    private static Logger logger = Logger.getLogger(CSVEnrollmentThread.class.getName());
	
	private Hashtable<String, ArrayList> usersToBeEnrolled;
	private Map<String, String> failedUsers;
	private ProfileBuilder profileBuilder;
	private Long policyId;
	private boolean isOverWrite;
	private String fileName;
	private Long startTime,endTime;
	private int totalUsers;
	private List<String> importColumns;
	
	public CSVEnrollmentThread(Hashtable<String, Object> enrollmentHash ) throws Exception	 
	{
		this.usersToBeEnrolled = (Hashtable<String, ArrayList>) enrollmentHash.get("USERS_TO_BE_ENROLLED");
		this.failedUsers = (Map<String, String>) enrollmentHash.get("FAILURE_LIST");
		this.policyId = (Long) enrollmentHash.get("POLICY_ID");
		this.isOverWrite = (Boolean) enrollmentHash.get("IS_OVERWRITE");
		this.fileName = (String) enrollmentHash.get("CSV_FILE_NAME");
		// Fixed at construction as pending plus already-failed users; for example, 8 pending and 2
		// failed gives 10.
		this.totalUsers = usersToBeEnrolled.size() + failedUsers.size();
		this.profileBuilder = new ProfileBuilder(policyId, usersToBeEnrolled, isOverWrite, failedUsers,enrollmentHash);
		Locale defaultLocale = (Locale)enrollmentHash.get("DEFAULT_LOCALE");
		profileBuilder.setDefaultLocale(defaultLocale);
		this.importColumns = (List<String>) enrollmentHash.get("IMPORT_COLUMNS");
	}
	
	public void run()
	{
		startTime = System.currentTimeMillis();
		logger.log(Level.INFO, "Auto Enrollment Started @ "+startTime);
		try
		{
			// Clears the IDMThreadLocal state for this thread before profiles are built.
			IDMThreadLocal.clean();
			profileBuilder.buildProfile();
			// The pending table is cleared only after buildProfile returns; on an exception it
			// keeps its entries.
			usersToBeEnrolled.clear();
			logger.log(Level.INFO, "Successfully Enrolled : "+getEnrolledUsersCount()+ ". Failed : "+getFailedUsersCount());			
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		// endTime is set even after a failure; before run() both times are null.
		endTime = System.currentTimeMillis();
		logger.log(Level.INFO, "Auto Enrollment Finished @ "+endTime);
	}
	
	public int getTotalUsers()
	{
		return totalUsers;
	}
	
	public Long getEnrolledUsersCount()
	{
		return profileBuilder.getEnrolledUsersCount();
	}
	
	public int getFailedUsersCount()
	{
		return getFailedUsers().size();
	}
	
	public Map<String, String> getFailedUsers()
	{
		return failedUsers;
	}
	
	public String getFileName()
	{
		return fileName;
	}
	
	public Hashtable<String, ArrayList> getUsersToBeEnrolled()
	{
		return usersToBeEnrolled;
	}
	
	/**
	 * After this, getEnrolledUsersCount throws a NullPointerException, because it reads through
	 * the builder.
	 */
	public void clear()
	{
		this.profileBuilder = null;
	}
	
	public Long getPolicyId()
	{
		return policyId;
	}

    public Long getStartTime() {
        return startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public List<String> getImportColumns() {
        return importColumns;
    }
}
