/*
 * Imports log-collection filter definitions from an uploaded XML file into the filter store.
 * getLocalImportFilePath saves the upload into a local directory, and importFilters parses that
 * file and walks each Filter element. Each filter goes to a v1 or v0 handler, chosen by the root
 * Version attribute, and the handler adds or updates it through LogCollectionFilterUtils. Name
 * clashes are collected in a shared JSONArray and returned as status 502 with the file's canonical
 * path, so a later call that lists the chosen names in filtersChosenForOverWrite updates those
 * filters instead. Results travel as int codes under the STATUS_CODE key.
 */
package com.calvodex.ela.server.settings.admin.logcollectionfilter.util;

import com.adventnet.ds.query.Criteria;
import com.calvodex.ela.server.security.wrapper.XMLDocumentBuilderWrapper;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.itsf.common.util.ITSFCommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LogCollectionFilterImportUtils {
	
	private static final Logger LOGGER = Logger.getLogger(LogCollectionFilterImportUtils.class.getName());
	
	/**
	 * Returns null when either argument is null, when the target path exists but is not a
	 * directory, or when the item is a form field; otherwise it returns the written copy.
	 */
	public static File getLocalImportFilePath(DiskFileItem uploadedFileItem, File localDBFilterImportDirectory) throws Exception {
		if (uploadedFileItem != null && localDBFilterImportDirectory != null) {
			if (!localDBFilterImportDirectory.exists()) {
				localDBFilterImportDirectory.mkdirs();
			} else if (!localDBFilterImportDirectory.isDirectory()) {
				return null;
			}

			if (!uploadedFileItem.isFormField()) {
				// Keeps only the last path segment of the client-supplied name, e.g. "dirs/f.xml"
				// becomes "f.xml", so the copy lands directly inside the import directory.
				String uploadedFileName = new File(uploadedFileItem.getName()).getName();
				File localCopyOfUploadedFile = new File(localDBFilterImportDirectory, uploadedFileName);
				// An existing file of the same name is deleted first so the write replaces it.
				if (localCopyOfUploadedFile.exists()) {
					LOGGER.log(Level.INFO, "As destination file " + localCopyOfUploadedFile + "' already exists,deleting the existing file");
					localCopyOfUploadedFile.delete();
				}
				uploadedFileItem.write(localCopyOfUploadedFile);
				return localCopyOfUploadedFile;
			}
		}

		return null;
	}
	
	/**
	 * An empty or null overwrite list means a fresh import: every filter is processed and clashes
	 * are reported. A non-empty list processes only the listed names and updates them. Codes are
	 * 5000 for a missing file, 7427 for a wrong root, 500 for an invalid name, 502 for clashes, 0
	 * for success, or any other nonzero code a handler returns.
	 */
	public static JSONObject importFilters(File importedDBFilterFile, List<String> filtersChosenForOverWrite, Long userID) throws Exception {
		JSONObject importResult = new JSONObject();
		if (importedDBFilterFile != null && importedDBFilterFile.exists()) {
			LOGGER.log(Level.INFO, "Importing Filter file : " + importedDBFilterFile.getName());

			if (filtersChosenForOverWrite == null) {
				filtersChosenForOverWrite = new ArrayList<String>();
			}

			DocumentBuilder docBuilder = XMLDocumentBuilderWrapper.getSecuredDocumentBuilder();
			Document filterDocument = docBuilder.parse(importedDBFilterFile);
			filterDocument.getDocumentElement().normalize();
			if("Filters".equals(filterDocument.getDocumentElement().getNodeName())) 
			{
				JSONArray filtersAvailableForOverWrite = new JSONArray();
				// Matches Filter elements at any depth, in document order.
				NodeList filtersNodeList = filterDocument.getElementsByTagName("Filter");
				int importedDBFiltersTotalCount = filtersNodeList.getLength();
				for(int dbFilterIndex=0 ; dbFilterIndex < importedDBFiltersTotalCount ; dbFilterIndex++)
				{
					Node dbFilterNode = filtersNodeList.item(dbFilterIndex);
					if(dbFilterNode.getNodeType() == Node.ELEMENT_NODE)
					{
						Element dbFilterElement = (Element) dbFilterNode;
						String dbFilterProfileName = dbFilterElement.getAttribute("Name");
						// An invalid name aborts the whole import at once, and filters saved
						// earlier in the loop stay saved.
						if(ITSFCommonUtil.isInvalidName(dbFilterProfileName)) {
							importResult.put("STATUS_CODE", 500);
							return importResult;
						}
						boolean isFreshImport = filtersChosenForOverWrite.isEmpty();
						if(isFreshImport || filtersChosenForOverWrite.contains(dbFilterProfileName))
						{							
							int importStatus = 0;
							int filterVersion = 0;
							// The version comes from the root, so every filter in one file uses
							// the same handler. A missing attribute gives 0, and any value other
							// than 1 (e.g. 2) also takes the v0 path; a non-numeric value throws
							// NumberFormatException.
							if(filterDocument.getDocumentElement().hasAttribute("Version")) {
								filterVersion = Integer.parseInt(filterDocument.getDocumentElement().getAttribute("Version"));
							}
							LOGGER.log(Level.INFO, "Importing Filter : " + dbFilterProfileName + " | version : " + filterVersion + " | userID : " + userID);
							switch (filterVersion) {
								case 1:
									importStatus = handleFilterV1Import(dbFilterProfileName, dbFilterElement, userID, !isFreshImport, filtersAvailableForOverWrite);
									break;
								default: 
									importStatus = handleFilterV0Import(dbFilterProfileName, dbFilterElement, userID, !isFreshImport, filtersAvailableForOverWrite);
									break;
							}

							// 502: duplicate profile found, reported back for overwrite confirmation
							if(importStatus != 502) {
								// Any nonzero code other than 502 stops the loop, so later filters
								// are not imported.
								if(importStatus != 0) {
									importResult.put("STATUS_CODE", importStatus);
									return importResult;
								}

								// An audit entry is written only for filters saved with status 0.
								new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.FILTER, ELATechnicianAuditEntry.AuditActions.UPDATE,
										"AUDIT_UPDATE_FILTER", dbFilterProfileName,
										"ads.technician_audit.success.message")
												.commitEntry();
							}
						}
					}
				}
				
				// Clashes are reported only after the loop, so non-clashing filters are already
				// saved. Example: if A is new and B exists, A is added and audited, and the 502
				// response lists only B.
				if(filtersAvailableForOverWrite.length() > 0)
				{
					JSONObject importResultObject = new JSONObject();
					importResultObject.put("duplicateFilterProfiles", filtersAvailableForOverWrite);
					importResultObject.put("dbFilterImportFilePath", importedDBFilterFile.getCanonicalPath());
					importResult.put("response", importResultObject);
					importResult.put("STATUS_CODE", 502);
					return importResult;
				} else {
					importResult.put("STATUS_CODE", 0);
				}
			}
			else
			{
				importResult.put("STATUS_CODE", 7427);
			}
		}
		else 
		{
			importResult.put("STATUS_CODE", 5000);
		}

		return importResult;
	}

	/**
	 * On a fresh import, an existing predefined filter returns 505, and an existing user filter is
	 * added to duplicateProfiles and returns 502. On an overwrite import no check is made, and the
	 * filter is updated by the ID looked up from its name.
	 */
	private static int handleFilterV1Import(String filterName, Element dbFilterElement, Long userID, boolean isDuplicateImport, JSONArray duplicateProfiles) throws Exception {
		JSONObject isExistingDetails = LogCollectionFilterUtils.checkIfExistingFilter(filterName, true);
		if (!isDuplicateImport && isExistingDetails.getBoolean("isExisting")) {
			if (isExistingDetails.getBoolean("isPredefined")) {
				return 505;
			} else {
				duplicateProfiles.put(filterName);
				return 502;
			}
		}
		// The first Criteria element carries the criteria as JSON text, plus a CriteriaType
		// attribute.
		Element dbFilterCriteriaNode = (Element) dbFilterElement.getElementsByTagName("Criteria").item(0);
		String criteriaType = dbFilterCriteriaNode.getAttribute("CriteriaType");
		JSONObject criteria = new JSONObject(dbFilterCriteriaNode.getTextContent());
		int status = Integer.parseInt(dbFilterElement.getAttribute("EnableStatus"));
		String logTypeGroup = dbFilterElement.getElementsByTagName("LogTypeGroup").item(0).getTextContent();
		String deviceGroups = dbFilterElement.getElementsByTagName("DeviceGroups").item(0).getTextContent();
		String devices = dbFilterElement.getElementsByTagName("Devices").item(0).getTextContent();
		String[] deviceGroupNames = null;
		// The template placeholder text means no names were given, so the array stays null.
		if (!deviceGroups.equalsIgnoreCase("Enter HostGroupNames Here")) {
			deviceGroupNames = deviceGroups.split(",");
		}
		String[] deviceNames = null;
		if (!devices.equalsIgnoreCase("Enter HostNames Here")) {
			deviceNames = devices.split(",");
		}
		Criteria deviceIDCrit = LogCollectionFilterUtils.getDeviceCriteria(deviceGroupNames, deviceNames);
		Criteria deviceCrit = LogCollectionFilterUtils.getDeviceTypeCriteria(logTypeGroup);
		// With no device or group criterion, devCrit is null even if a type criterion exists.
		// Otherwise the two are joined with AND, or the device criterion is used alone.
		Criteria devCrit = (deviceIDCrit == null) ? null : ((deviceCrit == null) ? deviceIDCrit : deviceCrit.and(deviceIDCrit));

		// The map returned by fillLogGroupVsDevices is keyed by log-type group, and only this
		// filter's group is taken.
		HashSet<Long> deviceIDs = LogCollectionFilterUtils.fillLogGroupVsDevices(devCrit).get(logTypeGroup);

		// Group IDs are always passed empty.
		HashSet<Long> groupIDs = new HashSet<Long>();

		// A filter with no matching devices is saved disabled (status 0).
		if (deviceIDs.isEmpty()) {
			status = 0;
		}

		LOGGER.log(Level.INFO, "Filter (v0) Details => Name : " + filterName + " | Status : " + status + " | deviceIDs : " + deviceIDs);
		LOGGER.log(Level.INFO, "Filter (v0) Criteria => logType : " + logTypeGroup + " | criteriaType : " + criteriaType + " | criteria : " + criteria);

		if (isDuplicateImport) {
			Long filterID = LogCollectionFilterUtils.getFilterID(filterName);
			return LogCollectionFilterUtils.updateFilterInDB(filterID, filterName, status, logTypeGroup, criteriaType, criteria, groupIDs, deviceIDs);
		} else {
			return LogCollectionFilterUtils.addFilterToDB(filterName, status, logTypeGroup, criteriaType, criteria, groupIDs, deviceIDs, userID);
		}
	}
	
	/**
	 * Reads the legacy layout, in which each child element is a constraint, converts it per log
	 * type into v1 criteria with getV1CriteriaFromV0Data, and saves one filter per log type with
	 * criteria type "exclude".
	 */
	private static int handleFilterV0Import(String filterName, Element dbFilterElement, Long userID, boolean isDuplicateImport, JSONArray duplicateProfiles) throws Exception {
		int status = Integer.parseInt(dbFilterElement.getAttribute("EnableStatus"));
		String[] groupNames = null;
		String[] deviceNames = null;
		String include = "";
		String exclude = "";
		// Comparator "1" stays in place unless the MESSAGE include/exclude Boolean pair matches
		// one of the cases below.
		String comparator = "1";
		String typeVal = "";
		boolean isAS400Profile = false;

		NodeList filter_criteria = dbFilterElement.getChildNodes();
		int filter_criteria_length = filter_criteria.getLength();
		HashMap<String, String> constraintMap = new HashMap<String, String>(); // {DST=PEK, SRC=ABC, MSG=adsdad}
		HashMap<String, String> typeVsSev = new HashMap<String, String>(); // {ERROR=1, FATAL=0}
		HashMap<String, String> facilityVsSev = new HashMap<String, String>(); // {ERROR=6, FATAL=2}

		for(int i=0; i<filter_criteria_length; i++) {
			Node val = filter_criteria.item(i);
			if(val.getNodeType() == Node.ELEMENT_NODE) {

				String columnName = val.getNodeName(); // Hosts
				String columnEve = val.getFirstChild().getNodeValue(); // 1
				if(columnName.equals("Hosts")) {
					if (!"Enter HostNames Here".equals(columnEve)) {
						deviceNames = columnEve.split(",");
					}
				}
				else if(columnName.equals("HostGroup")) {
					if (!"Enter HostGroupNames Here".equals(columnEve)) {
						groupNames = columnEve.split(",");
					}
				}
				else if ((columnName.equals("Syslog")) || (columnName.equals("Windows"))) {
					NodeList filter_sev = val.getChildNodes();
					int filter_sev_length = filter_sev.getLength();
					for (int j=0; j<filter_sev_length; j++) {
						Node type = filter_sev.item(j);
						if(type.getNodeType() == Node.ELEMENT_NODE) {
							typeVal = type.getNodeName();
							if(typeVal.equals("EventType")) {
								Attr attr = (Attr) type.getAttributes().getNamedItem("NAME");
                                if (attr != null) {
                                    typeVal = attr.getValue();
                                }
                            } else {
								typeVal = typeVal.replace("-", " ");
								if ("cron1".equalsIgnoreCase(typeVal)) {
									typeVal = "cron";
                                } else if ("cron2".equalsIgnoreCase(typeVal)) {
									typeVal = "clock";
								}
							}
							if (columnName.equals("Syslog")) {
								facilityVsSev.put(typeVal, type.getFirstChild().getNodeValue());
							} else {
								typeVsSev.put(typeVal, type.getFirstChild().getNodeValue());
							}
						}
					}
				}
				else if ("MESSAGE".equalsIgnoreCase(columnName)) {
					NodeList msg_childs = val.getChildNodes();
					int msg_childs_length = msg_childs.getLength();
					String include_boolean ="";
					String exclude_boolean ="";

					for(int j=0;j<msg_childs_length;j++)
					{
						Node type = msg_childs.item(j);
						if(type.getNodeType() == Node.ELEMENT_NODE)
						{
							String columnType = type.getNodeName();
							String columnSev = type.getFirstChild().getNodeValue();
							if("Include".equals(columnType))
							{
								NamedNodeMap include_boolean_map = type.getAttributes();
								include_boolean = include_boolean_map.getNamedItem("Boolean").getNodeValue();
								include = columnSev;
							}
							else if("Exclude".equals(columnType))
							{
								NamedNodeMap exclude_boolean_map = type.getAttributes();
								exclude_boolean = exclude_boolean_map.getNamedItem("Boolean").getNodeValue();
								exclude = columnSev;
							}
						}
					}
					// Include OR with exclude AND gives 2. Include AND with exclude OR gives 3.
					// Include AND with anything else gives 4, e.g. AND/AND gives 4.
					if(("OR".equals(include_boolean) && "AND".equals(exclude_boolean)))
					{
						comparator = "2";
					}
					else if(include_boolean.equals("AND"))
					{
						if(exclude_boolean.equals("OR"))
						{
							comparator = "3";
						}
						else
						{
							comparator = "4";
						}
					}
				 }
				 else 
				 {
					// Other columns are uppercased, except FilterType. AS400 fields mark the
					// profile as AS400, and AS400SEVERITY and MESSAGEID are renamed to SEVERITY
					// and MSGID.
					columnName = ("FilterType".equals(columnName)) ? columnName : columnName.toUpperCase();
					if (LogCollectionFilterConstants.AS400_FIELDS.contains(columnName)) {
						isAS400Profile = true;
						if ("AS400SEVERITY".equals(columnName)) {
							columnName = "SEVERITY";
						} else if ("MESSAGEID".equals(columnName)) {
							columnName = "MSGID";
                        }
					}
					constraintMap.put(columnName, columnEve);
				}
			} 
		}
		LOGGER.log(Level.INFO, "Filter (v0) criteria => Drop : " + include + " | Exclude : " + exclude + " | Comparator : " + comparator + " | Others : " + constraintMap);

		// Devices are resolved for all log groups from the group and host names only, with no type
		// criterion.
		HashMap<String, HashSet<Long>> logGroupVsDevices = LogCollectionFilterUtils.fillLogGroupVsDevices(LogCollectionFilterUtils.getDeviceCriteria(groupNames, deviceNames));

		if (!isAS400Profile) {
			// A profile without AS400 fields is still treated as AS400 when only ibm_as400 devices
			// matched.
			if (!logGroupVsDevices.get("ibm_as400").isEmpty() && logGroupVsDevices.get("Windows").isEmpty() && logGroupVsDevices.get("Syslog").isEmpty()) {
				isAS400Profile = true;
			}
		}

		HashMap<String, HashMap<String, String>> logGroupVsTypeSev = new HashMap<String, HashMap<String, String>>();
		// An AS400 profile yields a single ibm_as400 entry without a type/severity map. Otherwise
		// both Syslog and Windows entries are always present, each with null when no types were
		// read.
		if (isAS400Profile) {
			logGroupVsTypeSev.put("ibm_as400", null);
		} else {
			if (!facilityVsSev.isEmpty()) {
				logGroupVsTypeSev.put("Syslog", facilityVsSev);
			} else {
				logGroupVsTypeSev.put("Syslog", null);
			}
			if (!typeVsSev.isEmpty()) {
				logGroupVsTypeSev.put("Windows", typeVsSev);
			} else {
				logGroupVsTypeSev.put("Windows", null);
			}
		}

		HashMap<String, JSONObject> logGroupVsCriteria = new HashMap<String, JSONObject>();

		for (String logType : logGroupVsTypeSev.keySet()) {
			// With more than one log type the names get a suffix, e.g. "Fw" becomes "Fw - Syslog"
			// and "Fw - Windows"; an AS400 profile keeps the plain name.
			String v1FilterName = (logGroupVsTypeSev.size() > 1) ? (filterName + " - " + logType) : filterName;
			JSONObject isExistingDetails = LogCollectionFilterUtils.checkIfExistingFilter(v1FilterName, true);
			if (!isDuplicateImport && isExistingDetails.getBoolean("isExisting")) {
				if (isExistingDetails.getBoolean("isPredefined")) {
					return 505;
				} else {
					// The plain filterName is recorded, not the suffixed one, so the overwrite
					// list matches the Filter's Name attribute.
					duplicateProfiles.put(filterName);
					return 502;
				}
			}
			HashMap<String, String> typeSev = logGroupVsTypeSev.get(logType);
			LOGGER.log(Level.INFO,"Filter (v0) criteria => LogType : " + logType + " | Type/Facility vs Severity : " + typeSev);

			JSONObject result = LogCollectionFilterCriteriaUtils.getV1CriteriaFromV0Data(include, exclude, constraintMap, typeSev, logType, comparator);
			int criteriaConversionStatus = result.getInt("STATUS_CODE");
			LOGGER.log(Level.INFO, "Filter (v1) criteria conversion status : " + criteriaConversionStatus);

			// 503: nothing to convert for this log type
			if (criteriaConversionStatus == 503) {
				continue;
			}
			// Any conversion code other than 0 or 503 aborts before anything is saved.
			if( criteriaConversionStatus != 0) {
				return criteriaConversionStatus;
			}

			logGroupVsCriteria.put(logType, result.getJSONObject("response"));
		}

		// Returns 503 when every log type was skipped as having nothing to convert.
		if (logGroupVsCriteria.isEmpty()) {
			return 503;
		}

		// Saving happens only after every existence check and conversion has passed, so a clash on
		// one log type leaves none of its sibling filters written.
		for (String logType : logGroupVsCriteria.keySet()) {

			String name = (logGroupVsTypeSev.size() > 1) ? (filterName + " - " + logType) : filterName;

			Set<Long> groupIDs = new HashSet<Long>();

			Set<Long> deviceIDs = logGroupVsDevices.get(logType);

			int currStatus = status;
			// A log type with no matching devices is saved disabled.
			if (deviceIDs.isEmpty()) {
				currStatus = 0;
			}

			LOGGER.log(Level.INFO, "Filter (v0) Details => Status : " + currStatus + " | deviceIDs : " + deviceIDs);

			JSONObject criteria = logGroupVsCriteria.get(logType);

			// Add and update failures are logged and the loop moves on. res is not checked, so the
			// method still returns 0.
			try {
				
				LOGGER.log(Level.INFO, "Filter (v1) Details => Name : " + name + " | criteria : " + criteria);

				int res = 0;
				if (isDuplicateImport) {
					Long id = LogCollectionFilterUtils.getFilterID(name);
					res = LogCollectionFilterUtils.updateFilterInDB(id, name, currStatus, logType, "exclude", criteria, groupIDs, deviceIDs);
				} else {
					res = LogCollectionFilterUtils.addFilterToDB(name, currStatus, logType, "exclude", criteria, groupIDs, deviceIDs, userID);
				}
				
				LOGGER.log(Level.INFO, "Filter add/update status => " + res);

			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occurred while adding current syslog filter profile, but moving on!", e);
			}
		}

		return 0;
	}

}
