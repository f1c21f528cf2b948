/*
 * Contract for deleting a repository's data that is older than a given number of days.
 */
package com.calvodex.dsp.framework.objects.dataengine.retention;

public interface DERetentionInterface {
	
	public void deleteData(String repoName, long days) throws Exception ;

}
