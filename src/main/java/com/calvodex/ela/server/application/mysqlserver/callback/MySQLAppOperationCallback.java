/*
 * When an application is added, this code creates a MySQLServers row with port 3306, the default
 * time zone, the default file encoding and the current time as last message time. It also creates
 * a linked credential row for the SMB-Windows protocol with default authentication and no
 * credential. Both rows are saved in one DataObject update. Delete and update callbacks do
 * nothing.
 */
package com.calvodex.ela.server.application.mysqlserver.callback;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.common.application.callback.ApplicationOperationCallBack;
import com.calvodex.ela.server.importlog.LogProperties;
import com.calvodex.ela.server.importlog.protocols.ImportProtocolUtils;
import com.calvodex.itsf.common.callback.CallBackArguments;
import com.calvodex.itsf.common.util.TimeZoneUtil;

public class MySQLAppOperationCallback extends ApplicationOperationCallBack {

	@Override
	protected void onDelete(CallBackArguments args) {

	}

	@Override
	protected void onUpdate(CallBackArguments args) {

	}

	@Override
	public void onAddition(CallBackArguments args) {
		try {
			Long appId = (Long) args.get("APP_ID");
			DataObject dataObject = DataAccess.constructDataObject();
			Row serverRow = new Row("MySQLServers");
			// Values are generated before SERVER_ID is read for the credential row below, so that
			// read must stay after this call.
			DataAccess.generateValues(serverRow);
			serverRow.set("APP_ID", appId);
			serverRow.set("PORT",3306);
			serverRow.set("TIME_ZONE", TimeZoneUtil.DEFAULT_TIME_ZONE.getID());
			serverRow.set("FILE_ENCODING",LogProperties.DEFAULT_FILE_ENCODING);
			serverRow.set("LAST_MSG_TIME",System.currentTimeMillis());
			dataObject.addRow(serverRow);

			Row credentialRow = new Row("MySQLCredentialConfigInfo");
			credentialRow.set("CONFIGURED_SERVER_ID", serverRow.get("SERVER_ID"));
			credentialRow.set("PROTOCOL_ID", ImportProtocolUtils.getProtocolId("SMB-Windows"));
			credentialRow.set("PROTOCOL_PORT", 0);
			credentialRow.set("IS_DEFAULT_AUTH", true);
			credentialRow.set("CREDENTIAL_ID", null);
			dataObject.addRow(credentialRow);
			DataAccess.update(dataObject);
		} catch (Exception e) {
			// A failure is only printed, so the caller sees no error.
			e.printStackTrace();
		}
	}
}
