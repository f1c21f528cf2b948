package com.calvodex.adssp.server.reports.export;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.adssp.server.db.util.DBUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.json.JSONObject;

/**
 * The rows of a report for the export designs, whose fields are named by attribute id. A row
 * holds its single values under the attribute's column name; the values of a multi-valued
 * attribute are kept per object (by GUID) and attribute id, and are shown one a line.
 */
public class ReportJRDataSource implements JRDataSource
{
	private static final String ATTRIBUTE_TABLE = "ADSMAttributeDetails";

	private final Iterator rows;
	private final Hashtable multipleValuesSids;
	private final Map<Integer, String> columnNames = new HashMap<Integer, String>();
	private JSONObject row;

	public ReportJRDataSource(List list, Hashtable multipleValuesSids)
	{
		this.rows = list.iterator();
		this.multipleValuesSids = multipleValuesSids == null ? new Hashtable() : multipleValuesSids;
	}

	@Override
	public boolean next() throws JRException
	{
		row = rows.hasNext() ? (JSONObject) rows.next() : null;
		return row != null;
	}

	@Override
	public Object getFieldValue(JRField field) throws JRException
	{
		Integer attributeId = Integer.valueOf(field.getName());
		for (String key : row.keySet()) {
			Object values = multipleValuesSids.get(row.get(key));
			if (values instanceof Map && ((Map) values).containsKey(attributeId)) {
				StringBuilder joined = new StringBuilder();
				for (Object value : (List) ((Map) values).get(attributeId)) {
					joined.append(joined.length() > 0 ? "\n" : "").append(value);
				}
				return joined.length() > 0 ? joined.toString() : "-";
			}
		}
		String columnName = getColumnName(attributeId);
		return columnName == null ? "-" : row.optString(columnName, "-");
	}

	private String getColumnName(Integer attributeId)
	{
		if (!columnNames.containsKey(attributeId)) {
			Object columnName = DBUtil.getColumnValue(ATTRIBUTE_TABLE, "ATTRIB_COLUMN_NAME",
					new Criteria(Column.getColumn(ATTRIBUTE_TABLE, "ATTRIB_ID"), attributeId, QueryConstants.EQUAL));
			columnNames.put(attributeId, columnName == null ? null : columnName.toString());
		}
		return columnNames.get(attributeId);
	}
}
