/*
 * Looks up the display name of an ownership account by its account id in
 * RAOwnershipAccountDetails.
 */
package com.calvodex.dsp.riskanalysis.objects.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.Iterator;

public class RAGraphColumnTransformer {

	public static String getRADisplayName(Object accountId) throws DataAccessException  {
		Table baseTable = Table.getTable("RAOwnershipAccountDetails");
		SelectQuery sq = new SelectQueryImpl(baseTable);
		sq.addSelectColumn(Column.getColumn(null, "*"));
		sq.setCriteria(new Criteria(new Column("RAOwnershipAccountDetails", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
		DataObject dataObj = CommonUtil.getPersistence().get(sq);
		Iterator iter = dataObj.getRows("RAOwnershipAccountDetails");
		// Takes the first matching row and ignores any others with the same id. With no match,
		// Iterator.next throws NoSuchElementException, so callers must pass an id that exists.
		Row accountRow = (Row) iter.next();
		return (String) accountRow.get("DISPLAY_NAME");
	}

}
