/*
 * Supplies product-specific hooks for the performance-counter framework. They decide whether a
 * configured category may be scheduled, list category descriptions by id, map display keys to
 * column widths, and build localized CPU and memory alerts. A static map, filled once when the
 * class loads, ties each category name to the built-in collector id that the category's product
 * mapping must equal before scheduling is allowed.
 */
package com.calvodex.ela.server.settings.systemdiagnostics.performancecounter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.onpremise.systemdiagnostics.performancecounter.PerfCounterProductHandlerImpl;
import com.calvodex.ela.server.settings.systemdiagnostics.utils.SystemDiagnosticsUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.zoho.za.dae.utils.ElasticUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ELAPerfCounterProductHandler extends PerfCounterProductHandlerImpl {

	private static final Logger LOGGER = Logger.getLogger(ELAPerfCounterProductHandler.class.getName());
	/**
	 * Only LOCALLOGCOLLECTOR maps to the native collector; DATABASE, ES, SYSTEM_USAGE and
	 * LOCALJDKCOLLECTOR all map to the JDK collector. Any other category name finds no entry here,
	 * so checkIfScheduleAllowed returns false for it.
	 */
	private static HashMap<String, Long> catColMap=new HashMap<>();
	static{
		populateColTypeMap();
	}
	static void populateColTypeMap()
	{
		catColMap.put("LOCALLOGCOLLECTOR",LCCommonDataProvider.getInbuildNativeCollector());//native collector
		catColMap.put("LOCALJDKCOLLECTOR",LCCommonDataProvider.getInbuildJDKCollector());//jdk collector
		catColMap.put("DATABASE", LCCommonDataProvider.getInbuildJDKCollector());
		catColMap.put("ES",LCCommonDataProvider.getInbuildJDKCollector());
		catColMap.put("SYSTEM_USAGE",LCCommonDataProvider.getInbuildJDKCollector());
	}

	/**
	 * Returns true only when the joined rows exist, the category is not excluded for this setup,
	 * and the product map id equals the mapped collector id. Every other outcome, including any
	 * exception, returns false.
	 */
	public boolean checkIfScheduleAllowed(long configCategoryId){
		try {
			SelectQuery sql = new SelectQueryImpl(Table.getTable("FwPerfCounterConfigCategoryMapping"));
			sql.addJoin(new Join("FwPerfCounterConfigCategoryMapping", "FwPerfCounterConfigProductMapping",
					new String[]{"CONFIG_ID"}, new String[]{"CONFIG_ID"}, Join.INNER_JOIN));
			sql.addJoin(new Join("FwPerfCounterConfigCategoryMapping", "FwPerfCounterCategories",
					new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.INNER_JOIN));
			sql.addSelectColumn(Column.getColumn("FwPerfCounterConfigCategoryMapping", "*"));
			sql.addSelectColumn(Column.getColumn("FwPerfCounterCategories", "*"));
			sql.addSelectColumn(Column.getColumn("FwPerfCounterConfigProductMapping", "*"));
			sql.setCriteria(new Criteria(Column.getColumn("FwPerfCounterConfigCategoryMapping", "CONFIG_CATEGORY_ID"), configCategoryId, QueryConstants.EQUAL));
			// The inner joins mean a config-category id without both a product mapping and a
			// category row yields an empty result, which gives false.
			DataObject dObj = DBHandler.getPersistenceObject().get(sql);
			if (dObj.isEmpty()) {
				return false;
			}
			// Only the first row of each table is checked, even when several rows match.
			Row processProdRow = dObj.getFirstRow("FwPerfCounterConfigProductMapping");
			Row categoryRow = dObj.getFirstRow("FwPerfCounterCategories");
			String dbType = System.getProperty("DBType","postgres");
			String catName = (String) categoryRow.get("CATEGORY_NAME");
			// DATABASE is not scheduled when DBType is mssql, and ES is not scheduled when
			// ElasticUtils reports a transport client.
			if((catName.equals("DATABASE")&& "mssql".equals(dbType)) || (catName.equals("ES") && ElasticUtils.isESUsingTransportClient()))
			{
				return false;
			}
			Long colId = catColMap.get(catName);
			// PRODUCT_MAP_ID is read as a String and parsed; a non-numeric value throws
			// NumberFormatException, which the catch turns into false.
			Long prod_mapId = Long.parseLong((String) processProdRow.get("PRODUCT_MAP_ID"));
			// When the category has no map entry, colId is null and equals fails, so scheduling is
			// refused.
			if (!prod_mapId.equals(colId)) {
				return false;
			}
		}catch(Exception ex){
			LOGGER.log(Level.WARNING,"Exception occurred in checkIfScheduleAllowed",ex);
			return false;
		}
		return true;
	}

	/**
	 * Returns null when the table is empty or the read fails. Otherwise it returns one
	 * CATEGORY_DESCRIPTION per row, in ascending CATEGORY_ID order.
	 */
	public String[] getCategoryOrder() {
		String[] categoryOrder = null;
		int index = 0;
		try {
			DataObject dataObject = SystemDiagnosticsUtil.getSelectDO("FwPerfCounterCategories");
			if (!dataObject.isEmpty()) {
				dataObject.sortRows("FwPerfCounterCategories", new SortColumn[]{
						new SortColumn(Column.getColumn("FwPerfCounterCategories", "CATEGORY_ID"), true)
				});
				categoryOrder = new String[dataObject.size("FwPerfCounterCategories")];
				Iterator categoryRows = dataObject.getRows("FwPerfCounterCategories");
				while (categoryRows.hasNext()) {
					Row categoryRow = (Row) categoryRows.next();
					categoryOrder[index++] = (String) categoryRow.get("CATEGORY_DESCRIPTION");
				}
			}
		} catch (DataAccessException ex) {
			LOGGER.log(Level.WARNING,"Exception occurred in getCategoryOrder",ex);

		}
		return categoryOrder;
	}

	/**
	 * Unknown keys fall through every case and return an empty string; es and database share the
	 * same width.
	 */
	public String getCategoryWidth(String displayName){
		String res="";
		switch (displayName){
			case "ela.common.text.collector":
				res="23%";
				break;
			case "ela.common.text.server":
				res="22%";
				break;
			case "ela.common.text.es":
			case "ela.common.text.database":
				res="17%";
				break;
		}
		return res;
	}
	/**
	 * Attribute names other than CPU_USAGE and MEMORY_USAGE return an empty object. If a bundle
	 * lookup fails, the stack trace is printed and whatever keys were already added are returned.
	 */
	public JSONObject getAlertJson(String attrName){
		JSONObject alert=new JSONObject();
		try
		{
			ADSResourceBundle bundle = I18N.getInstance().getBundle();
			switch (attrName){
				case "CPU_USAGE":
					alert.put("ALERT_MESSAGE",bundle.getString("settings.diagnostics.resource.cpuusage.alert"));
					alert.put("URL",bundle.getString("settings.diagnostics.resource.cpuusage.recommend_url"));
					break;
				case "MEMORY_USAGE":
					alert.put("ALERT_MESSAGE",bundle.getString("settings.diagnostics.resource.ramusage.alert"));
					alert.put("URL",bundle.getString("settings.diagnostics.resource.ramusage.recommend_url"));
					break;
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return alert;
	}

}
