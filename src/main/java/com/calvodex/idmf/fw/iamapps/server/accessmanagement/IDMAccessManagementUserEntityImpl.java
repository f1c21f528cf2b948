/*
 * Provisions users into an access-management app for each user ID it receives. Each user is loaded
 * from IDMFUsers and turned into a JSON object. The SCIM operation then decides whether the user
 * is assigned to or unassigned from the app. Instances come from a lazily created shared instance.
 */
package com.calvodex.idmf.fw.iamapps.server.accessmanagement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.idmf.fw.iamapps.server.IDMApplicationUserEntityImpl;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.IDMAccessManagementActionsHandler;
import com.calvodex.idmf.fw.iamapps.server.scim.IDMSCIMHandler;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class IDMAccessManagementUserEntityImpl extends IDMApplicationUserEntityImpl {

	private static Logger logger = Logger.getLogger(IDMAccessManagementUserEntityImpl.class.getName());

	/**
	 * Shared instance, created on the first getInstance call and reused after that.
	 */
	private static IDMAccessManagementUserEntityImpl instance = null;
	public static IDMAccessManagementUserEntityImpl getInstance() {
		if (instance == null) {
			instance = new IDMAccessManagementUserEntityImpl();
		}
		return instance;
	}

	/**
	 * An ID with no IDMFUsers row is skipped without any error. MAPPING_VALUE is set from
	 * LOGIN_NAME because the action handlers look users up by that value. Operations other than
	 * CREATE_USER and DELETE_USER do nothing. The first exception ends the loop, so later IDs are
	 * not processed, and errorsArray is not written here.
	 */
	@Override
	public void handleUserProvisioning(Long configID, JSONArray userIDS, Long scimOperation, JSONArray errorsArray) {
		try {
			Persistence persistence = CommonUtil.getPersistence();
			for (int i = 0; i < userIDS.length(); i++) {
				long userID = userIDS.getLong(i);

				DataObject userDO = persistence.get("IDMFUsers",
					new Criteria(Column.getColumn("IDMFUsers", "USER_ID"), (userID), 0)
				);

				if (userDO.containsTable("IDMFUsers")) {
					Row userRow = userDO.getFirstRow("IDMFUsers");
					JSONObject userProperties = DBUtil.getRowAsJSON(userRow);
					userProperties.put("MAPPING_VALUE", userProperties.get("LOGIN_NAME"));
					if (Objects.equals(scimOperation, IDMSCIMHandler.SCIM_OPERATION.CREATE_USER)) {
						IDMAccessManagementActionsHandler.assignUserToApp(configID, userProperties);
					} else if (Objects.equals(scimOperation, IDMSCIMHandler.SCIM_OPERATION.DELETE_USER)) {
						IDMAccessManagementActionsHandler.unAssignUserToApp(configID, userProperties);
					}
				}
			}

		} catch(Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while handling user provisioning :: " + e.getMessage(), e);
		}
	}
}
