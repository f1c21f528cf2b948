/*
 * Loads one dashboard from a database row and, in the constructor, reads its view mappings into
 * two lists: TAB_TYPE 1 rows go to storage views and TAB_TYPE 2 rows go to security views.
 * getDashboardViewIds picks one of these lists by tab type. getDashboardData renders the single
 * report view named by the request's viewId. Subclasses extend getDashboardData and share the
 * logger and the storage view id.
 */
package com.calvodex.dsp.fileanalysis.objects.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.dsp.fileanalysis.component.reports.AnalysisReportViewManager;
import com.calvodex.dsp.fileanalysis.config.fileAnalysisConfig.FileAnalysisConfigManager;
import com.calvodex.dsp.fileanalysis.constants.FANConfigEnum;
import com.calvodex.dsp.fileanalysis.objects.reports.AnalysisReportView;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Dashboard {
	protected Long dashBoardId;
	protected String dashBoardName;
	protected Long reportInputId;
	/**
	 * Filled only in the constructor, and stays empty if the mapping query fails or finds no rows.
	 */
	protected ArrayList<Long> storageViews = new ArrayList<Long>();
	protected ArrayList<Long> securityViews = new ArrayList<Long>();

	protected static Logger logger = Logger.getLogger("FileAnalysisLogger");
	/**
	 * Read once when the class loads; subclasses compare request viewIds against it.
	 */
	protected static Long	storageViewId = DBObjectUtil.getUVHValues(	"DspReportViews",
																		"DspReportViews:REPORT_VIEW_ID:FAN_9");

	public Dashboard(Row dashboardRow) {
		dashBoardId = (Long) dashboardRow.get("DASHBOARD_ID");
		reportInputId = (Long) dashboardRow.get("REPORT_INPUT_ID");
		dashBoardName = (String) dashboardRow.get("DASHBOARD_NAME");
		// Selects only this dashboard's mappings, so dashBoardId must already be set.
		Criteria criteria = new Criteria(Column.getColumn("FaDashboardViewMapping", "DASHBOARD_ID"), this.dashBoardId, 0);
		try {
			DataObject dObj = CommonUtil.getPersistence().get("FaDashboardViewMapping", criteria);
			logger.info("dashboarddObj" + dObj.toString());
			if (!dObj.isEmpty()) {
				// tab type 1: storage views
				Criteria storageCriteria = new Criteria(Column.getColumn("FaDashboardViewMapping", "TAB_TYPE"), 1L, 0);
				// Rows whose TAB_TYPE is neither 1 nor 2 land in neither list.
				Iterator<Row> iter = dObj.getRows("FaDashboardViewMapping",storageCriteria);
				while (iter.hasNext())
				{
					// A bad row is skipped so the remaining views still load.
					try
					{
						Row row = iter.next();
						Long reportViewId = (Long) row.get("REPORT_VIEW_ID");
						logger.info("reportviewid :"+reportViewId);
						storageViews.add(reportViewId);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				// tab type 2: security views
				Criteria securityCriteria = new Criteria(Column.getColumn("FaDashboardViewMapping", "TAB_TYPE"), 2L, 0);
				iter = dObj.getRows("FaDashboardViewMapping",securityCriteria);
				while (iter.hasNext())
				{
					try
					{
						Row row = iter.next();
						Long reportViewId = (Long) row.get("REPORT_VIEW_ID");
						logger.info("reportviewid :"+reportViewId);
						securityViews.add(reportViewId);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		catch (DataAccessException e) {
			logger.info(e.toString());
			e.printStackTrace();
		}
		catch (Exception e) {
			logger.info(e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * A tab type of 2 returns the security list, while null or any other value, such as 1 or 3,
	 * returns the storage list. The field itself is returned, so a caller's changes affect this
	 * dashboard.
	 */
	public ArrayList getDashboardViewIds(Long tabType)
	{
		ArrayList<Long> views = null;
		if(tabType!=null && tabType.equals(2L))
		{
			views = securityViews;
		}
		else
		{
			views = storageViews;
		}
		return views;
	}

	public JSONObject getDashboardData(JSONObject jObj) {
		JSONObject dashBoardData = new JSONObject();
		Long serverID = null, tabType=null;
		// Writes the size-on-disk config value into the caller's request object, so the report
		// view can read it and the caller also sees the added key.
		jObj.put("${SUM_REPLACE_CRITERIA}", FileAnalysisConfigManager.getInstance()
				.getFANConfigValue(FANConfigEnum.SIZE_ON_DISK_CONFIG.reportNameId));
		if (jObj.has("serverId")) {
			try {
				// Parsing via toString accepts both a number and a string, so 12 and "12" both
				// give 12.
				serverID = Long.parseLong(jObj.get("serverId").toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (jObj.has("tab_type")) {
			try {
				tabType = Long.parseLong(jObj.get("tab_type").toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Long reportViewId = null;
		try {
			reportViewId = jObj.getLong("viewId");
			// serverID is passed along with the view id and stays null when the request has none.
			AnalysisReportView reportView = AnalysisReportViewManager.getInstance().getReportView(reportViewId,
					serverID);
			// Keyed by the view's name; if lookup or rendering fails, the returned object stays
			// empty.
			dashBoardData.put(reportView.getViewName(), reportView.getViewData(jObj));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return dashBoardData;
	}

	public Long getDashBoardId()
	{
		return this.dashBoardId;
	}

	public String getDashBoardName()
	{
		return this.dashBoardName;
	}

}
