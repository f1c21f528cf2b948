/*
 * Base for report data providers: holds the shared dataAvailable flag that subclass constructors
 * set, a stored URL base, and default list and export-format answers that subclasses may override.
 */
package com.calvodex.adssp.server.reports.dataprovider;

import net.sf.jasperreports.engine.JRDataSource;

public abstract class ReportDataProvider implements ReportDataProviderInterface,JRDataSource {
	/**
	 * Package-private so subclasses in this package set it after loading rows.
	 */
	boolean dataAvailable=false;
	private String urlbase = null;
	
    @Override
	public void setURLBase(String urlBase)
	{
		this.urlbase = urlBase;
	}

	@Override
	public Object getList() {
		return null;
	}

	@Override
	public String[] getReportFormats() 
	{
		// A new array is built on every call, so callers may modify it freely.
		String formats[] = {"csv", "pdf", "xls", "html", "csvde"};
		return formats;
	}
	
	@Override
	public boolean isDataAvailable() 
	{
		return dataAvailable;
	}
}
