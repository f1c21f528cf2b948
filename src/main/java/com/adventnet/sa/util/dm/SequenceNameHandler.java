/*
 * Repairs sequence names behind column defaults in a PostgreSQL-style database. executeProcess
 * pairs colon-separated table and column names from the process parameters and reads the
 * column_default of those columns from information_schema.columns. It then takes the quoted
 * sequence name from each default. When that name differs from table_column_seq, any sequence
 * already holding the expected name is renamed aside, the actual sequence takes the expected name,
 * and its ownership is removed.
 */
package com.adventnet.sa.util.dm;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.la.util.dm.DMProcessConfig;
import com.adventnet.la.util.dm.DMProcessHandler;
import com.adventnet.la.util.dm.DMTask;
import com.adventnet.la.util.dm.DMTaskConfig;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.logging.Logger;

public class SequenceNameHandler extends DMProcessHandler {

	DMProcessConfig config = null;
	DMTaskConfig taskConfig = null;
	DMTask task = null;
	private static final String SEQUENCE_EXTENSION = "_seq";

	private static final Logger LOGGER = Logger.getLogger(SequenceNameHandler.class.getName());
	@Override
	public void setConfig(DMProcessConfig config, DMTaskConfig taskConfig, DMTask task) {
		this.config = config;
		this.taskConfig = taskConfig;
		this.task = task;
		super.setConfig(config, taskConfig, task);
	}

	/**
	 * Synchronized, so concurrent calls on one handler cannot interleave their renames.
	 */
	public synchronized void executeProcess(Statement stmt) throws Exception {
		// Names are paired by index. If columnNames has fewer entries than tableNames, the loop
		// throws ArrayIndexOutOfBoundsException before the try block. Extra column names are
		// ignored.
		String [] tableNames = (config.getParameter("tableNames").toString()).split(":");
		String [] columnNames = (config.getParameter("columnNames").toString()).split(":");
		Map<String,String> tableNameVsColName = new HashMap<>();
		// Produces a quoted IN list. For example, "t1:t2" becomes 't1','t2'.
		StringJoiner tableNamesJoiner = new StringJoiner("','","'","'");
		StringJoiner columnNamesJoiner = new StringJoiner("','","'","'");
		for(int i=0;i < tableNames.length;i++) {
			tableNameVsColName.put(tableNames[i],columnNames[i]);
			tableNamesJoiner.add(tableNames[i]);
			columnNamesJoiner.add(columnNames[i]);
		}
		StringBuffer queryBuilder = new StringBuffer();
		queryBuilder.append("select table_name,column_default from information_schema.columns where table_name in (");
		queryBuilder.append(tableNamesJoiner.toString());
		// The two IN lists are matched separately, so a row may pair a table with any listed
		// column. The expected name below always uses the column mapped to that table.
		queryBuilder.append(") and column_name in (");
		queryBuilder.append(columnNamesJoiner.toString());
		queryBuilder.append(");");
		ResultSet dataSet= null;
		Connection con= null;
		Statement statement= null;
		try{

			con = RelationalAPI.getInstance().getConnection();
			statement = con.createStatement();
			dataSet = statement.executeQuery(queryBuilder.toString());
			LOGGER.warning("executed query "+queryBuilder);
			while(dataSet.next()) {
				String tableName = dataSet.getString("table_name");
				// A null column_default makes the substring call throw. The outer catch then ends
				// processing of all remaining rows.
				String actualSeqName = dataSet.getString("column_default");
				// the sequence name is the quoted part of the column default
				actualSeqName = actualSeqName.substring(actualSeqName.indexOf("'")+1,actualSeqName.lastIndexOf("'"));
				// For example, table "orders" with column "id" gives "orders_id_seq". The
				// comparison ignores case.
				String expectedSeqName = tableName +"_"+tableNameVsColName.get(tableName)+ SEQUENCE_EXTENSION;
				if(expectedSeqName.equalsIgnoreCase(actualSeqName)) {
					LOGGER.warning("ignoring as there was no issue in "+expectedSeqName);
					continue;
				}
				String query = null;
				Statement tempStmt = null;
				try {
					tempStmt = con.createStatement();
					// Appending the current milliseconds frees the expected name, for example
					// orders_id_seq becomes orders_id_seq_<millis>. IF EXISTS makes this a no-op
					// when no sequence has that name.
					query = "ALTER SEQUENCE IF EXISTS "+expectedSeqName+" RENAME TO "+expectedSeqName + "_" +System.currentTimeMillis() +";";
					tempStmt.execute(query);
					LOGGER.warning("executed query "+query);
					query = "ALTER SEQUENCE " + actualSeqName +" RENAME TO "+expectedSeqName+";";
					tempStmt.execute(query);
					LOGGER.warning("executed query "+query);
					// OWNED BY NONE detaches the renamed sequence from any column, so dropping
					// that column no longer drops the sequence.
					query = "ALTER SEQUENCE " +expectedSeqName +" OWNED BY NONE;";
					tempStmt.execute(query);
					LOGGER.warning("executed query "+query);
				} catch(Exception e) {
					// The log shows the statement that failed and the next row is processed.
					// Renames that already ran for this row are not reverted here.
					LOGGER.warning("Issue while altering sequence "+actualSeqName +" query executed is "+query);
					continue;
				} finally {
					try {
						if(tempStmt != null) {
							tempStmt.close();
						}
					}catch(Exception e ) {
						e.printStackTrace();
					}
				}
			}
		} catch(Exception exp) {
			// Query or connection failures are only printed, and the method returns normally.
			exp.printStackTrace();
		}finally{
			try{
				// The result set, statement and connection are closed in reverse order of opening.
				if(dataSet != null){
					dataSet.close();
				}
				if(statement != null){
					statement.close();
				}
				if(con != null){
					con.close();
				}
			}catch(Exception exception){
				exception.printStackTrace();
			}

		}
	}

}
