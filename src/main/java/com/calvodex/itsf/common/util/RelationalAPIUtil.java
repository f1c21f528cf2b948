/*
 * Implements the handler's counting, execution, ID and update operations on the RelationalAPI from
 * DBHandler, on top of static helpers. The count path rewrites or builds a SelectQuery, runs it
 * through getCount or getRawCount, and reads the first column of the first row; the count methods
 * turn a missing value into -1. Methods that open a connection release it, and any DataSet, in
 * finally through the close helpers. The exception is executeQuery with a SelectQuery, which
 * leaves its connection open behind the returned DataSet.
 */
package com.calvodex.itsf.common.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.RelationalAPIImpl;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class RelationalAPIUtil extends RelationalAPIImpl implements
		RelationalAPIHandler {
	private static final Logger LOGGER = Logger
			.getLogger(RelationalAPIUtil.class.getName());

	/**
	 * Fills an unsaved Row for the table with DataAccess-generated values and returns the one in
	 * idColumn; the row itself is then discarded.
	 */
	@Override
	public Object generateUniqueId(String table, String idColumn)
			throws DataAccessException {
		Row row = new Row(table);
		DataAccess.generateValues(row);
		return row.get(idColumn);
	}

	/**
	 * Accepts an Integer or a Long from getCount; null or any other type leaves -1. A Long above
	 * Integer.MAX_VALUE keeps only its low 32 bits after intValue.
	 */
	@Override
	public int getCountInt(String tableName, Criteria crit) {
		int count = -1;
		Object countObject = getCount(tableName, crit);
		if (countObject != null) {
			if (countObject instanceof Integer) {
				count = (int) countObject;
			} else if (countObject instanceof Long) {
				count = ((Long) countObject).intValue();
			}
		}
		return count;
	}

	@Override
	public long getCountLong(String tableName, Criteria crit) {
		long count = -1;
		Object countObject = getCount(tableName, crit);
		if (countObject != null) {
			if (countObject instanceof Integer) {
				count = ((Integer) countObject).intValue();
			} else if (countObject instanceof Long) {
				count = (long) countObject;
			}
		}
		return count;
	}

	/**
	 * A null table with "*" makes the count column COUNT(*); the value is parsed from its text,
	 * and null becomes -1.
	 */
	@Override
	public int getTotalIntCount(SelectQuery passedQuery) {
		Object dummyValue = getTotalCountFromQuery(passedQuery, null, "*",
				false);
		return dummyValue == null ? -1 : Integer.parseInt(dummyValue.toString());
	}

	@Override
	public long getTotalCount(SelectQuery passedQuery) {
		return getTotalCount(passedQuery, null, "*", false);
	}

	/**
	 * tableName and columnName pick the counted column, and isDistinct switches to COUNT(DISTINCT
	 * ...). For example, ("Emp", "dept", true) counts the distinct dept values among the rows the
	 * query matches.
	 */
	public long getTotalCount(SelectQuery passedQuery, String tableName,
			String columnName, boolean isDistinct) {
		Object dummyValue = getTotalCountFromQuery(passedQuery, tableName,
				columnName, isDistinct);
		return dummyValue == null ? -1 : Long.parseLong(dummyValue.toString());
	}

	/**
	 * Runs the query exactly as given and parses its first cell, so the query must already select
	 * a count.
	 */
	@Override
	public long getTotalCountDirect(SelectQuery passedQuery) {
		Object dummyValue = getCount(passedQuery);
		return dummyValue == null ? -1 : Long.parseLong(dummyValue.toString());
	}

	/**
	 * executeUpdate requires a statement that does not return a result set. Any exception,
	 * including one from getting the connection, gives false after logging.
	 */
	@Override
	public boolean executeQuery(String sql) {

		boolean status = true;
		RelationalAPI rapi = DBHandler.getRelationalAPI();
		Connection con = null;
		Statement stmt = null;
		try {
			con = rapi.getConnection();
			stmt = con.createStatement();
			LOGGER.fine("Dumping the file with sql : " + sql);
			int recordCount = stmt.executeUpdate(sql);
			LOGGER.info("Uploaded recordCount : " + recordCount);
		} catch (Exception exp) {
			status = false;
			LOGGER.log(Level.SEVERE, "Exception while execute query : ", exp);
		} finally {
			closeStmtAndConnection(stmt, con);
		}

		return status;
	}

	@Override
	public DataSet executeQuery(SelectQuery sql, Connection connection) {
		RelationalAPI rapi = DBHandler.getRelationalAPI();

		try {
			// The connection argument is replaced by a new one from RelationalAPI, which stays
			// open for the returned DataSet; any exception is logged and gives null.
			connection = rapi.getConnection();

			/* Execute the query and get the results. */
			return rapi.executeQuery(sql, connection);
		} catch (Exception exp) {
			LOGGER.log(Level.SEVERE, "Exception while execute query : ", exp);
		}

		return null;
	}

	public long getRowCount(SelectQuery query) {
		return 0L;
	}

	/**
	 * Turns any select into a single total by stripping sort columns, select columns and GROUP BY
	 * from a clone, so its tables and criteria decide which rows are counted. Without this, a
	 * query over 10 rows in 3 groups would return 3 per-group counts; here it returns 10.
	 */
	public static Object getTotalCountFromQuery(SelectQuery passedQuery,
			String tableName, String columnName, boolean isDistinct) {
		if (passedQuery == null) {
			throw new IllegalArgumentException("Invalid  parameter");
		}

		// clone the query
		SelectQuery selectQuery = (SelectQuery) passedQuery.clone();

		// remove sort columns and select columns
		ArrayList<SortColumn> sortColumns = (ArrayList<SortColumn>) selectQuery
				.getSortColumns();
		for (SortColumn column : sortColumns) {
			selectQuery.removeSortColumn(column);
		}

		ArrayList<Column> selectColumns = (ArrayList<Column>) selectQuery
				.getSelectColumns();
		for (Column column : selectColumns) {
			selectQuery.removeSelectColumn(column);
		}

		// removing group by clause
		selectQuery.setGroupByClause(null);

		// adding default count column
		if (isDistinct) {
			selectQuery.addSelectColumn(Column.getColumn(tableName, columnName)
					.distinct().count());
		} else {
			selectQuery.addSelectColumn(Column.getColumn(tableName, columnName)
					.count());
		}
		// get the result count
		return getCount(selectQuery);
	}

	/**
	 * Builds SELECT COUNT(*) over the table with the given criteria and returns whatever getCount
	 * gives, possibly null. The Integer -1 is returned only when an exception reaches this method.
	 */
	public static Object getCount(String tableName, Criteria crit) {
		Object count = -1;
		Connection connection = null;
		DataSet dataSet = null;
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
			Column countColumn = Column.getColumn(null, "*");
			sq.addSelectColumn(countColumn.count());
			sq.setCriteria(crit);
			return getCount(sq);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		} finally {
			closeResultSetOrDataSet(null, dataSet);
			closeStmtAndConnection(null, connection);
		}
		return count;
	}

	/**
	 * Reads column 1 of the first row; query and SQL errors are logged and give null, while the
	 * DataSet and connection are always closed.
	 */
	public static Object getCount(SelectQuery selectQuery) {
		Connection conn = null;
		Object count = null;
		DataSet ds = null;
		try {
			RelationalAPI relapi = DBHandler.getRelationalAPI();
			conn = relapi.getConnection();
			ds = relapi.executeQuery(selectQuery, conn);
			ds.next();
			count = ds.getValue(1);
		} catch (QueryConstructionException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		} catch (SQLException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		} finally {
			closeResultSetOrDataSet(null, ds);
			closeStmtAndConnection(null, conn);
		}
		return count;
	}

	@Override
	public Object getMax(String tableName, String columnName, long greaterThan)
			throws QueryConstructionException, SQLException {
		// Selects MAX of the column under a Criteria comparing the same column against greaterThan
		// with operator code 5. It runs through getRawCount, so errors there come back as null.
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
		selectQuery.addSelectColumn(Column.getColumn(tableName, columnName)
				.maximum());
		Criteria criteria = new Criteria(Column.getColumn(tableName, columnName),
				Long.valueOf(greaterThan), 5);
		selectQuery.setCriteria(criteria);
		return getRawCount(selectQuery);
	}

	/**
	 * Each list element must be an UpdateQuery. Its SQL is generated and queued, a null SQL is
	 * skipped, and all queued statements run as one batch on one statement; query and SQL errors
	 * are logged, not rethrown.
	 */
	@Override
	public void update(List updateQueries) throws DataAccessException {
		Connection conn = null;
		Statement stmt = null;
		try {
			RelationalAPI relapi = DBHandler.getRelationalAPI();
			conn = relapi.getConnection();
			stmt = conn.createStatement();
			for (int i = 0; i < updateQueries.size(); i++) {
				UpdateQuery updateQuery = (UpdateQuery) updateQueries.get(i);
				String tableName = updateQuery.getTableName();
				Criteria criteria = updateQuery.getCriteria();
				Map values = updateQuery.getUpdateColumns();
				String updatesql = relapi.getUpdateSQL(tableName, values,
						criteria);
				LOGGER.finer("Update query:" + updatesql);
				if (updatesql != null) {
					stmt.addBatch(updatesql);
				}
			}
			relapi.executeBatch(stmt);
		} catch (QueryConstructionException | SQLException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		} finally {
			closeStmtAndConnection(stmt, conn);
		}
	}

	/**
	 * Unlike getCount, generates SQL text with the database adapter's SQL generator and executes
	 * that string; reading the result, error handling and cleanup match getCount.
	 */
	public static Object getRawCount(SelectQuery selectQuery) {
		Connection conn = null;
		Object count = null;
		DataSet ds = null;
		try {
			RelationalAPI relapi = DBHandler.getRelationalAPI();
			conn = relapi.getConnection();
			String query = relapi.getDBAdapter().getSQLGenerator()
					.getSQLForSelect(selectQuery);
			ds = relapi.executeQuery(query, conn);
			ds.next();
			count = ds.getValue(1);
		} catch (QueryConstructionException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		} catch (SQLException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		} finally {
			closeResultSetOrDataSet(null, ds);
			closeStmtAndConnection(null, conn);
		}
		return count;
	}

	/**
	 * The statement closes before the connection, each in its own try, so a failure closing one
	 * still lets the other close; nulls are skipped.
	 */
	public static void closeStmtAndConnection(Statement stmt, Connection con) {

		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (Exception exp) {
			LOGGER.info("Exception while closing the statement");
		}

		try {
			if (con != null) {
				con.close();
			}
		} catch (Exception exp) {
			LOGGER.info("Exception while closing the connection");
		}
	}

	public static void closeResultSetOrDataSet(ResultSet rs, DataSet ds) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (Exception exp) {
			LOGGER.info("Exception while closing Resultset");
		}
		try {
			if (ds != null) {
				ds.close();
			}
		} catch (Exception exp) {
			LOGGER.info("Exception while closing DataSet");
		}
	}

	public static void updateQuery(UpdateQuery updateQuery) {
		RelationalAPI rapi = DBHandler.getRelationalAPI();
		try {
			rapi.execute(rapi.getUpdateSQL(updateQuery));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while update query : ", e);
		}
	}

	/**
	 * caseExpList and columnList are parallel lists. For each column present in jsonObj, the
	 * CaseExpression at the same index gains a WHEN criteria THEN value branch, with Integer
	 * values stored as Long. For example, columns [status, owner] with {"status":2} add WHEN
	 * criteria THEN 2L to the first expression and return true.
	 */
	public static boolean updateCaseExpressionCriteria(
			ArrayList<CaseExpression> caseExpList,
			ArrayList<String> columnList, JSONObject jsonObj, Criteria criteria)
			throws JSONException {
		boolean updateNeeded = false;
		for (int i = 0; i < columnList.size(); i++) {
			if (jsonObj.has(columnList.get(i))) {
				if (jsonObj.get(columnList.get(i)) instanceof Integer) {
					caseExpList.get(i).addWhen(criteria,
							jsonObj.getLong(columnList.get(i)));
				} else {
					caseExpList.get(i).addWhen(criteria,
							jsonObj.get(columnList.get(i)));
				}
				updateNeeded = true;
			}
		}
		return updateNeeded;
	}

	/**
	 * Pairs each column name with the CaseExpression at the same index, so both lists must keep
	 * the order used when the branches were added.
	 */
	public static void setUpdateColumns(ArrayList<CaseExpression> caseExpList,
			ArrayList<String> columnList, UpdateQuery update) {
		for (int i = 0; i < columnList.size(); i++) {
			update.setUpdateColumn(columnList.get(i), caseExpList.get(i));
		}
	}

}
