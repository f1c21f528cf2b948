/*
 * Holds threat-feed settings. These are a property key for the feeds host URL, the UTF-8 charset
 * and tab delimiter for intermediate files, and paths derived from CasbPath.
 */
package com.calvodex.dsp.casb.constants.threat;

import com.calvodex.dsp.casb.constants.CasbPath;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class ThreatConstants
{
    public static final String PROP_THREAT_FEEDS_HOST_URL = "threat.host.url";
	public static final Charset INTERMEDIATE_CHARSET = StandardCharsets.UTF_8;
	public static final String INTERMEDIATE_FIELDS_DELIMITER = "\t";

	/**
	 * Appends the calling thread's id, so thread 42 gets threatFeedsTempPath_42 and concurrent
	 * threads get separate directories. mkdirs also creates missing parents, and its result is
	 * ignored.
	 */
	public static File getThreatFeedsTempDirectory()
	{
		File tempDirectory = new File(CasbPath.threatFeedsTempPath + "_" + Thread.currentThread().getId());
		tempDirectory.mkdirs();
		return tempDirectory;
	}

	public static String getThreatStorePath()
	{
		return CasbPath.threatStorePath;
	}

	/**
	 * Adds the current time in milliseconds as a suffix. The method is synchronized on the class.
	 */
	public static synchronized String getThreatStoreBackupFilePath()
	{
		return CasbPath.threatStorePath + "_backup_" + System.currentTimeMillis();
	}
}
