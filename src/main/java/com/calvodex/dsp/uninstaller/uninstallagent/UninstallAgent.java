/*
 * Runs the agent uninstall as a standalone program. main configures file logging, starts the
 * database connection and opens the progress window. It then asks each known server to uninstall
 * its agent, reporting each step in the window. The window is held in a static field, so
 * initializeUI must run before DeleteAgentFromServer. In the finally block, main stops the
 * database if it was created and, if the window was created, disposes it and exits the JVM.
 */
package com.calvodex.dsp.uninstaller.uninstallagent;

import com.calvodex.dsp.uninstaller.db.DBInitialize;
import com.calvodex.dsp.uninstaller.i18n.UninstallerAdvNetResourceBundle;
import com.calvodex.dsp.uninstaller.i18n.UninstallerResourceBundleMgr;
import com.calvodex.dsp.uninstaller.server.UninstallerFileServerManager;
import com.calvodex.dsp.uninstaller.server.UninstallerFileServerObject;
import com.calvodex.dsp.uninstaller.ui.UninstallerAgentUI;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class UninstallAgent {
	
	/**
	 * Static so that getUninstallAgentUI and the static main share the window created by
	 * initializeUI; it is null until then.
	 */
	private static UninstallerAgentUI uninstallAgentUI = null;
	private static Logger out = Logger.getLogger(UninstallAgent.class.getName());
	
	/**
	 * Get uninstall agent UI object.
	 */
	public UninstallerAgentUI getUninstallAgentUI() {
		return uninstallAgentUI;
	}
		
	/**
	 * Sets the progress range from 0 to the number of servers and prints the total. Then, for each
	 * server id in the set's iteration order, it shows the server name and calls that server's
	 * uninstall. Message texts are looked up in the resource bundle.
	 */
	public void DeleteAgentFromServer(UninstallerFileServerManager mang)
	{
	   Set<Long> serverIds = mang.getAllServerIds();
	   // With 3 servers the range becomes 0 to 3; the maximum is set before the minimum of 0.
	   uninstallAgentUI.setMaximunForProgressBar(serverIds.size());
	   uninstallAgentUI.setMinimunForProgressBar(0);
	   Iterator iter = serverIds.iterator();
	   UninstallerAdvNetResourceBundle rb = UninstallerResourceBundleMgr.getInstance().getBundle();
	   uninstallAgentUI.addText("<p>" + rb.getString("Total Number of servers") + " - <span style='color:blue'>"+
			   serverIds.size()+"</span></p><br/>"); 
	   while(iter.hasNext())
	   {
		   UninstallerFileServerObject fobj = mang.getAllServerObject((Long)iter.next());
		   uninstallAgentUI.addText("<p  style=\"left:0\">" + rb.getString("Going to remove agent from server") + " - <font color='blue'>"+fobj.getServerName()+"</font></p>");
		   fobj.unInstallAgent();
	   }
	}
	
	/**
	 * Initialize user interface.
	 *
	 */
	public void initializeUI() {
		// setVisible(true) builds the window through init. The no-argument constructor leaves it
		// non-standalone, so the listener added below is the one that exits on close.
		uninstallAgentUI = new UninstallerAgentUI();
		uninstallAgentUI.setVisible(true);
		uninstallAgentUI.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				System.exit(0);
			}
		});
	}

	public static void main(String[] args)
	{
		DBInitialize dbInitialize = null;
		UninstallerFileServerManager mana = null;
		UninstallAgent uninstallAgent =null;
		try
		{
		// server.home decides where the logs directory is created.
		initLog(System.getProperty("server.home"));
		dbInitialize = new DBInitialize();
	    mana = new UninstallerFileServerManager();
	    uninstallAgent = new UninstallAgent();
		uninstallAgent.initializeUI();
	    // Runs on the main thread and returns only after every server has been processed; the
	    // finally block then closes the window.
	    uninstallAgent.DeleteAgentFromServer(mana);
		}
		catch(Exception e)
		{
		  e.printStackTrace();	
		}
		finally
		{
			// Both cleanups run after success or after an exception printed above; System.exit is
			// reached only when the window was created.
			if(dbInitialize!=null)
			{
				dbInitialize.stopDB();
			}
			if (uninstallAgentUI != null) {
				uninstallAgentUI.stop();
				uninstallAgentUI.dispose();
				System.exit(0);
			}
		}
	}
	
	/**
	 * Initialize log.
	 * 
	 * @param serverHome
	 * @throws Exception
	 *             when the log configuration cannot be written or read.
	 */
	public static void initLog(String serverHome) throws Exception {
		// check whether log enabled system property is set or not.

		if (System.getProperty("log.enabled", "false").equals("false")) {
			// log.enabled property not set.

			String logFilePath = serverHome + File.separator + "logs";
			// FileHandler settings: files rotate at 10000000 bytes across 10 generations, and %g
			// in the name becomes the generation number, giving uninstallServerlog0.txt through
			// uninstallServerlog9.txt.
			String level = "INFO";
			String maxLimit = "10000000";
			String fileCount = "10";
			String fileName = "uninstallServerlog%g.txt";
			String logFile = null;
			String formatterClass = "com.calvodex.dsp.uninstaller.log.LogFormatter";

			File dirPath = new File(logFilePath);
			// Creates the logs directory and any missing parents so the props file and log files
			// can be written there.
			dirPath.mkdirs();
			if (logFile == null) {
				logFile = logFilePath + File.separator + fileName;
			}

			// load properties for log
			Properties props = new Properties();

			props.setProperty("handlers", "java.util.logging.FileHandler");
			props.setProperty(".level", level);
			props.setProperty("java.util.logging.FileHandler.pattern", logFile);
			props.setProperty("java.util.logging.FileHandler.limit", maxLimit);
			props.setProperty("java.util.logging.FileHandler.count", fileCount);
			props.setProperty("java.util.logging.FileHandler.formatter",
					formatterClass);

			/**
			 * write props into uninstallmgrlog.props file
			 */
			FileOutputStream fos = null;
			InputStream in = null;
			try {
				// readConfiguration reads the stored file back and resets the whole
				// java.util.logging configuration, so handlers configured before this call are
				// replaced.
				fos = new FileOutputStream(logFilePath + File.separator + "uninstallmgrlog.props");
				props.store(fos, "Logger for uninstall server");
				// file stream to read from file.

				in = new FileInputStream(logFilePath + File.separator + "uninstallmgrlog.props");
				// read the configuration for java.util.logging package from the
				// props file.
				LogManager.getLogManager().readConfiguration(in);

				// First record written through the newly configured file handler.
				out.log(Level.INFO, "\n\n");
				
			} finally {
				// Streams are closed and log.enabled is set to true even when writing or reading
				// failed, so a later call does not configure logging again; the exception still
				// reaches the caller.
				if (in != null) {
					in.close();
				}
				if (fos != null) {
					fos.close();
				}
				// create system properties which utilizes in future calls to
				// set log levels.
				System.setProperty("log.enabled", "true");

			}
		}

	}
}
