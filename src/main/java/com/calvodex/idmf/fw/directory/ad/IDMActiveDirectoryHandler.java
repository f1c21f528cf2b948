/*
 * Builds query criteria over IdmpodADUserDetails that select a domain's users by their deletion
 * flag, with a shortcut that asks for IS_DELETED 0.
 */
package com.calvodex.idmf.fw.directory.ad;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

import java.util.logging.Logger;

public class IDMActiveDirectoryHandler {
	
	private static Logger logger = Logger.getLogger(IDMActiveDirectoryHandler.class.getName());

	public static Criteria getActiveUsersCriteria(Long domainId) {
		return getUsersCriteria(domainId, 0);
	}
	
	public static Criteria getUsersCriteria(Long domainId, int isDeleted) {
		Criteria usersCriteria = new Criteria(Column.getColumn("IdmpodADUserDetails", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
		// For domainId 7 and isDeleted 0, the result is DOMAIN_ID = 7 AND IS_DELETED = 0.
		usersCriteria = usersCriteria.and(new Criteria(Column.getColumn("IdmpodADUserDetails", "IS_DELETED"), isDeleted, QueryConstants.EQUAL));
		return usersCriteria;
	}
}
