/*
 * Returns log event counts for devices or cloud sources over the time range stored in the user's
 * session. The session's start and end dates, read in the client's time zone, give a range. That
 * range first triggers unarchiving of matching archived indices and then selects the log indices
 * inside it. TYPE, defaulting to DEVICES, picks a branch: DEVICES counts per listed device or
 * returns a sorted, paged device list, and CLOUDSOURCES does the same for cloud sources. Thrown
 * status codes pass through, and any other failure is logged and answered with status 7427.
 */
package com.calvodex.ela.webclient.ember.servlet.data.custom.device;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.la.TimePack;
import com.adventnet.logsearch.index.util.LogSearchUtils;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ela.server.common.delegation.DelegationUtil;
import com.calvodex.ela.server.common.ember.datasource.DefaultDataSource;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.database.device.DeviceBasedFilters;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreUtil;
import com.calvodex.itsf.common.util.JSONUtil;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ArchiveManager;
import com.zoho.za.dae.utils.DAEUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetIndexCountServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER =Logger.getLogger(GetIndexCountServlet.class.getName());

	protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp);
		elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		String request = elarequestHandler.getRequestParameter("request");
		ResponseBuilder responseBuilder = new ResponseBuilder();
		if (request != null) {
			try {
				EmberTableRequestHandler requestHandler = new EmberTableRequestHandler(new JSONObject(request),
						elarequestHandler.getLocale());
				HashSet<String> allIndicesSet = LogIndexer.getLogIndicesSet();
				String startDate = (String) elarequestHandler.getSessionAttribute("startDate");
				String endDate = (String) elarequestHandler.getSessionAttribute("endDate");
				String zoneID = (String) elarequestHandler.getSessionAttribute("clientTimeZoneID");
				// Without a stored zone ID, the server's default zone is used to read the session
				// dates.
				TimeZone timeZone = zoneID == null ? TimeZone.getDefault() : TimeZone.getTimeZone(zoneID);
				TimePack pack = new TimePack(startDate, endDate, timeZone);
				long fromMills = pack.getStartTimeInLong();
				long toMills = pack.getEndTimeInLong();

				// Unarchiving runs before index selection, with the range divided by 1000 and the
				// logs_ index prefix. A NOSPACE_AVAILABLE_FOR_UNARCHIVE result aborts the whole
				// request with status 6666, whichever branch was asked for.
				if (ArchiveManager.unArchiveIndices(Node.getClient(), fromMills / 1000, toMills / 1000, true,
						"logs_") == DAEUtils.NOSPACE_AVAILABLE_FOR_UNARCHIVE) {
					throw BaseStatusCode.getBaseStatusCode(6666);
				}

				// The selected indices are used only by the device GET_COUNT branch. The other
				// branches take the undivided range directly.
				HashSet<String> selIndicesSet = LogSearchUtils.getIndicesInRange(allIndicesSet, fromMills / 1000,
						toMills / 1000);
				String[] selIndices = selIndicesSet.toArray(new String[selIndicesSet.size()]);

				// A TYPE matching neither case ends with no response and no status set here; the
				// same holds for an unmatched OPERATION or ACTION below.
				String type = requestHandler.containsParameter("TYPE") ? requestHandler.getString("TYPE") : "DEVICES";
				switch (type) {
					case "DEVICES": {
						String operation = requestHandler.containsParameter("OPERATION")
								? requestHandler.getString("OPERATION")
								: "GET_COUNT";
						if (operation.equals("GET_COUNT")) {
							JSONObject deviceArray = requestHandler.getJSONObject("DEVICE_LIST");
							// The keys of DEVICE_LIST are the device IDs. Every one of them must
							// be delegated to the user, otherwise the request gets status 7426 and
							// no counts.
							Long[] deviceID = JSONUtil.keysToLongArray(deviceArray);
							if (!DelegationUtil.isDeviceDelegated(elarequestHandler, deviceID)) {
								responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
							} else {
								// DEVICE_LIST such as {"101": "h1"} becomes the map entry 101 ->
								// h1, with each value read through optString.
								HashMap<String, String> deviceMap = new HashMap<>();
								Iterator<?> keysItr = deviceArray.keys();
								while(keysItr.hasNext()) {
									String key = keysItr.next().toString();
									String value = deviceArray.optString(key,null);
									deviceMap.put(key, value);
								}
								responseBuilder.setResponse(DefaultDataSource.getLogIndexCount(selIndices, deviceMap,
										fromMills, toMills, null));
							}
						} else if (operation.equals("GET_SORTED")) {
							boolean isAsc = requestHandler.getBoolean("IS_ASC");
							UserAccessResource deviceAccessControl = elarequestHandler.getUserAccessResource();
							JSONArray responseJsonArray = null;
							List<SortColumn> sColumn = requestHandler.getSQLSortColumns();
							// The default device sort column is appended after any client sort
							// columns, so it is applied last.
							sColumn.add(DeviceBasedFilters.getDefaultSortColumn());
							Criteria criteria = requestHandler.getSQLSearchCriteria();
							Criteria filter = DeviceBasedFilters.getDeviceFilterCriteria(elarequestHandler,
									requestHandler);
							// Search criteria and device filter are ANDed when both exist. If only
							// the filter exists it replaces the criteria, and if only the search
							// exists it is kept unchanged.
							if (criteria != null && filter != null) {
								criteria = criteria.and(filter);
							} else if (filter != null) {
								criteria = filter;
							}
							String sortOn = requestHandler.getOptObject("SORT_ON", null).toString();
							// Users with full data access pass null instead of a device set; all
							// other users pass every device they are allowed.
							if (deviceAccessControl.checkItHasFullDataAccess()) {
								responseJsonArray = DefaultDataSource.getSortedIndexCount(fromMills, toMills,
										requestHandler.getOffset(), requestHandler.getLimit(), isAsc, sColumn,
										criteria, null, sortOn);
							} else {
								responseJsonArray = DefaultDataSource.getSortedIndexCount(fromMills, toMills,
										requestHandler.getOffset(), requestHandler.getLimit(), isAsc, sColumn,
										criteria, deviceAccessControl.getAllAllowedDevices(), sortOn);
							}
							responseBuilder.setResponse(responseJsonArray);
							// The total count is the number of rows returned for this offset and
							// limit, not a separate count of all matching devices.
							responseBuilder.setTotalCount(Long.parseLong(String.valueOf(responseJsonArray.length())));
						}
						break;
					}
					case "CLOUDSOURCES": {
						String action = requestHandler.containsParameter("ACTION")
								? requestHandler.getString("ACTION") : "GET_COUNT";
						if(action.equals("GET_COUNT")) {
							// Each key of sourceIdList is a source ID, and its value is the host
							// ID passed to the count for that source.
							JSONObject sourceIdList = requestHandler.getJSONObject("sourceIdList");
							Iterator<?>keysItr = sourceIdList.keys();
							JSONObject resultObject = new JSONObject();
							while(keysItr.hasNext()) {
								JSONObject sourceEvnetCount = new JSONObject();
								String sourceId = keysItr.next().toString();
								String hostId = sourceIdList.optString(sourceId,null);
								HashSet<String> sources = new HashSet<>();
								sources.add(sourceId);
								// The count covers both the full source ID and its remainder
								// modulo 1000000000; for example, 2000000045 is counted together
								// with 45. A non-numeric key throws and gives status 7427.
								sources.add(String.valueOf((Long.parseLong(sourceId) % 1000000000L)));
								sourceEvnetCount.put("CLOUDSOURCES_ALL_DASHBOARD_TOTAL_COUNT",DefaultDataSource.getCloudLogCount(sources,hostId, fromMills, toMills));
								resultObject.put(sourceId, sourceEvnetCount);
							}
							responseBuilder.setResponse(resultObject);
						}
						else if (action.equals("GetNonDefaultSortedData")) {
							boolean isAsc = requestHandler.getBoolean("IS_ASC");
							JSONArray responseJsonArray = null;
							
							DataObject storeConfigDO = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(LogStoreUtil.getStoreConfigQuery());
							// A blank or missing SEARCH_VALUE trims to an empty string, which
							// leaves criteria null, so no source filter is built.
							String searchValue=requestHandler.getOptString("SEARCH_VALUE", "").trim();
							
							Criteria criteria=null;
							
							if (!"".equalsIgnoreCase(searchValue)) {
								// Store configurations are searched on their SOURCE field, and the
								// rows of ELAConfiguredLogCollection are restricted to the
								// collection config IDs that match.
								criteria = new Criteria(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"),LogStoreUtil.searchStoreConfig(storeConfigDO, "SOURCE", searchValue, "COLLECTION_CONFIG_ID").toArray(new Object[0]),8);
							}
							
							// Sorting is always on the total cloud event count, and no device set
							// is passed.
							responseJsonArray = DefaultDataSource.getSortedCloudEventCount(fromMills, toMills,
									requestHandler.getOffset(), requestHandler.getLimit(), isAsc, criteria, null,
									"CLOUDSOURCES_ALL_DASHBOARD_TOTAL_COUNT");
							responseBuilder.setResponse(responseJsonArray);
							// As with devices, the total count is the length of the returned page.
							responseBuilder.setTotalCount((long) responseJsonArray.length());

						}
						break;
					}
				}
			} catch (BaseStatusCode bsc) {
				responseBuilder.setStatus(bsc);
			} catch (Exception exp) {
				// Unlike deliberate status codes, unexpected failures are also logged at SEVERE
				// with their stack trace.
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
				LOGGER.log(Level.SEVERE,exp.getMessage(),exp);
			}
		} else {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());

	}
}
