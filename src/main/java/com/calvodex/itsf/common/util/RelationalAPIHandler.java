/*
 * Declares database operations layered on RelationalAPIAdapter: row counts, raw and object-query
 * execution, ID generation, a column maximum and batched updates. RelationalAPIUtil in this
 * package implements it. There the count methods return -1 when no count can be read, and the
 * executeQuery methods and update log their query and SQL errors rather than throwing them.
 */
package com.calvodex.itsf.common.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.db.RelationalAPIAdapter;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public interface RelationalAPIHandler extends RelationalAPIAdapter {
	public int getCountInt(String tableName, Criteria criteria);

	public long getCountLong(String tableName, Criteria criteria);

	public int getTotalIntCount(SelectQuery selectQuery);

	public long getTotalCount(SelectQuery selectQuery);

	public long getTotalCountDirect(SelectQuery selectQuery);

	public boolean executeQuery(String query);

	public DataSet executeQuery(SelectQuery selQuery, Connection con);

	public Object generateUniqueId(String table, String idColumn)
			throws DataAccessException;

	public Object getMax(String tableName, String columnName, long greaterThan)
			throws QueryConstructionException, SQLException;

	public void update(List updateQueries) throws DataAccessException;
}
