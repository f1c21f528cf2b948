/*
 * Customises the inherited Postgres adapter in two places: version validation and server startup.
 * validateVersion reads the server's major and minor version and accepts anything below
 * MIN_DB_VERSION_INCLUSIVE outright, passing other versions to the parent check. Before the parent
 * starts the server, startAndCheckDBServer copies superuser_pass into the adapter's dbProps from
 * the DB params file when dbProps has no url.
 */
package com.calvodex.adssp.server.db.adapter;

import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.db.adapter.ADSPostgresDBAdapter;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSSPPostgresDBAdapter extends ADSPostgresDBAdapter {

	private static Logger logger = Logger.getLogger(ADSSPPostgresDBAdapter.class.getName());
	
	public static final Float MAX_DB_VERSION_EXCLUSIVE = 16.0f;
	public static final Float MIN_DB_VERSION_INCLUSIVE = 10.0f;
		
	@Override
	public boolean validateVersion(Connection con) {
		try 
		{
			DatabaseMetaData dbm = con.getMetaData();
			logger.log(Level.INFO,"Postgres version ::: {0}",dbm.getDatabaseProductVersion());
			// Major and minor are joined as decimal text, so 12 and 3 give 12.3, but major 9 with
			// minor 10 gives 9.1.
			Float dbVer = new Float(dbm.getDatabaseMajorVersion()+"."+dbm.getDatabaseMinorVersion());
			if(dbVer < MIN_DB_VERSION_INCLUSIVE) {
				return true;
			}
			else {
				return super.validateVersion(con);
			}
		}
		catch (SQLException e) 
		{
		  e.printStackTrace();
		  // If the metadata cannot be read, the error is printed and the version is treated as
		  // invalid.
		  return false;
		}
	}
	
	@Override
	protected void startAndCheckDBServer(String connectionURL,
			String userName, String password, int port) throws IOException {
		try
			{
			if(!this.dbProps.containsKey("url")) {
					Properties dbProps = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
					if(dbProps != null && dbProps.containsKey("superuser_pass")) {
						this.dbProps.put("superuser_pass", dbProps.getProperty("superuser_pass"));
					}
				}
		}
		catch(Exception e) {
				logger.log(Level.INFO, "Exception while getting superuser password", e);
			}
		finally {
			// The finally block makes the parent startup run even when reading the params file
			// failed.
			super.startAndCheckDBServer(connectionURL, userName, password, port);
		}
	}
}
