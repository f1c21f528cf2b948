/*
 * Reads and writes per-repository retention settings kept in the DspDERetentionPolicy table.
 * getGenericRepos loads its rows into a JSON object keyed by repository name, in the shape the
 * clear scheduler reads. setGenericRepos takes the same shape and adds or updates a row for each
 * named repository that exists and is of GENERIC type, filling in defaults for settings the entry
 * leaves out.
 */
package com.calvodex.dsp.framework.objects.dataengine.retention.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dataengine.commons.datarepository.DRType;
import com.calvodex.dataengine.controller.DE;
import com.calvodex.dataengine.controller.datarepository.CtlrDataRepository;
import com.calvodex.dsp.framework.utils.CommonUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class GenericClearScheduleUtil {
	
	/**
	 * Defaults used by setGenericRepos when an entry leaves out a setting: retention off and 90
	 * days.
	 */
	private static final boolean IS_ENABLED = false; //false
	private static final Long DEFAULT_RETENTION_DAYS = 90l; //default 90 days
	
	private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");
	
	
	/**
	 * This method is used to get repo details
	 * @return each repo name mapped to its IS_ENABLED and RETENTION_POLICY_DAYS
	 * @throws DataAccessException
	 */
	public static JSONObject getGenericRepos() throws DataAccessException {
		
		JSONObject repoDetails = new JSONObject();
		
		DataObject dataObject = CommonUtil.getPersistence().get("DspDERetentionPolicy", (Criteria) null);
		
		// An empty table yields an empty JSON object, so the scheduler's loop does nothing.
		if(!dataObject.isEmpty()) {
			
			Iterator<?> iterator = dataObject.getRows("DspDERetentionPolicy");
			while (iterator.hasNext()) {
				
				JSONObject eachRepo = new JSONObject();
				Row row = (Row) iterator.next();
				
				String repoName = (String) row.getString("REPO_NAME");
				boolean isEnabled = (boolean) row.getBoolean("IS_ENABLED");
				long days = (long) row.getLong("RETENTION_POLICY_DAYS");

				eachRepo.put("RETENTION_POLICY_DAYS", days);
				eachRepo.put("IS_ENABLED", isEnabled);
				// Rows are keyed by REPO_NAME; if two rows share a name, the one read later
				// replaces the earlier one in the result.
				repoDetails.put(repoName, eachRepo);
			}
		}
		return repoDetails;
	}
	
	/**
	 * This method used to set each repo defaults days and policy enabled/disabled
	 * @param repoDetails
	 * @throws DataAccessException
	 */
	public static void setGenericRepos(JSONObject repoDetails)throws DataAccessException {
		
		Iterator<String> repos = repoDetails.keys();
		while (repos.hasNext()) {
			
			String repo = (String) repos.next();

			CtlrDataRepository ctrlRepo = DE.DR().getDataRepositoryIfExists(repo);
			// Names with no existing repository are skipped silently, and only GENERIC
			// repositories reach the add-or-update step; other types are logged.
			if(ctrlRepo != null) {
				DRType type = ctrlRepo.getRepositoryType();

				if(type == DRType.GENERIC) {
					
					long days = DEFAULT_RETENTION_DAYS;
					boolean isEnabled = IS_ENABLED;
					
					JSONObject repoConfig = repoDetails.getJSONObject(repo);

					
					// Example: {"syslog":{"IS_ENABLED":true}} stores 90 days with retention
					// enabled, and an entry with neither key stores 90 days with retention
					// disabled.
					if(repoConfig.has("RETENTION_POLICY_DAYS")) {
						days = repoConfig.getLong("RETENTION_POLICY_DAYS");
					}
					
					if(repoConfig.has("IS_ENABLED")) {
						isEnabled = repoConfig.getBoolean("IS_ENABLED");
					}
					
					// 0 is the equals comparator
					Criteria criteria = new Criteria(new Column("DspDERetentionPolicy", "REPO_NAME"), repo, 0);
					DataObject dataObject = CommonUtil.getPersistence().get("DspDERetentionPolicy", criteria);
					
					// When matching rows exist, only the first row returned is changed and written
					// back; otherwise a new row carrying the name is added.
					if(dataObject.size("DspDERetentionPolicy") > 0)//update if present, insert otherwise
					{
						Row row = dataObject.getRow("DspDERetentionPolicy");
						row.set("RETENTION_POLICY_DAYS", days);
						row.set("IS_ENABLED", isEnabled);
						dataObject.updateRow(row);
						CommonUtil.getPersistence().update(dataObject);
					}else {
						Row row = new Row("DspDERetentionPolicy");
						row.set("REPO_NAME", repo);
						row.set("RETENTION_POLICY_DAYS", days);
						row.set("IS_ENABLED", isEnabled);
						dataObject.addRow(row);
						CommonUtil.getPersistence().add(dataObject);
					}
				}else {
					LOGGER.log(Level.SEVERE,"Failed to add/update audit-log type for retention policy - {0}",repo);
				}
			}
		}
	}
	
	
}
