/*
 * Looks up per-user dashboard view settings in the UserResourceView table through the persistence
 * layer. Both methods build a select query filtered on the user, run it, and read one column from
 * the first row returned, giving null when nothing matches.
 */
package com.calvodex.ela.server.settings.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

public class DashboardProfilesUtil {

    /**
     * Filters only by USER_ID, so a user with several rows gets DEFAULT_VIEWID from whichever row
     * the DataObject holds first, and a user with no rows gets null.
     */
    public static Long getDefaultViewId(Long userId) throws DataAccessException {
        Long viewID = null;

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UserResourceView"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("UserResourceView", "USER_ID"), userId, QueryConstants.EQUAL));
        selectQuery.addSelectColumn(Column.getColumn("UserResourceView", "VIEW_ID"));
        selectQuery.addSelectColumn(Column.getColumn("UserResourceView", "DEFAULT_VIEWID"));

        DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);

        if(!dataObject.isEmpty()){
            viewID = (Long) dataObject.getFirstValue("UserResourceView", "DEFAULT_VIEWID");
        }

        return viewID;
    }

    /**
     * Reads any named column for one user and view pair. columnName is used directly as the
     * selected column and its value is cast to String, so a column of another type raises
     * ClassCastException. Null when no row matches both ids.
     */
    public static String getValueFromDBForColumn(Long userID, Long viewID, String columnName) throws DataAccessException {

        String returnValue = null;

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UserResourceView"));

        Criteria criteria = new Criteria(Column.getColumn("UserResourceView", "USER_ID"), userID, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("UserResourceView", "VIEW_ID"), viewID, QueryConstants.EQUAL));

        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn("UserResourceView", "VIEW_ID"));
        selectQuery.addSelectColumn(Column.getColumn("UserResourceView", columnName));

        DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);

        if(!dataObject.isEmpty()){
            returnValue = (String) dataObject.getFirstValue("UserResourceView", columnName);
        }

        return returnValue;

    }

}
