package com.calvodex.ads.fw.dbsync;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds one event from changed rows. A row travels under its module's name with its operation
 * (1 added, 2 updated, 3 deleted; a row read unchanged, operation 0 or -1, travels as an update)
 * and one column entry per mapped column: NAME (the module column name), VALUE and
 * ORIGINAL_VALUE. The event holds PRODUCT_ID, TIME and ROWS; EVENT_ID is given when it is
 * logged.
 */
public class PublisherImpl implements Publisher {

	protected static Logger out = Logger.getLogger("ADSDBSyncLogger");

	private JSONArray rows = new JSONArray();
	private JSONObject currentRow = null;

	/**
	 * Modules switched off for publishing, and unknown modules, are not published.
	 */
	protected boolean canPublish(String moduleName) {
		return moduleName != null && DBSyncModulesContainer.isPublishEnabled(moduleName);
	}

	/**
	 * A stored row that is published as it stands (the existing data) is an addition for the
	 * products that receive it.
	 */
	protected static int getSyncOperation(int operation) {
		return operation == 0 ? 1 : operation == -1 ? 2 : operation;
	}

	@Override
	public void addRow(Row row) throws Exception {
		String tableName = row.getOriginalTableName();
		String moduleName = DBSyncModulesContainer.getTableModuleMap().get(tableName);
		if (!canPublish(moduleName)) {
			return;
		}
		createRow(moduleName, getSyncOperation(row.getOperationIndex()));
		for (Object columnName : row.getColumns()) {
			addMappedColumn(row, tableName, columnName.toString());
		}
		addRowtoEvent();
	}

	/**
	 * Publishes only the listed columns, which are the ones changed, plus the module's unique
	 * columns so the row can be found on the other side.
	 */
	@Override
	public void addRow(Row row, List<String> columnList) throws Exception {
		String tableName = row.getOriginalTableName();
		String moduleName = DBSyncModulesContainer.getTableModuleMap().get(tableName);
		if (!canPublish(moduleName)) {
			return;
		}
		List<String> columns = new ArrayList<>(columnList);
		for (String uniqueColumn : DBSyncModulesContainer.getUniqueTableColumnsForModule(moduleName)) {
			if (!columns.contains(uniqueColumn)) {
				columns.add(uniqueColumn);
			}
		}
		createRow(moduleName, getSyncOperation(row.getOperationIndex()));
		for (String columnName : columns) {
			addMappedColumn(row, tableName, columnName);
		}
		addRowtoEvent();
	}

	private void addMappedColumn(Row row, String tableName, String columnName) throws Exception {
		JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(tableName, columnName);
		if (columnSyncDetails != null) {
			JSONObject column = constructColumn(row, columnSyncDetails);
			addColumn(column.getString("NAME"), column.isNull("VALUE") ? null : column.get("VALUE").toString(), column.isNull("ORIGINAL_VALUE") ? null : column.get("ORIGINAL_VALUE").toString());
		}
	}

	/**
	 * The column entry of one mapped column: its module column name, and its current and original
	 * value as they travel (see DBSyncModulesContainer.getColumnValue). Null values are JSON null.
	 */
	protected JSONObject constructColumn(Row row, JSONObject columnSyncDetails) throws Exception {
		String columnName = columnSyncDetails.getString("COLUMN_NAME");
		Object value = row.get(columnName);
		Object originalValue = row.getOriginalValue(columnName);
		value = DBSyncModulesContainer.getColumnValue(row.getOriginalTableName(), columnName, value == null ? null : value.toString(), columnSyncDetails);
		originalValue = DBSyncModulesContainer.getColumnValue(row.getOriginalTableName(), columnName, originalValue == null ? null : originalValue.toString(), columnSyncDetails);
		JSONObject column = new JSONObject();
		column.put("NAME", columnSyncDetails.getString("MODULE_COLUMN_NAME"));
		column.put("VALUE", value == null ? JSONObject.NULL : value.toString());
		column.put("ORIGINAL_VALUE", originalValue == null ? JSONObject.NULL : originalValue.toString());
		return column;
	}

	/**
	 * Starts a row; a row started before and not added is dropped.
	 */
	@Override
	public void createRow(String moduleName, int operation) throws Exception {
		currentRow = new JSONObject();
		currentRow.put("MODULE_NAME", moduleName);
		currentRow.put("OPERATION", operation);
		currentRow.put("COLUMNS", new JSONArray());
		try {
			currentRow.putOpt("PUBLISHER_PRODUCT_TAG_NAME", CommonUtil.getProductTagName(CommonUtil.getProductId()));
		} catch (Exception e) {
			out.log(Level.FINE, "Product tag name not available", e);
		}
	}

	@Override
	public void addColumn(String name, String value, String originalValue) throws Exception {
		if (currentRow == null) {
			throw new IllegalStateException("createRow must be called before addColumn");
		}
		JSONObject column = new JSONObject();
		column.put("NAME", name);
		column.put("VALUE", value == null ? JSONObject.NULL : value);
		column.put("ORIGINAL_VALUE", originalValue == null ? JSONObject.NULL : originalValue);
		currentRow.getJSONArray("COLUMNS").put(column);
	}

	@Override
	public void addRowtoEvent() throws Exception {
		if (currentRow != null) {
			rows.put(currentRow);
			currentRow = null;
		}
	}

	@Override
	public JSONObject getEventToPublish() throws Exception {
		if (rows.length() == 0) {
			return null;
		}
		JSONObject event = new JSONObject();
		try {
			event.put("PRODUCT_ID", CommonUtil.getProductId());
		} catch (Exception e) {
			out.log(Level.FINE, "Product id not available", e);
		}
		event.put("TIME", System.currentTimeMillis());
		event.put("ROWS", rows);
		rows = new JSONArray();
		return event;
	}
}
