/*
 * Supplies the adapter layer's database handles by delegating to CommonUtil's premise persistence
 * and relational API getters. It also checks whether a table exists by asking the database adapter
 * over its own connection.
 */
package com.calvodex.dsp.framework.zcp.impl.op;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.Persistence;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterDbBase;

import java.sql.Connection;
import java.sql.Statement;

public class AdapterDbOp extends AdapterDbBase {

    @Override
    public Persistence getPersistenceLite() {
        return CommonUtil.getPersistenceLitePrem();
    }

    @Override
    public Persistence getPersistence() {
        return CommonUtil.getPersistencePrem();
    }

    @Override
    public RelationalAPI getRelationAPI() throws Exception {
        return CommonUtil.getRelationAPI();
    }

    @Override
    public boolean isTableExists(String tableName) throws Exception {
        // The connection is held outside the try so the finally block can release it whether the
        // lookup returns or throws; statement is passed along as it stands.
        Connection connection = null;
        Statement statement = null;
        try {
            RelationalAPI relationalAPI = getRelationAPI();
            connection = relationalAPI.getConnection();
            return relationalAPI.getDBAdapter().isTablePresentInDB(connection, null, tableName);
        } catch (Exception ex) {
            throw ex;
        } finally {
            closeStmtAndConnection(statement, connection);
        }
    }
    
    /**
     * Common DB persistence is whatever getPersistence returns, so both calls yield the same
     * handle.
     */
    @Override
	public Persistence getCommonDBPersistence() {
    	return  getPersistence();
		
	}
    
}
