package com.calvodex.ads.fw.dbsync;

import com.adventnet.persistence.Row;

import java.util.List;

import org.json.JSONObject;

/**
 * Builds the event that carries changed rows to the products subscribed to this one. A row is
 * added either from a database Row, through the column mappings of its module, or column by
 * column: createRow, addColumn for each column, then addRowtoEvent.
 */
public interface Publisher {

	void addRow(Row row) throws Exception;

	void addRow(Row row, List<String> columnList) throws Exception;

	void createRow(String moduleName, int operation) throws Exception;

	void addColumn(String name, String value, String originalValue) throws Exception;

	void addRowtoEvent() throws Exception;

	/**
	 * The event holding the rows added so far, or null when none was added; the publisher starts
	 * a new event afterwards.
	 */
	JSONObject getEventToPublish() throws Exception;
}
