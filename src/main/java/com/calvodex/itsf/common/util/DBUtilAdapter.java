/*
 * Declares the database helper operations an implementation must provide on top of the framework
 * adapter of the same name: row counts by table and criteria or by select query, raw and select
 * query execution, a maximum column value scoped by an org id, bulk update of data objects, and
 * access to the custom view manager and shared persistence.
 */
package com.calvodex.itsf.common.util;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Persistence;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * The superinterface has the same simple name, so it is written fully qualified.
 */
public interface DBUtilAdapter extends com.calvodex.ads.fw.common.db.util.DBUtilAdapter {

	int getCountInt(String tablename, Criteria crie);

	long getCountLong(String tablename, Criteria crie);

	int getTotalIntCount(SelectQuery sq);

	long getTotalCount(SelectQuery sq);

	long getTotalCountDirect(SelectQuery sq);

	boolean executeQuery(String query);

	DataSet executeQuery(SelectQuery squery, Connection connection);

	CustomViewManager getCustomViewManager();

	Object getMax(String tablename, String columnName, long orgId) throws QueryConstructionException, SQLException;

	void update(List dataObjects) throws DataAccessException;

	Persistence getCommonPersistence();
}
