/*
 * Supplies MySQL-specific bulk loading: it runs a dump statement under a shared lock and builds a
 * LOAD DATA LOCAL INFILE statement from a bulk upload bean. Columns marked encrypted are read into
 * user variables and written back through AES_ENCRYPT with the SQL generator's key in a SET
 * clause. It also wraps escaped values in double quotes and reports a bulk upload limit of 1000.
 */
package com.calvodex.itsf.common.database.handlers.mysql;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.calvodex.itsf.common.database.BulkUploadDetailsBean;
import com.calvodex.itsf.common.database.DefaultDatabaseHandler;
import com.calvodex.itsf.common.provider.ImplProvider;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;

public class MySQLDataBaseHandler extends DefaultDatabaseHandler {

	private static final Logger LOGGER = Logger.getLogger(MySQLDataBaseHandler.class.getName());
	@Override
	public boolean dumpData(String query, String file, ArrayList<String> optionalArgs) throws IllegalArgumentException {
		boolean status = true;
		LOGGER.fine("DumpData called with query  : "+query);
		// The inherited lock serializes dump executions across threads; the file and optional
		// arguments are ignored, and only the query is executed.
		lock.lock();
		try
		{
			status = ImplProvider.getDBUtilImpl().executeQuery(query);
		}finally
		{
			lock.unlock();
		}
		LOGGER.fine("Dump to specified Table completed");
		return status;
	}

	@Override
	public Pair<String,ArrayList<String>> loadDumpDataQuery(BulkUploadDetailsBean bean, String filePath) {
		StringBuilder loadDataBuffer = new StringBuilder();
		loadDataBuffer.append("LOAD DATA LOCAL INFILE ");
		loadDataBuffer.append("'");
		// Backslashes become forward slashes, so C:\data\x.csv is written as C:/data/x.csv inside
		// the quoted literal.
		loadDataBuffer.append(filePath.replace("\\", "/"));
		loadDataBuffer.append("'");
		loadDataBuffer.append(" INTO TABLE ");
		loadDataBuffer.append(bean.getTableName());

		if (bean.getFieldTerminator() != null) {
			loadDataBuffer.append(" FIELDS TERMINATED BY ");
			loadDataBuffer.append("'");
			loadDataBuffer.append(bean.getFieldTerminator());
			loadDataBuffer.append("'");
		}

		if (bean.getEscapeChar() != null) {
			loadDataBuffer.append(" ESCAPED BY ");
			loadDataBuffer.append("'");
			loadDataBuffer.append(bean.getEscapeChar());
			loadDataBuffer.append("'");
		}

		if (bean.getEncloseChar() != null) {
			loadDataBuffer.append(" ENCLOSED BY ");
			loadDataBuffer.append("'");
			loadDataBuffer.append(bean.getEncloseChar());
			loadDataBuffer.append("'");
		}

		// The LINES keyword is written once if either line option is set, ahead of TERMINATED BY
		// and STARTING BY.
		if(bean.getLineTerminator()!=null || bean.getStartingString()!=null)
		{
			loadDataBuffer.append(" LINES");
		}
		if (bean.getLineTerminator() != null) {
			loadDataBuffer.append(" TERMINATED BY ");
			loadDataBuffer.append("'");
			loadDataBuffer.append(bean.getLineTerminator());
			loadDataBuffer.append("'");
		}

		if (bean.getStartingString() != null) {
			loadDataBuffer.append(" STARTING BY ");
			loadDataBuffer.append("'");
			loadDataBuffer.append(bean.getStartingString());
			loadDataBuffer.append("'");
		}

		if (bean.getColumnOrder() != null) {
			loadDataBuffer.append(" (");

			StringTokenizer columns = new StringTokenizer(bean.getColumnOrder(), ",");
			ArrayList<String> setDataArr = new ArrayList<>(columns.countTokens());
			// An empty column order makes this nextToken throw NoSuchElementException.
			String firstColumn = columns.nextToken();
			// An encrypted column is loaded into the user variable @table.column, and a matching
			// SET assignment is queued. Example: table T with order "A,B" and only B encrypted
			// gives (T.A,@T.B) SET T.B = AES_ENCRYPT(@T.B, key).
			if (Column.getColumn(bean.getTableName(), firstColumn).isEncrypted()) {
				loadDataBuffer.append("@").append(bean.getTableName()).append(".").append(firstColumn);
				setDataArr.add(formSetVariables(bean.getTableName(), firstColumn));
			} else {
				loadDataBuffer.append(bean.getTableName()).append(".").append(firstColumn);
			}

			while (columns.hasMoreTokens()) {
				String nextColumns = columns.nextToken();
				if (Column.getColumn(bean.getTableName(), nextColumns).isEncrypted()) {
					loadDataBuffer.append(",").append("@").append(bean.getTableName()).append(".")
							.append(nextColumns);
					setDataArr.add(formSetVariables(bean.getTableName(), nextColumns));
				} else {
					loadDataBuffer.append(",").append(bean.getTableName()).append(".").append(nextColumns);
				}
			}
			loadDataBuffer.append(")");
			if (setDataArr.size() > 0) {
				loadDataBuffer.append(" SET ").append(String.join(", ", setDataArr));
			}
		}

		// The second element of the pair is always null here.
		return Pair.of(loadDataBuffer.toString(),null);
	}

	/**
	 * Wraps the given SQL expression, not a quoted literal, in AES_ENCRYPT using the key from the
	 * relational API's SQL generator.
	 */
	protected String getEncryptedString(String value) throws SQLException {
		return "AES_ENCRYPT(" + value + ", '"
				+ RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getKey() + "')";
	}

	protected String formSetVariables(String tableName, String columnName) {
		try {
			return tableName + "." + columnName + " = " + getEncryptedString("@" + tableName + "." + columnName);
		} catch (SQLException e) {
			LOGGER.log(Level.WARNING, "Exception while forming encrypted string: ", e);
			// On failure the warning is logged and null is returned to the caller.
			return null;
		}
	}

	@Override
	public String getEscapedString(String value){

		// Encloses the superclass's escaped value in double quotes, so abc becomes "abc" when the
		// superclass leaves it unchanged.
		return new StringBuffer(getEncloseChar()).append(super.getEscapedString(value)).append(getEncloseChar()).toString();

	}

	@Override
	public String getEncloseChar() {
		return "\"";
	}

	@Override
	public int getBulkUploadLimit() {
		return 1000;
	}


}
