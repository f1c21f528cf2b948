/*
 * Reports the file-server-share side of a risk-analysis run by listing the shares recorded for the
 * current execution and totalling the stored sizes of the shares tied to the scan schedule. The
 * constructor fixes dataSourceId, which getInitialEntityList uses to filter RAInitialEntityList
 * rows. The JSON "id" of each row is then resolved to a share name and location in
 * DspShareGeneralDetails. getTotalSize reads the inherited scannedEntitySize and sets the
 * inherited isFullSizeAvailable flag, so read that flag only after calling it. Both methods print
 * and swallow any exception and return whatever they had built up to that point.
 */
package com.calvodex.dsp.riskanalysis.schedule.status;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.riskanalysis.RAConstants;
import com.calvodex.dsp.riskanalysis.component.base.RALicenseNotifier;
import com.calvodex.dsp.riskanalysis.schedule.RAExecutionHandler;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONObject;

public class WindowsShareStatus extends DataSourceStatusObject
{
	private static Logger logger = Logger.getLogger("RiskAnalysisLogger");

	public WindowsShareStatus(JSONObject sourceDetails, RAExecutionHandler executionHandler)
	{
		super(sourceDetails, executionHandler);
		// getInitialEntityList filters on this value; it is assigned after the superclass
		// constructor has run.
		dataSourceId = RAConstants.DataSource.FILE_SERVER_SHARE;
	}

	@Override
	protected ArrayList<HashMap<String, String>> getInitialEntityList()
	{
		ArrayList<HashMap<String, String>> resultList = new ArrayList<>();
		try
		{
			// Rows must match both the execution schedule id and this data source, so entries from
			// other sources in the same execution are left out.
			Criteria criteria = new Criteria(Column.getColumn("RAInitialEntityList", "EXECUTION_SCHEDULE_ID"), executionHandler.getExecutionScheduleId(), 0);
			criteria = criteria.and(new Criteria(Column.getColumn("RAInitialEntityList", "DATA_SOURCE"), dataSourceId, 0));
			DataObject shareListDO = CommonUtil.getPersistence().get("RAInitialEntityList", criteria);
			Iterator iterator = shareListDO.getRows("RAInitialEntityList");
			while (iterator.hasNext())
			{
				Row shareRow = (Row) iterator.next();
				String detailsJsonStr = (String) shareRow.get("UNIQUE_IDENTIFIER_JSON");
				JSONObject detailsJson = new JSONObject(detailsJsonStr);
				// The id is stored in the JSON as a string and parsed to a Long. A non-numeric id
				// throws NumberFormatException, which the catch below absorbs, so all later rows
				// are skipped.
				Long shareId = Long.parseLong((String) detailsJson.get("id"));
				Criteria mappingCriteria = new Criteria(Column.getColumn("DspShareGeneralDetails", "SHARE_ID"), shareId, 0);
				DataObject folderMappingSizeDO = CommonUtil.getPersistence().get("DspShareGeneralDetails", mappingCriteria);
				Row mappingRow = folderMappingSizeDO.getRow("DspShareGeneralDetails");
				String fullPath = (String) mappingRow.get("LOCATION");
				String name = (String) mappingRow.get("SHARE_NAME");
				HashMap<String, String> shareMap = new HashMap<>();
				// Each entry carries only the display name and the full location path.
				shareMap.put("DISPLAY_NAME", name);
				shareMap.put("FULL_PATH", fullPath);
				resultList.add(shareMap);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return resultList;
	}

	@Override
	protected Long getTotalSize()
	{
		Long totalSize = 0L;
		// The flag starts true and is cleared by any share without a recorded size. When no share
		// rows match, the method returns 0 with the flag still true.
		this.isFullSizeAvailable = true;
		try
		{
			SelectQuery selectquery = new SelectQueryImpl(Table.getTable("RAServerFoldersMapping"));
			// Joins folder mappings to the schedule-to-share mapping on SHARE_ID, so only shares
			// linked to the scan schedule are counted.
			Join join = new Join("RAServerFoldersMapping", "RAScheduleToShareMapping", new String[] { "SHARE_ID" }, new String[] { "SHARE_ID" }, 2);
			Criteria scheduleCriteria = new Criteria(Column.getColumn("RAScheduleToShareMapping", "SCHEDULE_ID"), executionHandler.getScanScheduleId(), 0);
			selectquery.addJoin(join);
			selectquery.setCriteria(scheduleCriteria);
			selectquery.addSelectColumn(Column.getColumn(null, "*"));
			DataObject dataObj = CommonUtil.getPersistence().get(selectquery);
			if (!dataObj.isEmpty())
			{
				Iterator rows = dataObj.getRows("RAServerFoldersMapping");
				while (rows.hasNext())
				{
					Row row = (Row) rows.next();
					// A null size makes the total partial: sizes 100, null and 50 give 150 with
					// the flag false.
					Long shareSize = row.getLong("SHARE_SIZE");
					if (shareSize != null)
					{
						totalSize += shareSize;
					}
					else
					{
						isFullSizeAvailable = false;
					}
				}
				// If more was scanned than the recorded total, the stored sizes are treated as
				// unreliable. For example, scanned 500 against a total of 400 clears the flag and
				// requests a recalculation.
				if(scannedEntitySize > totalSize && isFullSizeAvailable)
				{
					isFullSizeAvailable = false;
					RALicenseNotifier.recalculateRaShareSize();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return totalSize;
	}

}
