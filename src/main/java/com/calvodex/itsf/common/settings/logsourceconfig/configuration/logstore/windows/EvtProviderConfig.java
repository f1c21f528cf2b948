package com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.windows;

/**
 * One provider filter for a source file. providerName is used to match existing rows, and condn is
 * written to CONDN_CRITERIA.
 */
public class EvtProviderConfig
{
	private String providerName = null;
	private Integer condn = null;
	/**
	 * @return the providerName
	 */
	public String getProviderName()
	{
		return providerName;
	}
	/**
	 * @param providerName the providerName to set
	 */
	public void setProviderName(String providerName)
	{
		this.providerName = providerName;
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
