/*
 * Describes one Windows event log source to read. It holds the log name, the last message time and
 * record number reached, discovery and Windows-source flags, and optional lists of provider and
 * event ID filters. WindowsLogStoreHandler builds one per predefined log name and reads the name
 * and both filter lists when it writes configuration rows. A null or empty filter list means no
 * filter rows are written for it. Lists are stored by reference, so later changes made by the
 * caller show through.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.windows;

import java.util.List;

public class EvtSourceFileDetails
{
	private String sourceFile = null;
	private Long lastmessagetime = null;
	private Long recordnumber = null;
	/**
	 * Starts false; nothing in this class sets it except setDiscovered.
	 */
	private boolean isDiscovered = false;
	/**
	 * Starts true, so a source counts as a Windows source unless setWindowsSource(false) is
	 * called.
	 */
	private boolean isWindowsSource = true;
	private List<EvtProviderConfig> providerDetails = null;
	private List<EvtEventIDConfig> eventIDDetails = null;

	/**
	 * Leaves the provider filters null, and event ID filters are null until setEventIDDetails is
	 * called.
	 */
	public EvtSourceFileDetails(String sourceFile)
	{
		this(sourceFile, null);
	}

	public EvtSourceFileDetails(String sourceFile, List<EvtProviderConfig> providerDetails)
	{
		setSourceFile(sourceFile);
		setProviderDetails(providerDetails);
	}

	public String getSourceFile()
	{
		return sourceFile;
	}

	public void setSourceFile(String sourceFile)
	{
		this.sourceFile = sourceFile;
	}

	public List<EvtProviderConfig> getProviderDetails()
	{
		return providerDetails;
	}

	public void setProviderDetails(List<EvtProviderConfig> providerDetails)
	{
		// Stored as given, not copied.
		this.providerDetails = providerDetails;
	}
	/**
	 * @return the eventIDDetails
	 */
	public List<EvtEventIDConfig> getEventIDDetails()
	{
		return eventIDDetails;
	}
	/**
	 * @param eventIDDetails the eventIDDetails to set
	 */
	public void setEventIDDetails(List<EvtEventIDConfig> eventIDDetails)
	{
		this.eventIDDetails = eventIDDetails;
	}
	/**
	 * @return the lastmessagetime
	 */
	public Long getLastmessagetime()
	{
		return lastmessagetime;
	}
	/**
	 * @param lastmessagetime the lastmessagetime to set
	 */
	public void setLastmessagetime(Long lastmessagetime)
	{
		this.lastmessagetime = lastmessagetime;
	}
	/**
	 * @return the recordnumber
	 */
	public Long getRecordnumber()
	{
		return recordnumber;
	}
	/**
	 * @param recordnumber the recordnumber to set
	 */
	public void setRecordnumber(Long recordnumber)
	{
		this.recordnumber = recordnumber;
	}
	/**
	 * @return the isDiscovered
	 */
	public boolean isDiscovered()
	{
		return isDiscovered;
	}
	/**
	 * @param isDiscovered the isDiscovered to set
	 */
	public void setDiscovered(boolean isDiscovered)
	{
		this.isDiscovered = isDiscovered;
	}

	public boolean isWindowsSource()
	{
		return isWindowsSource;
	}

	public void setWindowsSource(boolean windowsSource)
	{
		isWindowsSource = windowsSource;
	}
}
