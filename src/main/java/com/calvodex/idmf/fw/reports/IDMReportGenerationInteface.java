/*
 * Declares report-generation hooks: a Criteria built from a row and JSON criteria, a Column from
 * parameters, per-column subject attributes, and in-place post-processing of a row's JSON.
 */
package com.calvodex.idmf.fw.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;

import org.json.JSONObject;

public interface IDMReportGenerationInteface
{
	public Criteria getCustomCriteria(Row r, JSONObject criteria);
	public Column getFunctionForColumn(JSONObject params);
	public Object getCustomSubjectAttributes(String columnName,String columnValue);
	public void getCustomResponseParse(JSONObject rowJSON,String columnName,String mode);
}
