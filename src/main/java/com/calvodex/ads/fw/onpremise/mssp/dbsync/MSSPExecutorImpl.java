/*
 * Applies incoming database-sync rows for a managed-service setup, picking a branch by the row's
 * MODULE_NAME: technician sync rows update per-component technician records, product rows add or
 * remove client component records, feature rows update feature flags and reverse-proxy rows update
 * the client proxy settings. Unknown modules go to the inherited executor. Technician lookups in
 * several branches pass through getClientComponentTechnicianDetailsDO, which resolves the user
 * name with getUserID. After writing technician or component records, most branches reload the
 * in-memory component and technician details, so reads elsewhere see the change.
 */
package com.calvodex.ads.fw.onpremise.mssp.dbsync;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.dbsync.ExecutorImpl;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.calvodex.ads.fw.onpremise.mssp.reverseproxy.MSSPReverseProxyProvider;
import com.calvodex.ads.fw.onpremise.mssp.technician.util.OnPremMSSPTechnicianUtil;
import com.calvodex.ads.fw.onpremise.mssp.util.OnPremMSSPUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.util.Iterator;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSSPExecutorImpl extends ExecutorImpl {

	private static final Logger LOGGER = Logger.getLogger(MSSPExecutorImpl.class.getName());

	/**
	 * Defers entirely to the inherited check; execute calls it before any branch, so a module it
	 * rejects is skipped and still reported as "Success".
	 */
	@Override
	protected boolean canExecute(String moduleName) {
		return super.canExecute(moduleName);
	}

	/**
	 * Returns "Success" for a null row, a rejected module or any early exit. Any exception from a
	 * branch, including a missing JSON key or a failed cast, is caught, and its message (or its
	 * toString when the message is null) is returned in place of "Success".
	 */
	@Override
	public String execute(JSONObject jsonRow) {
		String result = "Success";
		try {
			if(jsonRow == null) {
				return result;
			}
			String moduleName = jsonRow.optString("MODULE_NAME", null);
			if(!canExecute(moduleName)) {
				return result;
			}
			// The cast needs PUBLISHER_PRODUCT_ID to be stored as a Long. Any other type throws
			// here, and the error text becomes the result.
			Long productId = (Long) jsonRow.get("PUBLISHER_PRODUCT_ID");
			if(moduleName.equalsIgnoreCase("MSSPTechnicianSync")) {
				JSONObject userDetails = getRowDetails(jsonRow);
				int operation = jsonRow.getInt("OPERATION");
				// Only operation code 3 goes further for this module. Every other code leaves the
				// records unchanged.
				if(operation != 3) {
					return result;
				}
				Long componentId = OnPremMSSPUtil.getComponentID(CommonUtil.getProductId(), productId);
				DataObject clientTechnicianDetailsDO = getClientComponentTechnicianDetailsDO(userDetails, componentId);
				// Null means the user is unknown or is the default admin. Empty means no record
				// links this user to the resolved component.
				if(clientTechnicianDetailsDO == null || clientTechnicianDetailsDO.isEmpty()) {
					return result;
				}
				Row clientTechnicianSyncRow = clientTechnicianDetailsDO.getFirstRow("FwMSSPClientComponentTechnicianDetails");
				long userId = (long) (clientTechnicianSyncRow.get("USER_ID"));
				long status = (long) (clientTechnicianSyncRow.get("STATUS"));
				// Records already in either of these two status codes are not touched.
				if(status == 9002L || status == 7428L) {
					return result;
				}
				// Collects this user's technician rows across every component of the client. It
				// joins the component table on COMPONENT_ID and filters by CLIENT_ID and USER_ID.
				SelectQuery selectQuery1 = new SelectQueryImpl(Table.getTable("FwMSSPCLIENTCOMPONENTDETAILS"));
				selectQuery1.addJoin(new Join("FwMSSPCLIENTCOMPONENTDETAILS", "FwMSSPClientComponentTechnicianDetails", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, 1));
				Criteria criteria1 = new Criteria(new Column("FwMSSPCLIENTCOMPONENTDETAILS", "CLIENT_ID"), productId, 0);
				criteria1 = criteria1.and(new Criteria(new Column("FwMSSPClientComponentTechnicianDetails", "USER_ID"), userId, 0));
				selectQuery1.setCriteria(criteria1); 
				selectQuery1.addSelectColumn(new Column("FwMSSPCLIENTCOMPONENTDETAILS", "*"));
				selectQuery1.addSelectColumn(new Column("FwMSSPClientComponentTechnicianDetails", "*"));
				DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery1);
				Iterator<Row> clientTechnicianIterator = dataObject.getRows("FwMSSPClientComponentTechnicianDetails");
				while(clientTechnicianIterator.hasNext()) {
					Row clientTechnicianRow = clientTechnicianIterator.next();
					// Rows already at 9502 keep that status. Every other matching row is moved to
					// 9501 on the data object that is saved next.
					if(Integer.parseInt(clientTechnicianRow.get("STATUS").toString()) != 9502) {
						clientTechnicianRow.set("STATUS", 9501);
						clientTechnicianDetailsDO.updateRow(clientTechnicianRow);
					}
				}
				CommonUtil.getPersistence().update(clientTechnicianDetailsDO);
				// Refreshes the loaded technician details so later reads see the new statuses.
				OnPremMSSPTechnicianUtil.loadClientComponentTechnicianDetails();
			}
			else if(moduleName.equalsIgnoreCase("MSSPTechnicianStatusSync")) {
				JSONObject userDetails = getRowDetails(jsonRow);
				String status = userDetails.getString("TECHNICIAN_STATUS");
				Long componentID = OnPremMSSPUtil.getComponentID(CommonUtil.getProductId(), productId);
				DataObject clientTechnicianDetailsDO = getClientComponentTechnicianDetailsDO(userDetails, componentID);
				if(clientTechnicianDetailsDO == null || clientTechnicianDetailsDO.isEmpty()) {
					return result;
				}
				Row clientTechnicianDetailsRow = clientTechnicianDetailsDO.getFirstRow("FwMSSPClientComponentTechnicianDetails");
				// IS_ENABLED is true only when TECHNICIAN_STATUS equals "ACTIVE", ignoring case.
				// For example, "active" enables the record and "INACTIVE" disables it.
				clientTechnicianDetailsRow.set("IS_ENABLED", status.equalsIgnoreCase("ACTIVE"));
				clientTechnicianDetailsDO.updateRow(clientTechnicianDetailsRow);
				CommonUtil.getPersistence().update(clientTechnicianDetailsDO);
				OnPremMSSPTechnicianUtil.loadClientComponentTechnicianDetails();
			}
			else if(moduleName.equalsIgnoreCase("MSSPTechnicianRoleSync") || moduleName.equalsIgnoreCase("MSSPTechnicianChildRoleSync")) {
				JSONObject userDetails = getRowDetails(jsonRow);
				// Without a PRODUCT_NAME the current product's id is used. That id then drives
				// both the default-role check and the component lookup.
				long componentProductId = userDetails.has("PRODUCT_NAME")?CommonUtil.getProductId(userDetails.getString("PRODUCT_NAME")):CommonUtil.getProductId();
				// A technician given the component's default role needs no change, so the branch
				// ends here.
				if(OnPremMSSPTechnicianUtil.getDefaultRoleForComponentTechnician(componentProductId).equals(userDetails.get("ROLE_NAME"))) {
					return result;
				}
				Long component_ID = OnPremMSSPUtil.getComponentID(componentProductId, productId);
				DataObject clientTechnicianDetailsDO = getClientComponentTechnicianDetailsDO(userDetails, component_ID);
				if(clientTechnicianDetailsDO == null || clientTechnicianDetailsDO.isEmpty()) {
					return result;
				}
				Row clientTechnicianDetailsRow = clientTechnicianDetailsDO.getFirstRow("FwMSSPClientComponentTechnicianDetails");
				// Only a record whose STATUS is 0 is moved to 9500. Records in any other status
				// are neither saved nor reloaded.
				if((long)clientTechnicianDetailsRow.get("STATUS") == 0L) {
					clientTechnicianDetailsRow.set("STATUS", 9500);
					clientTechnicianDetailsDO.updateRow(clientTechnicianDetailsRow);
					CommonUtil.getPersistence().update(clientTechnicianDetailsDO);
					OnPremMSSPTechnicianUtil.loadClientComponentTechnicianDetails();
				}
			}
			else if(moduleName.equalsIgnoreCase("MSSPTechnicianChildSync")) {
				JSONObject userDetails = getRowDetails(jsonRow);
				Long componentId = OnPremMSSPUtil.getComponentID(CommonUtil.getProductId(userDetails.getString("PRODUCT_NAME")), productId);
				DataObject componentTechnicianDetailsDO = getClientComponentTechnicianDetailsDO(userDetails, componentId);
				// This branch checks only for null. The product id is resolved from PRODUCT_NAME,
				// which must be present, or getString throws.
				if(componentTechnicianDetailsDO == null) {
					return result;
				}
				Row clientTechnicianDetailsRow = componentTechnicianDetailsDO.getFirstRow("FwMSSPClientComponentTechnicianDetails");
				int operation = jsonRow.getInt("OPERATION");
				if(operation == 2) {
					// optString yields an empty string when STATUS is missing, so the record is
					// then disabled.
					String status = userDetails.optString("STATUS");
					clientTechnicianDetailsRow.set("IS_ENABLED", status.equalsIgnoreCase("ACTIVE"));
				}
				else if(operation == 3) {
					clientTechnicianDetailsRow.set("STATUS", 9501);
					clientTechnicianDetailsRow.set("IS_ENABLED", true);
				}
				// Operation codes other than 2 and 3 leave the row unchanged, but it is still
				// written back and the details are reloaded.
				componentTechnicianDetailsDO.updateRow(clientTechnicianDetailsRow);
				CommonUtil.getPersistence().update(componentTechnicianDetailsDO);
				OnPremMSSPTechnicianUtil.loadClientComponentTechnicianDetails();
			}
			else if(moduleName.equalsIgnoreCase("MSSPComponentsDelegationSync")) {
				JSONObject newDelegation = getRowDetails(jsonRow);
				long componentProductId = Long.parseLong(newDelegation.getString("PRODUCT_ID"));
				long componentId = OnPremMSSPUtil.getComponentID(componentProductId, productId);
				JSONObject productDelegationDetails = TechnicianUtil.getProductDelegationDetails(componentProductId);
				// When the component's product allows select-all delegation, the technician
				// records are left as they are.
				if(productDelegationDetails.has("SELECT_ALL_DELEGATION_AVAILABLE") && productDelegationDetails.getBoolean("SELECT_ALL_DELEGATION_AVAILABLE")) {
					return result;
				}
				DataObject dataObject = DBUtil.getDataObject("FwMSSPClientComponentTechnicianDetails", "COMPONENT_ID", componentId);
				Iterator<Row> componentTechnicianDetailsIterator = dataObject.getRows("FwMSSPClientComponentTechnicianDetails");
				while(componentTechnicianDetailsIterator.hasNext()) {
					Row componentTechnicianDetailRow = componentTechnicianDetailsIterator.next();
					long status = (long) componentTechnicianDetailRow.get("STATUS");
					// Every technician row of this component that is still at STATUS 0 becomes
					// 9503. Unlike the other technician branches, no reload follows.
					if(status == 0L) {
						componentTechnicianDetailRow.set("STATUS", 9503);
						dataObject.updateRow(componentTechnicianDetailRow);
					}
				}
				CommonUtil.getPersistence().update(dataObject);
			}
			else if(moduleName.equalsIgnoreCase("ProductSync")) {
				int operation = jsonRow.getInt("OPERATION");
				JSONObject productDetails = getRowDetails(jsonRow);
				Long childComponentId = CommonUtil.getProductId(productDetails.getString("ProductId"));
				// Loads every component row of this client, then picks the one whose PRODUCT_ID
				// matches the product named in ProductId.
				DataObject componentDetailDO = DBUtil.getDataObject("FwMSSPCLIENTCOMPONENTDETAILS", "CLIENT_ID", productId);
				Row componentRow = componentDetailDO.getRow("FwMSSPCLIENTCOMPONENTDETAILS", new Criteria(new Column("FwMSSPCLIENTCOMPONENTDETAILS", "PRODUCT_ID"), (Long) childComponentId, 0));
				if(operation == 1 && componentRow == null) {
					// A client with no components first gets a row for the current product. Trace
					// for client 42 with no rows and an add for product 7: rows for the current
					// product and for product 7 are created, each with LICENSE_STATUS 0 and its
					// own technician allocation.
					if(componentDetailDO.isEmpty()) {
						Row parentComponentRow = new Row("FwMSSPCLIENTCOMPONENTDETAILS");
						parentComponentRow.set("PRODUCT_ID", CommonUtil.getProductId());
						parentComponentRow.set("CLIENT_ID", productId);
						parentComponentRow.set("LICENSE_STATUS", 0);
						// Fills the generated key columns, so COMPONENT_ID can be read from the
						// row for the allocation call before the save.
						DataAccess.generateValues(parentComponentRow);
						componentDetailDO.addRow(parentComponentRow);
						CommonUtil.getPersistence().update(componentDetailDO);
						OnPremMSSPTechnicianUtil.createComponentTechnicianAllocation((Long)parentComponentRow.get("COMPONENT_ID"), productId, CommonUtil.getProductId(), componentDetailDO);
					}
					componentRow = new Row("FwMSSPCLIENTCOMPONENTDETAILS");
					componentRow.set("PRODUCT_ID", childComponentId);
					componentRow.set("CLIENT_ID", productId);
					componentRow.set("LICENSE_STATUS", 0);
					DataAccess.generateValues(componentRow);
					componentDetailDO.addRow(componentRow);
					CommonUtil.getPersistence().update(componentDetailDO);
					if(childComponentId != null) {
						OnPremMSSPTechnicianUtil.createComponentTechnicianAllocation((Long)componentRow.get("COMPONENT_ID"), productId, childComponentId, componentDetailDO);
					}
				}
				else if(operation == 3 && componentRow != null) {
					// A delete only removes a row that exists. An add for a product that is
					// already listed changes nothing, but both caches are still reloaded.
					componentDetailDO.deleteRow(componentRow);
				}
				CommonUtil.getPersistence().update(componentDetailDO);
				OnPremMSSPUtil.loadClientComponentDetails();
				OnPremMSSPTechnicianUtil.loadClientComponentTechnicianDetails();
			} else if(moduleName.equalsIgnoreCase("ADSFeatures")) {
				JSONArray rowData = jsonRow.getJSONArray("COLUMNS");
				// Looks in COLUMNS for an entry whose ORIGINAL_VALUE matches this product's name.
				// When none is found, the feature row is ignored.
				JSONObject json = JSONUtil.getJSONObject(rowData, "ORIGINAL_VALUE", CommonUtil.getProductName());
				if(json != null) {
					JSONObject newFeatures = getRowDetails(jsonRow);
					int operation = jsonRow.getInt("OPERATION");
					if(operation == 1 || operation == 2) {
						Long publisherProductId = jsonRow.getLong("PUBLISHER_PRODUCT_ID");
						String featureName = newFeatures.optString("FEATURE_NAME", null);
						Boolean isEnabled = null;
						if(newFeatures.has("IS_ENABLED")) {
							isEnabled = newFeatures.getBoolean("IS_ENABLED");
						}
						String dbSyncModuleName = null;
						// The literal text "null" (in any case) counts as no module name, as if
						// the key were absent.
						if(newFeatures.has("DB_SYNC_MODULE_NAME") && !"null".equalsIgnoreCase(newFeatures.optString("DB_SYNC_MODULE_NAME", null))) {
							dbSyncModuleName = newFeatures.optString("DB_SYNC_MODULE_NAME", null);
						}
						// A missing key leaves the matching flag null rather than false.
						Boolean isDBSyncEnabled = null;
						if(newFeatures.has("IS_DB_SYNC_ENABLED")) {
							isDBSyncEnabled = newFeatures.getBoolean("IS_DB_SYNC_ENABLED");
						}
						FeatureUtil.setFeatureDetails(publisherProductId, featureName, isEnabled, dbSyncModuleName, isDBSyncEnabled, true);
					}
				}
			} else if(moduleName.equalsIgnoreCase("ReverseProxyConfig")) {
				int operation = jsonRow.getInt("OPERATION");
				JSONObject row = JSONUtil.rowToJSON(constructRow(jsonRow));
				long subscriberProductId = jsonRow.getLong("PUBLISHER_PRODUCT_ID");
				// A delete, or a row whose IS_ENABLED is false or missing, removes the client's
				// proxy settings.
				if(operation == 3 || !row.optBoolean("IS_ENABLED")) {
					MSSPReverseProxyProvider.removeClientConfig(subscriberProductId);
				}
				else {
					JSONArray columns = jsonRow.getJSONArray("COLUMNS");
					JSONArray childComponentsList = new JSONArray();
					// When several columns are named CHILD_COMPONENT_LIST, the last one wins. When
					// none exists, an empty list is passed.
					for (int i = 0; i < columns.length(); i++) {
						if (columns.getJSONObject(i).getString("NAME").equalsIgnoreCase("CHILD_COMPONENT_LIST")) {
							// ORIGINAL_VALUE must hold JSON array text. Otherwise parsing throws,
							// and the error becomes the result.
							childComponentsList = new JSONArray(columns.getJSONObject(i).getString("ORIGINAL_VALUE"));
						}
					}
					MSSPReverseProxyProvider.setClientConfig(row, subscriberProductId, childComponentsList);
				}
				return result;
			} else if (moduleName.equalsIgnoreCase("ReverseProxyConfigVsProduct")) {
				JSONObject row = JSONUtil.rowToJSON(constructRow(jsonRow));
				long subscriberProductId = jsonRow.getLong("PUBLISHER_PRODUCT_ID");
				MSSPReverseProxyProvider.setClientComponentsConfig(row,subscriberProductId);
				return result;
			}
			else {
				super.execute(jsonRow);
			}
		}
		catch (Exception e) {
			// Parse and persistence errors both end here, so the caller gets an error text in
			// place of "Success".
			result = e.getMessage() != null ? e.getMessage() : e.toString();
			LOGGER.log(Level.INFO, "Unable to Execute DBSYNC for the module: {0}", jsonRow.optString("MODULE_NAME"));
			LOGGER.log(Level.FINE, "Unable to Execute Row - Reason : {0}", result);
		}
		return result;
	}

	/**
	 * Returns null when the user name cannot be resolved or belongs to the default admin.
	 * Otherwise it returns the records matching both the user and the component, which may be
	 * empty. NAME must be present, or getString throws.
	 */
	private DataObject getClientComponentTechnicianDetailsDO(JSONObject userDetails, Long componentId) throws DataAccessException {
		String userName = userDetails.getString("NAME");
		Long userId = getUserID(userName);
		if(userId == null || Objects.equals(userId, TechnicianUtil.getDefaultAdminuserId())) {
			return null;
		}
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwMSSPClientComponentTechnicianDetails"));
		Criteria criteria = new Criteria(new Column("FwMSSPClientComponentTechnicianDetails", "USER_ID"), userId, 0);
		criteria = criteria.and(new Criteria(new Column("FwMSSPClientComponentTechnicianDetails", "COMPONENT_ID"), componentId, 0));
		selectQuery.setCriteria(criteria);
		selectQuery.addSelectColumn(new Column("FwMSSPClientComponentTechnicianDetails", "*"));
		return CommonUtil.getPersistenceLite().get(selectQuery);
	}

	/**
	 * Looks the name up within the application domain. Any failure becomes null, which the caller
	 * treats the same as an unknown user.
	 */
	private Long getUserID(String userName) {
		try {
			return AuthUtil.getUserId(userName, CommonUtil.getApplicationDomainName());
		}
		catch (Exception ex) {
			return null;
		}
	}

}
