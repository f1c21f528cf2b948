/*
 * Builds the Jasper report input for exporting the device table. The columns come from the UI
 * column configuration of LOG_COLLECTION_TABLE. The template is chosen by column count, with one
 * header parameter per column and one data row per permitted host that carries its log count over
 * the selected time range. getExportData fixes the call order: populateColumnList fills the
 * columnList field, which the template choice, headers and row cells all read, and timeZone is set
 * before the rows are formatted. Because this state lives in instance fields, one instance serves
 * one export at a time.
 */
package com.calvodex.ela.server.devices.datamodel;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.Reports.ReportStatusUpdater;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.logsearch.index.util.LogSearchUtils;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.HostDBHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.ember.datasource.DefaultDataSource;
import com.calvodex.ela.server.common.export.ExportDataModel;
import com.calvodex.ela.server.reports.export.jasper.JasperResponseDetails;
import com.calvodex.ela.server.reports.export.jasper.ReportDataSource;
import com.calvodex.ela.server.reports.export.jasper.SearchQueryParams;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ArchiveManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceTableExportDataModel implements ExportDataModel 
{

	private static final Logger LOGGER = Logger.getLogger(DeviceTableExportDataModel.class.getName());
	/**
	 * Shared by all instances for the column-configuration lookup.
	 */
	private static final Persistence PERSISTENCELITE = PersistenceDBUtil.getPersistenceLite();
	/**
	 * Replaced by the request's zone in getExportData. formEachRow's date formatter and the
	 * next-scan-time text use it.
	 */
	private TimeZone timeZone = TimeZone.getDefault();
	/**
	 * Insertion-ordered and filled in INDEX order, so header N and the Nth cell of every row refer
	 * to the same column. Being a set, a column name added twice appears once.
	 */
	private final Set<String> columnList = new LinkedHashSet<>();
	private final ProductBundle i18n = ProductBundle.getInstance();		 
	@Override
	public JasperResponseDetails getExportData(SearchQueryParams sqp, ReportStatusUpdater status) 
	{
		JasperResponseDetails jrd = new JasperResponseDetails();

		populateColumnList();
		timeZone = sqp.getTimeZone();
		jrd.setReportJasperXML(getJasperXML(status.getFileType().toLowerCase()));
		jrd.setReportParam(getParams(sqp,status));


		ReportDataSource rds = getExportReport(sqp);
		rds.setStatusUpdater(status);
		jrd.setReportDS(rds);
		return jrd;
	}

	/**
	 * The template file is named by the column count. For example, 5 columns give
	 * "/reports/preReport5_table.jasper". CSV exports with 8 or more columns use a single shared
	 * template instead, while other file types keep the count-based name.
	 */
	private String getJasperXML(String fileType) 
	{
		String jasperXML = null;
		try 
		{
			jasperXML = "/reports/preReport" + columnList.size() + "_table.jasper";
			if(fileType.equals("csv") && columnList.size() >= 8)
			{
				jasperXML = "/reports/PreReports_Extra_Columns_csv.jasper";
			}	
			LOGGER.info("GETTING XML: " +jasperXML);

		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		return jasperXML;

	}

	/**
	 * Selects the VISIBLE or FIXED columns of LOG_COLLECTION_TABLE, drops the listed CLASS values
	 * and the four count columns, and sorts them ascending by INDEX. On an empty result or a
	 * DataAccessException, columnList is left as it was.
	 */
	private void populateColumnList() 
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSUIColumnConfigurations"));
		query.addSelectColumn(Column.getColumn("ADSUIColumnConfigurations", "*"));

		Criteria criteria = new Criteria(Column.getColumn("ADSUIColumnConfigurations", "COLUMN_DISPLAY_TYPE"), new String[] { "VISIBLE", "FIXED" }, QueryConstants.IN);
		criteria = criteria.and(new Criteria(Column.getColumn("ADSUIColumnConfigurations", "CLASS"), new String[] { "hidden" , "" , "-" , null}, QueryConstants.NOT_IN));
		criteria = criteria.and(new Criteria(Column.getColumn("ADSUIColumnConfigurations", "COLUMNNAME"), new String[] { "ERR_COUNT", "WARN_COUNT", "OTHERS_COUNT", "FAIL_COUNT"}, QueryConstants.NOT_IN));
		
		query.addJoin(new Join("ADSUIColumnConfigurations", "ADSUITableDetails", new String[] { "TABLEID" }, new String[] { "TABLEID" }, Join.INNER_JOIN));
		criteria = criteria.and(new Criteria(Column.getColumn("ADSUITableDetails", "NAME"), "LOG_COLLECTION_TABLE", QueryConstants.EQUAL));
		query.setCriteria(criteria);
		query.addSortColumn(new SortColumn(Column.getColumn("ADSUIColumnConfigurations","INDEX"), true));


		try 
		{
			DataObject dob = PERSISTENCELITE.get(query);
			if (!dob.isEmpty()) 
			{
				Iterator<?> it = dob.getRows("ADSUIColumnConfigurations");
				while (it.hasNext()) 
				{
					Row row = (Row) it.next();
					columnList.add((String)row.get("COLUMNNAME"));
				}
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
	}

	private HashMap<String, String> getParams(SearchQueryParams sqp, ReportStatusUpdater status) 
	{
		HashMap<String, String> param = new HashMap<>();
		int i = 0;
		
			for (String column : columnList) {
				// The pre-increment numbers the headers from 1. For example, columns DISPLAY_NAME,
				// STATUS give header1 and header2, looked up under
				// "device.schedule.export.DISPLAY_NAME" and "device.schedule.export.STATUS".
				param.put("header"+ (++i),i18n.getString("device.schedule.export."+column));
			}
		
		
		param.put("title", sqp.getTitle());
		param.put("FORMAT", status.getFileType().toUpperCase());
		param.put("pdf_NoData", i18n.getString("pdf_NoData"));
		param.put("pdf_To", i18n.getString("pdf_To"));
		
		// The start and end times are formatted in the request's time zone, using the product's
		// display date pattern.
		SimpleDateFormat dateFormat = new SimpleDateFormat(DateFormatUtil.getDisplayDateformat());
		dateFormat.setTimeZone(sqp.getTimeZone());
		param.put("startDate", (dateFormat.format(sqp.getStartTime())));
		param.put("endDate", (dateFormat.format(sqp.getEndTime())));
		return param;
	}

	/**
	 * Start and end times are in milliseconds and are divided by 1000 for the index and archive
	 * calls, which take seconds. Archived indices in the range are restored before the indices in
	 * the range are selected. Rows are produced only for host IDs in the access map under HOSTID;
	 * without that key the data source stays empty. Any exception is printed, and whatever rows
	 * were already added are returned.
	 */
	private ReportDataSource getExportReport(SearchQueryParams sqp)
	{
		ReportDataSource rds = new ReportDataSource();
		try 
		{
			HashSet<String> allIndicesSet = LogIndexer.getLogIndicesSet();
			ArchiveManager.unArchiveIndices(Node.getClient(), sqp.getStartTime()/1000, sqp.getEndTime()/1000, true, "logs_");

			HashSet<String> selIndicesSet = LogSearchUtils.getIndicesInRange(allIndicesSet,sqp.getStartTime()/1000, sqp.getEndTime()/1000);
			String[] selIndices = selIndicesSet.toArray(new String[selIndicesSet.size()]);

			JSONArray deviceCountDetails = null;
			Map<String, Collection<?>> accessMap = sqp.getAccessMap();
			if(accessMap != null && accessMap.containsKey("HOSTID"))
			{
				HashSet<?> hostIds = (HashSet<?>) accessMap.get("HOSTID");
				HashMap<String, String> deviceMap = new HashMap<>();
				for (Object hostId : hostIds) 
				{
					// Maps each permitted host ID, as text, to its TYPE from HostDBHandler's host
					// map, which getLogIndexCount receives along with the selected indices.
					deviceMap.put(hostId.toString(),HostDBHandler.hostNameVsTypeMap.get(hostId).get("TYPE"));
				}

				deviceCountDetails = DefaultDataSource.getLogIndexCount(selIndices, (HashMap<String, String>)deviceMap,sqp.getStartTime(), sqp.getEndTime(),sqp);
				final FastDateFormat fdf = FastDateFormat.getInstance(DateFormatUtil.getDisplayDateformat(),timeZone);
				// One row per host, in the iteration order of the HashSet, which is unspecified.
				for (Object hostId : hostIds) 
				{
					rds.addRow(formEachRow((Long)hostId,deviceCountDetails,fdf));
				}	
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return rds;
	}
	
	/**
	 * Produces one cell per entry of columnList, in the same order as the headers. Most missing
	 * values become "-". The device details DataObject is fetched once per host and read for every
	 * column.
	 */
	private ArrayList formEachRow(long hostId, JSONArray deviceCountDetails, FastDateFormat fdf) throws JSONException, DataAccessException 
	{
		ArrayList<Object> row = new ArrayList<>();
		DataObject dob = DeviceUtil.getDeviceDetailsDO(hostId);
		long totalCount = 0L;
		// A device counts as live when its SYSLOG_PORT value, as text, is numeric. isLiveDevice
		// then changes the NEXT_SCAN_TIME and MON_INTERVAL text.
		String syslogPort = String.valueOf(dob.getFirstValue("HostDetails", "SYSLOG_PORT")).trim();
		boolean isLiveDevice = false;
		if(syslogPort!="null" && NumberUtils.isNumber(syslogPort))
		{
			isLiveDevice = true;
		}    
		// Linear search for this host's entry. The first match supplies _TOTAL_COUNT, and a host
		// with no entry keeps the count 0.
		for(int i = 0; i < deviceCountDetails.length(); i ++)
		{
			JSONObject deviceCount = deviceCountDetails.getJSONObject(i);
			if(hostId==deviceCount.getLong("HOSTID"))
			{
				totalCount = deviceCount.getLong("_TOTAL_COUNT");
				break;
			}
		}
		for (String columnName : columnList) 
		{
			switch (columnName) {
			case "DISPLAY_NAME":
				Object displayname = dob.getFirstValue("ELANetworkNodeInfo", "DISPLAYNAME");
				row.add(displayname==null?"-":displayname);
				continue;
				
			case "HOST_IPADDRESS":
				Object ipaddress = dob.getFirstValue("ELANetworkNodeInfo", "IPADDRESS");
                row.add(ipaddress==null?"-":ipaddress);
                continue;
                
            case "STATUS":
				HashMap<String,Object> statusMap = DeviceUtil.getDeviceStatus(hostId);
				Object staus_msg = (Object) statusMap.get("STATUS_MSG");
				Object staus_code = (Object) statusMap.get("STATUS");
				// A status message, when present, is used as the i18n key. Otherwise the numeric
				// STATUS code is parsed, mapped through BaseStatusCode and shown by its display
				// text.
				if(statusMap.get("STATUS_MSG")!=null)
				{
					row.add(i18n.getString(String.valueOf(staus_msg)));
				}
				else
				{
					row.add(i18n.getString(BaseStatusCode.getBaseStatusCode(Long.parseLong(String.valueOf(staus_code))).getDisplayText()));
				}
                continue;
                
            case "TOTAL_COUNT":
            	row.add(totalCount);
            	continue;
            	
            case "LAST_MSG_TIME": 
			// Both time columns share this handling. The column name itself is the HostDetails
			// column read.
			case "LAST_SCAN_TIME":
				String dateTime = DeviceUtil.getLastMsgTimeFormat(dob.getFirstValue("HostDetails", columnName), fdf);
                row.add(dateTime==null?"-":dateTime);
                continue;
                
            case "NEXT_SCAN_TIME":
            	// Next-scan text depends on the stored next time, interval, last scan, device
            	// type, live flag and zone. A fixed message string is passed in for the
            	// no-next-scan case.
            	String scanTime = DeviceUtil.getNextScanTime(dob.getFirstValue("HostDetails", columnName), dob.getFirstValue("HostDetails", "MON_INTERVAL"), dob.getFirstValue("HostDetails", "LAST_SCAN_TIME"), dob.getFirstValue("HostDetails", "TYPE"), timeZone, i18n.getString("ela.statuscode.displaytext.devicenextscanstatus"), fdf, isLiveDevice);
            	row.add(scanTime==null?"-":scanTime);
            	continue;
            	
            case "MON_INTERVAL":
            	Object monInt = DeviceUtil.getMonInterval(dob.getFirstValue("HostDetails", columnName), dob.getFirstValue("HostDetails", "TYPE"), isLiveDevice, i18n.getString("ela.statuscode.displaytext.device.unknown.monitorinterval"),i18n.getString("ela.discovery.display.unit.mins"),i18n.getString("ela.statuscode.displaytext.event.realtime"));
            	row.add(monInt==null?"-":monInt);
            	continue;
            // Any other configured column is read from HostDetails under the same name, so a new
            // column name needs a matching HostDetails column or it shows "-".
            default:
                Object defaultObj = dob.getFirstValue("HostDetails", columnName);
                row.add(defaultObj==null?"-":defaultObj);
                continue;
			}
		}
		return row;
	}
}
