/*
 * Reacts to application callbacks by starting an IIS import for the host named in HOST_ID when an
 * application is added, and does nothing on update or delete.
 */
package com.calvodex.ela.server.application.webserver.iis.callback;

import com.calvodex.ela.server.application.webserver.iis.config.IISConfigHandler;
import com.calvodex.ela.server.common.application.callback.ApplicationOperationCallBack;
import com.calvodex.itsf.common.callback.CallBackArguments;

public class IISAppOperationCallback extends ApplicationOperationCallBack
{

	@Override
	protected void onAddition(CallBackArguments args) 
	{
		// The value must be a Long or the cast throws; a missing key passes null to
		// handleIISImport.
		Long hostId = (Long) args.get("HOST_ID");
		IISConfigHandler.handleIISImport(hostId);
	}

	@Override
	protected void onUpdate(CallBackArguments args) {

	}

	@Override
	protected void onDelete(CallBackArguments args) {

	}
	
}
