/*
 * Builds the client list for the managed-clients table as a JSON array, one entry per client the
 * current user is delegated to. execute runs one joined query over products, product details and
 * clients, filtered by addSearchCriteria and optionally paged. It then walks the result rows and
 * filters them again in memory. Each surviving row is enriched through getActionDetails,
 * getProductURL, getUsersData and getFormattedStatus. The total count reported beside the rows
 * comes from a separate count query, getUserDelegatedClientsCount, not from the number of rows
 * returned.
 */
package com.calvodex.ads.fw.onpremise.mssp.manageclients.table;

import static com.calvodex.ads.fw.onpremise.mssp.manageclients.table.TableModelConstants.TableModel.TABLENAME_PREFIX;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.mssp.constants.MSSPClientStatus;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.table.model.ClientTableModel;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.license.LicenseHandler;
import com.calvodex.ads.fw.onpremise.healthmonitor.datastore.HealthDataStore;
import com.calvodex.ads.fw.onpremise.mssp.manageclients.table.TableModelConstants.Actions;
import com.calvodex.ads.fw.onpremise.mssp.manageclients.table.TableModelConstants.Request;
import com.calvodex.ads.fw.onpremise.mssp.manageclients.table.TableModelConstants.STATUS;
import com.calvodex.ads.fw.onpremise.mssp.manageclients.table.TableModelConstants.URLObject;
import com.calvodex.ads.fw.onpremise.mssp.manageclients.table.TableModelConstants.Users;
import com.calvodex.ads.fw.onpremise.mssp.manageclients.util.OnPremMSSPClientUtil;
import com.calvodex.ads.fw.onpremise.mssp.reverseproxy.MSSPReverseProxyProvider;
import com.calvodex.ads.fw.onpremise.mssp.technician.util.OnPremMSSPTechnicianUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class TableModel extends ClientTableModel {

	private static final Logger LOGGER  = Logger.getLogger("ADSLogger");

	public TableModel() {
		super();
	}

	public void execute(ClientRequestHandler requestHandler, JSONObject requestJSON,
			ResponseBuilder responseBuilder) throws IOException, BaseStatusCode {
		// The content type is set before the try block, so it is in place even when building the
		// list fails and no response body is set.
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		try{
			ADSResourceBundle rb = I18N.getInstance().getBundle(requestHandler.getLocale());
			// Paging is applied only when both STARTFROM and LIMIT are present; with either
			// missing the query returns every matching row.
			Integer startIdx = requestJSON.has(Request.STARTFROM) ? requestJSON.getInt(Request.STARTFROM) : null;
			Integer limit = requestJSON.has(Request.LIMIT) ? requestJSON.getInt(Request.LIMIT) : null;
			Boolean isAdmin = requestHandler.getRequest().isUserInRole("Admin");
			Long userId = UserHandler.getUserId();
			// Delegation is checked in memory below, after paging, so a page can hold fewer than
			// LIMIT rows.
			List<Long> allowedClients = OnPremMSSPTechnicianUtil.getDelegatedClientsIDList(userId);
			JSONObject retJson = new JSONObject();
			JSONArray objList = new JSONArray();

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSProducts"));
			selectQuery.addSelectColumn(Column.getColumn("ADSProducts", "PRODUCT_ID", "ADSProducts_" + "PRODUCT_ID"));
			selectQuery.addSelectColumn(Column.getColumn("FwMSSPClients", "*"));
			selectQuery.addSelectColumn(Column.getColumn("ADSProductDetails", "*"));
			Join join1 = new Join("ADSProducts", "ADSProductDetails", new String[] {"PRODUCT_ID"},
					new String[] {"PRODUCT_ID"}, 2);
			Join join2 = new Join("ADSProducts", "FwMSSPClients", new String[] {"PRODUCT_ID"},
					new String[] {"CLIENT_ID"}, 2);
			selectQuery.addJoin(join1);
			selectQuery.addJoin(join2);
			SortColumn sortCol = new SortColumn("FwMSSPClients", "NAME", true);
			selectQuery.addSortColumn(sortCol);
			// This must run before the row loop: besides setting query criteria, it may write
			// CLIENT_SEARCH_URL into requestJSON, which the loop reads for its URL filter.
			addSearchCriteria(selectQuery,requestJSON);

			if((startIdx != null) && (limit != null)){
				selectQuery.setRange(new Range(startIdx,limit));
			}	
			DataObject dataObject= CommonUtil.getPersistence().get(selectQuery);
			Iterator<Row> iterator = dataObject.getRows("ADSProducts");
			while (iterator.hasNext()){
				JSONObject userObject = new JSONObject();
				Row row = iterator.next();
				Long productId = (Long)row.get("PRODUCT_ID");
				if(!allowedClients.contains(productId)) {
					continue;
				}
				// The client and product-details rows are looked up by product id in the same
				// DataObject, because the join is keyed on ADSProducts.PRODUCT_ID =
				// FwMSSPClients.CLIENT_ID.
				Criteria clientCriteria = new Criteria(Column.getColumn("FwMSSPClients", "CLIENT_ID"), productId, QueryConstants.EQUAL);
				Row clientRow = dataObject.getRow("FwMSSPClients", clientCriteria);
				Criteria productDetailsCriteria = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
				Row productDetailsRow = dataObject.getRow("ADSProductDetails", productDetailsCriteria);
				// A row is dropped when its client STATUS equals CLIENT_STATUS_TYPE, ignoring
				// case, so that key excludes a status rather than selecting it.
				if(requestJSON.has("CLIENT_STATUS_TYPE") && requestJSON.getString("CLIENT_STATUS_TYPE").equalsIgnoreCase((String)clientRow.get("STATUS"))) {
					continue;
				}
				userObject.put(TABLENAME_PREFIX + TableModelConstants.TableModel.PRODUCT_ID, productId.toString());
				userObject.put(TABLENAME_PREFIX + TableModelConstants.TableModel.NAME, clientRow.get("NAME"));
				userObject.put(TABLENAME_PREFIX + TableModelConstants.TableModel.MAIL, clientRow.get("EMAIL"));
				userObject.put(TABLENAME_PREFIX + TableModelConstants.TableModel.ACTIONS, getActionDetails(isAdmin, OnPremMSSPTechnicianUtil.isUserDelegatedAndEnabled(userId, productId)));
				JSONObject urlObject = getProductURL(productId, requestHandler.getRequest());
				if(!requestJSON.has("CLIENT_SEARCH_URL") || requestJSON.getString("CLIENT_SEARCH_URL").equalsIgnoreCase("") || urlObject.optString("TEXT").contains(requestJSON.getString("CLIENT_SEARCH_URL"))) {
					userObject.put(TABLENAME_PREFIX + TableModelConstants.TableModel.URL, urlObject);
					userObject.put(TABLENAME_PREFIX + TableModelConstants.TableModel.USERS, getUsersData(productId));
					userObject.put(TABLENAME_PREFIX + TableModelConstants.TableModel.STATUS, getFormattedStatus(productId, OnPremMSSPTechnicianUtil.isUserDelegatedAndEnabled(userId, productId), rb));
					userObject.put(TABLENAME_PREFIX + TableModelConstants.TableModel.SERVER_NAME, productDetailsRow.get("HOST"));
					userObject.put(TABLENAME_PREFIX + TableModelConstants.TableModel.PORT, productDetailsRow.get("PORT"));
					userObject.put(TABLENAME_PREFIX + TableModelConstants.TableModel.PROTOCOL, productDetailsRow.get("PROTOCOL"));
					objList.put(userObject);
				}
			}
			retJson.put("POLICY_LIST", objList);
			responseBuilder.setResponse(retJson.getJSONArray("POLICY_LIST"));
			// The total is the count of the user's enabled, delegated component records,
			// independent of the search, status and URL filters applied above.
			responseBuilder.setTotalCount(getUserDelegatedClientsCount());
		} catch(Exception e) {
			// Any failure is only logged, and setResponse is then never called.
			LOGGER.log(Level.INFO, "Exception occurred in TableModel.execute().", e);
		}
	}

	/**
	 * Counts the current user's technician-detail rows that belong to a client component of this
	 * product, are enabled, and whose status is not one of the failed technician status codes.
	 */
	public static long getUserDelegatedClientsCount() {
		Criteria criteria = new Criteria(Column.getColumn("FwMSSPClientComponentTechnicianDetails", "USER_ID"), UserHandler.getUserId(), QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("FwMSSPClientComponentTechnicianDetails", "COMPONENT_ID"), getClientComponentIds().toArray(), QueryConstants.IN));
		long[] nonDelegatedStatus = OnPremMSSPTechnicianUtil.getFailedTechnicianStatusCodes();
		criteria = criteria.and(new Criteria(Column.getColumn("FwMSSPClientComponentTechnicianDetails", "STATUS"), nonDelegatedStatus, QueryConstants.NOT_IN));
		criteria = criteria.and(new Criteria(Column.getColumn("FwMSSPClientComponentTechnicianDetails", "IS_ENABLED"), true, QueryConstants.EQUAL));
		return DBUtil.getCount("FwMSSPClientComponentTechnicianDetails", criteria);
	}

	/**
	 * Collects the COMPONENT_ID of every client component row whose PRODUCT_ID equals this
	 * product's id; a null iterator yields an empty list.
	 */
	private static List<Long> getClientComponentIds() {
		List<Long> componentIds = new ArrayList<Long>();
		Criteria criteria = new Criteria(Column.getColumn("FwMSSPCLIENTCOMPONENTDETAILS", "PRODUCT_ID"), CommonUtil.getProductId(), QueryConstants.EQUAL);
		Iterator<?> iterator = DBUtil.getRows("FwMSSPCLIENTCOMPONENTDETAILS", criteria);
		while(iterator != null && iterator.hasNext()) {
			Row componentRow = (Row) iterator.next();
			componentIds.add((Long) componentRow.get("COMPONENT_ID"));
		}
		return componentIds;
	}

	/**
	 * Search entries are ANDed together, and the query keeps its original criteria when no entry
	 * produces one. An entry with an unknown ID adds nothing.
	 */
	private void addSearchCriteria(SelectQuery selectQuery, JSONObject requestJSON) {
		Criteria criteria = null;
		// Searching is skipped unless IS_SEARCH_REQUEST is present and true; SEARCH.SEARCH_DATA
		// must then exist, or the JSON lookup throws.
		if(requestJSON.has("IS_SEARCH_REQUEST") && requestJSON.getBoolean("IS_SEARCH_REQUEST")) {
			JSONArray searchArray = requestJSON.getJSONObject("SEARCH").getJSONArray("SEARCH_DATA");
			Iterator<?> iterator = searchArray.iterator();
			while(iterator.hasNext()) {
				JSONObject searchData = (JSONObject) iterator.next();
				String searchValue = searchData.getString("VALUE");
				Criteria searchCriteria = null;
				String searchId = searchData.getString("ID");
				switch(searchId) {
				// These labels are compile-time constants because both parts are static final
				// String literals, which is what lets them be used as switch cases.
				case TABLENAME_PREFIX+TableModelConstants.TableModel.NAME:
					searchCriteria = new Criteria (new Column("ADSProducts", "PRODUCT_NAME"), searchValue, 12);
					break;

				case TABLENAME_PREFIX+TableModelConstants.TableModel.MAIL:
					searchCriteria = new Criteria (new Column("FwMSSPClients", "EMAIL"), searchValue, 12);
					break;

				case TABLENAME_PREFIX+TableModelConstants.TableModel.STATUS:
					searchCriteria = getStatusFilterCriteria(searchValue);
					break;
					
				// The URL cannot be searched in the query, because the display URL is computed per
				// product, so the value is handed to execute's in-memory filter through
				// requestJSON.
				case TABLENAME_PREFIX+TableModelConstants.TableModel.URL:
					requestJSON.put("CLIENT_SEARCH_URL", searchValue);
				}
				if(searchCriteria != null) {
					if(criteria == null) {
						criteria = searchCriteria;
					} else {
						criteria = criteria.and(searchCriteria);
					}
				}
			}
		}
		if(criteria != null) {
			selectQuery.setCriteria(criteria);
		}
	}

	/**
	 * VALUE is parsed as an integer status code and expanded into the matching status ids for an
	 * IN check. A non-numeric value, or any other failure, returns null, so that filter is
	 * silently dropped.
	 */
	private Criteria getStatusFilterCriteria(String searchValue) {
		try {
			return new Criteria(new Column("FwMSSPClients", "STATUS_ID"), MSSPClientStatus.getStatusIdsByStatusCode(Integer.parseInt(searchValue)).toArray(), QueryConstants.IN);
		} catch(Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception occured at TableModel.getStatusFilterCriteria():");
			return null;
		}
	}

	/**
	 * Edit and delete need both the Admin role and delegation; monitor needs only delegation;
	 * sheet needs delegation and a purchased license.
	 */
	public JSONObject getActionDetails(boolean isAdmin, boolean isUserDelegated) throws Exception{
		return new JSONObject().put(Actions.EDIT_ENABLED, isAdmin && isUserDelegated).put(Actions.DELETE_ENABLED, isAdmin && isUserDelegated).
				put(Actions.MONITOR_ENABLED, isUserDelegated).put(Actions.SHEET_ENABLED, LicenseHandler.isLicensePurchased() && isUserDelegated);
	}

	public JSONObject getProductURL(Long productId, HttpServletRequest request) throws Exception{
		JSONObject urlObject = new JSONObject();
		String errorMsg = null;
		// The display URL is always shown as TEXT. The access link comes from the reverse proxy
		// when it resolves.
		String displayUrl = CommonUtil.getProductURL(productId);
		String accessUrl;
		try {
			accessUrl = MSSPReverseProxyProvider.getClientUrl(productId, request);
		} 
		catch(Exception exception) {
			// On a proxy failure the link falls back to the display URL and the exception message
			// is kept for ON_HOVER. On success errorMsg stays null, and org.json's put with a null
			// value leaves ON_HOVER unset.
			accessUrl = displayUrl;
			errorMsg = exception.getMessage();
		}
		urlObject.put(URLObject.TEXT, displayUrl);
		urlObject.put(URLObject.ON_HOVER, errorMsg);
		urlObject.put(URLObject.TEXT_LINK, accessUrl);
		return urlObject;

	}


	/**
	 * Lists the login names of users who are delegated and enabled for this product. The query
	 * also takes mapping rows with a null CLIENT_ID, so the per-user delegation check below does
	 * the final selection.
	 */
	public JSONObject getUsersData(Long productId) {
		JSONObject usersData = new JSONObject();
		JSONArray list = new JSONArray();
		try {
			SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaLogin"));
			sql.addSelectColumn(Column.getColumn("AaaLogin", "*"));
			sql.addSelectColumn(Column.getColumn("FwMSSPClientTechnicianMapping", "*"));
			Join join1 = new Join("AaaLogin", "FwMSSPClientTechnicianMapping", new String[] { "USER_ID" },
					new String[] { "USER_ID" }, 2);	
			sql.addJoin(join1);
			Criteria c = new Criteria(Column.getColumn("FwMSSPClientTechnicianMapping", "CLIENT_ID"), productId, QueryConstants.EQUAL);
			Criteria c2 = new Criteria(Column.getColumn("FwMSSPClientTechnicianMapping", "CLIENT_ID"), null, QueryConstants.EQUAL);
			c = c.or(c2);
			sql.setCriteria(c);
			DataObject dataObject= CommonUtil.getPersistence().get(sql);
			if(!dataObject.isEmpty()) {
				Iterator iter = dataObject.getRows("AaaLogin");
				while (iter.hasNext()) {
					Row userRow = (Row) iter.next();
					if(OnPremMSSPTechnicianUtil.isUserDelegatedAndEnabled((Long)userRow.get("USER_ID"), productId)) {
						String userName = (String) userRow.get("NAME");
						list.put(userName);
					}
				}   
			} 
		}catch(Exception e) {
			// On failure the names gathered so far are still returned, possibly none.
			LOGGER.log(Level.INFO, "Exception occurred in TableModel.getUsersData()",e);
		}
		// TEXT holds the number of names, not a name; the drop-down is shown only when at least
		// one name was found.
		usersData.put(Users.TEXT, list.length());
		usersData.put(Users.DATA, list);
		usersData.put(Users.SHOW_DROP_DOWN,!list.isEmpty());
		return usersData;
	}

	public static JSONObject getFormattedStatus(Long productId, boolean isUserDelegated,ADSResourceBundle rb) throws DataAccessException {
		JSONObject statusData = new JSONObject();
		// A product the user is not delegated to gets only a message and STATUS_CODE 1, with no
		// sync button and no STATUS_TYPE.
		if(!isUserDelegated) {
			statusData.put(STATUS.STATUS_MSG, rb.getString("ads.mssp.integration.manageclients.status.technician_not_synced"));
			statusData.put(STATUS.STATUS_CODE, 1);
			return statusData;
		}
		statusData.put("BUTTON_TEXT", rb.getString("ads.admin.integration_settings.button.sync_now"));
		statusData.put("BUTTON_ACTION", "syncNow");
		try {
			// Health data for the product sits in the first element of the store's array, keyed by
			// the product id as a string.
			JSONObject healthData = HealthDataStore.getInstance().getProductHealthData(productId).getJSONObject(0); 
			JSONArray healthDataArray = healthData.optJSONArray(productId.toString());
			String clientStatus= OnPremMSSPClientUtil.getClientStatus(productId, healthDataArray);
			switch (clientStatus) {
			case "UNREACHABLE":
				statusData.put(STATUS.STATUS_MSG, rb.getString("ads.mssp.integration.manageclients.status.unreachable"));
				break;
			case "INCOMPATIBLE":
				statusData.put(STATUS.STATUS_MSG, rb.handleGetObject("ads.mssp.integration.manageclients.status.incompatible",new String[]{CommonUtil.getProductTagName(productId)}));
				break;
			case "PARTIALLY_REACHABLE":
				// The second argument is the health array length minus one, so an array of 4
				// entries passes "3".
				statusData.put(STATUS.STATUS_MSG, rb.handleGetObject("ads.mssp.integration.manageclients.status.partial_down",new String[]{String.valueOf(OnPremMSSPClientUtil.getUnreachableComponentsCount(healthDataArray)),String.valueOf(healthDataArray.length()-1)}));
				break;
				default:
					statusData.put(STATUS.STATUS_MSG, rb.getString("ads.mssp.integration.manageclients.status.success"));
				
			}
			statusData.put(STATUS.STATUS_TYPE,MSSPClientStatus.getStatusCode(clientStatus));
		} catch(Exception exception) {
			// Any failure, including a null client status reaching the switch, is reported as
			// unreachable, and STATUS_TYPE is left unset.
			statusData.put(STATUS.STATUS_MSG, rb.getString("ads.mssp.integration.manageclients.status.unreachable"));
			LOGGER.log(Level.SEVERE, "Exception occured at TableModel.getFormattedStatus(). ",exception);
		}
		return statusData;
	}
}
