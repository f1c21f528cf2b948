/*
 * Reads report metadata for applications: the first report for a log type by priority, and a map
 * from report ids to the log types of external applications. Both query the report tables through
 * PersistenceHandler. Failures become status 7427 in the first method and an empty or partial map
 * in the second.
 */
package com.calvodex.itsf.common.settings.application.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.application.constants.ApplicationConstants;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ApplicationDataHandler {


	private static final Logger LOGGER = Logger.getLogger(ApplicationDataHandler.class.getName());

	/**
	 * Joins reports to their groups, categories and category-to-device-type mappings, then filters
	 * by LOG_TYPE. Rows are sorted ascending by group PRIORITY and then by report PRIORITY, so the
	 * returned REPORT_ID has the lowest priority values. Any exception, including a failed cast,
	 * is logged and becomes status 7427.
	 */
	public static Long getApplicationFirstReportID(String logType) throws BaseStatusCode
	{
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReports"));
			selectQuery.addJoin(new Join("FwReports", "FwReportsGroups", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("FwReportsGroups", "FwReportsCategories", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("FwReportsCategories", "FwReportsCategoriesToDeviceTypeMapping", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.INNER_JOIN));
			selectQuery.addSelectColumn(Column.getColumn("FwReports","REPORT_ID"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("FwReportsCategoriesToDeviceTypeMapping", "LOG_TYPE"), logType, QueryConstants.EQUAL));
			selectQuery.addSortColumn(new SortColumn("FwReportsGroups", "PRIORITY", true));
			selectQuery.addSortColumn(new SortColumn("FwReports", "PRIORITY", true));
			DataObject dataObject = PersistenceHandler.getPersistence().get(selectQuery);
			return (Long)dataObject.getFirstValue("FwReports", "REPORT_ID");
		}
		catch (Exception exp)
		{
			LOGGER.log(Level.WARNING,"Error while fetching application report id for type - {0}, error - {1}",new Object[]{logType,exp.getMessage()});
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}

	// Reading report mapping from db.
	public HashMap<Long, String> getApplicationlogType(Long... reportId){
		DataObject categoriesToDeviceDO = null;
		HashMap<Long, String> reportidVslogType = new HashMap<Long, String>();
		try
		{
			categoriesToDeviceDO = ImplProvider.getApplicationUtilAdapter().getCategoriesToDeviceDO(reportId);
			if(categoriesToDeviceDO.size("FwReportsCategoriesToDeviceTypeMapping") > 0){
				// The mapping rows and report rows come from two iterators that are advanced
				// together, so the n-th mapping row is paired with the n-th report row.
				Iterator<?> categoriesToDeviceiterator = categoriesToDeviceDO.getRows("FwReportsCategoriesToDeviceTypeMapping");
				Iterator<?> reportsiterator = categoriesToDeviceDO.getRows("FwReports");
				while(categoriesToDeviceiterator.hasNext()){
					Row categoriesToDeviceRow = (Row)categoriesToDeviceiterator.next();
					Row reportsRow = (Row) reportsiterator.next();
					int sourceType = (Integer) categoriesToDeviceRow.get("SOURCE_TYPE");
					String logType = (String) categoriesToDeviceRow.get("LOG_TYPE");
					// Only mappings whose SOURCE_TYPE equals EXTERNAL_APP_TYPE (2) are kept, and
					// other source types are skipped; a later row with the same report id
					// overwrites the earlier log type.
					if (sourceType == ApplicationConstants.EXTERNAL_APP_TYPE) {
						reportidVslogType.put((Long)reportsRow.get("REPORT_ID"), logType);
					}
				}
			}
		}
		catch (Exception e) {
			// A failure is only logged, so the caller gets whatever entries were collected before
			// it, possibly none.
			LOGGER.log(Level.WARNING, "Exception while getting Application logtype : ", e);
		}
		return reportidVslogType;
	}
}
