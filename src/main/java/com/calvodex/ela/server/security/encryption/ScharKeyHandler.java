/*
 * Stores an encrypted password key in SystemConfigurations under the name ELAED when no such row
 * exists, and rewrites every column whose metadata data type is SCHAR. The SCHAR pass is a
 * two-step sequence run by handleScharXmlPopulatedValues: getAllScharValues fills the two shared
 * static maps from the ColumnDetails and TableDetails metadata, then correctScharValues reads each
 * listed column row by row and writes the same value back. While the rewrite runs,
 * ELAEncryptionAPI.useNullDecryption is switched on. getRowCount and getNewDO are separate helpers
 * that share no state with these paths.
 */
package com.calvodex.ela.server.security.encryption;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.security.cryptography.PasswordGenerator;

import java.sql.Connection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScharKeyHandler {
	private static Logger log = Logger.getLogger(ScharKeyHandler.class.getName());
	/**
	 * Table name to the set of its SCHAR column names; filled by getAllScharValues and read by
	 * correctScharValues, and never cleared here, so repeated runs add to the same sets.
	 */
	public static HashMap<String, HashSet<String>> scharXMLPopulatedTables = null;
	/**
	 * Table name to the first column of its primary key, used as the update criteria; a table
	 * whose primary key column list is empty gets no entry, and correctScharValues then updates
	 * none of its rows.
	 */
	public static HashMap<String, String> scharXMLPopulatedTablesCriteria = null;
	
	/**
	 * Passed as the comparison argument of every Criteria built in this class.
	 */
	private static final int EQUALS = 0;
	
	static {
		try {
			scharXMLPopulatedTables = new HashMap<String, HashSet<String>>();
			
			scharXMLPopulatedTablesCriteria = new HashMap<String, String>();
		}catch(Exception ex) {
			log.log(Level.SEVERE, ex.getMessage(), ex);
		}
	}
	
	/**
	 * Generates a key only when isKeyExists reports none, encrypts it and inserts it as a new row;
	 * exceptions from the body are logged and not rethrown, so a failure leaves no row and the
	 * next call tries again.
	 */
	public static void GenPasswordKey()throws Exception
	{
		try
		{
			boolean isKey = isKeyExists();
			if(!isKey)
			{
				log.info("isKey check :"+isKey);
				String genKey = PasswordGenerator.generatePasswordKey();
				DataObject keyDO = DataAccess.constructDataObject();				
				Row keyRw = new Row("SystemConfigurations");
				log.info("After creating row for SystemConfigurations");	
				
				// A null, empty or literal "null" key adds no row, so the update below receives an
				// empty DataObject and stores nothing.
				if(genKey != null && !"null".equalsIgnoreCase(genKey) && !"".equals(genKey))
				{
					log.info("genKey is not null and not empty");
					// Only the encrypted form of the generated key is stored, never the plain
					// value.
					keyRw.set("CONF_VALUE", ELAEncryptionAPI.getInstance().getELAED().encryptPassword(genKey));
					keyRw.set("CONF_NAME", "ELAED");
					keyDO.addRow(keyRw);
				}
				DataAccess.update(keyDO);
				log.info("After updating keys in SystemConfigurations");
			}
			
		}
		catch(Exception e)
		{
			log.log(Level.FINEST,e.getMessage(),e);
			log.severe("Exception while GenPasswordKey : "+e.toString());
		}
		
	}
	
	/**
	 * Returns true only when a SystemConfigurations row named ELAED is found; a failing lookup is
	 * logged and yields false, which makes GenPasswordKey try to insert a row.
	 */
	public static boolean isKeyExists()throws Exception
	{
		boolean isExists = false;
		Row keyRow = null;
		try
		{
			Criteria crit = new Criteria(Column.getColumn("SystemConfigurations", "CONF_NAME"), "ELAED", EQUALS);
			DataObject dobj = DataAccess.get("SystemConfigurations", crit);
			keyRow = dobj.getFirstRow("SystemConfigurations");
		}
		catch(Exception e)
		{
			log.info("Exception while getting rows for iskeyexists");
			e.printStackTrace();
		}
		log.info("Row in iskeyExists : "+keyRow);
		if(keyRow != null)
		{
			log.log(Level.INFO,"key exists in DB");
			isExists = true;
		}
		return isExists;
	}
	
	
	/**
	 * Runs a count over one column of a whole table on its own connection and returns the number;
	 * any exception, or a null DataSet, yields 0, and the finally block closes the DataSet and
	 * connection even after the early return.
	 */
	public static int getRowCount(String tableName, String colName) throws Exception { 
        SelectQuery query = null; 
        Connection conn = null; 
        DataSet dataSet = null; 
        RelationalAPI relAPI = null;      
        try { 
        	relAPI = RelationalAPI.getInstance(); 
            Table table = Table.getTable(tableName); 
            query = new SelectQueryImpl(table); 
            Column col = Column.getColumn(tableName, colName); 
            col = col.count(); 
            query.addSelectColumn(col); 
            conn = relAPI.getConnection(); 
            dataSet = relAPI.executeQuery(query, conn); 
            if (dataSet != null) { 
                dataSet.next(); 
                // The first select column is cast to Integer; a value of another type throws
                // inside the try and the method falls through to 0.
                Integer data = (Integer) dataSet.getValue(1); 
                return data; 
            } 
        } catch (Exception ex) { 
            log.log(Level.SEVERE, ex.getMessage(), ex); 
        } finally { 
            try { 
                if (dataSet != null) { 
                    dataSet.close(); 
                } 
                if (conn != null) { 
                    conn.close(); 
                } 
            } catch (Exception e) { 
                log.log(Level.SEVERE, "Unable to cleanup db resources", e); 

            } 

        } 
        return 0; 
    } 
	
	public static DataObject getNewDO() 
	throws Exception
	{
		return DataAccess.constructDataObject();
	}

	
	public static void handleScharXmlPopulatedValues() throws Exception
	{
		log.info("Method handleScharXmlPopulatedValues");
		ScharKeyHandler.getAllScharValues(scharXMLPopulatedTables, scharXMLPopulatedTablesCriteria);
		// Values are read back without decryption so they can be rewritten as-is
		ELAEncryptionAPI.useNullDecryption = true;
		ScharKeyHandler.correctScharValues(scharXMLPopulatedTables, scharXMLPopulatedTablesCriteria);
		// correctScharValues catches its own exceptions, so this reset normally runs and later
		// reads decrypt again.
		ELAEncryptionAPI.useNullDecryption = false;
	}
	
	/**
	 * For each table and SCHAR column, selects all rows once and issues one update per row that
	 * sets the column to the value just read, matched on the table's criteria column; e.g. two
	 * columns over a 10-row table give 2 selects and 20 updates.
	 */
	public static void correctScharValues(HashMap<String, HashSet<String>> tableAndColumnMap,  HashMap<String, String> scharXMLPopulatedTablesCriteria)
	{
		try
		{
			for (Map.Entry<String, HashSet<String>> scharDetails : tableAndColumnMap.entrySet())
			{
				String tableName = scharDetails.getKey();
				HashSet<String> columnNameSet = scharDetails.getValue();
				String criteriaColumn = scharXMLPopulatedTablesCriteria.get(tableName);
				Iterator columnNameIterator = columnNameSet.iterator();        
				while (columnNameIterator.hasNext()) 
				{
					String columnName = (String)columnNameIterator.next();       
					log.info("Going to update schar values in :"+tableName+" for column : "+columnName);
					SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
					query.addSelectColumn(Column.getColumn(tableName, "*"));
					DataObject dataObject = null;
					try
					{
						dataObject = DataAccess.get(query);
					}
					catch(DataAccessException dae)
					{
						// A DataAccessException on the select skips only this column; any other
						// exception ends the whole loop through the outer catch.
						log.info("Skipping "+tableName+" table "+columnName+" since null is not used. Exception received : "+dae.getMessage());
						continue;
					}
					Iterator<?> scharRows = dataObject.getRows(tableName);
					while(scharRows.hasNext())
					{
						log.info("Iterator having rows");
						Row scharRow = (Row)scharRows.next();
						// Read while the caller has ELAEncryptionAPI.useNullDecryption set, so the
						// value written back is the one read under that setting.
						String oldValue = (String)scharRow.get(columnName);
						UpdateQueryImpl uQuery = new UpdateQueryImpl(tableName);
						if(criteriaColumn != null)
						{
							// Each update targets the rows whose criteria column equals this row's
							// own value of it.
							uQuery.setCriteria(new Criteria(Column.getColumn(tableName, criteriaColumn), scharRow.get(criteriaColumn), EQUALS));
	                        uQuery.setUpdateColumn(columnName, oldValue);
	                        DataAccess.update(uQuery);
	                        log.info("After updating in dataaccess using updateQuery ");
						}
						else
						{
							log.info("Criteria column is null while updating schar columns for table : "+tableName);
						}
					}
				}
			}
		}
		catch(Exception exception)
		{
			log.log(Level.SEVERE, "Exception occured during schar columns correction : ", exception);
		}
	}
	
	/**
	 * Queries ColumnDetails inner-joined to TableDetails on TABLE_ID for DATA_TYPE SCHAR and adds
	 * each result to the caller's maps; an exception is printed and leaves the maps filled only up
	 * to the failing row.
	 */
	public static void getAllScharValues(HashMap<String, HashSet<String>> scharColumnVsTableMap, HashMap<String, String> scharCriteriaVsTableMap)
	{
	  
		RelationalAPI relAPI = RelationalAPI.getInstance();      
		SelectQuery query = null; 
		Connection conn = null; 
		DataSet dataSet = null; 

		query = new SelectQueryImpl(Table.getTable("ColumnDetails")); 

		query.addSelectColumn(Column.getColumn("ColumnDetails", "*")); 
		query.addSelectColumn(Column.getColumn("TableDetails", "*")); 

		Join join1 = new Join("ColumnDetails", "TableDetails", new String[] { "TABLE_ID" }, new String[] { "TABLE_ID" }, Join.INNER_JOIN); 

		query.addJoin(join1); 

		query.setCriteria(new Criteria(Column.getColumn("ColumnDetails", "DATA_TYPE"), "SCHAR", EQUALS));

		try 
		{ 
			conn = relAPI.getConnection(); 

			dataSet = relAPI.executeQuery(query, conn); 

			if (dataSet != null) 
			{ 
				while (dataSet.next()) 
				{ 
					// Columns are read by the lower-case labels table_name and column_name from
					// the joined result.
					String tableName = (String)dataSet.getValue("table_name"); 
					
					String scharColumn = (String)dataSet.getValue("column_name");
					
					if(scharColumnVsTableMap.containsKey(tableName))
					{
						HashSet<String> scharColumns = scharColumnVsTableMap.get(tableName);
						scharColumns.add(scharColumn);
						scharColumnVsTableMap.put(tableName, scharColumns);
					}
					else
					{
						HashSet<String> scharColumns = new HashSet<String>();
						scharColumns.add(scharColumn);
						scharColumnVsTableMap.put(tableName, scharColumns);
						// The primary key lookup runs only the first time a table is seen, so each
						// table contributes at most one criteria entry.
						List<String> primaryKeyColumn = MetaDataUtil.getTableDefinitionByName(tableName).getPrimaryKey().getColumnList();
						if(!(primaryKeyColumn.isEmpty()))
						{
							scharCriteriaVsTableMap.put(tableName, primaryKeyColumn.get(0));
						}
					}
				} 
			} 
		} 
		catch (Exception ex) 
		{ 
			ex.printStackTrace(); 
		} 
		finally 
		{ 
			if (conn != null) 
			{ 
				try 
				{ 
					conn.close(); 

				} catch (Exception e) 
				{ 
					log.info("Exception when closing conn :"+e.toString()); 
				}

			} 
			if (dataSet != null) 
			{ 

				try 
				{ 
					dataSet.close(); 

				} catch (Exception e) 
				{ 
					log.info("Exception when closing dataset :"+e.toString()); 
				} 
			} 
		} 
	} 
}
