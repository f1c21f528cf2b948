/*
 * Restarts the persistence layer from the conf directory under the server.home system property,
 * then logs whether the server's handshake listener is up. Building an instance does the whole
 * restart, and stopDB can be called later on its own.
 */
package com.calvodex.dsp.uninstaller.db;

import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.net.handshake.HandShakeUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DBInitialize {

	private static Logger out = Logger.getLogger(DBInitialize.class.getName());
    public DBInitialize() {
	startDB();
	// checkShutDownListenerPort is true when nothing is listening, so true logs "not running".
	if (checkShutDownListenerPort()) {
	    out.log(Level.INFO, "Server not running");
	} else {
	    out.log(Level.INFO, "Server running");
	}

    }

    public static boolean checkShutDownListenerPort() {
	return !HandShakeUtil.isServerListening();
    }

    public void startDB() {
	String confFileDir = System.getProperty("server.home") + "/conf/";
	try {
	    
		// Stop the DB
	    PersistenceInitializer.stopDB();
	    
	    // Initialize DB
	    PersistenceInitializer.initializeDB(confFileDir);
	    PersistenceInitializer.initializeMickey(true);
	    
	} catch (Exception e) {
	    e.printStackTrace();
	    // Any failure while stopping or starting prints the trace and exits the JVM with status 0.
	    System.exit(0);
	}
    }
    
    public void stopDB() {
	try {
	    PersistenceInitializer.stopDB();
	} catch (Exception e) {
	    e.printStackTrace();
	    System.exit(0);
	}
    }

}
