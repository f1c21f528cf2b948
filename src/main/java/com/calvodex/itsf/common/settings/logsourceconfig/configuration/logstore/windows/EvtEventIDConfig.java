package com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.windows;

/**
 * One event ID filter for a source file. condn is written to CONDN_CRITERIA. Both fields stay null
 * until set.
 */
public class EvtEventIDConfig
{
	private Long eventID = null;
	private Integer condn = null;

	/**
	 * @return the eventID
	 */
	public Long getEventID()
	{
		return eventID;
	}
	/**
	 * @param eventID the eventID to set
	 */
	public void setEventID(Long eventID)
	{
		this.eventID = eventID;
	}
	/**
	 * @return the condn
	 */
	public Integer getCondn()
	{
		return condn;
	}
	/**
	 * @param condn the condn to set
	 */
	public void setCondn(Integer condn)
	{
		this.condn = condn;
	}
}
