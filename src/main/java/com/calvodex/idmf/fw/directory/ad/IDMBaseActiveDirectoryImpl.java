/*
 * Gives a placeholder Active Directory implementation of the directory base class: no login name
 * counts as a directory user, both user lookups return null, and SCIM property filling leaves
 * userProps unchanged.
 */
package com.calvodex.idmf.fw.directory.ad;

import com.calvodex.idmf.fw.directory.IDMAbstractDirectoryImpl;

import org.json.JSONObject;

public class IDMBaseActiveDirectoryImpl extends IDMAbstractDirectoryImpl {

	
	@Override
	public boolean isDirectoryUser(String loginName) {
		return false;
	}

	@Override
	public JSONObject getDirectoryUser(String loginName, Long directoryId) {
		return null;
	}

	@Override
	public JSONObject getDirectoryUser(Long userId) {
		return null;
	}

	@Override
	public void fillSCIMUserProps(JSONObject userProps, String loginName, Long directoryId) {
	}
}
