/*
 * Listener that fetches the users of one group, given by its distinguished name, through
 * ADHandler.getGroupBasedUsers. The search starts from the source's default naming context, and
 * the listener passes itself as the callback. getCategoryId always returns -1, and the attribute
 * check and JSONObject overload are empty.
 */
package com.calvodex.dsp.framework.component.adobjects;

import com.calvodex.fap.common.server.ADHandler;
import com.calvodex.fap.common.server.DomainDetailsAPI;
import com.calvodex.fap.common.server.model.NativeListener;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class GroupBasedUsersListener extends ObjectListener {
	private static Logger logger = Logger.getLogger(GroupBasedUsersListener.class.getName());
	private String groupDN = null;
	 
	
	public GroupBasedUsersListener(String groupDN) {
		super();
		this.groupDN =  groupDN;
	}

	@Override
	public Long getCategoryId() {
		java.lang.Long categoryId = -1l;
		
		
		return categoryId;
	}
	
	@Override
	protected void checkAttributeList(ArrayList attributeList) {
	
		
	}

	@Override
	protected void doAction(Long sourceID, Long loginId, ArrayList attributeList, NativeListener listener) throws Exception {
		String dn = null;
		dn = DomainDetailsAPI.getDefaultNamingContext(sourceID);
		// objectClass is added to the caller's list itself, so the list passed in is changed and
		// grows on each call.
		attributeList.add("objectClass");
		logger.log(Level.INFO,"attributeList : "+attributeList );
		logger.log(Level.INFO,"dn : "+dn );
		logger.log(Level.INFO,"groupDN : "+groupDN );
	    ADHandler.getGroupBasedUsers(sourceID, loginId, dn, groupDN, attributeList, this);
	     
	}

	@Override
	protected void doAction(JSONObject serverObject, NativeListener listener) throws Exception {
		
		
	}
}
