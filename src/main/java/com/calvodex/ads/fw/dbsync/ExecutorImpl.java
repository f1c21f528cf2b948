package com.calvodex.ads.fw.dbsync;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Applies a fetched row to this product's table of its module. The row is found by the module's
 * unique columns: operation 3 deletes it, any other operation updates it, or adds it when it is
 * not there.
 */
public class ExecutorImpl {

	private static final Logger OUT = Logger.getLogger("ADSDBSyncLogger");

	/**
	 * Modules switched off for subscribing, and unknown modules, are not applied.
	 */
	protected boolean canExecute(String moduleName) {
		return moduleName != null && DBSyncModulesContainer.isSubscribeEnabled(moduleName);
	}

	/**
	 * "success", also for a module that is not applied here; otherwise the reason it failed.
	 */
	public String execute(JSONObject jsonRow) {
		String result = "success";
		try {
			String moduleName = jsonRow.optString("MODULE_NAME", null);
			if (!canExecute(moduleName)) {
				return result;
			}
			String tableName = DBSyncModulesContainer.getTableName(moduleName);
			if (tableName == null) {
				return result;
			}
			int operation = jsonRow.getInt("OPERATION");
			Row syncRow = constructRow(jsonRow);
			List<String> uniqueColumns = DBSyncModulesContainer.getUniqueTableColumnsForModule(moduleName);
			Criteria criteria = null;
			for (String uniqueColumn : uniqueColumns) {
				Criteria columnCriteria = new Criteria(Column.getColumn(tableName, uniqueColumn), syncRow.get(uniqueColumn), QueryConstants.EQUAL);
				criteria = criteria == null ? columnCriteria : criteria.and(columnCriteria);
			}
			if (criteria == null) {
				throw new Exception("Module " + moduleName + " has no unique column");
			}
			Persistence persistence = CommonUtil.getPersistence();
			DataObject dataObject = persistence.get(tableName, criteria);
			Row existingRow = dataObject.getFirstRow(tableName);
			if (operation == 3) {
				if (existingRow != null) {
					persistence.delete(criteria);
				}
			} else if (existingRow != null) {
				for (Object columnName : syncRow.getColumns()) {
					existingRow.set(columnName.toString(), syncRow.get(columnName.toString()));
				}
				dataObject.updateRow(existingRow);
				persistence.update(dataObject);
			} else {
				dataObject.addRow(syncRow);
				persistence.add(dataObject);
			}
		} catch (Exception e) {
			result = e.getMessage() != null ? e.getMessage() : e.toString();
			OUT.log(Level.INFO, "Unable to Execute Module : {0}", jsonRow.optString("MODULE_NAME"));
			OUT.log(Level.FINE, "Unable to Execute Row - Reason : " + result, e);
		}
		return result;
	}

	/**
	 * The row's columns as module column name to value; JSON null stays null.
	 */
	protected JSONObject getRowDetails(JSONObject row) throws Exception {
		JSONObject rowDetails = new JSONObject();
		JSONArray columns = row.getJSONArray("COLUMNS");
		for (int i = 0; i < columns.length(); i++) {
			JSONObject column = columns.getJSONObject(i);
			rowDetails.put(column.getString("NAME"), column.opt("VALUE"));
		}
		return rowDetails;
	}

	/**
	 * The table row the synced row stands for: each mapped column gets its local value (a
	 * referenced name becomes the local id) in the column's own type. Columns without a mapping
	 * are left out.
	 */
	protected Row constructRow(JSONObject jsonRow) throws Exception {
		String moduleName = jsonRow.getString("MODULE_NAME");
		String tableName = DBSyncModulesContainer.getTableName(moduleName);
		Row row = new Row(tableName);
		JSONObject details = getRowDetails(jsonRow);
		for (JSONObject column : DBSyncModulesContainer.getModuleColumns(moduleName)) {
			String moduleColumnName = column.getString("MODULE_COLUMN_NAME");
			if (!details.has(moduleColumnName)) {
				continue;
			}
			String columnName = column.getString("COLUMN_NAME");
			Object value = details.get(moduleColumnName);
			String text = JSONObject.NULL.equals(value) ? null : value.toString();
			Object localValue = DBSyncModulesContainer.getLocalColumnValue(column, text);
			row.set(columnName, localValue instanceof String ? MetaDataUtil.convert((String) localValue, row.getColumnType(columnName)) : localValue);
		}
		return row;
	}
}
