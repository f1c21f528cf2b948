/*
 * Stages report rows for one table in a temporary text file and bulk-loads them into the database.
 * The constructor opens the file under server.home/temp. writeData first deletes stored rows for
 * the generation id and GUIDs, then appends one line per GUID. flush closes the file, loads it
 * with bcp on MSSQL, AuditPgSQLGenerator.dumpFile on Postgres or LOAD DATA LOCAL INFILE otherwise,
 * and then deletes it. An instance serves one batch: flush nulls the writers, so writeData must
 * not follow flush.
 */
package com.calvodex.adssp.server.db.api;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.reports.querygenerator.AuditPgSQLGenerator;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RecordWriter
{

	private static Logger logger= Logger.getLogger("ReportLogger");
	private FileWriter fWriter = null;
	private PrintWriter writer = null;
	private String fileName = null;
	private String tableName = null;

	public RecordWriter(String tableName)
	{
		logger.log(Level.INFO, "RecordWriter Constructor Called for  {0}", tableName);
		this.tableName = tableName;	
		initTempFile();
	}

	/**
	 * The delete comes first so a repeated write replaces stored rows instead of duplicating them;
	 * a delete failure is only printed and writing continues.
	 */
	public void writeData(Long generationId,ArrayList guids)
	{
		try
		{
			Criteria criteria=new Criteria(Column.getColumn(tableName, "REPORT_GENERATION_ID"), generationId, QueryConstants.EQUAL);
			criteria=criteria.and(new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), guids.toArray(), QueryConstants.IN));
			CommonUtil.getPersistence().delete(criteria);
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
		}
		String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
		String delimiter = "|**|" ;
		// Postgres lines use a tab and no trailing delimiter; other servers get |**| between the
		// fields and at the line end, which matches the bcp field terminator |**| and row
		// terminator |**| plus newline.
		if("postgres".equalsIgnoreCase(dbServerName))
		{
			delimiter = "\t";
		}
		int size = guids.size();
		for(int i=0;i<size;i++)
		{
			String guid = (String)guids.get(i);
			if("postgres".equalsIgnoreCase(dbServerName))
			{
				// Backslashes in the GUID are doubled: generation 7 with GUID a\b is written as 7,
				// a tab, then a\\b.
				writer.println(generationId+delimiter+(guid.replaceAll("\\\\", "\\\\\\\\")));
			}
			else
			{
				writer.println(generationId+delimiter+(guid.replaceAll("\\\\", "\\\\\\\\")+delimiter));
			}
		}
	}

	/**
	 * The file must be flushed and closed before a loader opens it, hence writeToFile before
	 * dumpToDatabase; synchronized so one thread at a time closes and loads.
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
			String dirName = System.getProperty("server.home")+File.separator+"temp";
			File dir = new File(dirName);
			if(!dir.exists())
			{
				dir.mkdir();
			}
			// The millisecond timestamp keeps the files of instances created at different times
			// for the same table apart.
			fileName = dirName+File.separator+tableName+"_" +System.currentTimeMillis()+ ".txt";
	        fWriter = new FileWriter(fileName, false);
	        // Auto-flush is off, so lines stay buffered until writeToFile flushes them.
	        writer = new PrintWriter(new BufferedWriter(fWriter), false);
	        logger.log(Level.FINER, "[RecordWriter.initTempFile()] Created new temp file as {0}{1}{2}", new Object[]{dirName,File.separator, fileName});
		} 
		catch (IOException e) 
		{
			logger.log(Level.WARNING, " Exception while opening file for table: {0}", tableName);
			logger.log(Level.WARNING, " Exception while opening file to log flows: {0}", e);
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
			writer.close();
            fWriter.close();
            writer=null;
            fWriter=null;
    	}
    	catch (IOException e) 
    	{
			logger.log(Level.FINER, " Exception while closing file {0}", e.getMessage());
		}
	}
	
	/**
	 * Writes the password to the process's standard input when one is given and copies its
	 * standard output into logs/bcploadArchive.log under server.dir, overwriting that log on each
	 * run.
	 */
	private static void executeCommand(String[] command,String password) throws Exception 
	{
		Process p = new ProcessBuilder(command).start();
		BufferedReader in = null;
		String recordWriterlogs  = System.getProperty("server.dir")+ File.separator +"logs"+File.separator+"bcploadArchive.log";
		FileOutputStream fos = new FileOutputStream(recordWriterlogs);
		try {
			if(!StringUtil.isEmpty(password))
			{
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(p.getOutputStream()));
				bw.write(password);
				bw.flush();
				bw.close();
			}
			int c;
			in  = new BufferedReader(new InputStreamReader(p.getInputStream()));
			while ((c = in.read()) != -1) {
				fos.write(c);
			}

		} catch (IOException ioex) {
			logger.log(Level.INFO, "Problem in loading the archive file");
			ioex.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ee) {
					ee.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception ee) {
					ee.printStackTrace();
				}
			}
		}

	}
	
	private synchronized void dumpToDatabase() 
	{
        RelationalAPI rapi = RelationalAPI.getInstance();
        Connection con  = null;
        Statement stmt = null;
        if(fileName != null)
        {
			try 
			{
				File tmpFile = new File(fileName);
				String filePath = tmpFile.getCanonicalPath();
				// Forward slashes keep the path from being read as escape sequences inside the
				// LOAD DATA string literal.
				filePath=filePath.replace('\\','/');
				String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
				Properties dbPro = PersistenceInitializer.getDefaultDBProps();
				String connectionURL = dbPro.getProperty("url");
				// Spaces are removed so the Domain= check and the MSSQL URL parsing see an
				// unbroken URL.
				connectionURL = connectionURL.replaceAll(" ","");
				if(dbServerName.equalsIgnoreCase("mssql"))
				{    
					JSONObject parsedUrlParams = DBUtil.parseMsSqlConnectionUrl(connectionURL);
					String dbName = parsedUrlParams.getString("databasename");
					String dbServer = parsedUrlParams.getString("server");
					String dbPort = parsedUrlParams.getString("port");
					// checking for domain auth
					if(connectionURL.indexOf("Domain=") !=-1)
					{
						logger.log(Level.INFO, "IsWinAuthType is true : dbname is : {0}", dbName);
						// With domain authentication bcp connects with -T, and the empty password
						// means nothing is written to its input.
						executeCommand(new String[]{"..\\bin\\bcp.exe","["+ dbName + "].dbo."+tableName,"in",filePath,"-S",dbServer+","+dbPort,"-h \"CHECK_CONSTRAINTS\"","-T","-t","|**|","-r","|**|\\n","-e","..\\logs\\error.txt","-c"},"");

					}		
					else
					{

						// SQL authentication passes the user with -U and leaves out -P, so bcp
						// asks for the password, which executeCommand supplies on standard input
						// rather than on the command line.
						executeCommand(new String[]{"..\\bin\\bcp.exe","["+ dbName + "].dbo."+tableName,"in",filePath,"-S",dbServer+","+dbPort,"-h \"CHECK_CONSTRAINTS\"","-U",dbPro.getProperty("username"),"-t","|**|","-r","|**|\\n","-e","..\\logs\\error.txt","-c"},dbPro.getProperty("password"));

					}

				}
				else if(dbServerName.equalsIgnoreCase("postgres"))
				{
					con = DriverManager.getConnection(connectionURL,dbPro.getProperty("username"),dbPro.getProperty("password"));
					AuditPgSQLGenerator.dumpFile(con, filePath, tableName);
				}
				else
				{
				
					// LOCAL makes the client read the file, so the path refers to this host's temp
					// directory.
					String sql = "load data local infile '"+filePath+"' into table "+tableName+" fields terminated by '|**|' ";
					con = rapi.getConnection();
					stmt = con.createStatement();
					long sTime = System.currentTimeMillis();
					int recordCount = stmt.executeUpdate(sql);
					logger.log(Level.FINER, "Loaded {0} rows to Table {1}", new Object[]{new Integer(recordCount),tableName});
				}
    		   	// Reached only when the load did not throw, so a failed load leaves the temp file
    		   	// on disk.
    		   	deleteFile();        		
    		} 
			catch (Exception exp) 
    		{
    			logger.log(Level.FINER, "[RecordWriter.run()] Exception while loading data to table {0}", tableName);
    			exp.printStackTrace();
			}
			finally
			{
				try
				{
					if(stmt != null)
					{
						stmt.close();
						stmt = null;
					}
					con.close();
					con  = null;
				}
				catch(Exception exp)
				{
					stmt = null;
					con  = null;
				}
			}
	}
}
	

	/**
	 * Returns without effect when no file name was set; the result of the delete is only logged.
	 */
	private void deleteFile()
	{
		try
		{
			if(fileName==null)
			{
				return;
			}
			File tmpFile = new File(fileName);
    		boolean del = tmpFile.delete();
    		tmpFile = null;
    		logger.log(Level.FINER, " Deleted tmp file {0} when closing service{1}", new Object[]{fileName,del});
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	} 
}
