/*
 * Stores, reads and removes one export password per login id in the SSPUserExportCredentials
 * table, using DBUtil's persistence layer. Every method filters by the same LOGIN_ID criterion
 * from getCriteria. Because of that, setPassword keeps a single row per id: it updates an existing
 * row instead of inserting another.
 */
package com.calvodex.adssp.server.reports.export;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.db.util.DBUtil;

public class ExportPasswordProvider
{
	public static final String SSP_USER_EXPORT_CREDENTIALS_TABLE_NAME = "SSPUserExportCredentials";
	public static final String SSP_USER_LOGIN_ID = "LOGIN_ID";
	public static final String SSP_USER_PASSWORD = "PASSWORD";


	public static boolean isPasswordSet(long loginId)
	{
		return DBUtil.isRowExist(SSP_USER_EXPORT_CREDENTIALS_TABLE_NAME, getCriteria(loginId));
	}

	public static void removeConfiguredPassword(Long loginId) throws DataAccessException
	{
		DBUtil.getPersistence().delete(getCriteria(loginId));
	}

	/**
	 * Matches the LOGIN_ID column against the given id. The long passed by isPasswordSet is boxed
	 * to fit this parameter.
	 */
	private static Criteria getCriteria(Long loginId)
	{
		return new Criteria(Column.getColumn(SSP_USER_EXPORT_CREDENTIALS_TABLE_NAME, SSP_USER_LOGIN_ID), loginId, 0);
	}

	public static void setPassword(Long loginId, String reportPassword) throws DataAccessException
	{
		// The row is fetched first, so a second call for the same id rewrites the password rather
		// than adding a row. Both cases are saved by the single update below.
		DataObject dataObj = DBUtil.getPersistence().get(SSP_USER_EXPORT_CREDENTIALS_TABLE_NAME, getCriteria(loginId));
		if(dataObj.isEmpty())
		{
			Row row = new Row(SSP_USER_EXPORT_CREDENTIALS_TABLE_NAME);
			row.set(SSP_USER_LOGIN_ID, loginId);
			row.set(SSP_USER_PASSWORD, reportPassword);
			dataObj.addRow(row);
		}
		else
		{
			Row row = dataObj.getFirstRow(SSP_USER_EXPORT_CREDENTIALS_TABLE_NAME);
			row.set(SSP_USER_PASSWORD, reportPassword);
			dataObj.updateRow(row);
		}
		DBUtil.getPersistence().update(dataObj);
	}

	public static String getPassword(Long loginId)
	{
		Object password = DBUtil.getColumnValue(SSP_USER_EXPORT_CREDENTIALS_TABLE_NAME,SSP_USER_PASSWORD,getCriteria(loginId));
		// A missing row or a null column yields an empty string, so callers never receive null.
		if (password == null)
			  password = "";
		return (String)password;
	}
}
