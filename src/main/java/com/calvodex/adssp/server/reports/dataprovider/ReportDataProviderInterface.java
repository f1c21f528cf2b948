/*
 * Declares what the reporting layer asks of a data provider: the Jasper data source, parameters,
 * rows, design name, export formats and availability.
 */
package com.calvodex.adssp.server.reports.dataprovider;

import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;

public interface ReportDataProviderInterface
{
	public JRDataSource getJRDataSource();
	public Map getReportParams();
	public Object getList();
	public String getDesignFileName();
	public String[] getReportFormats();
    public boolean isDataAvailable();
    public void setURLBase(String urlBase);
    
}
