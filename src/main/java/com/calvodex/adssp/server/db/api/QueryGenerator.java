/*
 * Contract for building database-specific SQL strings for report criteria, previous job attempts,
 * index-range navigation and moving or renaming tables.
 */
package com.calvodex.adssp.server.db.api;

import org.json.JSONObject;

public interface QueryGenerator 
{
	public String generateQuery(String tableName, JSONObject criteriaProps) throws Exception;
	public String getPreviousAttemptQuery(String jobId);
	public String getNavigationQuery(String tableName, int startIndex, int endIndex, String column);
	public String moveOrRenameQuery(String source, String target);
}
