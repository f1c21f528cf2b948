/*
 * Implements DBUtilAdapter for the on-premise build by forwarding to DBUtil's static methods, to a
 * new RelationalAPIUtil per call, and to PersistenceDBUtil. The count methods catch every
 * exception, print it and return 0. That makes a failure look like an empty result, unlike
 * DBUtil's -1 for a null count. getMax and update pass their exceptions through unchanged.
 */
package com.adventnet.sa.server.util;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Persistence;
import com.calvodex.ads.fw.onpremise.db.OnPremDBUtilImpl;
import com.calvodex.itsf.common.util.DBUtilAdapter;
import com.calvodex.itsf.common.util.RelationalAPIUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class OPDBUtilImpl extends OnPremDBUtilImpl implements DBUtilAdapter{

    @Override
    public int getCountInt(String tableName, Criteria crit) {
        try {
            // Goes through DBUtil's shared RelationalAPIUtil; a thrown exception becomes 0.
            return DBUtil.getCountInt(tableName, crit);
        }
        catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public long getCountLong(String tableName, Criteria crit) {
        try {
            return DBUtil.getCountLong(tableName, crit);
        }
        catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public int getTotalIntCount(SelectQuery passedQuery) {
        try {
            return DBUtil.getTotalIntCount(passedQuery);
        }
        catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public long getTotalCount(SelectQuery passedQuery) {
        try {
            return DBUtil.getTotalCount(passedQuery);
        }
        catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public long getTotalCountDirect(SelectQuery passedQuery) {
        try {
            return DBUtil.getTotalCountDirect(passedQuery);
        }
        catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Returns the result of running the raw SQL, or false after printing any exception.
     */
    public boolean executeQuery(String sql) {
        try {
            return new RelationalAPIUtil().executeQuery(sql);
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Unlike the boolean overload, exceptions are not caught here; the caller owns the connection.
     */
    public DataSet executeQuery(SelectQuery selectQuery, Connection connection) {
        return new RelationalAPIUtil().executeQuery(selectQuery,connection);
    }
    public DataSet executeQuery(String selectQuery, Connection connection) {
        return new RelationalAPIUtil().executeQuery(selectQuery,connection);
    }

    public CustomViewManager getCustomViewManager() {
        return PersistenceDBUtil.getCustomViewManager();
    }

    public Object getMax(String tableName, String columnName, long greaterThan) throws QueryConstructionException, SQLException {
        return DBUtil.getMax(tableName, columnName, greaterThan);
    }

    /**
     * Each call builds a fresh RelationalAPIUtil, and DataAccessException reaches the caller.
     */
    public void update(List updateQueries) throws DataAccessException {
        new RelationalAPIUtil().update(updateQueries);
    }

    public Persistence getCommonPersistence(){
        return PersistenceDBUtil.getPersistence();
    }
}
