/*
 * Base for database adapters: subclasses supply the Persistence and RelationalAPI handles and a
 * table-existence check, while the concrete helpers run updates and deletes reflectively and close
 * JDBC resources.
 */
package com.calvodex.dsp.framework.zcp.impl.base;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.Persistence;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public abstract class AdapterDbBase{
	public abstract Persistence getPersistenceLite();
	public abstract Persistence getPersistence();
	public abstract RelationalAPI getRelationAPI() throws Exception;
	public abstract Persistence getCommonDBPersistence();
	
	/**
	 * Finds public update(UpdateQuery) on the runtime class of getPersistence() and invokes it on
	 * pers, so pers must be of that class. Errors thrown by update arrive wrapped in
	 * InvocationTargetException.
	 */
	public void PersistenceUpdate(Persistence pers, UpdateQuery uq) throws Exception {
		getPersistence().getClass().getMethod("update", UpdateQuery.class).invoke(pers, uq);
	}

	public void PersistenceDelete(Persistence pers, DeleteQuery dq) throws Exception {
		getPersistence().getClass().getMethod("delete", DeleteQuery.class).invoke(pers, dq);
	}
	public abstract boolean isTableExists(String tableName) throws Exception;
	
	/**
	 * Closes the statement before the connection and ignores SQLException from each, so a failed
	 * statement close still lets the connection close. Either argument may be null.
	 */
	public void closeStmtAndConnection(Statement stmt, Connection connection){
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (SQLException e) {
		}
		
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (SQLException e) {
		}
	}
}
