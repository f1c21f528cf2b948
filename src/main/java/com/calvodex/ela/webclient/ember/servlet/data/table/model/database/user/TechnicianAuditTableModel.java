/*
 * Supplies the defaults for a table over AaaAccSession rows: search on USER_HOST, sort on OPENTIME
 * with the ascending flag false, and, when the request names a USER_ID, a criterion matching
 * AaaLogin.USER_ID to it.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.user;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.database.BaseClientDBTableModel;

public class TechnicianAuditTableModel extends BaseClientDBTableModel {

	@Override
	protected Column getDefaultSearchColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
		
		return Column.getColumn("AaaAccSession", "USER_HOST");
	}

	@Override
	protected SortColumn getDefaultSortColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
		
		return new SortColumn(Column.getColumn("AaaAccSession", "OPENTIME"),false);
	}

	@Override
	protected Criteria getDefaultCriteria(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
		
		// Stays null unless the request carries USER_ID, whose value goes into the criterion as
		// whatever object the handler returns, with no conversion.
		Criteria baseCriteria = null;
    	
    	Object userID = requestHandler.getOptObject("USER_ID", null);

		if(userID != null) {
			baseCriteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userID, QueryConstants.EQUAL);
		}
		
		return baseCriteria;
		
	}
}
