/*
 * Loads the visible alert-mail column definitions from the DspAlertMailColConf table once, when
 * the class is initialised. It builds one object per row and keeps them in a shared static list
 * sorted by ascending priority. Each object maps a stored column name to a display-name key and a
 * data type. parseValue uses that type to turn a raw event value into display text: a formatted
 * time, a source name, an action name or a readable file size. getColumnList returns the list
 * instance itself, so every caller shares it. If the query fails the list stays empty, and a row
 * that cannot be converted is skipped while the others still load.
 */
package com.calvodex.dsp.fileaudit.component.alert;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.component.source.DspSourceManager;
import com.calvodex.dsp.framework.component.table.TableColumnDataTransformer;
import com.calvodex.dsp.framework.objects.source.DspSource;
import com.calvodex.dsp.framework.utils.TimeUtil;
import com.calvodex.fap.common.server.ActionManager;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class  AlertMailColumnConfiguration implements Comparable{
	
	/**
	 * Filled only by the static initialiser below; stays empty if loading fails.
	 */
	private static ArrayList<AlertMailColumnConfiguration> columnList = new ArrayList<AlertMailColumnConfiguration>();
	private long id;
	private String columnName;
	private String displayName;
	private String dataType;
	private boolean isVisible;
	private int priority;
	
	static {
		try {
			// Only rows with IS_VISIBLE true are read, so every loaded object is a visible column.
			Criteria criteria = new Criteria(Column.getColumn("DspAlertMailColConf", "IS_VISIBLE"), true, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("DspAlertMailColConf", criteria);
			Iterator<Row> iterator = dataObj.getRows("DspAlertMailColConf");
			while (iterator.hasNext()) {
				Row columnConfRow = iterator.next();
				// Per-row try, so a row whose casts fail, for example a null unboxed into a
				// primitive, is dropped without stopping the loop.
				try {
					AlertMailColumnConfiguration columnObj = new AlertMailColumnConfiguration();
					columnObj.initColumnConf(columnConfRow);
					columnList.add(columnObj);
				} catch (Exception ex){
					ex.printStackTrace();
				}
			}
			// Sorting uses compareTo, so the list order is ascending PRIORITY, and that order
			// becomes the row order in the alert mail.
			Collections.sort(columnList);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public String getColumnName(){
		return this.columnName;
	}
	
	public String getDisplayName(){
		return this.displayName;
	}
	
	public String getDataType(){
		return this.dataType;
	}
	
	public int getPriority(){
		return this.priority;
	}

	/**
	 * The casts assume the stored column types; a mismatch or a null primitive column throws, and
	 * the caller then discards the row.
	 */
	private void initColumnConf(Row columnConfRow) {
		this.id = (long)columnConfRow.get("UNIQUE_ID");
		this.columnName = (String)columnConfRow.get("COLUMN_NAME");
		this.displayName = (String)columnConfRow.get("DISPLAY_NAME");
		this.dataType = (String)columnConfRow.get("DATA_TYPE");
		this.isVisible = (boolean)columnConfRow.get("IS_VISIBLE");
		this.priority = (int)columnConfRow.get("PRIORITY");
	}

	@Override
	public int compareTo(Object obj){
		AlertMailColumnConfiguration comparer = (AlertMailColumnConfiguration) obj;
		// Example: priorities 3 and 5 give -2, so the column with priority 3 sorts first.
		return (this.priority - comparer.priority);
	}

	/**
	 * Types other than the four handled return the value unchanged, and any exception also returns
	 * the value as received, for example TIME with non-numeric text.
	 */
	public Object parseValue(Object value) {
		try {
			if (this.dataType.equals("TIME")) {
				// A stored time of 0 is shown as "-" instead of a formatted date.
				if (Long.valueOf(value.toString()) == null || Long.valueOf(value.toString()).equals(0L)) {
					value = "-";
				} else {
					value = TimeUtil.formatedDateFromTimeinSeconds(Long.valueOf(value.toString()));
				}
			} else if (this.dataType.equals("SOURCE_ID")) {
				// The cast requires the raw value to be a Long object; anything else throws and
				// the raw value is returned.
				DspSource source = DspSourceManager.getInstance().getSource((Long)value);
				value = source.getSourceName();
			} else if (this.dataType.equals("ACTION_ID")) {
				value = ActionManager.getActionName(value);
			} else if (this.dataType.equals("SIZE")) {
				value = TableColumnDataTransformer.getFileSizeConvertedValue(Long.valueOf(value.toString()));
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return value;
	}
	
	public static ArrayList<AlertMailColumnConfiguration> getColumnList(){
		return columnList;
	}
}
