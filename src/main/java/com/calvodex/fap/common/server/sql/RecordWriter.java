/*
 * Bulk-loads generation-id and GUID pairs into one table through a temporary text file. The
 * constructor opens a new file, writeData appends one line per GUID, and flush closes the file,
 * loads it with a database-specific command, then deletes it. Because flush closes and nulls the
 * writer, each instance carries exactly one batch, and writeData must come before flush.
 */
package com.calvodex.fap.common.server.sql;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.dsp.framework.utils.MssqlUtil;
import com.calvodex.dsp.framework.utils.query.QueryUtil;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RecordWriter{
	private static Logger LOGGER = Logger.getLogger("ReportLogger");
	
	
	private FileWriter fWriter=null;
	private PrintWriter writer=null;
	private String fileName=null;
	
	private String tableName=null;
	
	public RecordWriter( String tableName)
	{
		LOGGER.log( Level.INFO, "RecordWriter Constructor Called for  {0}", tableName);
		this.tableName=tableName;
		initTempFile();
	}
	public void writeData(Long generationId,ArrayList guids)
        {
            // "|**|" matches the field terminator in the MySQL LOAD DATA statement below. Postgres
            // uses a tab instead, the default column separator of COPY text format.
            String delimiter="|**|";
            String dbServerName = CommonUtil.getDBServerName();
            if(dbServerName.equalsIgnoreCase("postgres")){
                delimiter = "\t";
            }
            int size = guids.size();
            for(int i=0; i<size; i++) {
                String guid = (String)guids.get(i);
                if(dbServerName.equalsIgnoreCase("postgres")){
                    writer.println(generationId+delimiter+guid.replaceAll("\\\\", "\\\\\\\\"));
                }
                else{
                    // Non-Postgres lines also end with the delimiter, for example 7|**|abc|**|.
                    writer.println(generationId+delimiter+guid.replaceAll("\\\\", "\\\\\\\\")+delimiter);
                }
            }
        }
	
	/**
	 * The file must be closed before the load so the database reads all buffered lines.
	 * Synchronizing keeps two threads from closing and loading the same file at once.
	 */
	public synchronized void flush()
	{
		writeToFile();
        dumpToDatabase();
	}

	private void initTempFile()
	{
		try
		{
                    // The file lives in a temp folder under the server.home system property. mkdir
                    // creates only that last folder level.
                    String dirName=System.getProperty("server.home")+File.separator+ "temp";
                    File dir = new File(dirName);
		    if(!dir.exists())
		    {
			dir.mkdir();
		    }
			// The millisecond suffix keeps the files of separate writers for the same table apart,
			// unless two are created in the same millisecond.
			fileName=dirName+File.separator+tableName+"_"+System.currentTimeMillis()+".txt";
		    fWriter = new FileWriter( fileName , false);
		    // The file is truncated on open and auto-flush is off, so lines stay buffered until
		    // writeToFile.
		    writer = new PrintWriter (new BufferedWriter(fWriter), false);

		    LOGGER.log( Level.FINER, "[RecordWriter.initTempFile()] Created new temp file as {0}{1}{2}",new Object[]{dirName,File.separator,fileName});
		}
		catch ( IOException e )
		{
			LOGGER.log( Level.WARNING, " Exception while opening file for table: {0}",tableName);
			LOGGER.log(Level.WARNING," Exception while opening file to log flows: {0}",e);
		}
	}
	private void writeToFile()
	{
		writer.flush();
		closeWriters();
	}
	
	private void closeWriters() 
	{
		try 
		{
			// Closing the PrintWriter also closes the BufferedWriter and FileWriter it wraps. The
			// fields are then nulled, so the writer cannot be reused.
			writer.close();
			fWriter.close();
			writer=null;
			fWriter=null;
			
		} 
		catch ( IOException e ) 
		{
			LOGGER.log(Level.FINER," Exception while closing file {0}",e.getMessage());
		}
	}
	private synchronized void dumpToDatabase()
	{
		RelationalAPI rapi  = RelationalAPI.getInstance();
		    Connection con  = null;
		    Statement stmt  = null;
		    // A file name exists once initTempFile has reached its naming step. Without one,
		    // nothing is loaded or deleted.
		    if (fileName != null)
		    {
                        try
                        {
                            String dbServerName = CommonUtil.getDBServerName();
                            File tmpFile    =  new File(fileName);
                            // The canonical path is rewritten with forward slashes because it is
                            // embedded in SQL text, where backslashes could be read as escapes.
                            // For example, C:\srv\temp\t_1.txt becomes C:/srv/temp/t_1.txt.
                            String filePath = tmpFile.getCanonicalPath()  ;  
                            filePath = filePath.replace('\\','/');
                            String sql = null ;
                            // The MSSQL load statement is built by MssqlUtil from the table name
                            // and file path.
                            if(dbServerName.equalsIgnoreCase("mssql")){
                                MssqlUtil mUtil = MssqlUtil.getInstance();
                                sql = mUtil.getRecordWriterQuery(tableName, filePath);
                                executeCommand(sql);
                            }
                            else if(dbServerName.equalsIgnoreCase("mysql")){
                                //This is Mysql specific functionality. so enough to do like this
                                sql="load data infile '"+filePath+"' replace into table "+tableName+" fields terminated by '|**|' ";
                                // The MySQL branch opens its own connection and statement, which
                                // the finally block closes.
                                con  = rapi.getConnection();
                                stmt = con.createStatement();  
                                stmt.executeUpdate(sql);						
                            }
                            else{
                                sql = "COPY "+tableName+" from '"+filePath+"' NULL AS ''";
                                // Any server name other than mssql or mysql, including postgres,
                                // loads through QueryUtil.copyDataToDB with the file path.
                                QueryUtil.copyDataToDB(tableName, null, filePath);
                            }
                            // The file is deleted only after a load completes without an
                            // exception. After a failure it stays on disk.
                            deleteFile(); 	            
                        }
                        catch (Exception exp) 
                        {
                            LOGGER.log(Level.FINER,"[RecordWriter.run()] Exception while loading data to table {0}",this.tableName);
                            exp.printStackTrace();
                        }
                        finally
                        {
                            try
                            {
                                if(stmt!=null)
                                {
                                    stmt.close();
                                }
                                if(con!=null)
                                {
                                    con.close(); 
                            }
                            }catch(Exception exp)
                            {
                                // Close failures are swallowed, so they never reach the caller of
                                // flush.
                                stmt=null;
                                con=null;                                                    
                            }
                        }
                }
		
	}
	
	public static synchronized void executeCommand(String command) throws Exception{
    }
  
	private void deleteFile()
	{
	    try
	    {
	    	// A writer whose temp file was never named has nothing to delete.
	    	if(fileName==null)
	    	{
	    		return;
	    	}
	      File tmpFile = new File ( fileName);
	      boolean del=tmpFile.delete();
	      tmpFile=null;
	      // The log records the boolean result of File.delete, which is false when the file could
	      // not be removed.
	      LOGGER.log(Level.FINER," Deleted tmp file {0} when closing service{1}",new Object[]{fileName,del});
	    } catch(Exception ex){
	    	ex.printStackTrace();
	    	
	    }
	}

}
