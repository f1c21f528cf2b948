/*
 * Stages role delegation for a technician by adding one ADSTechnicianDelegatedRoles row per
 * selected role ID to the given DataObject, each row pairing that role with the same user ID.
 */
package com.calvodex.itsf.common.delegation.config;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.Set;

public class StaticResourceHandler {
	
	/**
	 * An empty set adds no rows. Because the input is a Set, the same role ID cannot be added
	 * twice in one call, but rows already present in the DataObject are not checked.
	 */
	public static void includeDelegatedRolesMapping(DataObject newtechuser, Object userid, Set<Long> newselectedroles) throws DataAccessException {
        Iterator<Long> roleitr = newselectedroles.iterator();
        while(roleitr.hasNext()) {
            Long tempRoleId = roleitr.next();
            Row newrow = new Row("ADSTechnicianDelegatedRoles");
            newrow.set("USER_ID", userid);
            newrow.set("ROLE_ID", tempRoleId);
            newtechuser.addRow(newrow);
        }
	}
}
