/*
 * Adapter that answers export-password lookups by export user id through
 * Utils.getExportPasswordForUser. Its create, update and delete callbacks have empty bodies and
 * change nothing.
 */
package com.calvodex.ela.server.common.export;

import com.calvodex.ads.fw.common.export.adapter.ExportPasswordAdapter;
import com.zoho.za.ela.utils.Utils;

public class ExportPasswordImpl implements ExportPasswordAdapter {

	@Override
	public void createOrUpdatePassword(long exportUserId, String password) throws Exception {
	}

	@Override
	public void deletePassword(long exportUserId) throws Exception {
	}

	@Override
	public String getPassword(long exportUserId) throws Exception {
		return Utils.getExportPasswordForUser(exportUserId);
	}

}
