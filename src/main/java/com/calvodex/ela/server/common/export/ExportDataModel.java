/*
 * Contract for a source of export data: given search query parameters and a status updater, it
 * returns Jasper response details or throws JRException.
 */
package com.calvodex.ela.server.common.export;

import com.adventnet.la.Reports.ReportStatusUpdater;
import com.calvodex.ela.server.reports.export.jasper.JasperResponseDetails;
import com.calvodex.ela.server.reports.export.jasper.SearchQueryParams;

import net.sf.jasperreports.engine.JRException;

public interface ExportDataModel {
	public JasperResponseDetails getExportData(SearchQueryParams searchQueryParams, ReportStatusUpdater statusUpdater) throws JRException;
}
