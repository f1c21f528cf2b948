/*
 * Lazily builds one shared factory and, on the first request, one database handler chosen by the
 * current database server name; later calls return that cached handler.
 */
package com.calvodex.itsf.common.database.handlers;

import com.calvodex.itsf.common.cache.ITSFServerDetailsBean;
import com.calvodex.itsf.common.database.DataBaseSpecificActions;
import com.calvodex.itsf.common.provider.ImplProvider;

public class DataBaseHandlerFactory {

	private static DataBaseHandlerFactory instance = null;
	private DataBaseSpecificActions databaseUpdater = null;

	private DataBaseHandlerFactory() {
	}

	public static DataBaseHandlerFactory getInstance() {
		synchronized (DataBaseHandlerFactory.class) {
			if (instance == null) {
				instance = new DataBaseHandlerFactory();
			}
		}

		return instance;
	}

	public DataBaseSpecificActions getDataBaseHandler() {
		synchronized (DataBaseHandlerFactory.class) {
			// The server name is read only on this first call, so a later change of current
			// database does not replace the cached handler.
			if (databaseUpdater == null) {
				String dbServerName = ITSFServerDetailsBean.getInstance().getCurrentDataBase();
				databaseUpdater = ImplProvider.getDBProvImpl().getDataBaseHandler(dbServerName);
			}
		}

		return databaseUpdater;
	}
}
