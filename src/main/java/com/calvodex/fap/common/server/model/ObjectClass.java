/*
 * Loads one object class's settings from the DspObjects row whose OBJECT_CLASS matches the given
 * name, taken from a DataObject the caller has already fetched, and exposes them through getters.
 * The display text is resolved through the framework resource bundle rather than kept as stored.
 * The attribute id range, base and result table names, select URL and report id are copied as they
 * are.
 */
package com.calvodex.fap.common.server.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Model for holding object specific details.
 *
 */
public class ObjectClass {

	private ArrayList tables = null;
	private String objectClass = null;
	private Integer startRange = null;
	private Integer endRange = null;
	private String baseTable = null;
	private String resultTable = null;
	private String displayText = null;
	private String objectSelectURL = null;
	private Integer reportId = null;

	public String getDisplayText() {
		return displayText;
	}

	public String getObjectClass() {
		return objectClass;
	}

	public String getObjectSelectURL() {
		return objectSelectURL;
	}

	/**
	 * Any exception during the lookup or a cast is printed and swallowed, so the object is still
	 * built: fields assigned before the failure keep their values and the rest stay null.
	 */
	public ObjectClass(String objClass, DataObject obj) {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		try {
			objectClass = objClass;
			tables = new ArrayList();
			Row r = obj.getRow("DspObjects", new Criteria(Column.getColumn("DspObjects", "OBJECT_CLASS"), objClass, 0));
			baseTable = (String) r.get("BASE_TABLE_NAME");
			resultTable = (String) r.get("RESULT_TABLE_NAME");
			startRange = (Integer) r.get("START_ATTRIB_ID");
			endRange = (Integer) r.get("END_ATTRIB_ID");
			displayText = rb.getString((String) r.get("DISPLAY_TEXT"));
			objectSelectURL = (String) r.get("OBJECT_SELECT_URL");
			reportId = (Integer) r.get("REPORT_ID");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a new list holding only the TABLE_NAME entry of each Hashtable in tables, in the same
	 * order, whereas getTableDetails hands back the underlying list itself.
	 */
	public ArrayList getTables() {
		ArrayList list = new ArrayList();
		for (int i = 0; i < tables.size(); i++) {
			Hashtable props = (Hashtable) tables.get(i);
			list.add(props.get("TABLE_NAME"));
		}

		return list;
	}

	public ArrayList getTableDetails() {
		return tables;
	}

	public Integer getStartRange() {
		return startRange;
	}

	public Integer getEndRange() {
		return endRange;
	}

	public String getBaseTable() {
		return baseTable;
	}

	public String getResultTable() {
		return resultTable;
	}

	public Integer getReportId() {
		return reportId;
	}
}
