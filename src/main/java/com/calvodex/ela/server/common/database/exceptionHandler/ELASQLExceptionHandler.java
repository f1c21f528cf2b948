/*
 * Hooks into the database layer's SQL exception handling. General SQL errors are passed to the
 * shared DBTroubleshooter. Connect failures whose message contains the no-managed-connection text
 * first trigger a dump of query information, and then the original exception is rethrown.
 */
package com.calvodex.ela.server.common.database.exceptionHandler;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.database.constants.DBConstants.SQLErrorMessage;
import com.calvodex.ela.server.common.database.troubleshooter.DBTroubleshooter;
import com.zoho.mickey.db.SQLExceptionHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ELASQLExceptionHandler implements SQLExceptionHandler {

	/** Flag to check whether the exception is logged once or not */
	private static boolean isLogged = false;

	private static final Logger LOGGER = Logger.getLogger(ELASQLExceptionHandler.class.getName());

	@Override
	public void handleSQLException(SQLException sqlExp) {
		try {
			DBTroubleshooter.getTroubleShooter().handleSQLException(sqlExp);
		} catch (BaseStatusCode ex) {
			LOGGER.log(Level.INFO, "Exception while initializing Exception handler", ex);
		}
	}

	@Override
	public Connection onConnectException(SQLException e) throws SQLException {
		String eMessage = e.getMessage();
		if (eMessage != null && eMessage.contains(SQLErrorMessage.NO_MANAGED_CONNECTION)) {
			// The dump repeats while this logger's own level is FINE; getLevel returns null when
			// the level is only inherited.
			if (isLogged == false || LOGGER.getLevel() == Level.FINE) {
				try {
					DBTroubleshooter.getTroubleShooter().dumpQueryInformation();
					isLogged = true;
				} catch (BaseStatusCode ex) {
					LOGGER.log(Level.INFO, "Exception while logging SQL error", ex);
				}
			}
		}
		throw e;
	}
}
