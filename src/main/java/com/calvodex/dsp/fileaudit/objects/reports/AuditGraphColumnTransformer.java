/*
 * Static helpers that turn raw column ids from audit reports into display names: a server id
 * through FileServerManager, an action id through ActionManager, and a share id through
 * FAPSharesHandler. Each helper returns an empty string for a null id.
 */
package com.calvodex.dsp.fileaudit.objects.reports;

import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.fileaudit.component.server.shares.FAPSharesHandler;
import com.calvodex.dsp.fileaudit.objects.server.AuditServerObject;
import com.calvodex.fap.common.server.ActionManager;

import java.util.ArrayList;
import java.util.HashMap;

public class AuditGraphColumnTransformer {
    public static String getAuditServerName(Object serverId){
	String serverName = "";
	if(serverId != null){
		// The id is parsed from toString(), so a Long, an Integer or a numeric String all work.
		// Non-numeric text throws NumberFormatException.
		Long id = Long.parseLong(serverId.toString());
		AuditServerObject auditObj = FileServerManager.getInstance().getAuditComputerObject(id);
		serverName = auditObj.getAuditServerName();
	}
	return serverName;
    }
    
    public static String getAuditActionName(Object actionID){
	String actionName = "";
	if(actionID != null){
		actionName = ActionManager.getActionName(actionID);
	}
	return actionName;
    }
    
    public static String getAuditShareName(Object shareID){
	String shareName = "";
	if(shareID != null){
		// shareName starts out as the id text, so when no share info comes back the raw id is
		// returned. Example: share id 42 with no info gives "42".
		shareName = shareID.toString();
		String[] shareIds = {shareName };
		ArrayList<HashMap<String, Object>> shareInfo = FAPSharesHandler.getSharesInfo(shareIds);
		if(shareInfo != null && shareInfo.size() > 0){
		    HashMap<String, Object> shareMap = shareInfo.get(0);
		    // Only the first entry is used, and its SHARE_NAME value replaces the id text even if
		    // that value is null.
		    shareName = (String) shareMap.get("SHARE_NAME");
		}
	}
	return shareName;
    }

}
